package com.telmevo.pcf.core;

import java.io.IOException;

/**
 * <p>
 * Abstraction to the peer devices. It allows establishing a connection with the device and
 * disconnecting from it.
 * </p>
 */
public interface PcfDevice {
  /**
   * <p>
   * Returns the address of the device whose reference is hold by the current object.
   * </p>
   * 
   * @return The unique identification of the device.
   */
  String getDeviceUniqueId();

  /**
   * <p>
   * Returns the name of the device whose reference is hold by the current object.
   * </p>
   * 
   * @return The name of the device.
   */
  String getDeviceName();

  /**
   * <p>
   * Returns whether the device is available.
   * </p>
   * 
   * @return <code>true</code> if the device is available; else <code>false</code>.
   */
  boolean isAvailable();

  /**
   * <p>
   * Makes an attempt to establish the physical connection with the device.
   * </p>
   * 
   * @throws IOException
   *           If the connection could not be established.
   */
  public void connect() throws IOException;

  /**
   * <p>
   * Opens a stream connection to the peer. The physical connection needs to be established first by
   * calling <code>connect</code>.
   * </p>
   * 
   * @return The <code>StreamConnection</code> object.
   * @exception IOException
   *              If the connection could not be opened.
   */
  public StreamConnection openConnection() throws IOException;

  /**
   * Request to break the connection with the device.
   */
  public void disconnect();
}
