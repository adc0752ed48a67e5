/*
 * Receives application properties as HTTP query parameters, URL-decodes and validates them, then
 * passes them to a registered receiver along with an AppResponseSender bound to the same
 * connection. Rejections go through sendResultResponse. It wraps a numeric code and a message in
 * an XML results element and hands the bytes to sendXmlResponse. The HTTP status there is always
 * 200, so clients must read the outcome code from the body.
 */
package com.telmevo.pcf.core.network.http.servlet;

import com.telmevo.commons.log.Log;
import com.telmevo.commons.xml.XmlWriter;
import com.telmevo.pcf.core.AppResponseSender;
import com.telmevo.pcf.core.IAppPropertiesReceiver;
import com.telmevo.pcf.core.IStatusListener;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.http.IPcfHttpConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

public final class AppPropertiesHttpServlet implements IPcfHttpServlet {
	private final String servletName = this.getClass().getSimpleName();
	/**
	 * Null until setPropertiesReceiver runs; until then, requests that pass validation get code
	 * 999 and nothing is delivered.
	 */
	private IAppPropertiesReceiver propertiesReceiver = null;
	/**
	 * Limit on the raw parameter count, so 11 parameters already gets code 998. This check runs
	 * first, so it applies even when no receiver is set.
	 */
	private int maxQueryParams = 10;

	public final void setPropertiesReceiver(
			IAppPropertiesReceiver propertiesReceiver) {
		this.propertiesReceiver = propertiesReceiver;
	}

	@Override
	public final void onStart() {

	}

	@Override
	public final void onStop() {

	}

	@Override
	public final void registerProperties(
			@SuppressWarnings("rawtypes") Hashtable properties) {

	}

	@Override
	public final void registerStatusListener(IStatusListener statusListener) {

	}

	@Override
	public final Hashtable getInfo() {
		// Builds a fresh table on each call, naming the servlet appProperties with version 1.0.
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("SERVLET_NAME", "appProperties");
		info.put("SERVLET_VERSION", "1.0");
		return info;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onRequest(IPcfHttpConnection httpConnection) {
		// The inner catch drops DisconnectException silently. Any other exception becomes an HTTP
		// 500 carrying the exception message, for example a bad percent escape rejected by
		// URLDecoder or a parameter that fails the String cast.
		try {
			try {
				/*
				 * Get the header information from the request.
				 */
				String headerManufacturer = httpConnection
						.getRequestHeader("X-hDev_mfr");
				String headerModel = httpConnection
						.getRequestHeader("X-hDev_model");
				String headerSDKVersion = httpConnection
						.getRequestHeader("X-hDev_version");
				String headerUniqueId = httpConnection
						.getRequestHeader("X-hUniqueId");
				Log.i(this.servletName, String.format(
						"Request headers:\n"
								+ "%s:%s\n"
								+ "%s:%s\n"
								+ "%s:%s\n"
								+ "%s:%s", "X-hDev_mfr", headerManufacturer,
						"X-hDev_model", headerModel, "X-hDev_version",
						headerSDKVersion, "X-hUniqueId", headerUniqueId));

				/*
				 * Get request parameters.
				 */
				Hashtable queryParameters = httpConnection
						.getQueryParameters();
				if (queryParameters.size() > maxQueryParams) {
					sendResultResponse(httpConnection,
							998,
							"Invalid request");
					return;
				}

				/*
				 * Decode and validate parameters.
				 */
				Hashtable<String, String> properties = new Hashtable<String, String>();
				// If two raw keys decode to the same text, only one pair survives, and which one
				// depends on Hashtable iteration order.
				for (Object keyObj : queryParameters.keySet()) {
					String key = (String) keyObj;
					String value = (String) queryParameters.get(key);
					properties
							.put(AppPropertiesHttpServlet.decodeUrl(key),
									AppPropertiesHttpServlet.decodeUrl(value));
				}
				for (String key : properties.keySet()) {
					String value = properties.get(key);
					// Limits apply to decoded lengths, so a 257-char key or a 1025-char value
					// rejects the whole request with 998.
					if (key.length() > 256 || value.length() > 1024) {
						sendResultResponse(httpConnection,
								998,
								"Invalid request");
						return;
					}
				}

				if (this.propertiesReceiver == null) {
					sendResultResponse(httpConnection,
							999,
							"Handler not set by application");
					return;
				}

				/*
				 * Pass parameters to the application.
				 */
				this.propertiesReceiver.onPropertiesReceived(
						new AppResponseSender(httpConnection, maxQueryParams),
						properties);

			} catch (DisconnectException nevermind) {
			}
		} catch (Exception internalError) {
			try {
				httpConnection.sendError(500,
						"PCF PROXY ERROR: " + internalError.getMessage());
			} catch (IOException ioe) {
			} catch (DisconnectException de) {
			}
		}
	}

	public static void sendXmlResponse(IPcfHttpConnection httpConnection,
			byte[] resultBytes) throws IOException, DisconnectException {
		// finishResponse runs in finally, so the response is closed out even if sending headers or
		// content throws; the exception still propagates to the caller.
		try {
			// set the status of the response
			httpConnection.setStatusCode(200);
			httpConnection.setStatusMessage("OK");

			httpConnection.setResponseContentType("application/xml");
			httpConnection.setResponseContentLength(resultBytes.length);
			// send the response headers
			httpConnection.sendResponseHeaders();
			// append the content of the response
			httpConnection.appendResponseContent(resultBytes);
		} finally {
			// finish the response
			httpConnection.finishResponse();
		}
	}

	public static void sendResultResponse(IPcfHttpConnection httpConnection,
			int status, String message) throws IOException, DisconnectException {
		StringBuffer result = new StringBuffer();
		XmlWriter xml = new XmlWriter(result);
		xml.startElement("results");
		xml.writeElement("status", String.valueOf(status));
		xml.writeElement("message", message);
		xml.writeElement("data", null);
		xml.endAll();
		// Content length is taken from these default-charset bytes, so it matches the body
		// actually sent.
		byte[] resultBytes = result.toString().getBytes();
		AppPropertiesHttpServlet.sendXmlResponse(httpConnection, resultBytes);
	}

	private static String decodeUrl(String val) {
		try {
			// On UnsupportedEncodingException the input is returned undecoded.
			val = URLDecoder.decode(val, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return val;
	}
}
