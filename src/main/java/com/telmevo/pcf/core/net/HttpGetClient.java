/*
 * Sends an HTTP/1.0 GET over a plain or TLS socket, reads the response headers itself, and follows
 * redirects by reconnecting to the Location. get calls connect, which opens the socket and writes
 * the request, then reads and parses the header block. Another thread may call disconnect to close
 * the socket and end a blocked read. The lock guards the expired and disconnected flags: connect
 * marks the client expired, so each client serves one get, except that get clears the flag before
 * reconnecting for a redirect.
 */
package com.telmevo.pcf.core.net;

import com.telmevo.commons.log.Log;
import com.telmevo.commons.text.StringUtils;
import com.telmevo.net.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public final class HttpGetClient
{
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	/**
	 * Kept across redirects so a Location starting with "/" reuses the previous protocol, host and
	 * port.
	 */
	private UriParser url;
	private Object lock = new Object();
	private boolean disconnected = false;
	private boolean expired = false;

	/**
	 * On success the response stream sits at the first body byte. Returns null if disconnect()
	 * interrupts the header read, or if connect refuses (a second get, or a redirect with no
	 * Location).
	 */
	public final HttpResponse2 get(String url, Hashtable<String, String> headerMap) throws IOException
	{
		HttpResponse2 response = null;
		do
		{
			if (connect(url, headerMap) != null)
			{
				String responseString = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int b;
				do
				{
					// Reads one byte at a time and rebuilds the text after each, so the loop stops
					// right at the blank line and leaves the body unread in the stream; the
					// terminator must start at index 3 or later.
					b = input.read();
					if (b != -1 && !disconnected)
					{
						baos.write(b);
						responseString = baos.toString();
					}
					else
						break;

				}
				while (responseString.indexOf("\r\n\r\n", 3) == -1);

				Log.d("HttpGetClient", "Response Headers:" + responseString);
				baos.close();

				if (disconnected)
				{
					Log.d("HttpGetClient", "Disconnected.");
					return null;
				}

				if (responseString == null)
					throw new IOException("Connection closed before any response byte.");

				String[] lines = responseString.split("\r\n");

				String statusCode = null;
				// This clears the String parameter, not the parser field, so after a redirect url
				// holds only a Location found in these headers; when none is sent it stays null,
				// and connect then ends the outer loop.
				url = null;
				response = null;
				for (String header : lines)
				{
					if (header.length() > 0)
					{
						if (statusCode == null)
						{
							// This first line must have status code
							String[] parts = header.split(" ");
							if (parts.length > 1)
							{
								statusCode = parts[1];
								Log.d("HttpGetClient", "StatusCode:" + statusCode);

								int code = Integer.parseInt(statusCode);
								// The codes 301, 302, 303 and 307 leave response null so the
								// Location header is captured instead; any other code, errors
								// included, is returned to the caller with the stream.
								if (code != 301 && code != 302 && code != 303 && code != 307)
								{
									response = new HttpResponse2(input);
									response.setStatusCode(code);
								}
							}
						}
						else
						{
							int sepIndex = header.indexOf(":");
							if (sepIndex != -1)
							{
								String key = header.substring(0, sepIndex);
								String value = StringUtils.trimLeading(header.substring(sepIndex + 1));

								Log.v("HttpGetClient", "key " + key + " Value " + value);

								if (response != null)
									response.addHeader(key, value);
								else if ("location".equalsIgnoreCase(key))
								{
									url = StringUtils.trimLeading(value);
									Log.v("HttpGetClient", "Location:" + url);
									break;
								}
							}
						}
					}
				}

				if (response == null)
				{
					synchronized (lock)
					{
						try
						{
							if (!disconnected)
							{
								// Resetting expired lets the next connect pass its one-shot check,
								// and the old socket is closed before the client connects to the
								// redirect target.
								expired = false;

								if (input != null)
									input.close();

								if (output != null)
									output.close();

								if (socket != null)
									socket.close();
							}

						}
						catch (Throwable t)
						{
							throw new IllegalMonitorStateException();
						}
					}
				}
				else
					return response;
			}
			else
				break;
		}
		while (true);

		return response;
	}

	private InputStream connect(String url, Hashtable<String, String> headerMap) throws IOException
	{
		InputStream is = null;
		synchronized (lock)
		{
			if (expired)
			{
				Log.d("HttpGetClient", "Client is expired.");
				return null;
			}
			else
				expired = true;
		}

		if (url == null)
		{
			Log.d("HttpGetClient", "Url is null.");
			return null;
		}
		else if (disconnected)
		{
			Log.d("HttpGetClient", "Disconnected.");
			return null;
		}
		else
		{
			if (this.url != null)
				this.url.setLocation(url);
			else
				this.url = new UriParser(url);

			String host = this.url.getHost();
			int port = this.url.getPort();
			if ("http".equalsIgnoreCase(this.url.getProtocol()))
				socket = new Socket(host, port);
			else if ("https".equalsIgnoreCase(this.url.getProtocol()))
				socket = (Socket) new SocketConnector().open(host, port, true);
			else
				throw new IOException("Protocol unsupported: " + url);

			// Reads block for at most 120000 ms, two minutes, before the socket throws a timeout.
			socket.setSoTimeout(120000);
			output = socket.getOutputStream();
			// The request target is the path plus the query, so "/a/b" and "?x=1" give "GET
			// /a/b?x=1 HTTP/1.0".
			output.write(String.format("GET %s HTTP/1.0\r\n", this.url.getContext() + this.url.getQuery()).getBytes());

			if (headerMap != null)
			{
				String headerKey = null;
				String headerval = null;
				Enumeration<String> keys = headerMap.keys();

				while (keys.hasMoreElements())
				{
					headerKey = keys.nextElement();
					headerval = headerMap.get(headerKey);
					output.write(String.format("%s: %s\r\n", headerKey, headerval).getBytes());
					Log.v("HttpGetClient", "HeaderKey: " + headerKey + " HeaderValue: " + headerval + " appended.");
				}
			}

			output.write("\r\n".getBytes());
			input = socket.getInputStream();
			is = input;
		}

		return is;
	}

	public final void disconnect()
	{
		synchronized (lock)
		{
			// The flag is set before closing, so when get wakes from the closed stream it sees the
			// flag and returns null; repeat calls do nothing.
			if (!disconnected)
			{
				Log.d("HttpGetClient", "Disconnect called.");
				disconnected = true;
				if (input != null)
					try
					{
						input.close();
					}
					catch (IOException ioe)
					{
					}
				if (output != null)
					try
					{
						output.close();
					}
					catch (IOException ioe)
					{
					}
				if (socket != null)
					try
					{
						socket.close();
					}
					catch (IOException ioe)
					{
					}
			}
		}
	}
}
