/*
 * Connection that opens separate input and output streams and closes as a whole.
 */
package com.telmevo.pcf.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamConnection {
	InputStream openInputStream() throws IOException;
	void close() throws IOException;
	OutputStream openOutputStream() throws IOException;
}
