/*
 * Splits a URL into protocol, host, port, path and query with one regular expression, and can
 * re-point itself at a redirect Location. A Location starting with "/" replaces only the path and
 * query and keeps the protocol, host and port; any other value is parsed as a full URL.
 */
package com.telmevo.pcf.core.net;

import com.telmevo.commons.log.Log;
import com.telmevo.commons.text.StringUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UriParser
{
	private static final Pattern URL_PATTERN = Pattern.compile(
				"(^[\\w]+)://([\\w\\-.~%]+)[:]*([\\d]*)([\\w\\-.~%!$&'()*+,;=@#/ ]*/?)((\\?[\\w\\-.~%!$&'()*+,;=:@#/? ]*)?)$");

	private String protocol;
	private String host;
	private int port;
	private String context;
	private String query;

	public UriParser(String url) throws IOException
	{
		parse(url);
	}

	public final void setLocation(String location) throws IOException
	{
		if (location.startsWith("/"))
		{
			int sepIndex = location.indexOf("?");
			if (sepIndex != -1)
			{
				context = location.substring(0, sepIndex);
				query = location.substring(sepIndex);
			}
			else
				context = location;

			Log.d("UriParser",
				"Protocol=" + protocol + "; Host=" + host + "; Port=" + port + "; context=" + context + "; querystring=" + query);
		}
		else
			parse(location);
	}

	private void parse(String url) throws IOException
	{
		// Port 80 is the starting value, so a scheme other than http or https with no port number
		// gets 80.
		port = 80;
		Matcher matcher = URL_PATTERN.matcher(url);
		if (matcher.find())
		{
			protocol = matcher.group(1);
			host = matcher.group(2);
			String sPort = matcher.group(3);
			context = matcher.group(4);
			query = matcher.group(5);

			if (!StringUtils.isEmpty(sPort))
			{
				try
				{
					port = Integer.parseInt(sPort);
				}
				catch (NumberFormatException nfe)
				{
					throw new IOException("Invalid Url: " + url);
				}
			}
			else
			{
				if ("http".equalsIgnoreCase(protocol))
					port = 80;
				else if ("https".equalsIgnoreCase(protocol))
					port = 443;
			}

			if (StringUtils.isEmpty(context))
				context = "/";

			Log.d("UriParser",
				"Protocol=" + protocol + "; Host=" + host + "; Port=" + port + "; context=" + context + "; querystring=" + query);
		}
		else
			throw new IOException("Invalid Url: " + url);
	}

	public final String getProtocol()
	{
		return protocol;
	}

	public final String getHost()
	{
		return host;
	}

	public final int getPort()
	{
		return port;
	}

	public final String getContext()
	{
		return context;
	}

	public final String getQuery()
	{
		return query;
	}
}
