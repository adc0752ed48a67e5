package com.telmevo.pcf.core.network.ipstack;

import com.telmevo.commons.event.Event;
import com.telmevo.commons.event.EventReason;
import com.telmevo.commons.event.IEventListener;
import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.StreamConnection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common code for making different handlers for serial links. Aside from link
 * specific code (SLIP, PPP etc), all code lives in here.
 */
public abstract class LinkLayer {

  /** Lock on the input stream. Monitor. */
  protected Object readLock;

  /** Lock on the output stream. Monitor. */
  protected Object writeLock;

  /** The registered stream connection. */
  private StreamConnection connection;

  /** Store it just so that the streams can be closed properly. */
  protected InputStream input;

  /** The output stream of the packet source. */
  protected OutputStream output;

  /** Set when we are connected for real. */
  protected boolean connected;

  /** Set when a connection has been registered and its streams are open. */
  private boolean registered;

  private static int maxRetries = 10;

  private static int maxResends = 10;

  /** Listener notified when the link is disconnected. */
  private IEventListener eventListener;

  /** Obvious Object used for locking. */
  private Object lock = new Object();

  /**
	* Creates the stream locks.
	*/
  public LinkLayer() {
	  // Per instance: readLock serializes receiving and writeLock serializes sending, so a read
	  // and a write can run at the same time.
	  readLock = new Object();
	  writeLock = new Object();
  }

  /**
	* Sets the listener for link events.
	*
	* @param iEventListener IEventListener
	*/
  public final void setEventListener(IEventListener iEventListener) {
	  this.eventListener = iEventListener;
  }

  /**
	* @return true if a connection has been registered.
	*/
  protected final boolean isRegistered() {
	  return registered;
  }
  
  /**
	* Ok. We have now received the notification of disconnecting... We are
	* de-registered. The end of a stream that a newer connection has replaced is ignored.
	*
	* @param stream The stream that failed or ended.
	*/
  protected final void notifyDisconnect(Closeable stream) {
	  Log.d("PCF_LinkLayer", "notifyDisconnect start");
	  // Test-and-clear under the lock, so only the first of several failing callers goes on to
	  // notify.
	  synchronized (lock) {
		 if (registered && (stream == input || stream == output)) {
			registered = false;
		 } else {
			return;
		 }
	  }

	  if (eventListener != null) {
		  // No event after closeStreams, because that clears connected.
		  if (connected) {
			  eventListener.onEvent(new Event(100, 4, new EventReason(
					  999, "Default reason message.")));
		  }
	  }
	  Log.d("PCF_LinkLayer", "notifyDisconnect end");
   }

   /**
	* Registers the stream connection and opens its streams.
	*/
   public final void registerConnection(StreamConnection conn) {
	  Log.d("PCF_LinkLayer", "registerConnection called ");
	  synchronized (lock) {
		 // The connection is stored even if opening a stream fails. In that case registered stays
		 // false and sends and receives are ignored.
		 connection = conn;

		 try {
			input = conn.openInputStream();
			output = conn.openOutputStream();
			// Set only after both streams have opened.
			registered = true;
		 } catch (IOException e) {
			Log.d("PCF_LinkLayer", e.toString());
		 }
	  }
   }

   /**
	* Close the streams and associated connection.
	*/
   public final void closeStreams() {
	  synchronized (lock) {
		 // Cleared first so the receive loop, which runs while connected, stops, and so a
		 // following notifyDisconnect raises no event.
		 connected = false;

		 // Each stream is closed on its own, so a failure on input still lets output close.
		 // registered is not changed here.
		 if (input != null) {
			try {
			  input.close();
			} catch (IOException e) {
			  Log.d("PCF_LinkLayer", e.toString());
			}
		 }

		 if (output != null) {
			try {
			  output.close();
			} catch (IOException e) {
			  Log.d("PCF_LinkLayer", e.toString());
			}
		 }
	  }
   }

   /**
	* Receive a packet from serial source/destination.
	*
	* @return The IP packet without the SLIP/PPP headers.
	*/
   public abstract Packet receivePacket();

   /**
	* Sends a packet over serial line...
	*
	* @param packet The packet to send.
	*/
   abstract void sendPacket(Packet packet);

   /**
	* Tells us if we are in connected state or not...
	*
	* @return true if we are in connected state false otherwise.
	*/
   public final boolean isConnected() {
	  return connected;
   }

   /**
	* Mark this connection to be connected, meaning that we are currently
	* in registered, connected and ready to go state.
	*/
   public final void markConnected() {
	  // Does not check registered. Callers mark the link connected only after registering a
	  // connection.
	  connected = true;
   }
}
