package com.telmevo.commons.connection;

import java.io.IOException;

/**
 * Connection exception type.
 */
public final class ConnectionException extends IOException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Create a connection exception with the specify message.
	 * @param message
	 */
	public ConnectionException(String message) {
		// Subclass of IOException, so callers catching IOException also handle it.
		super(message);
	}
	
}
