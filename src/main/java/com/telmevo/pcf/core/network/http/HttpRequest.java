/*
 * Parses an incoming HTTP GET or POST request into method, path, query string, host, headers and
 * parameters, and can also write a request line plus headers. parseStartLine runs first on the raw
 * header text, filling the query parameters and setting the SSL flag. checkComplete is then called
 * as body bytes arrive and, once a url-encoded POST is fully received, parses its body into form
 * parameters. Query and form values both feed allParams, which getParameter reads, so a name
 * present in both yields their values joined by a semicolon.
 */
package com.telmevo.pcf.core.network.http;

import com.telmevo.commons.log.Log;
import com.telmevo.commons.text.StringUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to analyze a HTTP type request in PCF. 
 */
public final class HttpRequest extends HttpMessage {
	/**
	 * Set by parseStartLine from the X-PCF-SSL header or, when allowed, from the ssl request
	 * parameter; read through isSsl.
	 */
	private boolean sslEnabled;
	private String queryString;
	private String host;
	/**
	 * When true and no X-PCF-SSL header is present, the ssl request parameter decides sslEnabled.
	 */
	private boolean sslInQueryString;
	
	// objects for holding parsed header information
	private String method;
	private String path;
	private Hashtable parameters;
	private Hashtable formParams;
	private Hashtable queryParams;
	/**
	 * Merged view of query and form parameters; repeated names accumulate as semicolon-joined
	 * values.
	 */
	private Hashtable allParams;

	/**
	 * Defaults to a GET of "/" with url-encoded content, which writeRequest falls back on when
	 * nothing else is set.
	 */
	public HttpRequest(boolean allowSslInQueryString){
		this.sslInQueryString = allowSslInQueryString;
		this.contentType = "application/x-www-form-urlencoded";
		this.parameters  = new Hashtable();
		this.formParams  = new Hashtable();
		this.queryParams = new Hashtable();
		this.allParams   = new Hashtable();
		this.path = "/";
		this.method = "GET";
	}
	
	/**
	 * Marks the request complete once all of it has been received and,
	 * for url-encoded POST requests, parses the form data in the buffer.
	 */
	protected final void checkComplete() throws IOException{
		//GET Requests - get the header then we're done.
		if(this.method.toUpperCase().equals("GET") && this.headerParsed){
			// A GET carries no body here, so the parsed header alone completes it.
			this.complete = true;
		}
		
		if(this.method.toUpperCase().equals("POST")){
			// A known Content-Length takes precedence; the chunked and multipart endings are only
			// checked when it is -1.
			if (this.contentLength != -1){
				if (this.bodyBytesRead >= this.contentLength){
					this.complete = true;
				}
			} else if(this.chunked && this.chunkedEnd){
				this.complete = true;
			} else if(this.multipart && this.boundaryEnd) {
				this.complete = true;
			}
			if(this.complete && this.complete 
					&& this.method.toUpperCase().equals( "POST")
					&& this.contentType.toLowerCase()
					.equals("application/x-www-form-urlencoded")
					&& this.size > 0){
				String request;
				// The body sits in a circular buffer starting at head; when it runs past the end
				// it wraps to index 0. Example: buffer length 100, head 90, size 20 reads bytes
				// 90..99 and then 0..9.
				if((this.head + this.size) > buffer.length){
					request = new String(buffer, 
							this.head, buffer.length
							-this.head) 
							+ new String(buffer, 0, 
									(this.size
									+this.head
									-buffer.length));
				} else {
					request = new String(buffer, this.head, this.size);
				}
				
				parseFormData(request);
			}
		}
	}

	/**
	 * Writes the request line and headers of this request.
	 * 
	 * @throws IOException
	 */
	public final void writeRequest() throws IOException {
		if (!this.complete){
			if(!this.headerParsed){
				if(this.host == null){
					throw new IOException("PCF HTTP ERROR: HTTP Request invalid, no host.");
				} else if (!this.method.toUpperCase().equals("GET")
						&& !this.method.toUpperCase().equals("POST")){
					throw new IOException("PCF HTTP ERROR: Method("+this.method+") not supported yet.");
				} 
				
				// The request line has the form METHOD path[?query] version, e.g. "POST /svc?a=1
				// HTTP/1.1".
				StringBuffer Startline = new StringBuffer(this.method).append(" ").append(this.path);
				if(queryString != null){
					Startline.append("?").append(queryString);
				}
				Startline.append(" ").append(this.protocolVersion).append("\r\n");
				// Headers that are already set are kept; the computed Content-Length, Host and
				// Content-Type are only added when missing.
				if (this.contentLength!=-1 && this.headers.get("CONTENT-LENGTH") == null){
					this.headers.put("CONTENT-LENGTH", 
							String.valueOf(this.contentLength));
				}
				if (this.headers.get("HOST") == null){
					this.headers.put("HOST", this.host);
				}
				if(this.headers.get("CONTENT-TYPE") == null){
					if (this.multipart) {
						if(this.boundary == null){
							this.boundary = "THIS IS A DEFAULT BOUNDARY AND YOU SHOULD BETTER DEFINE ONE";
						}
						this.headers.put("CONTENT-TYPE", (this.contentType
								+ "; BOUNDARY=" + this.boundary));
					} else {
						this.headers.put("CONTENT-TYPE", (this.contentType
								+ "; CHARSET=" + this.charset));
					}
				
				}
				Enumeration enu = this.headers.keys();
				while(enu.hasMoreElements()){
					String key = (String) enu.nextElement();
					// Content-Type and Content-Length are emitted only for POST, so a GET never
					// sends them even when they are set.
					if(this.method.toUpperCase().equals("POST")
							|| (!key.toUpperCase().equals("CONTENT-TYPE")
							&& !key.toUpperCase().equals("CONTENT-LENGTH"))){
						String value = (String) this.headers.get(key);
						Startline.append(key).append(":").append(" ")
								.append(value).append("\r\n");
					}
				}
				Startline.append("\r\n");
				byte[] data;
				data = Startline.toString().getBytes(this.charset);
				// writeFrom may send fewer bytes than remain, so the index advances by the count
				// it returns until every byte is out.
				for (int i = 0; i < data.length; i += this.writeFrom(data,i));

			}
			// Also reached when the header was already parsed, in which case nothing is written.
			this.markComplete();
		}
	}

	/**
	 * Get the request path.
	 * @return
	 */
	public final String getPath(){
		return this.path;
	}

	/**
	 * Get the value for HTTP Method
	 * @return
	 */
	public final String getMethod(){
		return this.method;
	}

	/**
	 * Get the value of a request parameter (query or form).
	 * @param parameter to look up
	 * @return A <code>String</code> as the value of the parameter.
	 */
	public final String getParameter(String parameter ){
		return (String)this.allParams.get(parameter);
	}

	/**
	 * Get the parameters of the request in key/value pairs.
	 * @return Parameters
	 */
	public final Hashtable getParameters(){
		return this.allParams;
	}

	/**
	 * get specified query parameter associated with HTTP Request.
	 * @param parameter
	 * @return
	 */
	public final String getQueryParameter(String parameter){
		return (String)this.queryParams.get(parameter);
	}

	/**
	 * Return query parameters associated with HTTP Request
	 * @return List of Parameters
	 */
	public final Hashtable getQueryParameters(){
		return this.queryParams;
	}

	public final String getQueryString(){
		return this.queryString;
	}

	public final String getHost(){
		return this.host;
	}

	/**
	 * Parses the request line and headers: method, protocol version, path,
	 * query parameters, host and the SSL flag.
	 */
	protected final void parseStartLine(String rawHttpRequest) throws IOException {
		// The first line must split on spaces into exactly method, URI and version, e.g. "GET
		// /a?b=1 HTTP/1.1"; any other shape throws.
		String[] headerLines = StringUtils.splitToArray(rawHttpRequest, "\r\n");
		
		// Parse the request prefix
		String[] prefix = StringUtils.splitToArray(headerLines[0], " ");

		// Check the prefix length
		if (prefix.length != 3){
			throw new IOException("PCF HTTP ERROR: Invalid request prefix."
							+ rawHttpRequest);
		} else if (!prefix[0].toUpperCase().equals("GET") && !prefix[0].toUpperCase().equals("POST")){
		
				throw new IOException("PCF HTTP ERROR: Method("+prefix[0]+") not supported.");
			}
		
		// Assign the prefix string values
		method = prefix[0].toUpperCase().toUpperCase();
		
		// Assign the protocol version
		setProtocolVersion(prefix[2].toUpperCase());

		// Extract parameters from the URI
		String uri = prefix[1];
		if (!hasTrailingQuery(uri)) {
			throw new IOException("PCF HTTP ERROR: Requst invalid, uri("+uri+") invalid.");
		}
			
		// The first piece becomes the path; a query string is kept only when the split yields
		// exactly two pieces.
		String[] split = StringUtils.splitToArray(uri, "?");
		this.path = split[0];
			
		if (split.length == 2) {
			parseQueryString(split[1]);
			this.queryString = split[1];
			Log.d("HTTPRequest","QueryString: "+queryString);
		}
		// Headers must be parsed before the host, content-length and SSL checks below, because
		// each of them reads headers.
		parseHeaders(headerLines);
		this.host = this.getHeader("HOST");
		if(this.host == null){
			throw new IOException("PCF HTTP ERROR: HTTP Request invalid, no host.");
		}
		// A plain POST body needs a Content-Length to know where it ends; chunked and multipart
		// bodies carry their own end markers.
		if(this.method.equals("POST") && !this.multipart 
				&& !this.chunked 
				&& this.getHeader("CONTENT-LENGTH") == null){
			throw new IOException("PCF HTTP ERROR: Content-Length Required");
		}
		String xSsl = this.getHeader("X-PCF-SSL");
		// The header takes precedence over the query string; any value other than true, in any
		// letter case, leaves SSL off.
		if(xSsl != null){
			sslEnabled = "true".equals(xSsl.toLowerCase());
		} else if (sslInQueryString) {
			if(queryString != null){
				// Only the stored query string is rewritten; the ssl value parsed earlier stays in
				// the parameter tables and is read below.
				queryString = StringUtils.removeSslParam(queryString);
				Log.d("HTTPRequest","QueryString after parserSsl: "+queryString);
			}
			String ssl = this.getParameter("ssl");
			if (ssl != null) {
				// Repeated ssl parameters arrive joined by semicolons, so "false;true" still
				// enables SSL.
				Vector sslSplit = StringUtils.split(ssl, ";");
				for (int i = 0; i < sslSplit.size(); i++) {
					if ("true".equals(((String) sslSplit.elementAt(i))
							.toLowerCase())) {
						sslEnabled = true;
						break;
					}
				}
			}
		}
	}
	
	private void parseFormData(String formData) {
		// Each pair splits at its first equals sign: "a=b=c" gives name a and value "b=c"; a pair
		// without one gets an empty value.
		String[] nvpairs = StringUtils.splitToArray(formData, "&");
		for (int i = 0; i < nvpairs.length; i++) {
			int eq = nvpairs[i].indexOf("=");
			if (eq == -1) {
				addFormParam(nvpairs[i], "");
			} else {
				addFormParam(nvpairs[i].substring(0, eq), nvpairs[i]
						.substring(eq + 1));
			}
		}
	}
	
	private void parseQueryString(String queryString) {
		String[] nvpairs = StringUtils.splitToArray(queryString, "&");
		for (int i = 0; i < nvpairs.length; i++) {
			int eq = nvpairs[i].indexOf("=");
			if (eq == -1) {
				addQueryParam(nvpairs[i], "");
			} else {
				addQueryParam(nvpairs[i].substring(0, eq), nvpairs[i]
						.substring(eq + 1));
			}
		}
	}

	/**
	 * Appends to any existing value, so a=1 followed by a=2 stores "1;2".
	 */
	private void putParameter(String name, String value){
		String oldValue = (String)allParams.get(name);
		if(oldValue!=null){
			allParams.put(name, oldValue+";"+value);
		} else {
			allParams.put(name, value);
		}
	}
	
	private void addFormParam(String name, String value) {
		// Pairs with an empty name, such as "=x", are dropped from every table.
		if (!StringUtils.isEmpty(name)) {
			String oldValue = (String) formParams.get(name);
			if(oldValue!=null){
				formParams.put(name, oldValue + ";" + value);
			} else {
				formParams.put(name, value);
			}
			
			putParameter(name, value);
		}
	}
	
	private void addQueryParam(String name, String value) {
		if (!StringUtils.isEmpty(name)) {
			String oldValue = (String) queryParams.get(name);
			if(oldValue!=null){
				queryParams.put(name, oldValue + ";" + value);
			} else {
				queryParams.put(name, value);
			}
			putParameter(name, value);
		}
	}

	public final void setQueryString(String queryString) {
		this.queryString = queryString;
	}
	
	public final boolean isSsl(){
		return this.sslEnabled;
	}
}
