/*
 * Defines a queue of untyped elements with size, add and poll.
 */
package com.telmevo.commons.queue;

public interface Queue {
	int size();
	void add(Object element);
	Object poll();
}
