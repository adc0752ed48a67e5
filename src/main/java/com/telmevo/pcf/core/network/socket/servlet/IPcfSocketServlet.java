package com.telmevo.pcf.core.network.socket.servlet;

import com.telmevo.pcf.core.network.IPcfServlet;
import com.telmevo.pcf.core.network.socket.ISocketChannel;

/**
 * Interface class to be implemented by all socket servlet 
 * 
 *
 */
public interface IPcfSocketServlet extends IPcfServlet {
	/**
	 * This method is called when an incoming socket connection has been established. 
	 * 
	 * @param socket the ISocketChannel class which describe the socket against the calling device    
	 * @param name of the remote service
	 * @param port of the remote service
	 * @param secure is secure connection (true/false)
	 */
	void onConnection(ISocketChannel socket, String name, int port, boolean secure);

	/**
	 * This method is called when an incoming socket connection has been disconnected.
	 * 
	 * @param socket the ISocketChannel class which describe the socket against the calling device    
	 */
	void onDisconnection(ISocketChannel socket);
}
