package com.telmevo.commons.config;

public class AuthorizationException extends Exception {
	
	private static final long serialVersionUID = -5687582490708053968L;
	
	/**
	 * Default constructor.
	 */
	public AuthorizationException() {
    	super("Authorization failed.");
    }
	
	/**
	 * Set the reason of this authorization exception failure.
	 * @param p_cause
	 */
	public AuthorizationException(String p_cause) {
    	// The message always starts with "Authorization failed", with or without a given cause.
    	super("Authorization failed caused by: " + p_cause);
    }
	
}
