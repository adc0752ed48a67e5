/*
 * Delivers events asynchronously: dispatch only enqueues, and process, which expects IEvent items,
 * calls the caller's listener vector in index order and then each keyed listener in Hashtable
 * order. reset stops the inherited worker and drops only the keyed listeners.
 */
package com.telmevo.commons.event;

import com.telmevo.commons.queue.AsyncQueueWorker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EventDispatcher
		extends AsyncQueueWorker implements IEventDispatcher {

	private Hashtable namedListeners;

	private Vector listeners;

	/**
	 * The vector is kept by reference, so later changes the caller makes to it reach process.
	 */
	public EventDispatcher(Vector listeners) {
		super();
		namedListeners = new Hashtable();
		this.listeners = listeners;
	}

	public final void dispatch(IEvent event) {
		this.enqueue(event);
	}

	/**
	 * A null listener removes the key and returns true; a key already in use returns false and
	 * keeps the existing listener.
	 */
	public final boolean registerListener(String key, IEventListener listener) {
		boolean result = true;

		if (listener == null) {
			// unregister listener
			namedListeners.remove(key);
		} else {
			// register custom listener
			if (namedListeners.containsKey(key)) {
				result = false;
			} else {
				namedListeners.put(key, listener);
			}
		}

		return result;
	}

	public final void process(Object item) {
		IEvent event = (IEvent) item;

		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((IEventListener) listeners.elementAt(i)).onEvent(event);
			}
		}

		Enumeration keys = namedListeners.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			IEventListener listener = (IEventListener) namedListeners.get(key);
			listener.onEvent(event);
		}
	}

	public final void reset() {
		super.stop();

		// Remove all named listeners
		namedListeners.clear();
	}
}
