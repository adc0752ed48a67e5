package com.telmevo.commons.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Data store.
 */
public interface DataStore {

	// open a connection to the url.
	Object openConnection(String url) throws IOException;
	
	// extend the connect timeout.
	void extendConnectTimeout(Object connection) throws IOException;
	
	// set fixed length streaming mode.
	void setFixedLengthStreamingMode(Object connection, int length) throws IOException;
	
	// set request method.
	void setRequestMethod(Object connection, String method) throws IOException;

	// set request property.
	void setRequestProperty(Object connection, String name, String value) throws IOException;

	// write request body.
	void writeBody(Object connection, byte[] data) throws IOException;
	
	// whether new connections follow redirects.
	boolean isFollowRedirects();
	
	// stop following redirects on connections opened afterwards.
	void stopFollowingRedirects();
	
	// extend the read timeout.
	void extendReadTimeout(Object connection) throws IOException;
	
	// add accept encoding.
	void addAcceptEncoding(Object connection, String encoding) throws IOException;

	// open output stream.
	OutputStream openOutputStream(Object connection) throws IOException;

	// get response code.
	int getResponseCode(Object connection) throws IOException;
	
	// get response message.
	String getResponseMessage(Object connection) throws IOException;

	// get content length.
	long getContentLength(Object connection) throws IOException;
	
	// get header fields.
	Hashtable getHeaderFields(Object connection) throws IOException;
	
	// open input stream.
	InputStream openInputStream(Object connection) throws IOException;
	
	// get error stream.
	InputStream getErrorStream(Object connection) throws IOException;
	
	// disconnect.
	void disconnect(Object connection);
	
	// set chunked streaming mode.
	void setChunkedStreamingMode(Object connection) throws IOException;
	
}
