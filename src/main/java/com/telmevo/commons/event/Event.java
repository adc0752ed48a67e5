/*
 * Holds an event's type, code and reason, each set once by the constructor and only read
 * afterwards through the IEvent getters.
 */
package com.telmevo.commons.event;

public final class Event implements IEvent {

	private int type;

	private int code;

	private IReason reason;

	public Event(int type, int code, IReason reason) {
		this.type = type;
		this.code = code;
		this.reason = reason;
	}

	public final int getType() {
		return type;
	}

	public final int getCode() {
		return code;
	}

	public final IReason getReason() {
		return reason;
	}

}
