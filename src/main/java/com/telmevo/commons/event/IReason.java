/*
 * Code and message explaining an event, plus a shared default message.
 */
package com.telmevo.commons.event;

public interface IReason {
	
	public static final String DEFAULT_MESSAGE = "Default reason message.";

	int getCode();
	
	String getMessage();
	
}
