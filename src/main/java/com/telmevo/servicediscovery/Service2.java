/*
 * Holds a discovered service: its identifiers, handler name, URL patterns, a failure status code
 * and message, and an active flag derived from an integer status. Both constructors replace a
 * status code of 0 with 13, and a null or empty message with a fixed subscription notice. toXml
 * reports only the name and the active flag.
 */
package com.telmevo.servicediscovery;

import com.telmevo.commons.xml.XmlWriter;

import java.util.Vector;

public final class Service2 {
	
	/**
	 * Only stateActive is read, by isActive, so a service is active exactly when its status equals
	 * 1.
	 */
	private int stateUnset = -1;
	private int stateIdle = 0;
	private int stateActive = 1;
	private int stateBusy = 2;
	private int stateWaiting = 3;
	private int stateDone = 4;
	private int stateError = 5;
	private int stateClosed = 6;

	private String serviceId;
	private String name;
	private String handlerName;
	private Vector urls;

	private int statusCode;
	private String message;
	
	private int serviceStatus;
	private boolean authorized;
	
    /**
     * Used for built-in and default services: the status is set to active and authorization to
     * false.
     */
    public Service2(String serviceId, String name, String handlerName, Vector urls, int statusCode, String message) {
		this.serviceId = serviceId;
		this.name = name;
		this.handlerName = handlerName;
		this.urls = urls;

		this.statusCode = statusCode;
		if (this.statusCode == 0) {
			this.statusCode = 13;
		}

		this.message = message;
		if (this.message == null || this.message.length() == 0) {
			this.message = "You are not currently subscribed to this feature or service";
		}

		this.serviceStatus = stateActive;
		this.authorized = false;
	}
	
	/**
	 * Takes status and authorization as given; for example, serviceStatus 3 makes isActive()
	 * return false.
	 */
	public Service2(String serviceId, String name, String handlerName, Vector urls, int statusCode, String message, int serviceStatus, boolean authorized) {
		this.serviceId = serviceId;
		this.name = name;
		this.handlerName = handlerName;
		this.urls = urls;
		
		this.statusCode = statusCode;
		if (this.statusCode == 0) {
			this.statusCode = 13;
		}
		
		this.message = message;
		if (this.message == null || this.message.length() == 0) {
			this.message = "You are not currently subscribed to this feature or service";
		}
		
		this.serviceStatus = serviceStatus;
		this.authorized = authorized;
	}
	

	/**
	 * Produces a Service element with Name and Active children, for example Active "true" for
	 * status 1.
	 */
	public final String toXml() {
		StringBuffer tempXml = new StringBuffer();
		XmlWriter xmlWriter = new XmlWriter(tempXml);

		xmlWriter.startElement("Service");
			xmlWriter.writeElement("Name", this.name);
			xmlWriter.writeElement("Active", String.valueOf(this.isActive()));
		xmlWriter.endElement();

		return tempXml.toString();
	}

	public final String getServiceId() {
		return serviceId;
	}

	public final String getName() {
		return name;
	}

	public final String getHandlerName() {
		return handlerName;
	}

	public final Vector getUrls() {
		return urls;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final String getMessage() {
		return message;
	}

	public final boolean isActive() {
		 return serviceStatus == stateActive;
	}
	
	public final boolean isAuthorized() {
		return authorized;
	}

}
