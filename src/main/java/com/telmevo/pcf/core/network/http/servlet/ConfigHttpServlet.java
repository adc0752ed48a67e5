/*
 * Answers queryPort requests by reporting the target port of a named socket endpoint from the
 * PcfTransport registry. For one specially handled service name, it can first switch that endpoint
 * to another language's host settings. Every outcome is written as JSON when output=json,
 * otherwise as XML, into one buffer and sent with HTTP 200. Status 0 means success and 4 means a
 * bad or missing parameter. The current language is instance state shared across requests, which
 * is why onRequest is synchronized.
 */
package com.telmevo.pcf.core.network.http.servlet;

import com.telmevo.commons.log.Log;
import com.telmevo.commons.text.StringUtils;
import com.telmevo.commons.xml.XmlWriter;
import com.telmevo.pcf.core.IStatusListener;
import com.telmevo.pcf.core.PcfTransport;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.http.IPcfHttpConnection;
import com.telmevo.pcf.core.network.socket.LanguageConfig;
import com.telmevo.pcf.core.network.socket.SocketServerEndpoint;

import java.io.IOException;
import java.util.Hashtable;

public final class ConfigHttpServlet implements IPcfHttpServlet {

	private PcfTransport serviceRegistry = null;
	/**
	 * Last language applied to the endpoint. It is assigned only after a successful languageHosts
	 * lookup, so it is always one of the three table keys. Because it starts at en-US, a request
	 * for en-US leaves the endpoint untouched.
	 */
	private String language = null;

	/**
	 * Static table shared by all instances. It maps a language tag to the host, port and SSL
	 * settings that a switch copies into the endpoint. Lookups are exact, so en-us or en_US gets
	 * the invalid lang reply.
	 */
	private static final Hashtable languageHosts = new Hashtable();

	static {
		languageHosts.put("en-US", new LanguageConfig("cd.nvc.engusa.nuancemobility.net"));
		languageHosts.put("es-MX", new LanguageConfig("cd.nvc.spaxla.nuancemobility.net"));
		languageHosts.put("fr-CA", new LanguageConfig("cd.nvc.fracan.nuancemobility.net"));
	}

	public ConfigHttpServlet(PcfTransport serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
		this.language = "en-US";
	}

	@Override
	public final void onStart() {
		Log.d("ConfigHttpServlet", "Http Server started notify");
	}

	@Override
	public final void onStop() {
		Log.d("ConfigHttpServlet", "Http Server stopped notify");
	}

	@Override
	public final void registerProperties(Hashtable properties) {
	}

	@Override
	public final void registerStatusListener(IStatusListener statusListener) {
	}

	@Override
	public final Hashtable getInfo() {
		return null;
	}

	@Override
	public final synchronized void onRequest(IPcfHttpConnection httpConnection) {
		final String status_tag = "status";
		final String message_tag = "message";
		final String results_tag = "results";
		final String data_tag = "data";

		try {
			String output = httpConnection.getQueryParameter("output");

			StringBuffer responseBody = new StringBuffer();

			String command = httpConnection.getQueryParameter("command");
			// Stays true unless command is exactly queryPort. Any other or missing command gets
			// the Invalid parameter command reply further down.
			boolean commandInvalid = true;

			if (command != null && command.equals("queryPort")) {
				commandInvalid = false;

				String serviceName = httpConnection.getQueryParameter("name");

				// Only a missing name gives status 4 here; an empty string goes on to the registry
				// lookup.
				if (serviceName == null) {
					if ("json".equals(output)) {
						responseBody
								.append("{\"results\":{\"message\":\"Missing Parameter servicename.\",\"status\":")
								.append(4)
								.append("}}");
					} else {
						XmlWriter responseXML = new XmlWriter(responseBody);
						responseXML.startElement(results_tag);
						responseXML
								.writeElement(
										status_tag,
										"4");
						responseXML.writeElement(message_tag,
								"Missing Parameter servicename.");
						responseXML.endElement();
						responseXML.endAll();
					}
				} else {
					SocketServerEndpoint serverSocket = this.serviceRegistry
							.getSocketConnection(serviceName);

					// An unknown service and one whose endpoint is not active get the same reply,
					// so the client cannot tell them apart.
					if (serverSocket == null || !serverSocket.isActive()) {
						if ("json".equals(output)) {
							responseBody
									.append("{\"results\":{\"message\":\"Invalid parameter servicename.\",\"status\":")
									.append(4)
									.append("}}");
						} else {
							XmlWriter responseXML = new XmlWriter(responseBody);
							responseXML.startElement(results_tag);
							responseXML
									.writeElement(
											status_tag,
											"4");
							responseXML.writeElement(message_tag,
									"Invalid parameter servicename.");
							responseXML.endElement();
							responseXML.endAll();
						}
					} else {
						// Only this service accepts lang. For every other service, lang is ignored
						// and the data carries just the port.
						if ("nuanceVR".equals(serviceName)) {
							String lang = httpConnection.getQueryParameter("lang");

							boolean error = false;

							// An absent or empty lang skips switching, and the reply reports the
							// language already in use.
							if (!StringUtils.isEmpty(lang)) {
								LanguageConfig lc = (LanguageConfig) languageHosts.get(lang);

								// An unknown tag leaves both the language and the endpoint
								// unchanged. Setting error suppresses the success reply, so only
								// the error body is sent.
								if (lc == null) {
									error = true;

									if ("json".equals(output)) {
										responseBody
												.append("{\"results\":{\"message\":\"Invalid parameter lang.\",\"status\":")
												.append(4)
												.append("}}");
									} else {
										XmlWriter responseXML = new XmlWriter(
												responseBody);
										responseXML.startElement(results_tag);
										responseXML
												.writeElement(
														status_tag,
														"4");
										responseXML.writeElement(message_tag,
												"Invalid parameter lang.");
										responseXML.endElement();
										responseXML.endAll();
									}
								} else {
									// The endpoint is reconfigured only when the tag differs from
									// the current one, so asking for fr-CA twice updates it once.
									if (!this.language.equals(lang)) {
										// make it the current language
										this.language = lang;

										// update the language config
										serverSocket.setTargetHost(lc.getHost());
										serverSocket.setTargetPort(lc.getTargetPort());
										serverSocket.setUseSsl(lc.isUseSsl());
									}
								}
							}

							if (!error) {
								// Example after switching to fr-CA, with target port P:
								// {"results":{"message":"Operation was
								// successful.","status":0,"data":{"port":P,"lang":"fr-CA"}}}.
								if ("json".equals(output)) {
									responseBody
											.append("{\"results\":{\"message\":\"Operation was successful.\",\"status\":")
											.append(0)
											.append(",\"data\":{\"port\":")
											.append(serverSocket.getTargetPort())
											.append(",\"lang\":\"")
											.append(this.language)
											.append("\"}}}");
								} else {
									XmlWriter responseXML = new XmlWriter(
											responseBody);
									responseXML.startElement(results_tag);
									responseXML.writeElement(status_tag, "0");
									// The XML success reply leaves the message empty, unlike the
									// JSON form.
									responseXML.writeElement(message_tag, "");
									responseXML.startElement(data_tag);
									responseXML
											.writeElement(
													"port",
													String.valueOf(serverSocket
															.getTargetPort()));
									responseXML.writeElement("lang",
											this.language);
									responseXML.endElement();
									responseXML.endElement();
									responseXML.endAll();
								}
							}
						} else {
							if ("json".equals(output)) {
								responseBody
										.append("{\"results\":{\"message\":\"Operation was successful.\",\"status\":")
										.append(0)
										.append(",\"data\":{\"port\":")
										.append(serverSocket.getTargetPort())
										.append("}}}");
							} else {
								XmlWriter responseXML = new XmlWriter(
										responseBody);
								responseXML.startElement(results_tag);
								responseXML.writeElement(status_tag, "0");
								responseXML.writeElement(message_tag, "");
								responseXML.startElement(data_tag);
								responseXML.writeElement("port", String
										.valueOf(serverSocket.getTargetPort()));
								responseXML.endElement();
								responseXML.endElement();
								responseXML.endAll();
							}
						}
					}
				}
			}

			if (commandInvalid) {
				if ("json".equals(output)) {
					responseBody
							.append("{\"results\":{\"message\":\"Invalid parameter command.\",\"status\":")
							.append(4)
							.append("}}");
				} else {
					XmlWriter responseXML = new XmlWriter(responseBody);
					responseXML.startElement(results_tag);
					responseXML.writeElement(status_tag,
							"4");
					responseXML.writeElement(message_tag,
							"Invalid parameter command.");
					responseXML.endElement();
					responseXML.endAll();
				}
			}

			// HTTP status is 200 for every reply here, errors included; the outcome is only in the
			// body's status.
			httpConnection.setStatusCode(200);
			httpConnection.setStatusMessage("OK");

			byte[] resultBytes = responseBody.toString().getBytes();
			httpConnection.setResponseContentLength(resultBytes.length);

			// send the response headers
			httpConnection.sendResponseHeaders();

			// append the content of the response
			httpConnection.appendResponseContent(resultBytes);

			// finish the response
			httpConnection.finishResponse();
		} catch (IOException ioe) {
			// An IOException is turned into a 500 carrying the exception text. If sending that
			// also fails, the failure is only logged. A DisconnectException on the main path is
			// likewise only logged.
			try {
				Log.d("ConfigHttpServlet", ioe.toString());

				// send error response back to the client
				httpConnection.sendError(500, ioe.toString());
			} catch (IOException ioe1) {
				Log.d("ConfigHttpServlet", ioe1.getMessage());
			} catch (DisconnectException de) {
				Log.d("ConfigHttpServlet", de.getMessage());
			}
		} catch (DisconnectException de) {
			Log.d("ConfigHttpServlet", de.getMessage());
		}
	}
}
