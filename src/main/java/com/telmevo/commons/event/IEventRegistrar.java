/*
 * Accepts a listener that an implementing component adds.
 */
package com.telmevo.commons.event;

public interface IEventRegistrar {

	void addListener(IEventListener listener);
	
}
