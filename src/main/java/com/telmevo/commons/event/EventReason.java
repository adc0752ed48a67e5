/*
 * Pairs a numeric code with a message as an IReason; both are fixed at construction, with no
 * setters.
 */
package com.telmevo.commons.event;

public final class EventReason implements IReason {

	private int code;

	private String message;

	public EventReason(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public final int getCode() {
		return code;
	}

	public final String getMessage() {
		return message;
	}

	
}
