/*
 * Holds a fixed array of TCP connections for one listening port and fills free slots on demand
 * through the controller. findConnection returns the connection matching an address and port
 * tuple, or creates one in the first empty slot and wakes threads blocked in waitForConnections.
 * Connections in state 0 are purged before each lookup. closeAll closes every open connection and
 * wakes the waiters.
 */
package com.telmevo.pcf.core.network.ipstack;

import com.telmevo.commons.log.Log;

import java.util.Vector;

public final class ConnectionPool {
	private int port;
	private TcpConnection connections[];

	private TcpHandler controller;
	private Object lock;

	public ConnectionPool( final int size ) {
		connections = new TcpConnection[size];
		lock = new Object();
	}

	/**
	 * The tuple order is local IP, remote IP, local port, remote port. The result is null when
	 * nothing matches and no slot is free; for example, a pool of size 2 with both slots held by
	 * other open peers gives null.
	 */
	public final TcpConnection findConnection( final int localIp, final int remoteIp, final int localPort,
			final int remotePort ) {
		if( connections == null ) {
			return null;
		}
		removeClosed();

		TcpConnection correct = null;
		int free = -1;

		for( int i = 0; i < connections.length; i++ ) {
			correct = connections[i];

			if( correct != null ) {
				if( ( correct.getLocalIp() == localIp ) && ( correct.getRemoteIp() == remoteIp )
						&& ( correct.getLocalPort() == localPort ) && ( correct.getRemotePort() == remotePort ) ) {
					return correct;
				}
			} else if( free == -1 ) {
				free = i;
			}
		}

		if( free != -1 ) {
			// The controller must be set before the first new peer reaches this line.
			connections[free] = controller.createConnection(localIp, remoteIp, localPort, remotePort);
			synchronized( lock ) {
				lock.notifyAll();
			}
			return connections[free];
		}

		return null;
	}

	/**
	 * Returns the live array, not a copy, with null in free slots.
	 */
	public final TcpConnection[] getConnections() {
		return connections;
	}

	/**
	 * Waits at most once: if no connection is present, it blocks until findConnection or closeAll
	 * notifies, then returns whatever is present. After closeAll that result may be empty.
	 */
	public final Vector waitForConnections() {
		removeClosed();

		final Vector active = new Vector();
		synchronized( lock ) {
			collectConnections(active);

			if( active.isEmpty() ) {
				try {
					lock.wait();
				} catch( final InterruptedException ex ) {
					Log.d("PortPool", ex.toString());
				}
				collectConnections(active);
			}
		}
		return active;
	}

	private void collectConnections( final Vector active ) {
		for( int i = 0; i < connections.length; i++ ) {
			if( connections[i] != null ) {
				active.addElement(connections[i]);
			}
		}
	}

	public final TcpHandler getController() {
		return controller;
	}

	public final int getPort() {
		return port;
	}

	public final void setController( final TcpHandler controller ) {
		this.controller = controller;
	}

	public final void setPort( final int port ) {
		this.port = port;
	}

	private synchronized void removeClosed() {
		for( int i = 0; i < connections.length; i++ ) {
			if( connections[i] != null ) {
				// state 0: closed
				if( connections[i].getState() == 0 ) {
					connections[i] = null;
				}
			}

		}
	}

	/**
	 * Closes each connection not already in state 0 and then wakes every thread in
	 * waitForConnections.
	 */
	public final void closeAll() {
		for( int i = 0; i < connections.length; i++ ) {
			if( connections[i] != null && connections[i].getState() != 0 ) {
				connections[i].close();
			}
		}
		synchronized( lock ) {
			lock.notifyAll();
		}
	}
}
