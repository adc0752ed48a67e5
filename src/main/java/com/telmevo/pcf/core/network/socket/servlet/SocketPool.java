package com.telmevo.pcf.core.network.socket.servlet;

import com.telmevo.commons.connection.Connector;
import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.network.socket.ISocketChannel;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The class that provides services for managing a pool of sockets.
 */
public final class SocketPool {
	private Object lock;
	/**
	 * Maps each ISocketChannel to its cloud connection handle. It is guarded by lock in addSocket,
	 * removeSocket and closeAll.
	 */
	private Hashtable  sockets;
	private Connector client;

	public SocketPool(Connector cloudClient) {
		this.lock = new Object();
		this.sockets = new Hashtable();
		this.client = cloudClient;
	}

	/** 
	 * Adds a socket connection to the pool for future management.
	 * @param socket the socket connection to add.
	 * @param connection the cloud connection bound to the socket.
	 */
	public final void addSocket(ISocketChannel socket, Object connection) {
		synchronized(lock) {
			this.sockets.put(socket, connection);
		}
	}

	/**
	 * Removes a socket connection from the pool.
	 * @param socket the socket connection to remove.
	 */
	public final void removeSocket(ISocketChannel socket) {
		synchronized(lock) {
			// remove returns null for an unknown or already removed socket, so repeated calls
			// release a handle at most once.
			Object handle = this.sockets.remove(socket);

			if(handle != null) {
				Log.d("SocketPool", "Destroy cloud socket connection of port: " + socket.getRemotePort());
				// A failed release is logged, not thrown, and the entry stays removed.
				try { this.client.release(handle); } 
				catch(IOException ex) {
					Log.d("SocketPool", ex.toString());
				}
			}
		}
	}
	
	/**
	 * Closes all of the sockets in the pool.
	 */
	public final void closeAll() {
		Log.d("SocketPool", "Destroy all cloud socket connections.");
		
		// Every pooled handle is released, and one failure does not stop the rest. The map is
		// emptied afterwards.
		synchronized(lock) {
			Enumeration keys = this.sockets.keys();

			while(keys.hasMoreElements()) {
				Object connection  = this.sockets.get(keys.nextElement());

				if(connection != null) {
					try { this.client.release(connection); } 
					catch(IOException ex) {
						Log.d("SocketPool", ex.toString());
					}
				}
			}
		
			this.sockets.clear();
		}
	}
}
