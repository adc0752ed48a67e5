package com.telmevo.pcf.core.network.http;

import com.telmevo.pcf.core.network.DisconnectException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This interface represents an HTTP connection and offers methods to access the connection.
 */
public interface IPcfHttpConnection {

	/**
	 * Get the hostname of server request was sent to.
	 * 
	 * @return Hostname
	 * @throws DisconnectException
	 */
	String getHost () throws DisconnectException;

	/**
	 * Get the content type of the request.
	 * 
	 * @return Content type
	 * @throws DisconnectException
	 */
	String getRequestContentType () throws DisconnectException;

	/**
	 * Get the content boundary of the request (for use with multipart requests).
	 * 
	 * @return Content boundary
	 * @throws DisconnectException
	 */
	String getRequestBoundary () throws DisconnectException;

	/**
	 * Get the content length of the request.
	 * 
	 * @return Content length
	 * @throws DisconnectException
	 */
	int getRequestContentLength () throws DisconnectException;

	/**
	 * Get a specific header from the request.
	 * 
	 * @param name
	 * 		Header name
	 * 
	 * @return Header value
	 * @throws DisconnectException
	 */
	String getRequestHeader (String name) throws DisconnectException;

	/**
	 * Get all headers in the request.
	 * 
	 * @return Hashtable of headers
	 * @throws DisconnectException
	 */
	Hashtable getRequestHeaders () throws DisconnectException;

	/**
	 * Get query string from the requested URL.
	 * For example, if the URL is http://server/?one=two&three=four then the query string should be "one=two&three=four".
	 * 
	 * @return Query string
	 * @throws DisconnectException
	 */
	String getQueryString () throws DisconnectException;

	/**
	 * Get a specific query string parameter from the request.
	 * For example, if the URL was http://server/?parameterName=parameterValue&name2=value2 then getQueryParameter("parameterName") would return "parameterValue".
	 * 
	 * @param name
	 * 		Query parameter name
	 * @return Query parameter value
	 * @throws DisconnectException
	 */
	String getQueryParameter (String name) throws DisconnectException;

	/**
	 * Returns a Hashtable containing all the query string parameters of the request.
	 * 
	 * @return Hashtable of query parameter names & values
	 * @throws DisconnectException
	 */
	Hashtable getQueryParameters () throws DisconnectException;

	/**
	 * Returns a submitted parameter.
	 * 
	 * @param name
	 * 		Parameter name
	 * @return Parameter value
	 * @throws DisconnectException
	 */
	String getParameter (String name) throws DisconnectException;

	/**
	 * Returns a Hashtable with the submitted parameters.
	 * 
	 * @return Hashtable of parameter names & values
	 * @throws DisconnectException
	 */
	Hashtable getParameters () throws DisconnectException;

	/**
	 * Get the context path of the requested servlet.
	 * 
	 * @return Context path
	 * @throws DisconnectException
	 */
	String getContextPath () throws DisconnectException;

	/**
	 * Get the request method, e.g. "GET" or "POST".
	 * 
	 * @return Method name
	 * @throws DisconnectException
	 */
	String getMethod () throws DisconnectException;

	/**
	 * Get the remote port of the connection.
	 * 
	 * @return Port
	 * @throws DisconnectException
	 */
	int getRemotePort () throws DisconnectException;

	/**
	 * Get true if the request was sent with HTTPS.
	 * 
	 * @return Boolean
	 * @throws DisconnectException
	 */
	boolean isSsl () throws DisconnectException;

	/**
	 * Set a response header.
	 * 
	 * @param name
	 * 		Header name
	 * @param value
	 * 		Header value
	 * @throws IOException
	 * @throws DisconnectException
	 */
	void setResponseHeader (String name, String value) throws IOException, DisconnectException;

	/**
	 * Set the status code of the response.
	 * The generic status values are as follows:
	 * <ul>
	 *   <li>
	 *   	1xx = information.
	 *   </li>
	 *   <li>
	 *   	2xx = success.
	 *   </li>
	 *   <li>
	 *   	3xx = redirection.
	 *   </li>
	 *   <li>
	 *   	4xx = client error (bad URL or application error).
	 *   </li>
	 *   <li>
	 *   	5xx = server error.
	 *   </li>
	 *</ul>
	 * 
	 * @param statusCode
	 * 		Status code
	 * @throws IOException
	 */
	void setStatusCode (int statusCode) throws IOException;

	/**
	 * Set the status message for the response.
	 * 
	 * @param statusMessage
	 * 		Status message
	 * @throws IOException
	 */
	void setStatusMessage (String statusMessage) throws IOException;

	/**
	 * Set the size of the response buffer.
	 * 
	 * @param size
	 * 		Buffer size
	 * @throws IOException
	 */
	void setResponseBufferSize (int size) throws IOException;

	/**
	 * Set the content type of the response.
	 * 
	 * The content type for text output can be set with the following example: <code>connection.setResponseContentType("text/plain");</code>.
	 * 
	 * @param contentType
	 * 		Content type
	 * @throws IOException
	 */
	void setResponseContentType (String contentType) throws IOException;

	/**
	 * Set the content length of the response.
	 * 
	 * @param length
	 * 		Content length
	 * @throws IOException
	 */
	void setResponseContentLength (int length) throws IOException;

	/**
	 * Set the character encoding of the response.
	 * 
	 * @param encoding
	 * 		Character encoding
	 * @throws IOException
	 */
	void setResponseCharacterEncoding (String encoding) throws IOException;

	/**
	 * Send the response headers to the HTTP client.
	 * Call it once all the response headers have been set.
	 * 
	 * @throws IOException
	 * @throws DisconnectException
	 */
	void sendResponseHeaders () throws IOException, DisconnectException;

	/**
	 * Read request content.
	 * 
	 * @param len
	 * 		Number of bytes to read
	 * @return Byte array containing the data read
	 * @throws DisconnectException
	 */
	byte[] readRequestContent (int len) throws DisconnectException;

	/**
	 * Append data to the response content (reply) to be sent back to the HTTP client.
	 * 
	 * @param data
	 * 		Byte array to append
	 * @throws IOException
	 * @throws DisconnectException
	 */
	boolean appendResponseContent (byte[] data) throws IOException, DisconnectException;

	/**
	 * Append the first length bytes of data to the response content to be sent back to the HTTP client.
	 * 
	 * @param data
	 * 		HTTP data
	 * @param length
	 * 		Number of bytes to append
	 * @throws IOException
	 * @throws DisconnectException
	 */
	public boolean appendResponseContent (byte[] data, int length) throws IOException, DisconnectException;

	/**
	 * Ensure that the complete response is sent back to the HTTP client.
	 * 
	 * @throws IOException
	 */
	void finishResponse () throws IOException;

	/**
	 * Send error back to browser, in such a way that it will understand.
	 * 
	 * @param errorType
	 * 		A standard HTTP/1.1 error type
	 * @param message
	 * 		a message to associate with it
	 * 
	 * @throws IOException
	 * @throws DisconnectException
	 */
	void sendError (int errorType, String message) throws IOException, DisconnectException;

}
