package com.telmevo.pcf.core.network.socket.servlet;

import com.telmevo.commons.connection.Connector;
import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.IStatusListener;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.socket.ISocketChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Socket servlet that relays socket channels to cloud connections.
 */
public final class CloudSocketServlet implements IPcfSocketServlet {
	/**
	 * One cloud client serves every channel; the pool keeps which cloud connection belongs to
	 * which channel.
	 */
	private Connector client;
	private SocketPool pool;
	/**
	 * Shared by both relay threads of a channel, so each thread's state check and its pool removal
	 * run as one step.
	 */
	private Object lock;

	public CloudSocketServlet(Connector cloudClient) {
		this.client = cloudClient;
		this.pool = new SocketPool (cloudClient);
		this.lock = new Object();
	}

	/**
	 * Notification that the Peer Communication Framework Socket Servlet has opened a Socket Server port.
	 */
	public final void onStart() {
		Log.d("CloudSocketServlet", "Socket Server started notify");
	}

	/**
	 * Notification that the Peer Communication Framework Socket Servlet is about to stop.
	 */
	public final void onStop() {
		Log.d("CloudSocketServlet", "Socket Server stopped notify");
		this.pool.closeAll ();
	}

	/**
	 * This method is called when an incoming socket connection has been established. 
	 * 
	 * @param channel the ISocketChannel class which describe the socket against the calling device    
	 * @param name of the remote service
	 * @param port of the remote service
	 * @param isSecure is secure connection (true/false)
	 */
	public final void onConnection(ISocketChannel channel, String name, int port, boolean isSecure) {
		Log.d("CloudSocketServlet", "Open socket to Host: " + name + " Port: " + port + " SSL: " + isSecure);
		
		// Any IOException from open or prepare aborts the device channel, and no relay thread is
		// started.
		try {
			final Object connection = this.client.open(name, port, isSecure);
			
			// Add the new socket to the pool of available backend sockets
			this.pool.addSocket(channel, connection);

			// The connection is pooled before prepare so that the removal below can release it
			// when prepare fails.
			try {
				this.client.prepare(connection);
			} catch(IOException ex) {
				// Drop the pooled connection when it could not be prepared.
				this.pool.removeSocket(channel);
				// Rethrown so the outer catch also aborts the device channel.
				throw ex;
			}
			
			final CloudSocketServlet servlet = this;
			final ISocketChannel  ch = channel;
			
			// Forward data from the cloud connection to the channel
			(new Thread(new Runnable() {
				public final void run() {
					try {		
						InputStream in = servlet.client.openInputStream(connection);		
						byte[] buffer = new byte[2048];
						int bytesRead;
						
						// read returns -1 at end of stream, and only the bytesRead bytes are
						// written, so the 2048-byte buffer can be reused.
						while((bytesRead = in.read(buffer)) != -1)
							ch.write(buffer, bytesRead);
						
						Log.d("CloudSocketServlet", "Shutdown input from cloud.");
						ch.shutdown();
					
						// The entry is removed here only once output to the cloud has been shut down;
						// otherwise it is left to the other relay thread or to onDisconnection.
						synchronized(servlet.lock) {
							if(servlet.client.isOutputShutdown(connection))
								servlet.pool.removeSocket(ch);
						}
					} catch(DisconnectException ex) {
						Log.d("CloudSocketServlet", ex.toString());
						// removeSocket is a no-op when the other thread has already removed this
						// channel.
						servlet.pool.removeSocket(ch);
					} catch(IOException ex) {
						Log.d("CloudSocketServlet", "Read failed." + ex.toString());
						servlet.pool.removeSocket(ch);
						ch.abort();
					}
				}		
			})).start();

			// Forward data from the channel to the cloud connection
			(new Thread(new Runnable() {
				public final void run() {
					try {
						OutputStream  out = servlet.client.openOutputStream(connection);

						// An empty array from ch.read() ends the loop and marks the end of input
						// from the device.
						for(byte[] buffer = ch.read(); buffer.length > 0; buffer = ch.read())
							out.write(buffer); 

						Log.d("CloudSocketServlet", "Shutdown output to cloud.");
						servlet.client.shutdownOutput(connection);
						
						// The entry is removed only once the channel reports shutdown, so it stays
						// pooled while the cloud-to-channel direction may still be running.
						synchronized(servlet.lock) {
							if(ch.isShutdown())
								servlet.pool.removeSocket(ch);
						}
					} catch(IOException ex) {
						Log.d("CloudSocketServlet", "Write failed." + ex.toString());
						servlet.pool.removeSocket(ch);
						ch.abort();
					}
				}		
			})).start();		
		} catch(IOException ex) {
			Log.d("CloudSocketServlet", ex.toString());
			channel.abort();
		}
	}

	/**
	 * This method is called when an incoming socket connection has been disconnected.
	 * 
	 * @param socket the ISocketChannel class which describe the socket against the calling device   
	 */
	public final void onDisconnection(ISocketChannel socket) {
		Log.d("CloudSocketServlet", "Destroy port: " + socket.getRemotePort());
		this.pool.removeSocket(socket);
	}
	
	public final Hashtable getInfo() {
		return null;
	}

	public final void registerStatusListener(IStatusListener notify) {}
	public final void registerProperties(Hashtable properties) {}
}
