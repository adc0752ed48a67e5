/*
 * Checked exception signalling a lost connection; its sole constructor sets a fixed message.
 */
package com.telmevo.pcf.core.network;

public class DisconnectException extends Exception {
	private static final long serialVersionUID = -3793949821857086949L;

	public DisconnectException() {
		super("Connection lost.");
	}

}
