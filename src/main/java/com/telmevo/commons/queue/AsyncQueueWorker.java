/*
 * Runs the subclass's process method on queued messages in a background thread, one at a time.
 * start launches the thread; enqueue adds under the shared lock and wakes it; stop clears the
 * running flag and wakes it. After stop, the thread drains messages still queued before ending.
 */
package com.telmevo.commons.queue;

public abstract class AsyncQueueWorker {

	// attributes.
	private Queue queue;
	private boolean running;
	private Object lock;
	
	/**
	 * Construct.
	 */
	public AsyncQueueWorker() {
		this.queue = new SynchronizedQueue();
		this.lock = new Object();
	}
	
	// start service.
	public final synchronized void start() {
		if (!this.running) {
			this.running = true;
			final AsyncQueueWorker worker = this;
			new Thread(new java.lang.Runnable() {
				public final void run() {
					while (worker.running) {
						Object message = null;
						// Polling and waiting under the same lock that enqueue uses means a
						// message added between the empty check and the wait cannot be missed.
						synchronized (worker.lock) {
							message = worker.queue.poll();
							if (message == null) {
								try {
									if (worker.running) {
										worker.lock.wait();
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
						}
						// Processing runs outside the lock so enqueue is not blocked by a slow
						// message; an exception is printed and the loop moves on.
						try {
							worker.process(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// process the messages still queued after stop.
					while (worker.queue.size() > 0) {
						Object message = worker.queue.poll();
						if (message != null) {
							try {
								worker.process(message);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		}
	}
	
	// stop service.
	public final synchronized void stop() {
		if (this.running) {
			this.running = false;
			synchronized (this.lock) {
				this.lock.notifyAll();
			}
		}
	}
	
	// return true if worker is running.
	public final synchronized boolean isRunning() {
		return this.running;
	}
	
	// enqueue in the worker.
	public final void enqueue(Object message) {
		synchronized (this.lock) {
			this.queue.add(message);
			this.lock.notifyAll();
		}
	}
	
	// process.
	public abstract void process(Object message);
	
}
