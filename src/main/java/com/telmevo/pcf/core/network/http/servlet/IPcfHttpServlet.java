package com.telmevo.pcf.core.network.http.servlet;

import com.telmevo.pcf.core.network.IPcfServlet;
import com.telmevo.pcf.core.network.http.IPcfHttpConnection;

/**
 * The IPcfHttpServlet interface adds to {@link IPcfServlet} the method that a http servlet of the proxy framework must expose.
 * <p>
 * It is used principally by the Proxy Http Server to operate a Http Servlet.
 * <p>
 */
public interface IPcfHttpServlet extends IPcfServlet {

	/**
	 * Called by the Proxy Http Server whenever a Http request is made that refers to this servlet.
	 * <p>
	 * 
	 * @param httpConnection The Http connection that referred to this servlet.
	 */
	public void onRequest(IPcfHttpConnection httpConnection);
}
