/*
 * Answers a status probe. command=getPcfStatus yields an XML results element with status 0 and
 * message PCF Active; any other or missing command yields status -1 and Error. Both are sent with
 * HTTP 200, and only an IOException turns the reply into a 500.
 */
package com.telmevo.pcf.core.network.http.servlet;

import com.telmevo.commons.log.Log;
import com.telmevo.commons.xml.XmlWriter;
import com.telmevo.pcf.core.IStatusListener;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.http.IPcfHttpConnection;

import java.io.IOException;
import java.util.Hashtable;

public final class DeviceHttpServlet implements IPcfHttpServlet {

	@Override
	public final void onRequest(IPcfHttpConnection httpConnection) {
		// These defaults stand for every command other than getPcfStatus.
		String message = "Error";
		int status = -1;
		
		try {
			String command = httpConnection.getParameter("command");
			
			// The match is exact and case-sensitive. A null command is handled because equals is
			// called on the literal.
			if ("getPcfStatus".equals(command)) {
				status = 0;
				message = "PCF Active";
			}
			
			// set the status of the response
			httpConnection.setStatusCode(200);
			httpConnection.setStatusMessage("OK");
			
			StringBuffer outputStream = new StringBuffer();
			
			// create the http response
			XmlWriter xmlWriter = new XmlWriter(outputStream);
			xmlWriter.startElement("results");
			xmlWriter.writeElement("status", Integer.toString(status));
			xmlWriter.writeElement("message", message);
			xmlWriter.endElement();
			xmlWriter.endAll();
			
			// Length is counted on the encoded bytes, so it matches the appended body.
			byte[] resultBytes = outputStream.toString().getBytes();
			httpConnection.setResponseContentLength(resultBytes.length);
			
			// send the response headers
			httpConnection.sendResponseHeaders();
			
			// append the content of the response
			httpConnection.appendResponseContent(resultBytes);
			
			// finish the response
			httpConnection.finishResponse();
		} catch (IOException ioe) {
			// If sending the 500 also fails, the failure is only logged. A DisconnectException
			// from the main path only prints its stack trace.
			try {
				Log.d("DeviceHandler", ioe.toString());
				
				// send error response back to the client
				httpConnection.sendError(500, ioe.toString());	
			} catch (IOException ioe1) {
				Log.d("DeviceHandler", ioe1.getMessage());
			} catch (DisconnectException de) {
				Log.d("DeviceHandler", de.getMessage());	
			}			
		} catch (DisconnectException de) {
			de.printStackTrace();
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
		Log.d("DeviceHandler", "Http Server started notify");
	}

	@Override
	public final void onStop() {
		Log.d("DeviceHandler", "Http Server stopped notify");	
	}
}
