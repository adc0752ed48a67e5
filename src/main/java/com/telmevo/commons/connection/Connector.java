/*
 * Abstracts a connection to a host and port, optionally secure: open returns an opaque handle that
 * the other methods take to prepare, stream, shut output and release it.
 */
package com.telmevo.commons.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connector {
	
	Object open(String host, int port, boolean secure) throws IOException;
	
	void prepare(Object connection) throws IOException;
	
	InputStream openInputStream(Object connection) throws IOException;
	
	OutputStream openOutputStream(Object connection) throws IOException;
	
	void shutdownOutput(Object connection) throws IOException;
	
	boolean isOutputShutdown(Object connection);

	void release(Object connection) throws IOException;
	
}
