package com.telmevo.pcf.core;

import com.telmevo.commons.event.IEventListener;
import com.telmevo.commons.user.IUserInfo;
import com.telmevo.pcf.core.network.http.servlet.IPcfHttpServlet;

import java.util.Hashtable;

/**
 * <p>
 * Facade over an <code>IPcfManager</code> object. State-changing calls are synchronized and the
 * underlying manager can be released through <code>refreshSession</code>.
 * </p>
 */
public final class PcfControllerFacade implements ExtendedPcfManager {
  /** The reference of the <code>PcfManager</code> object. */
  private IPcfManager manager;

  /**
   * <p>
   * Constructs a new instance of <code>PcfControllerFacade</code>.
   * </p>
   * 
   * @param manager
   *          The reference to the <code>PcfManager</code> object.
   */
  public PcfControllerFacade(IPcfManager manager) {
    // The manager is held until refreshSession releases it; only registerHttpServlet,
    // unregisterHttpServlet and registerAppPropertiesReceiver check for that released state.
    this.manager = manager;
  }

  /**
   * <p>
   * Initializes the state for PCF client or server.
   * </p>
   */
  @Override
  public final synchronized void init() {
    // State-changing calls like this one hold the facade's monitor, so they run one at a time and
    // never overlap refreshSession.
    manager.init();
  }

  /**
   * <p>
   * Starts the connection to the specified peer device.
   * </p>
   * 
   * @param deviceType
   *          The type of the device to connect to.
   * @param arg
   *          Additional parameters for the link.
   * @return The result code returned by the manager.
   */
  @Override
  public final synchronized int startLink(int deviceType, Hashtable arg) {
    // The Hashtable of link parameters and the result code pass through unchanged; the facade adds
    // no checks of its own.
    return manager.startLink(deviceType, arg);
  }

  /**
   * <p>
   * Stops the connection to the peer.
   * </p>
   */
  @Override
  public final synchronized void stopLink() {
    manager.stopLink();
  }

  /**
   * <p>
   * Clears the resources allocated by the manager.
   * </p>
   */
  @Override
  public final synchronized void cleanup() {
    manager.cleanup();
  }

  /**
   * <p>
   * Returns the type of the device currently in use.
   * </p>
   * 
   * @return The current device type.
   */
  @Override
  public final int getCurrentDeviceType() {
    // Getters are not synchronized, so a read may run at the same time as a state-changing call on
    // another thread.
    return manager.getCurrentDeviceType();
  }

  /**
   * <p>
   * Returns the status of the link.
   * </p>
   * 
   * @return The link status reported by the manager.
   */
  @Override
  public final int getPcfLinkStatus() {
    return manager.getPcfLinkStatus();
  }

  /**
   * <p>
   * Returns the sign-in status of the user.
   * </p>
   * 
   * @return The user status reported by the manager.
   */
  @Override
  public final int getUserStatus() {
    return manager.getUserStatus();
  }

  /**
   * <p>
   * Signs in the user with the given user data.
   * </p>
   * 
   * @param userInfo
   *          The data about the user.
   * @return The sign-in result reported by the manager.
   */
  @Override
  public final synchronized int signin(IUserInfo userInfo) {
    return manager.signin(userInfo);
  }

  /**
   * <p>
   * Signs out the logged in user.
   * </p>
   */
  @Override
  public final synchronized void signout() {
    manager.signout();
  }

  /**
   * <p>
   * Returns the address of the connected peer.
   * </p>
   * 
   * @return The address of the peer.
   */
  @Override
  public final String getConnectedPeerAddress() {
    return manager.getConnectedPeerAddress();
  }

  /**
   * <p>
   * Returns the name of the connected peer.
   * </p>
   * 
   * @return The name of the peer.
   */
  @Override
  public final String getConnectedPeerName() {
    return manager.getConnectedPeerName();
  }

  /**
   * <p>
   * Registers the listener for the specified event type.
   * </p>
   * 
   * @param eventType
   *          The type to which the listener should be registered.
   * @param eventListener
   *          The reference of the event listener.
   * @return <code>true</code> if the registration has been successful; else <code>false</code>.
   */
  @Override
  public final synchronized boolean registerEventListener(String eventType,
      IEventListener eventListener) {
    return manager.registerEventListener(eventType, eventListener);
  }

  /**
   * <p>
   * Unregisters the listener registered for the specified event type.
   * </p>
   * 
   * @param eventType
   *          The type for which the listener was registered.
   */
  @Override
  public final synchronized void unregisterEventListener(String eventType) {
    manager.unregisterEventListener(eventType);
  }

  /**
   * <p>
   * Retrieves the PCF SDK version information.
   * </p>
   * 
   * @return The version information.
   */
  @Override
  public final String[] getVersion() {
    return manager.getVersion();
  }

  /**
   * <p>
   * Cleans up the manager and releases the reference to it.
   * </p>
   */
  @Override
  public final synchronized void refreshSession() {
    // Cleanup runs before the reference is dropped so the manager can release its resources; a
    // second call finds null and does nothing.
    if (manager != null) {
      manager.cleanup();
      manager = null;
    }
  }

  /**
   * <p>
   * Registers the <code>IPcfHttpServlet</code> object for processing http requests.
   * </p>
   * 
   * @param servlet
   *          An object implementing the <code>IPcfHttpServlet</code> interface.
   * @return <code>true</code> if the servlet has been registered; else <code>false</code>.
   */
  @Override
  public final synchronized boolean registerHttpServlet(IPcfHttpServlet servlet) {
    // After refreshSession this reports false instead of delegating.
    if (manager != null) {
      return manager.registerHttpServlet(servlet);
    }
    return false;
  }

  /**
   * <p>
   * Unregisters the <code>IPcfHttpServlet</code> registered with the passed <code>uri</code>.
   * </p>
   * 
   * @param uri
   *          The unique identifier of this servlet.
   * @return <code>true</code> if the servlet was unregistered; else <code>false</code>.
   */
  @Override
  public final boolean unregisterHttpServlet(String uri) {
    // Not synchronized, unlike registration; it still returns false once the manager has been
    // released.
    if (manager != null) {
      return manager.unregisterHttpServlet(uri);
    }
    return false;
  }

  /**
   * Register a callback interface for getting notified when application properties are received.
   * 
   * @param appPropReceiver
   *          The interface reference.
   */
  @Override
  public final void registerAppPropertiesReceiver(IAppPropertiesReceiver appPropReceiver) {
    // Once the manager has been released the receiver is ignored, and nothing reports that to the
    // caller.
    if (manager != null) {
      manager.registerAppPropertiesReceiver(appPropReceiver);
    }
  }

}
