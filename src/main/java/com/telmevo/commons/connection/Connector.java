package com.telmevo.commons.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection is an opaque Object from open, passed back to every other method.
 */
public interface Connector {
	
	Object open(String url, int timeout, boolean needAccess) throws IOException;
	
	void prepare(Object connection) throws IOException;
	
	InputStream openInputStream(Object connection) throws IOException;
	
	OutputStream openOutputStream(Object connection) throws IOException;
	
	void commit(Object connection) throws IOException;
	
	boolean isOpen(Object connection);

	void release(Object connection) throws IOException;
	
}
