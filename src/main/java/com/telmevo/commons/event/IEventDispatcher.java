/*
 * Queues events, manages keyed listeners, and starts, queries or resets the dispatcher.
 */
package com.telmevo.commons.event;

public interface IEventDispatcher {

	void dispatch(IEvent event);

	boolean registerListener(String key, IEventListener listener);

	void start();

	boolean isRunning();

	void reset();
}
