/*
 * Callback that a dispatcher invokes with an event.
 */
package com.telmevo.commons.event;

public interface IEventListener {
	
	void onEvent(IEvent event);
	
}
