/*
 * Checked exception with a fixed default message, or a caller-supplied message through the second
 * constructor.
 */
package com.telmevo.pcf.core;

public class DeviceUnavailableException extends Exception {

	private static final long serialVersionUID = -2077436132272967226L;

	public DeviceUnavailableException() {
		super("Link unavailable.");
	}
	
	public DeviceUnavailableException(String msg) {
		super(msg);
	}
	
}
