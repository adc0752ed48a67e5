package com.telmevo.pcf.core;

import com.telmevo.commons.event.Event;
import com.telmevo.commons.event.EventReason;
import com.telmevo.commons.event.IEvent;
import com.telmevo.commons.event.IEventListener;
import com.telmevo.commons.log.Log;

import java.io.IOException;
import java.util.Hashtable;

/**
 * <p>
 * PcfController class for establishing the Physical/Data link.
 * </p>
 */
public final class PcfController implements IEventListener, PcfLink {
  /** Event fired when the physical connection has been made. */
  private static final Event connectedEvent =
      new Event(100, 1,
          new EventReason(999, "Default reason message."));
  /** Event fired when the data link has been established. */
  static final Event linkEstablishedEvent =
      new Event(100, 3, new EventReason(
          999, "Default reason message."));
  /** Event fired when the link has been stopped. */
  private static final Event linkStoppedEvent =
      new Event(100, 2, new EventReason(
          999, "Default reason message."));
  /** Event fired when the user stops an established link. */
  private static final Event userStopEvent =
      new Event(100, 4, new EventReason(
          901, "User initiated stop()."));
  /** Eventlistener as callback mechanism to the system. */
  IEventListener listener;
  /**
   * Reference to socket connection.
   */
  StreamConnection connection;
  /**
   * Flag that gives the status of link.
   */
  boolean linkActive;
  /**
   * Token identifying the current link attempt.
   */
  int linkToken;
  /** The state of the connection: 1 connected, 2 disconnected, 3 established, 4 link lost. */
  int state = 2;
  /**
   * The peer devices, keyed by device type.
   */
  private Hashtable devices;
  /** Reference of transport layer. */
  PcfTransport transport;
  /** Lock guarding the link state. */
  Object lock;
  /**
   * The type of the device currently used for the link.
   */
  private int deviceIndex;

  /**
   * <p>
   * Constructs the object with the specified implementation of <code>PcfTransport</code>.
   * </p>
   * 
   * @param devices
   *          The collection of the peer devices.
   * @param transport
   *          The implementation of the transport layer.
   */
  public PcfController(Hashtable devices, PcfTransport transport) {
    this.devices = devices;
    this.transport = transport;
    lock = new Object();
    // Device type used by isPeerAvailable, getPeerName and getPeerAddress until startLink selects
    // another.
    deviceIndex = 1;
    // The transport reports through onEvent, which treats any event during an established link as
    // link loss.
    this.transport.setEventListener(this);
  }

  /**
   * <p>
   * Retrieves name of the connected peer if established connection.
   * </p>
   * 
   * @return The connected peer device name on success; else <code>null</code>.
   */
  @Override
  public final String getPeerName() {
    synchronized (lock) {
      String peer = null;
      PcfDevice linkedDevice;
      if (isLinkEstablished()) {
        // Peer details are reported only in state 3; a type with no entry in the device table also
        // yields null.
        linkedDevice = (PcfDevice) devices.get(new Integer(deviceIndex));
        if (linkedDevice != null) {
          peer = linkedDevice.getDeviceName();
        }
      }
      return peer;
    }
  }

  /**
   * <p>
   * Retrieves address of the connected peer if established connection.
   * </p>
   * 
   * @return The connected peer device address on success; else <code>null</code>.
   */
  @Override
  public final String getPeerAddress() {
    synchronized (lock) {
      String address = null;
      if (isLinkEstablished()) {
        PcfDevice linkedDevice = (PcfDevice) devices.get(new Integer(deviceIndex));
        if (linkedDevice != null) {
          address = linkedDevice.getDeviceUniqueId();
        }
      }
      return address;
    }
  }

  /**
   * <p>
   * Retrieves the current link status.
   * </p>
   * 
   * @return The state of the connection.
   */
  @Override
  public final int getLinkStatus() {
    synchronized (lock) {
      return state;
    }
  }

  /**
   * <p>
   * Returns <code>true</code> if the state is <i>ESTABLISHED</i>; else <code>false</code>.
   * </p>
   * 
   * @return <code>true</code> if running.
   */
  private boolean isLinkEstablished() {
    synchronized (lock) {
      return (state == 3);
    }
  }

  /**
   * <p>
   * Determines whether the peer, whose <code>deviceIndex</code> is set, is available to establish
   * the link.
   * </p>
   * 
   * @return <code>true</code> if the peer is available for communication.
   */
  @Override
  public final boolean isPeerAvailable() {
    synchronized (lock) {
      PcfDevice device;
      boolean result = false;
      // The result is the device's isAvailable value; a type with no device entry counts as
      // unavailable.
      device = (PcfDevice) devices.get(new Integer(deviceIndex));
      if (device != null) {
        result = device.isAvailable();
      }
      return result;
    }
  }

  /**
   * <p>
   * Starts physical link between devices by connecting to the device of the given type.
   * </p>
   * 
   * @param deviceType
   *          The type of the device to connect.
   * @return 1 if the link is being started, 0 if the link is already active, or -6 if the peer is
   *         not available.
   */
  @Override
  public final int start(int deviceType) {
    int result = 1;
    PcfDevice device;
    int token;
    synchronized (lock) {
      // A second call while a link is active or still starting changes nothing and returns 0.
      if (linkActive) {
        Log.i("PCF_SDK PcfController:", "startLink: returns STATE_UNCHANGED");
        return 0;
      }
      device = (PcfDevice) devices.get(new Integer(deviceType));
      if (device == null || !device.isAvailable()) {
        Log.i("PCF_SDK PcfController:",
            "startLink: returns RESOURCE_UNAVAILABLE (Check Bluetooth Setting)");
        return -6;
      }
      deviceIndex = deviceType;
      // Each start gets a new token and stopLink replaces it too, so a LinkTask or reconnect
      // holding an older token exits without touching the link. The long is cast to int, so two
      // calls in the same millisecond get equal tokens.
      linkToken = (int) System.currentTimeMillis();
      token = linkToken;
      linkActive = true;
    }
    final int startToken = token;
    final PcfDevice device2 = device;
    final PcfController controller = this;
    // Returning 1 means only that the attempt has begun; the outcome reaches the listener as
    // events.
    new Thread(new Runnable() {
      @Override
      public final void run() {
        Event connected = null;
        boolean failedPeer = false;
        synchronized (controller.lock) {
          // A stopLink between the return above and this thread's start clears linkActive, so
          // connect is skipped.
          if (controller.linkActive && controller.linkToken == startToken) {
            try {
              // connect runs while the lock is held, so status queries and stopLink on other
              // threads wait until it returns or fails.
              device2.connect();
              controller.state = 1;
              connected = connectedEvent;
            } catch (IOException e) {
              Log.i("PCF_SDK PcfController:", e.toString());
              if (controller.linkActive) {
                controller.linkActive = false;
                controller.state = 2;
                connected =
                    new Event(100, 2,
                        new EventReason(906, e.toString()));
              }
              failedPeer = true;
            }
          }
        }
        // The listener is called outside the lock so other threads needing the lock are not held
        // up by it.
        if (controller.listener != null && connected != null) {
          controller.listener.onEvent(connected);
        }
        if (!failedPeer) {
          synchronized (controller.lock) {
            if (!controller.linkActive || controller.linkToken != startToken) {
              return;
            }
          }
          // LinkTask runs on this same thread after the physical connection is made, and checks
          // the token again before opening the data connection.
          new LinkTask(controller, device2, startToken).run();
        }
      }
    }).start();
    return result;
  }

  /**
   * <p>
   * Stops physical link connected with device and sets state to disconnected.
   * </p>
   */
  @Override
  public final void stop() {
    // Block to close physical link, if established.
    synchronized (lock) {
      if (linkActive) {
        // Changing the token first makes any pending LinkTask or reconnect exit once it gets the
        // lock.
        linkToken = (int) System.currentTimeMillis();
        transport.stop();
        if (connection != null) {
          try {
            connection.close();
          } catch (IOException ex) {
            Log.d("PCF_SDK PcfController:", ex.toString());
          } finally {
            connection = null;
          }
        }
        PcfDevice device_connected = (PcfDevice) devices.get(new Integer(deviceIndex));
        if (device_connected != null) {
          device_connected.disconnect();
        }
        // A stop from an established link passes through state 4 and reports userStopEvent, then
        // linkStoppedEvent; both listener calls happen while the lock is held.
        if (state == 3) {
          state = 4;
          if (listener != null) {
            listener.onEvent(userStopEvent);
          }
        }
        linkActive = false;
        state = 2;
        if (listener != null) {
          listener.onEvent(linkStoppedEvent);
        }
      }
    }
  }

  /**
   * <p>
   * Returns <code>true</code> if the link is active; <code>false</code> if it is stopped.
   * </p>
   * 
   * @return Whether the link is active.
   */
  @Override
  public final boolean isConnected() {
    synchronized (lock) {
      return linkActive;
    }
  }

  /**
   * <p>
   * Processes the events generated by the transport. A lost link is reopened on a new thread.
   * </p>
   * 
   * @param event
   *          The event.
   */
  @Override
  public final void onEvent(IEvent event) {
    synchronized (lock) {
      // Any transport event while established is taken as link loss.
      if (linkActive && state == 3) {
        state = 4;
      }
    }
    if (listener != null) {
      listener.onEvent(event);
    }
    int localToken = linkToken;
    Event connected = null;
    synchronized (lock) {
      if (linkActive && linkToken == localToken) {
        // Reconnection goes on only from state 4 with the same token; a stop in between cancels
        // it.
        if (state == 4) {
          // The transport is stopped and the state drops back to connected (1) before the data
          // connection is reopened on a new thread.
          transport.stop();
          state = 1;
          connected = connectedEvent;
        } else {
          return;
        }
      } else {
        return;
      }
    }
    if (listener != null && connected != null) {
      listener.onEvent(connected);
    }
    final int localToken2 = localToken;
    PcfDevice reconnectDevice;
    synchronized (lock) {
      if (linkActive && linkToken == localToken) {
        reconnectDevice = (PcfDevice) devices.get(new Integer(deviceIndex));
        new Thread(new LinkTask(this, reconnectDevice, localToken2)).start();
      }
    }
  }

  /**
   * <p>
   * Sets the event listener notified of link events.
   * </p>
   * 
   * @param l
   *          The instance of the <code>IEventListener</code> interface.
   */
  @Override
  public final void addListener(IEventListener l) {
    listener = l;
  }

  /**
   * <p>
   * Returns the type of the peer device to which current object is associated with.
   * </p>
   * 
   * @return The device type, or 0 if disconnected.
   */
  @Override
  public final int getDeviceType() {
    synchronized (lock) {
      int linkType;
      // 0 stands for no device while disconnected; every other state returns the last selected
      // type.
      if (state == 2) {
        linkType = 0;
      } else {
        linkType = deviceIndex;
      }
      return linkType;
    }
  }
}
