/*
 * Holds a response's status code, its header table and the socket stream positioned at the body,
 * for the caller to read.
 */
package com.telmevo.pcf.core.net;

import java.io.InputStream;
import java.util.Hashtable;

public final class HttpResponse2
{
	private int statusCode;
	private InputStream stream;
	private Hashtable<String, String> headers;
	
	public HttpResponse2(InputStream stream)
	{
		this.stream = stream;
		headers = new Hashtable<String, String>();
	}
	
	protected final void addHeader(String key, String value)
	{
		// A repeated header name is merged with a comma, so values "a" then "b" are stored as
		// "a,b"; names match case-sensitively.
		String oldVal = headers.get(key);
		if ( oldVal != null )
			headers.put(key, oldVal + "," + value);
		else
			headers.put(key, value);
	}
	
	protected final void setStatusCode(int sc)
	{
		statusCode = sc;
	}
	
	public final Hashtable<String, String> getHeaders()
	{
		return headers;
	}
	
	public final InputStream getStream()
	{
		return this.stream;
	}
	
	public final int getStatusCode()
	{
		return this.statusCode;
	}

}
