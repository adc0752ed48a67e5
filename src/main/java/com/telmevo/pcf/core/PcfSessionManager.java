package com.telmevo.pcf.core;

import com.telmevo.commons.event.IEventRegistrar;
import com.telmevo.commons.user.IUserInfo;
import com.telmevo.servicediscovery.Service2;

import java.util.Hashtable;

/**
 * <p>
 * Manages the connectivity with a peer PCF.
 * </p>
 */
public interface PcfSessionManager extends IEventRegistrar {
  /**
   * <p>
   * Returns the status of the current link.
   * </p>
   * 
   * @return The current link status.
   */
  int getLinkStatus();

  /**
   * <p>
   * Registers a user.
   * </p>
   * 
   * @param userInfo
   *          An object implementing the <code>IUserInfo</code> interface.
   * @return A value corresponding the status of registration of the user.
   */
  int signin(IUserInfo userInfo);

  /**
   * <p>
   * Returns the handler for a specific service.
   * </p>
   * 
   * @param serviceAlias
   *          The alias for the service.
   * @return The object representing the service.
   */
  Service2 getHandler(String serviceAlias);

  /**
   * <p>
   * Logs a request that was served.
   * </p>
   * 
   * @param url
   *          The requested url.
   * @param serviceName
   *          The name of the service that served it.
   */
  void logRequest(String url, String serviceName);

  /**
   * <p>
   * Logs a request together with a detail message.
   * </p>
   * 
   * @param url
   *          The requested url.
   * @param serviceName
   *          The name of the service the request was for.
   * @param metaInfo
   *          The detail message.
   */
  void logRequestDetailed(String url, String serviceName, String metaInfo);

  /**
   * <p>
   * Retrieves the properties of a named group.
   * </p>
   * 
   * @param property
   *          The name of the properties group.
   * @return The set of the properties of the group.
   */
  Hashtable getProperties(String property);

  /**
   * <p>
   * Determines whether the Pcf link is created or not.
   * </p>
   * 
   * @return <code>true</code> if the link has been created.
   */
  boolean isConnected();

  /**
   * <p>
   * Signs the user out.
   * </p>
   */
  void signout();

  /**
   * <p>
   * Stops the current communication with the peer.
   * </p>
   */
  void stop();

  /**
   * <p>
   * Returns the peer devices.
   * </p>
   */
  Hashtable getDevices();
}
