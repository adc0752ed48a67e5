package com.telmevo.pcf.core;

import com.telmevo.commons.event.IEventRegistrar;

/**
 * The controller which controls the lifecycle of network service.
 */
public interface PcfLink extends IEventRegistrar {

	/**
	 * Starts the link of the given type.
	 * @param linkType The type of link.
	 * @return A status code for the request.
	 */
	int start(int linkType);

	/**
	 * Stops the link.
	 */
	void stop();

	/**
	 * @return The current status of the link.
	 */
	int getLinkStatus();
	
	/**
	 * @return True if PCF link is connected, otherwise false.
	 */
	boolean isConnected();
	
	/**
	 * @return True if the peer is available, otherwise false.
	 */
	boolean isPeerAvailable();
	
	/**
	 * @return The address of the connected device based on the link type.
	 */
	String getPeerAddress();
	
	/**
	 * @return The name of the connected device based on the link type.
	 */
	String getPeerName();
	
	/**
	 * @return The type of the connected device.
	 */
	int getDeviceType();
}
