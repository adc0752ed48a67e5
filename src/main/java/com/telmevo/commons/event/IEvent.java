/*
 * Read-only view of an event: its type, code and reason.
 */
package com.telmevo.commons.event;

public interface IEvent {

	int getType();

	int getCode();

	IReason getReason();

}
