/*
 * Forwards each request that arrives on a local server connection to a remote URL and streams the
 * remote status, headers and body back to the client. onRequest builds an absolute URL from the
 * context path (rewritten by the Replacer when one is set), the connection's scheme and host, and
 * the query string. A GET, when the DataStore reports it is not following redirects, goes through
 * openWithRedirects; any other request opens one DataStore handle and copies the method, the
 * allowed headers and any POST body. The resulting handle then goes through one shared response
 * stage. That stage filters headers on status 200, passes all headers otherwise, and turns ICY
 * stream responses into 200 OK. Streams, the handle and any HttpGetClient fallback are released in
 * the finally block.
 */
package com.telmevo.pcf.core.network.http.servlet;

import com.telmevo.commons.connection.ConnectionException;
import com.telmevo.commons.connection.DataStore;
import com.telmevo.commons.connection.Replacer;
import com.telmevo.commons.header.ServerHeaders;
import com.telmevo.commons.log.Log;
import com.telmevo.commons.text.StringUtils;
import com.telmevo.pcf.core.IStatusListener;
import com.telmevo.pcf.core.net.HttpGetClient;
import com.telmevo.pcf.core.net.HttpResponse2;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.http.IPcfHttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ProxyServlet implements IPcfHttpServlet {
	
	/**
	 * Gives openWithRedirects the method and headers it copies onto every connection it opens,
	 * including each one opened after a redirect.
	 */
	public interface RequestInfo {
		Hashtable getHeaders() throws IOException;
		String getMethod() throws IOException;
	}
	
	/**
	 * Fixed-value RequestInfo that returns the method and header table it was built with;
	 * openWithRedirects builds a new one around a filtered copy instead of changing the caller's
	 * table.
	 */
	final class SimpleRequest implements RequestInfo {
		
		private String method;
		private Hashtable headers;

		public SimpleRequest(String method, Hashtable headers) {
			super();
			this.method = method;
			this.headers = headers;
		}

		@Override
		public final Hashtable getHeaders() throws IOException {
			return this.headers;
		}

		@Override
		public final String getMethod() throws IOException {
			return this.method;
		}
		
	}

	/**
	 * One table shared by every instance, filled once by the static block and handed out by
	 * getInfo itself, so a caller that changes it changes it for all instances.
	 */
	private static final Hashtable info;
	
	private DataStore manager;

	private Replacer rewriter;
	
	static {

		info = new Hashtable();

		info.put("SERVLET_NAME", "proxy");
		info.put("SERVLET_VERSION", "1.0");
		
	}
	
	/**
	 * The manager must be non-null here, because stopFollowingRedirects is called on it at once;
	 * the rewriter may be null, and onRequest then skips rewriting.
	 */
	public ProxyServlet(DataStore manager, Replacer rewriter) {
		super();
		this.manager = manager;
		this.rewriter = rewriter;
		this.manager.stopFollowingRedirects();
	}

	/**
	 * Handles one request from start to finish. ConnectionException, IOException and
	 * DisconnectException are all caught, so none leaves this method; while headers can still be
	 * sent, the error paths answer 500 with an X-PCF-Code of 907 or 905.
	 */
	@Override
	public final void onRequest(IPcfHttpConnection connection) {
		// The proxy servlet proxies connection request to the cloud ( through memcloud manager )..
		// If the memcloud manager is not available then try direct connection to the cloud if it is a normal GET request.
		Object handle = null;
		// These are declared outside the try so that the finally block can release whichever of
		// them got opened.
		Hashtable requestHeaders = null;
		InputStream input = null;
		OutputStream output = null;
		HttpGetClient client = null;
		try {
			if (this.manager == null) {
				// No memcloud connection manager - fatal error
				// Report error to the client
				connection.setStatusCode(500);
				connection.setStatusMessage("PCF PROXY ERROR: Proxy connection manager is null");
				connection.setResponseHeader("X-PCF-Code", Integer.toString(999));
				connection.setResponseHeader("X-PCF-Message", "PCF PROXY ERROR: Proxy connection manager is null");
				connection.sendResponseHeaders();
				connection.finishResponse();
			}
			String url = connection.getContextPath();
			if (rewriter != null) {
				url = rewriter.replace(url);
			}
			if (connection.isSsl()) {
				// Proxy to https , therefore all connections should be ssl also
				if (!url.toLowerCase().startsWith("http")) {
					// It is a pure relative path - add https scheme and host
					url = "https://" + connection.getHost() + url;
				} else {
					// Convert schema to https
					url = url.toLowerCase().startsWith("https") ? url : "https" + url.substring(4);
				}
			} else {
				// Without SSL only relative paths are changed; an absolute URL, https included, is
				// used as it stands.
				if (!url.toLowerCase().startsWith("http")) {
					// It is a pure relative path - add http scheme and host
					url = "http://" + connection.getHost() + url;
				}				
			}
			// The query string is not part of the context path
			// Add query string part into the url
			String qs = connection.getQueryString();
			if (!StringUtils.isEmpty(qs)) {
				url += "?"+qs;
			}
			requestHeaders = connection.getRequestHeaders();
			// Upper-casing lets "get" and "GET" match the comparisons below, and this same value
			// is later sent to the remote as the request method.
			String requestMethod = connection.getMethod().toUpperCase();
			if (!this.manager.isFollowRedirects() && "GET".equals(requestMethod)) {
				// No memcloud is available , so make direct connection
				handle = this.openWithRedirects(url, new SimpleRequest(requestMethod, requestHeaders));
				// A null handle here (the open failed, there were too many redirects, or a
				// Location header was missing) falls through to the 905 failure reply in the
				// shared stage.
				if (handle != null) {
					// This first getResponseCode call only brings out a ProtocolException early;
					// if it succeeds, the same handle goes on to the shared stage, where
					// getResponseCode is called again.
					try {
						// Send request and waits for response
						this.manager.getResponseCode(handle);
					} catch (ProtocolException e) {
						// On a ProtocolException the request is sent again through an
						// HttpGetClient, with the same URL and the client's full header table.
						Log.v("PCF_ProxyServlet", e.toString());
						// Release the handle
						this.manager.disconnect(handle);	
						// Open it with a normal http client
						client = new HttpGetClient();
						HttpResponse2 rsp = client.get(url, requestHeaders);
						if (rsp != null) {
			                // Set status code
							connection.setStatusCode(rsp.getStatusCode());
			                // Set status message
							String statusMess = "OK";
							// The code from the fallback response is passed through, but the
							// message is always "OK".
							connection.setStatusMessage(statusMess);
			                // Proxy all response headers
							Hashtable headers = rsp.getHeaders();
		                    // Unlike the 200 branch of the shared stage, every header of the
		                    // fallback response is copied without filtering, and a null value
		                    // becomes an empty string.
		                    if (headers.size() > 0) {
		                        Enumeration keys = headers.keys();
				                Log.v("PCF_ProxyServlet", "Append Response Headers:");
		                        while (keys.hasMoreElements()) {
		                            String key = (String) keys.nextElement();
		                            String value = (String) headers.get(key);
		                            if (value == null) {
		                            	value = "";
	                            	}
	                                connection.setResponseHeader(key, value);
					                Log.v("PCF_ProxyServlet", "HeaderKey: "+key+" HeaderValue: "+value+" appended.");
		                        }
		                    }
						    connection.sendResponseHeaders();
							// Read from response stream and write to connection
							byte[] buffer = new byte[2048];
							input = rsp.getStream();
							if (input != null) {
				                // copy the stream to the socket
				                int count = input.read(buffer);
			                    while (count != -1) {
					                connection.appendResponseContent(buffer, count) ;
			                        count = input.read(buffer);
			                    }
							}
			                connection.finishResponse();							
						} else {
			                // Set connection failure status
					        Log.v("PCF_ProxyServlet", "Connection to cloud failed.");
							// Proxy connection failed
							connection.setStatusCode(500);
							connection.setStatusMessage("PCF PROXY ERROR: connection to cloud failed");
							connection.setResponseHeader("X-PCF-Code", Integer.toString(905));
							connection.setResponseHeader("X-PCF-Message", "PCF PROXY ERROR: connection to cloud failed");
							connection.sendResponseHeaders();
			                connection.finishResponse();							
						}
						// Returning skips the shared response stage; the finally block still
						// closes the input stream, disconnects the handle and disconnects the
						// client.
						return;
					}
				}
			} else {
				// Taken for every method other than GET, and for a GET whenever the manager
				// reports that it follows redirects; only one connection is opened and no redirect
				// is chased here.
				handle = this.manager.openConnection(url);
				if (handle != null) {
					// An Accept-Encoding of identity asks the remote, per HTTP, for a body without
					// content coding.
					this.manager.addAcceptEncoding(handle, "identity");
					this.manager.extendConnectTimeout(handle);
					this.manager.extendReadTimeout(handle);
					// Write request method
					this.manager.setRequestMethod(handle, requestMethod);
					// Write Request Headers
					appendRequestHeaders(handle, requestHeaders,url);
					// For POST method, write Request content length
					if ("POST".equals(requestMethod)) {
						// Write Request Content
						// Request contentlength
						int contentLength = connection.getRequestContentLength();
						Log.v("PCF_ProxyServlet", "Request ContentLength "+contentLength);
						// Only a known positive length turns on fixed-length streaming; zero or an
						// unknown length keeps the manager's default mode.
						if (contentLength > 0) {
							Log.v("PCF_ProxyServlet", "Set to FixedLengthStreamingMode");
							// Indicates the posted data is not streaming data, so the whole data stream length is known
							this.manager.setFixedLengthStreamingMode(handle, contentLength);
						}
						// Request ContentType
						String contentType = connection.getRequestHeader("CONTENT-TYPE");
						if (contentType != null) {
							Log.v("PCF_ProxyServlet", "Request ContentType: "+contentType);
							this.manager.setRequestProperty(handle, "CONTENT-TYPE", contentType);
						}
						// Request Transfer Encoding
						if ("chunked".equals(connection.getRequestHeader("TRANSFER-ENCODING"))) {
							Log.v("PCF_ProxyServlet", "Set to ChunkedStreamingMode");
							this.manager.setChunkedStreamingMode(handle);
						}
						output = this.manager.openOutputStream(handle);						
						// The body is copied in pieces of at most 0xffff (65535) bytes, flushing
						// after each one, until readRequestContent returns an empty array.
						byte[] buffer = connection.readRequestContent(0xffff);
						while (buffer.length > 0) {
							output.write(buffer);
							output.flush();
							buffer = connection.readRequestContent(0xffff);
						}
						output.close();
					}
				}
			}
			// Both the redirect-following path and the single-open path arrive here with their
			// handle still open.
			if (handle != null) {
				// Look for response StatusCode of positive integer
				int statusCode = this.manager.getResponseCode(handle);
				// Read the rest of the header
				Hashtable responseHeaders = this.manager.getHeaderFields(handle);
				Log.v("PCF_ProxyServlet", "Response StatusCode: "+statusCode);
				// A positive code is a normal HTTP status; zero or a negative code means no status
				// could be parsed, which is handled by protocol detection in the else branch.
				if (statusCode > 0) {
	                // Set status code
					connection.setStatusCode(statusCode);
	                // Set status message
					String statusMess = this.manager.getResponseMessage(handle);						
					connection.setStatusMessage(statusMess);
	                // Process response headers
					if (statusCode == 200) {
						// Response contentlength , wrt ok status
						int contentLength = (int)this.manager.getContentLength(handle);
						// The length is cast to int and set only when positive, so an unknown or
						// zero length leaves the response without one.
						if (contentLength > 0) {
							connection.setResponseContentLength(contentLength);
							Log.v("PCF_ProxyServlet", "Response ContentLength "+contentLength);
						}
		                // Go thru each key in response header and write the key and its value to response header .						
	                    if (responseHeaders.size() > 0) {
	                        Enumeration keys = responseHeaders.keys();
			                Log.v("PCF_ProxyServlet", "Append Response Headers:");
	                        while (keys.hasMoreElements()) {
	                            String key = (String) keys.nextElement();
	                            String value = (String) responseHeaders.get(key);
	                            // Append only useful HTTP headers
	                            boolean useful = false;
	                            String lcasekey = key.toLowerCase();
	                            // On 200 only these headers pass, compared in lower case: names
	                            // starting with x- or icy-, plus set-cookie, expires,
	                            // content-type, date, last-modified and etag; all other headers
	                            // are logged as dumped.
	                            if (lcasekey.startsWith("x-") || 
	                            	lcasekey.startsWith("icy-") ||
	                                lcasekey.equals("set-cookie") ||
	                                lcasekey.equals("expires") ||
	                                lcasekey.equals("content-type") ||
	                                lcasekey.equals("date") ||
	                                lcasekey.equals("last-modified") || 
	                                lcasekey.equals("etag")
	                                ) {
	                            	useful = true;
	                            }
	                            if (useful) {
		                            if (value == null) {
		                            	value = "";
	                            	}
	                                connection.setResponseHeader(key, value);
					                Log.v("PCF_ProxyServlet", "HeaderKey: "+key+" HeaderValue: "+value+" appended.");
	                            } else {
					                Log.v("PCF_ProxyServlet", "HeaderKey: "+key+" HeaderValue: "+value+" dumped.");
	                            }
	                        }
	                    }
					} else {
	                	// Append all headers for non HTTP OK status
	                    if (responseHeaders.size() > 0) {
	                        Enumeration keys = responseHeaders.keys();
			                Log.v("PCF_ProxyServlet", "Append Response Headers:");
	                        while (keys.hasMoreElements()) {
	                            String key = (String) keys.nextElement();
	                            String value = (String) responseHeaders.get(key);
	                            if (value == null) {
	                            	value = "";
                            	}
                                connection.setResponseHeader(key, value);
				                Log.v("PCF_ProxyServlet", "HeaderKey: "+key+" HeaderValue: "+value+" appended.");
	                        }
	                    }							
					}
	                // Obtain reference to the in memory response buffer stream.
	                connection.setResponseBufferSize(0xffff);
				    connection.sendResponseHeaders();
					input = this.manager.openInputStream(handle);
					if (input != null) {
						byte[] buffer = new byte[2048];
		                int count = input.read(buffer);
	                    while (count != -1) {
			                connection.appendResponseContent(buffer, count) ;
	                        count = input.read(buffer);
	                    }
					}
	                connection.finishResponse();							
				} else {
					// No status code - detect the stream protocol, e.g. ICY 200 for radio streams
					String protocol = null;  
					// The stream is opened before detection, and the buffer exists only when there
					// is a stream, because the bytes read for detection are stored in it.
					input = this.manager.openInputStream(handle);
					byte[] buffer = null;
					if (input != null) {
						buffer = new byte[2048];
					}
	                if (responseHeaders.size() > 0) {
	                    Enumeration keys = responseHeaders.keys();
			            Log.v("PCF_ProxyServlet", "Append Response Headers:");
	                    while (keys.hasMoreElements()) {
	                        String key = (String) keys.nextElement();
	                        String value = (String) responseHeaders.get(key);
	                        if (value == null) {
	                        	value = "";
                        	}
                            connection.setResponseHeader(key, value);
				            Log.v("PCF_ProxyServlet", "HeaderKey: "+key+" HeaderValue: "+value +" appended.");
				            // The first header whose name starts with "ICY", in any case, marks
				            // the response as ICY and skips byte sniffing.
				            if (protocol == null) {
				            	if (key != null && key.toUpperCase().startsWith("ICY")) {
				            		protocol = "ICY";
				            	}
				            }
	                    }
	                }
	                int len = 0;
	                // Now detect the actual protocol from the bytes up to the first space
	                if (protocol == null && input != null) {
		                int count = 0;
	                    // Reads up to 20 single bytes and stops at end of stream. Example: for
	                    // "ICY 200 OK", the bytes I, C and Y are stored; the space at index 3
	                    // builds the protocol string from the buffer, so it starts with "ICY". The
	                    // space is stored too, leaving count and len at 4.
	                    while (count < 20 && protocol == null) {
	                        int myByte = input.read();
	                        if (myByte == -1) {
	                            break;
	                        }
	                        if (myByte == ' ') {
	                            protocol = new String(buffer).toUpperCase();
	                        }
                            buffer[count] = (byte) myByte;
	                        count++;
	                    }
	                    // len keeps how many bytes the detection consumed, so they can be sent to
	                    // the client ahead of the rest.
	                    len = count;
	                }
	                Log.v("PCF_ProxyServlet", "Response Protocol:"+protocol);
	                // ICY responses are answered as 200 OK; for any other stream the non-positive
	                // code and the manager's message are passed on unchanged.
	                if (protocol != null && protocol.startsWith("ICY")) {
	                	// Convert it to HTTP protocol
		                Log.v("PCF_ProxyServlet", "Convert "+protocol+" protocol to HTTP.");
	                	connection.setStatusCode(200);
	                	connection.setStatusMessage("OK");
	                } else {
						// Retain the protocol
		                connection.setStatusCode(statusCode);
		                String statusMess = this.manager.getResponseMessage(handle);						
						connection.setStatusMessage(statusMess);									
	                }
	                connection.setResponseBufferSize(0xffff);
					connection.sendResponseHeaders();
					if (input != null) {
		                // The bytes read during detection are sent first, so the client gets the
		                // body from its first byte.
		                if (len > 0) {
		                	// Add the bytes already read
			                connection.appendResponseContent(buffer, len) ;
		                }
		                // copy the rest to the socket
		                int count = input.read(buffer);
	                    while (count != -1) {
			                connection.appendResponseContent(buffer, count) ;
	                        count = input.read(buffer);
	                    }
					}
	                connection.finishResponse();								
				}
			} else {
                // Set connection failure status
		        Log.v("PCF_ProxyServlet", "Connection to cloud failed.");
				// Proxy connection failed
				connection.setStatusCode(500);
				connection.setStatusMessage("PCF PROXY ERROR: connection to cloud failed");
				connection.setResponseHeader("X-PCF-Code", Integer.toString(905));
				connection.setResponseHeader("X-PCF-Message", "PCF PROXY ERROR: connection to cloud failed");
				connection.sendResponseHeaders();
                connection.finishResponse();
			}
		} catch (ConnectionException e) {
			Log.v("PCF_ProxyServlet", e.toString());
			// No memcloud connection
			// Report error to the client
			try {
				connection.setStatusCode(500);
				connection.setStatusMessage("PCF PROXY ERROR:" + e.toString());
				connection.setResponseHeader("X-PCF-Code", Integer.toString(907));
				connection.setResponseHeader("X-PCF-Message", "NO NETWORK");
				connection.sendResponseHeaders();
                connection.finishResponse();
			} catch (IOException e2) {
			} catch (DisconnectException e2) {
				// Ignore as socket is closed already
			}
		} catch (IOException e) {
			// For an IOException, once the 905 headers are sent and a handle is open, the remote's
			// body is still streamed to the client; if that fails, finishResponse is tried once
			// more.
			Log.v("PCF_ProxyServlet", e.toString());
			try {
				// Report error to the client
				connection.setStatusCode(500);
				connection.setStatusMessage("PCF PROXY ERROR:" + e.toString());
				connection.setResponseHeader("X-PCF-Code", Integer.toString(905));
				connection.setResponseHeader("X-PCF-Message", "NETWORK ERROR");
				connection.sendResponseHeaders();
				if (handle != null) {
                    input = this.manager.openInputStream(handle);
    				if (input != null) {
    					byte[] buffer = new byte[2048];
    	                int count = input.read(buffer);
                        while (count != -1) {
            	            connection.appendResponseContent(buffer, count) ;
                            count = input.read(buffer);
                        }
    				}
				}
                connection.finishResponse();
			} catch (IOException e2) {
				try {
	                connection.finishResponse();
                } catch (IOException e1) {
                }
			} catch (DisconnectException e2) {
				// Ignore as socket is closed already
			}
		} catch (DisconnectException e) {
	        Log.v("PCF_ProxyServlet", e.toString());
			// Ignore, the client is disconnected
		} finally {
			// Every close and finish error here is swallowed, so each later release step still
			// runs; finishResponse is called on every path, after any earlier call made in the
			// branches above.
			if (output != null) {
				try {
                    output.close();
                } catch (IOException e) {
                }
			}
			if (input != null) {
				try {
                    input.close();
                } catch (IOException e) {
                }
			}
			if (handle != null) {
				this.manager.disconnect(handle);
			}
            try {
                connection.finishResponse();
            } catch (IOException e) {
            }
			if (client != null) {
				client.disconnect();
			}
		}
	}

	/**
	 * Opens url and follows 301, 302, 303 and 307 responses by way of their Location header. Each
	 * open gets identity encoding, longer timeouts, and the request's method and allowed headers
	 * before the status is read. Any other status ends the loop and returns the open handle, which
	 * the caller must disconnect. It returns null when an open fails, when a redirect has no
	 * Location header, or on a sixth pass: redirectCount reaches 6 there, so at most five
	 * connections are opened. An IOException while reading the status ends the loop but keeps that
	 * handle.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object openWithRedirects(String url, RequestInfo request) throws IOException {
		Object handle = null;
		int redirectCount = 0;
		while (url != null) {
			redirectCount++;
			if (redirectCount > 5) {
				Log.v("PCF_ProxyServlet", "Redirect more than 5 times, quit.");
				handle = null;
				break;
			}
			handle = this.manager.openConnection(url);
			if (handle == null) {
				break;
			}
			this.manager.addAcceptEncoding(handle, "identity");
			this.manager.extendConnectTimeout(handle);
			this.manager.extendReadTimeout(handle);
			// Write request method
			if (request != null) {
				String requestMethod = request.getMethod();
				this.manager.setRequestMethod(handle, requestMethod);
				// Write Request Headers
				appendRequestHeaders(handle, request.getHeaders(),url);
			}
			try {
				int statusCode = this.manager.getResponseCode(handle);
				switch (statusCode) {
				case 301:
				case 302:
				case 303:
				case 307:
					// Handle redirect
					Log.w("PCF_ProxyServlet", "Internet service Redirect happend");
					Hashtable headers = this.manager.getHeaderFields(handle);
					Enumeration keys = headers.keys();
					// Stays null when there is no location header, which ends the loop
					String redirectUrl = null;
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						if ("LOCATION".equalsIgnoreCase(key)) {
							String location = (String) headers.get(key);
							if (location.startsWith("/")) {
								// Relative URL
								int pos = url.indexOf("/", 8);
								if (pos == -1) {
									// append the location to existing url
									redirectUrl = url + location;
								} else {
									// we dont passthru the whole path , but only the main root
									redirectUrl = url.substring(0, pos) + location;
								}
							} else {
								redirectUrl = location;
							}
							break;
						}
					}
					// When the host differs, cookie and bbi-authorization are removed from a copy
					// of the headers, and the request is replaced, so every later hop goes without
					// them as well.
					if (redirectUrl != null && request != null && !hostOf(redirectUrl).equals(hostOf(url))) {
						// Client credentials are not passed on to another host
						Hashtable filtered = new Hashtable(request.getHeaders());
						Enumeration names = request.getHeaders().keys();
						while (names.hasMoreElements()) {
							String name = (String) names.nextElement();
							if ("cookie".equalsIgnoreCase(name) || "bbi-authorization".equalsIgnoreCase(name)) {
								filtered.remove(name);
							}
						}
						request = new SimpleRequest(request.getMethod(), filtered);
					}
					url = redirectUrl;
					Log.v("PCF_ProxyServlet", "Redirect to:"+url);
					// Each redirect's handle is disconnected before the next open, so only the
					// final handle is ever returned.
					this.manager.disconnect(handle);
					handle = null;
					break;
				// 200 and any other code that is not a redirect, 4xx and 5xx included, end the
				// loop and keep the current handle.
				case 200:
				default:
					url = null;
					break;
				}
			} catch (IOException e) {
				Log.e("PCF_ProxyServlet", e.toString());
				url = null;
			}
		}
	    return handle;
    }

	private static String hostOf(String url) {
		int start = url.indexOf("://");
		start = start == -1 ? 0 : start + 3;
		int end = start;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) == -1) {
			end++;
		}
		return url.substring(start, end).toLowerCase();
	}

	/**
	 * Copies only allowed client headers onto the handle, then adds the headers that ServerHeaders
	 * has registered for the resolved URL.
	 */
	private void appendRequestHeaders(Object handle, Hashtable requestHeaders,String resolvedUrl) throws IOException {
		Log.v("PCF_ProxyServlet", "Append Require Headers:");
		Enumeration keys = requestHeaders.keys();
		while (keys.hasMoreElements()) {
		    String key = (String) keys.nextElement();
		    String value = (String) requestHeaders.get(key);
			// Append only useful HTTP headers
			boolean useful = false;
			String lcasekey = key.toLowerCase();
			// Allowed names, compared in lower case: anything starting with x-, range or icy-,
			// plus cookie, bbi-authorization, accept, accept-datetime, if-modified-since,
			// if-match, if-none-match and if-range.
			if (lcasekey.startsWith("x-") || 
				lcasekey.startsWith("range") ||
				lcasekey.startsWith("icy-") ||
				lcasekey.equals("cookie") ||
			    lcasekey.equals("bbi-authorization") ||
			    lcasekey.equals("accept") ||
			    lcasekey.equals("accept-datetime") ||
				lcasekey.equals("if-modified-since") || 
				lcasekey.equals("if-match") || 
				lcasekey.equals("if-none-match") || 
				lcasekey.equals("if-range")
				) {
				useful = true;
			}
			if (useful) {
	            Log.v("PCF_ProxyServlet", "HeaderKey: "+key+" appended.");
				this.manager.setRequestProperty(handle, key, value);
			} else {
	            Log.v("PCF_ProxyServlet", "HeaderKey: "+key+" dumped.");
			}
		}
		// Append the headers registered for the url
		Hashtable authHeaders = ServerHeaders.getInstance().getHeadersFor(resolvedUrl);
		// A null result from getHeadersFor means that no headers are registered for the URL, and
		// nothing is added.
		if(authHeaders!=null){
			Enumeration keyZ = authHeaders.keys();
			while (keyZ.hasMoreElements()) {
			    String key = (String) keyZ.nextElement();
			    String value = (String) authHeaders.get(key);
		        
		        Log.v("PCF_ProxyServlet", "HeaderKey: "+key+" appended.");
		        this.manager.setRequestProperty(handle, key, value);
				
			}
		}
	}

	/**
	 * The table passed in is ignored; the returned info stays fixed at the static name and
	 * version.
	 */
	@Override
    public final void registerProperties(Hashtable info) {
    }

	@Override
    public final Hashtable getInfo() {
	    return info;
    }

	/**
	 * Listeners are not kept, so no status events are sent from this servlet.
	 */
	@Override
    public final void registerStatusListener(IStatusListener listener) {
    }
	
	@Override
	public final void onStart() {
		// Start and stop only write a debug log line; no state is set or released.
		Log.d("PCF_ProxyServlet", "Http Server started notify");
	}

	@Override
	public final void onStop() {
		Log.d("PCF_ProxyServlet", "Http Server stopped notify");
	}

}
