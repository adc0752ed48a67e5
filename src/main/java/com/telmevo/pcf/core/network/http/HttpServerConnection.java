/*
 * Serves HTTP on the TCP stack: each accepted connection becomes an HttpConnection, and incoming
 * bytes pass through writeData into its request parser. When a request first becomes ready, a new
 * thread builds the full request URL and asks the session manager for the matching Service2.
 * Depending on the result, it answers with an error or status document, or hands the connection to
 * the servlet registered under the service's handler name. Every failure path sets a status code
 * plus X-PCF-Code and X-PCF-Message headers, sends the headers and finishes the response, while
 * isAlive and disconnect let the TCP layer finish or drop connections.
 */
package com.telmevo.pcf.core.network.http;

import com.telmevo.commons.connection.Replacer;
import com.telmevo.commons.log.Log;
import com.telmevo.commons.text.StringUtils;
import com.telmevo.commons.text.UrlEncoder;
import com.telmevo.commons.xml.XmlWriter;
import com.telmevo.pcf.core.PcfSessionManager;
import com.telmevo.pcf.core.PcfTransport;
import com.telmevo.pcf.core.UnregisteredException;
import com.telmevo.pcf.core.config.PcfConfig;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.TcpStack;
import com.telmevo.pcf.core.network.http.servlet.IPcfHttpServlet;
import com.telmevo.pcf.core.network.ipstack.TcpConnection;
import com.telmevo.pcf.core.network.ipstack.TcpHandler;
import com.telmevo.servicediscovery.Service2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is the entry point of HTTP stack, it communicates
 * with the TCP stack.
 */
public final class HttpServerConnection  extends TcpHandler {
	/**
	 * Guards only the creation and start of dispatch threads; the threads themselves run outside
	 * it.
	 */
	private Object lock = new Object();
	/**
	 * Handed to each new connection in syncSequence.
	 */
	private boolean allowSslInQueryString;
	Replacer urlRewriter;
	PcfTransport servletRegistry;
	
	/**
	 * Interface to ACL service
	 */
	PcfSessionManager aclManager;
	
	public HttpServerConnection(TcpStack ipStack, PcfConfig config, PcfTransport servletRegistry, PcfSessionManager aclManager, Replacer urlRewriter){
		// Config must hold an Integer HTTP_PORT and a Boolean ALLOW_SSL_IN_QUERYSTRING; a missing
		// or differently typed value makes these casts or the unboxing throw.
		super(ipStack, ((Integer)config.getValue("HTTP_PORT")).intValue());
		this.allowSslInQueryString = ((Boolean)config.getValue("ALLOW_SSL_IN_QUERYSTRING")).booleanValue();
		this.urlRewriter = urlRewriter;
		this.servletRegistry = servletRegistry;
		this.aclManager = aclManager;
	}
	
    /**
     * Stops this server and its ACL session manager if it is running.
	 */
	@Override
	public final void stop() {
		// The session manager is stopped before the TCP listener, and only while running, so a
		// second stop does nothing.
		if (running) {
			aclManager.stop();
			super.stop();
		}
	}
	
    /**
     * Starts this PCF HTTP server unless it is already running.
     */
	@Override
	public final synchronized void start() throws IOException{
		if (!running) {
			super.start();
		}
	}
	
	/**
     * Called when a connection is connected; initializes the HTTP connection.
     */
	@Override
	public final void syncSequence(TcpConnection connection) {
		// The base class syncs first; the connection then receives the SSL-in-query flag before
		// parseParameters runs.
		super.syncSequence(connection);
		HttpConnection conn = (HttpConnection) connection;
		conn.initialize(allowSslInQueryString);
		conn.parseParameters();
	}

	/**
     * HTTP Connection factory: this
     * returns a new http client connection.
     */
	@Override
	public final TcpConnection createConnection(int localIp,
			int remoteIp, int localPort, int remotePort){
        // Every connection this handler sees is created here, which is what makes the
        // HttpConnection casts in the other methods hold.
        return new HttpConnection(localIp, remoteIp,
			localPort, remotePort);
	}
	
	/**
	 * Checks whether the connection is still alive. An established connection
	 * that is not closing is reported as not alive; if its request is not
	 * complete yet, the request is finished first and a 400 response is sent
	 * when that fails.
	 */
	@Override
	public final boolean isAlive(TcpConnection connection) {
		boolean alive = true;
		// Connections with a state below 4 are reported alive without further checks.
		if(connection.getState() >= 4){
			HttpConnection theConn = (HttpConnection) connection;
			if (!theConn.isClosing()) {
				if (!theConn.isRequestComplete()){
					try {
						// A failure to finish is answered with 400 and code 908 carrying the
						// exception message; the connection is reported not alive either way.
						theConn.finishRequest();
					} catch (IOException e) {
						Log.d("PCF_SDK HTTPServer:",e.toString());
						try {
							theConn.setStatusCode(400);
							theConn.setStatusMessage(e.getMessage());
							theConn.setResponseHeader("X-PCF-Code", Integer
									.toString(908));
							theConn.setResponseHeader("X-PCF-Message",
									e.getMessage());
							theConn.sendResponseHeaders();
							theConn.finishResponse();
						} catch (IOException e1) {
							Log.d("PCF_SDK HTTPServer:",e1.getMessage());
						} catch (DisconnectException e1) {
							Log.d("PCF_SDK HTTPServer:",e1.getMessage());
						}
					}
				}
				alive = false;
			}
		}
		return alive;
	}
	
	/**
	 * Feeds received data into the request; once the request is ready it is
	 * dispatched to its servlet on a new thread.
	 */
	@Override
	public final int writeData(final TcpConnection connection, byte[] data) {
		int result;
		final HttpConnection conn = (HttpConnection) connection;
		// Bytes arriving after a complete request are reported as consumed and otherwise ignored.
		if (conn.isRequestComplete()) {
			result = data.length;
		} else {
			// Readiness is sampled before feeding, so dispatch happens only on the call where the
			// request turns ready and never twice for one request.
			boolean toFinish = conn.isRequestReady();
			try {
				// result is the count feedRequestData reports as taken from data.
				result = conn.feedRequestData(data);

				if (!toFinish && conn.isRequestReady()) {
					Log.d("PCF_SDK HTTPServer:","Pass to handler.");

					// Without a session manager a 500 with code 911 is sent; the IOException
					// thrown afterwards reaches the outer catch, which also tries a 400 response
					// and reports all bytes consumed.
					if (aclManager == null) {
						try {
							conn.setStatusCode(500);
							conn.setStatusMessage("PCF ACL ERROR: ACL Not Found");
							conn.setResponseHeader("X-PCF-Code", Integer.toString(911));
							conn.setResponseHeader("X-PCF-Message", "PCF ACL ERROR: ACL Not Found");
							conn.sendResponseHeaders();
							conn.finishResponse();
						} catch (IOException e) {
							Log.d("PCF_SDK HTTPServer:",e.getMessage());
						} catch (DisconnectException e) {
							Log.d("PCF_SDK HTTPServer:",e.getMessage());
						}
						throw new IOException("PCF HTTP ERROR: No ACL config found.");
					}

					synchronized (lock) {
						// Dispatch runs on its own thread, so writeData returns to the TCP layer
						// without waiting for the servlet.
						new Thread(new Runnable() {
							public void run() {
								try {
									String contextPath = conn.getContextPath();
									if (urlRewriter != null) {
										contextPath = urlRewriter.replace(contextPath);
									}
									if (!contextPath.toLowerCase().startsWith("http")) {
										contextPath = "http://" + conn.getHost() + contextPath;
									}
									
									String url = contextPath;
									if (conn.isSsl()) {
										url = contextPath.toLowerCase().startsWith("https") ? contextPath : "https" + contextPath.substring(4);
									}

									Log.i("PCF_SDK HTTPServer:","context Path: "
											+ url + " @ RemotePort: "
											+ conn.getRemotePort());

									// The lookup key is the full SSL-adjusted URL, not the raw
									// context path.
									Service2 profile = aclManager.getHandler(url);

									// When no service matches, the response is a 403 with code 909
									// and the denial is logged.
									if (profile == null) {
										Log.i("PCF_SDK HTTPServer:","No service for url=" + url);
										try {
											conn.setStatusCode(403);
											conn.setStatusMessage("PCF ACL ERROR: Service Denied");
											conn.setResponseHeader("X-PCF-Code", Integer.toString(909));
											conn.setResponseHeader("X-PCF-Message", "PCF ACL ERROR: Service Denied");
											conn.sendResponseHeaders();
											conn.finishResponse();
										} catch (IOException e) {
											Log.w("PCF_SDK HTTPServer:",e.toString());
										}
										aclManager.logRequestDetailed(url,
												"No_Service",
												"No service for this url.");
									} else if (!profile.isActive()) {
										Log.i("PCF_SDK HTTPServer:",
												"Service is not active");
										try {
											// An inactive service still gets HTTP 200; its own
											// status (401 when it reports 0) and message
											// ("Unauthorized" when empty) go into the body and the
											// X-PCF headers.
											conn.setStatusCode(200);
											conn.setStatusMessage("OK");
											int status = profile.getStatusCode();
											if (status == 0){
												status = 401;
											}
											String message = profile.getMessage();
											if(message == null 
													|| message.length() == 0){
												message = "Unauthorized";
											}
											StringBuffer sb = new StringBuffer();
											// output=json, in any letter case, selects JSON; any
											// other or absent value gives the XML form.
											if(conn.getParameter("output")!=null
													&& conn.getParameter("output").equalsIgnoreCase("json")){
												sb.append("{\"results\":{\"status\":")
												  .append(status)
												  .append(",\"message\":\"")
												  .append(message)
												  .append("\",\"data\":\"\"}}");
											} else {
												XmlWriter writer = new XmlWriter(sb);
												writer.startElement("results");
												writer.writeElement("status", Integer.toString(status));
												writer.writeElement("message", message);
												writer.endElement();
												writer.endAll();
											}

											conn.setResponseHeader("X-PCF-Code", Integer.toString(status));
											conn.setResponseHeader("X-PCF-Message", message);
											
											byte[] content = sb.toString().getBytes();
											// The length is counted in bytes of the platform
											// default charset used by getBytes, not in characters.
											conn.setResponseContentLength(content.length);
											conn.sendResponseHeaders();
											conn.appendResponseContent(content);
											conn.finishResponse();
											aclManager.logRequestDetailed(url, profile.getName(), "["
													+ profile.getName()
													+ "] is not active.");
										} catch (IOException e) {
											Log.w("PCF_SDK HTTPServer:",e.toString());
										}
									} else {
										boolean behaved = true;
										// Authorized services need stored properties; without them
										// behaved turns false and the request is refused with 401.
										if (profile.isAuthorized()) {
											Hashtable attributes = aclManager.getProperties(profile.getServiceId());
											if (attributes != null) {
												StringBuffer sb = new StringBuffer();
												
												Hashtable parameter = conn.getParameters();
												Enumeration keys = attributes
														.keys();
												while (keys.hasMoreElements()) {
													String key = (String) keys
															.nextElement();
													// Each property value is URL-encoded, added to the
													// request parameters only when the request lacks
													// that name, and placed in front of the query
													// string.
													String value = UrlEncoder.encode((String) attributes
															.get(key));
													if (parameter.get(key) == null) {
														parameter.put(key, value);
													}
													sb.append(key).append("=")
															.append(value);
													if (keys.hasMoreElements()) {
														sb.append("&");
													}
												}
												
												// Example: properties {k=v} and query "x=1" give the
												// query string "k=v&x=1"; an empty query leaves just
												// "k=v". With several properties, their order
												// follows the Hashtable enumeration.
												String query = conn
														.getQueryString();
												if (!StringUtils.isEmpty(query))
													sb.append("&").append(query);
												conn.setQueryString(sb.toString());
											} else {
												behaved = false;
											}
										}
										
										if (behaved) {
											IPcfHttpServlet servlet = servletRegistry
													.getHttpServlet(profile
															.getHandlerName());
											// The servlet runs on this dispatch thread, and the
											// request is logged only after onRequest returns.
											if (servlet != null) {
												Log.i("PCF_SDK HTTPServer:",
														"PL: remote PORT: "
														+ conn.getRemotePort()
														+ " Passed to "
														+ profile.getHandlerName()
														+ " at "
														+ System
																.currentTimeMillis());
												servlet.onRequest(conn);
												aclManager.logRequest(url,
														profile.getName());
											} else {
												Log.i("PCF_SDK HTTPServer:",
														"No service handler for: "
																+ profile.getHandlerName());
												// A service whose handler name has no registered
												// servlet gets a 500 with code 910.
												try {
													conn.setStatusCode(500);
													conn.setStatusMessage("PCF ERROR: Service Handler Not Found");
													conn.setResponseHeader("X-PCF-Code", Integer
															.toString(910));
													conn.setResponseHeader(
															"X-PCF-Message",
															"PCF ERROR: Service Handler Not Found");
													conn
															.sendResponseHeaders();
													conn.finishResponse();
												} catch (IOException e) {
													Log.w("PCF_SDK HTTPServer:",e.toString());
												}

												aclManager.logRequestDetailed(url,
														profile.getName(),
														"["
																+ profile
																		.getName()
																+ "] No service handler for: "
																+ profile
																		.getHandlerName());
											}
										} else {
											Log
													.i("PCF_SDK HTTPServer:",
															"No user credential found.");
											// The 401 with code 904 covers an authorized service
											// that has no stored properties.
											try {
												conn.setStatusCode(401);
												conn
														.setStatusMessage("PCF ERROR: Bad user credential.");
												conn
														.setResponseHeader(
																"X-PCF-Code",
																Integer
																		.toString(904));
												conn
														.setResponseHeader(
																"X-PCF-Message",
																"PCF ERROR: Bad user credential.");
												conn.sendResponseHeaders();
												conn.finishResponse();
											} catch (IOException e) {
												Log.w("PCF_SDK HTTPServer:",e.toString());
											}
											aclManager.logRequestDetailed(url,
													profile.getName(),
													"["
															+ profile
																	.getName()
															+ "] Bad user credential.");
										}
									}
								} catch (DisconnectException e) {
									// A dropped connection ends the dispatch with only a log
									// entry.
									Log.d("PCF_SDK HTTPServer:",e.toString());
								} catch (UnregisteredException e){
									try {
										conn.setStatusCode(403);
										conn.setStatusMessage("PCF ERROR: Device not registered.");
										conn.setResponseHeader("X-PCF-Code", Integer
												.toString(952));
										conn.setResponseHeader(
												"X-PCF-Message",
												"PCF ERROR: Device not registered.");
										// The buffer size is set before the headers are sent for
										// the 403 with code 952.
										conn.setResponseBufferSize(10240);
										conn.sendResponseHeaders();
										conn.finishResponse();
									} catch(IOException ioe){
										Log.w("PCF_SDK HTTPServer:",ioe.toString());
									} catch(DisconnectException de){
										Log.d("PCF_SDK HTTPServer:",de.toString());
									}									
								}
							}
						}).start();

					}
				}
			} catch (IOException e) {
				try {
					Log.d("PCF_SDK HTTPServer:",e.toString());
					// Any parse or feed error answers 400 with code 908 and the error text, after
					// which all bytes are reported consumed.
					conn.setStatusCode(400);
					conn.setStatusMessage(e.getMessage());
					conn.setResponseHeader("X-PCF-Code", Integer
							.toString(908));
					conn.setResponseHeader("X-PCF-Message",
							e.getMessage());
					conn.sendResponseHeaders();
					conn.finishResponse();
				} catch (IOException e1) {
					Log.d("PCF_SDK HTTPServer:",e1.getMessage());
				} catch (DisconnectException e1) {
					Log.d("PCF_SDK HTTPServer:",e1.getMessage());
				}
				result = data.length;
			}
		}
		return result;
	}

	@Override
	public final void disconnect(TcpConnection connection) {
		Log.w("PCF_SDK HTTPServer:", 
			"Connection reset. RemotePort: " + connection.getRemotePort());
		// The reset is only logged and the connection closed; no response is attempted.
		connection.close();
	}
}
