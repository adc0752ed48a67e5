/*
 * Streams a generated text/plain body of exactly size bytes, filled with the digits 0 to 9
 * repeated, where size comes from the size parameter. A missing, non-numeric or non-positive size
 * gets a 500 with a short reason instead.
 */
package com.telmevo.pcf.core.network.http.servlet;

import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.IStatusListener;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.http.IPcfHttpConnection;

import java.io.IOException;
import java.util.Hashtable;

public final class PerformanceTestHttpServlet implements IPcfHttpServlet {

	@Override
	public final void onRequest(IPcfHttpConnection httpConnection) {
		try {
			// When an inner handler's own sendError call fails, the outer catches take over and
			// only log the failure.
			try {
				String sizeStr = httpConnection.getParameter("size");

				if (sizeStr != null) {
					// Surrounding spaces are trimmed first. Text such as 1e3, or a value beyond
					// int range, throws NumberFormatException and is answered with a 500.
					int size = Integer.parseInt(sizeStr.trim());

					if (size <= 0) {
						// send error response back to the client
						httpConnection.sendError(500, "invalid size");

						return;
					}

					// set the status of the response
					httpConnection.setStatusCode(200);
					httpConnection.setStatusMessage("OK");
					httpConnection.setResponseContentType("text/plain");

					int BUFFER_SIZE = 65535;

					httpConnection.setResponseBufferSize(BUFFER_SIZE);
					httpConnection.setResponseContentLength(size);

					// send the response headers
					httpConnection.sendResponseHeaders();

					byte[] resultBytes = new byte[BUFFER_SIZE];
					
					byte[] bytes = new byte[] { '0', '1', '2', '3', '4', '5',
							'6', '7', '8', '9' };

					int bytesToAppend = 0;
					int bufferIndex = 0;

					// Each pass copies up to 10 digits into the buffer and flushes when the buffer
					// is full or size reaches zero. For size 25 that means copies of 10, 10 and 5,
					// then one append of 0123456789012345678901234.
					while (size > 0) {
						bytesToAppend = size < bytes.length ? size
								: bytes.length;

						// 65535 is not a multiple of 10, so at index 65530 only 01234 fits. After
						// that flush, the next chunk starts again at 0, so the digit pattern
						// restarts after every full buffer.
						if (BUFFER_SIZE < bufferIndex + bytesToAppend) {
							bytesToAppend = BUFFER_SIZE - bufferIndex;
						}

						System.arraycopy(bytes, 0, resultBytes, bufferIndex,
								bytesToAppend);

						bufferIndex += bytesToAppend;
						size -= bytesToAppend;

						if (BUFFER_SIZE == (bufferIndex) || size == 0) {
							// append the content of the response
							httpConnection.appendResponseContent(resultBytes,
									bufferIndex);

							bufferIndex = 0;
						}
					}

					// finish the response
					httpConnection.finishResponse();

					return;
				}

				// send error response back to the client
				httpConnection.sendError(500, "invalid params");

			} catch (NumberFormatException uee) {
				// send error response back to the client
				httpConnection.sendError(500, uee.getMessage());
			} catch (IOException ioe) {
				// send error response back to the client
				httpConnection.sendError(500, ioe.toString());
			} catch (DisconnectException de) {
				Log.d("PerformanceTestServlet", de.toString());
			}
		} catch (IOException ioe) {
			Log.d("PerformanceTestServlet", ioe.getMessage());
		} catch (DisconnectException de) {
			Log.d("PerformanceTestServlet", de.getMessage());
		}
	}
	
	@Override
	public final void registerProperties(Hashtable properties) {
	}

	@Override
	public final Hashtable getInfo() {
		return null;
	}
	
	@Override
	public final void registerStatusListener(IStatusListener statusListener) {
	}

	@Override
	public final void onStart() {
		Log.d("PerformanceTestServlet", "Http Server started notify");
	}

	@Override
	public final void onStop() {
		Log.d("PerformanceTestServlet", "Http Server stopped notify");
	}
}
