/*
 * First-in first-out queue over a Vector, each operation holding a private lock; poll returns null
 * when empty, so a stored null looks the same as an empty queue.
 */
package com.telmevo.commons.queue;

import java.util.Vector;

public final class SynchronizedQueue implements Queue {
	
	private Object lock;
	private Vector items;
	
	/**
	 * Default constructor.
	 */
	public SynchronizedQueue() {
		super();
		this.lock = new Object();
		this.items = new Vector();
	}
	
	// size
	public final int size() {
		synchronized (this.lock) {
			return this.items.size();
		}
	}
	
	// add
	public final void add(Object element) {
		synchronized (this.lock) {
			this.items.addElement(element);
		}
	}
	
	// poll
	public final Object poll() {
		synchronized (this.lock) {
			Object element = null;
			if (!this.items.isEmpty()) {
				element = this.items.firstElement();
				// Removing index 0 shifts every remaining element down.
				this.items.removeElementAt(0);
			}
			return element;
		}
	}
	
}
