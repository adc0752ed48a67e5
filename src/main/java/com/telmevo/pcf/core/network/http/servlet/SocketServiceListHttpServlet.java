/*
 * Lists the socket services held by the PcfTransport registry as XML. Each entry from
 * getSocketServices is described by its SocketServerEndpoint, and the descriptions are
 * concatenated inside one Services element, sent as text/xml with HTTP 200. When an IOException
 * occurs, the client gets a 500 with no body instead. Its status message and X-PCF-Message header
 * hold the exception text, and X-PCF-Code is 905.
 */
package com.telmevo.pcf.core.network.http.servlet;

import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.IStatusListener;
import com.telmevo.pcf.core.PcfTransport;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.http.IPcfHttpConnection;
import com.telmevo.pcf.core.network.socket.SocketServerEndpoint;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SocketServiceListHttpServlet implements IPcfHttpServlet {

	private PcfTransport serviceRegistry = null;

	public SocketServiceListHttpServlet(PcfTransport serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}

	@Override
	public final void onRequest(IPcfHttpConnection httpConnection) {
		try {

			// get all services
			StringBuffer output = new StringBuffer();

			output.append("<").append("Services").append(">");

			Hashtable allServices = this.serviceRegistry.getSocketServices();

			// When the registry returns null, the reply is the empty list <Services></Services>.
			if (allServices != null) {
				Enumeration enumeration = allServices.keys();

				// Entries appear in Hashtable enumeration order, which is not sorted. Keys are
				// cast to String, so a non-String key throws as well.
				while (enumeration.hasMoreElements()) {
					String service = (String) (enumeration.nextElement());

					// Every value from getSocketServices must be a SocketServerEndpoint; the cast throws
					// otherwise.
					output.append(((SocketServerEndpoint) allServices
							.get(service)).describe());
				}
			}

			output.append("</").append("Services").append(">");

			// Content-Length is computed from these default-charset bytes before any header is
			// sent, so it matches the appended body.
			byte[] resultBytes = output.toString().getBytes();

			// set the status of the response
			httpConnection.setStatusCode(200);
			httpConnection.setStatusMessage("OK");

			httpConnection.setResponseContentLength(resultBytes.length);
			httpConnection.setResponseContentType("text/xml");

			int BUFFER_SIZE = 20480;

			httpConnection.setResponseBufferSize(BUFFER_SIZE);

			// send the response headers
			httpConnection.sendResponseHeaders();

			// append the content of the response
			httpConnection.appendResponseContent(resultBytes);

			// finish the response
			httpConnection.finishResponse();

		} catch (IOException ioe) {
			try {
				// Logging comes first, so the failure is recorded even if the error response then
				// fails too.
				Log.d("SocketServiceListHttpServlet", ioe.toString());

				// send servers internal error back to the client
				httpConnection.setStatusCode(500);
				httpConnection.setStatusMessage(ioe.toString());
				httpConnection.setResponseHeader("X-PCF-Code", Integer
						.toString(905));
				httpConnection.setResponseHeader("X-PCF-Message", ioe
						.toString());

				// send the response headers
				httpConnection.sendResponseHeaders();

				// finish the response
				httpConnection.finishResponse();
			} catch (IOException ioe1) {
				Log.d("SocketServiceListHttpServlet", ioe1.getMessage());
			} catch (DisconnectException de) {
				Log.d("SocketServiceListHttpServlet", de.getMessage());
			}
		} catch (DisconnectException de) {
			// A DisconnectException is only logged; no error response is attempted.
			Log.d("SocketServiceListHttpServlet", de.toString());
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
		Log.d("SocketServiceListHttpServlet", "Http Server started notify");
	}

	@Override
	public final void onStop() {
		Log.d("SocketServiceListHttpServlet", "Http Server stopped notify");
	}
}
