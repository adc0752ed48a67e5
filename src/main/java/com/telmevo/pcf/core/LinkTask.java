package com.telmevo.pcf.core;

import com.telmevo.commons.event.Event;
import com.telmevo.commons.event.EventReason;
import com.telmevo.commons.log.Log;

import java.io.IOException;

/**
 * <p>
 * Opens the data connection to a device and starts the transport, unless the link token has
 * changed or the link has been stopped meanwhile.
 * </p>
 */
final class LinkTask implements Runnable {

  /**
   * The device to open the connection to.
   */
  private PcfDevice device;
  /**
   * Reference of controller to be accessed in this thread.
   */
  private PcfController controller;
  /**
   * The link token this task was created for.
   */
  private int linkToken;

  /**
   * <p>
   * Constructs a new instance of <code>LinkTask</code>.
   * </p>
   * 
   * @param controller
   *          The reference of the controller.
   * @param device
   *          The device instance.
   * @param linkToken
   *          The link token this task was created for.
   */
  LinkTask(PcfController controller, PcfDevice device, int linkToken) {
    this.controller = controller;
    this.device = device;
    this.linkToken = linkToken;
  }

  @Override
  public final void run() {
    // The task is dropped if stopLink or a newer start changed the token, or if the link was
    // stopped.
    synchronized (controller.lock) {
      if (controller.linkToken != linkToken || !controller.linkActive) {
        return;
      }
    }
    try {
      StreamConnection opened = device.openConnection();
      synchronized (controller.lock) {
        if (controller.linkToken != linkToken || !controller.linkActive) {
          try {
            opened.close();
          } catch (IOException ex) {
            Log.d("PCF_SDK PcfController:", ex.toString());
          }
          return;
        }
        controller.connection = opened;
        controller.transport.setConnection(controller.connection);
        // State 3 is set before the listener hears linkEstablishedEvent and before the transport
        // starts, so the listener already sees an established link.
        controller.state = 3;
      }

      if (controller.listener != null) {
        controller.listener.onEvent(PcfController.linkEstablishedEvent);
      }
      Log.i("PCF_SDK PcfController:", "PeerDeviceUniqueId: " + device.getDeviceUniqueId());
      controller.transport.start();
    } catch (IOException e) {
      // Reached when openConnection or transport.start throws; the link is reset to disconnected
      // only if still active, and the event is fired outside the lock.
      Event linkNotEstablished = null;
      synchronized (controller.lock) {
        if (controller.linkActive) {
          controller.linkActive = false;
          controller.state = 2;

          if (controller.listener != null) {
            linkNotEstablished =
                new Event(100, 2, new EventReason(
                    906, e.toString()));
          }
        }
      }
      if (controller.listener != null && linkNotEstablished != null) {
        controller.listener.onEvent(linkNotEstablished);
      }
    }
  }
}
