/*
 * IPv4 helpers: a header checksum over packed 32-bit words, a rising ID counter, and conversion
 * between dotted strings and ints with the first octet in the top byte.
 */
package com.telmevo.pcf.core.net;

import com.telmevo.commons.text.StringUtils;

import java.io.IOException;

public final class IpUtils
{
	private static int sequence = 0x12340000;
	private static int partCount = 4;
	private static String separator = ".";

	public static int computeChecksum(int[] ipHeader, int offset, int ipHeaderLength)
	{
		if (ipHeader.length * 4 < offset + ipHeaderLength)
			return -999;

		int chksum = 0;
		// Rounds the byte length up to whole words, so 20 bytes give 5 words, each added as two
		// 16-bit halves.
		int wordCount = ( ipHeaderLength + 3) >> 2;
		int i= 0, value= 0;

		while (wordCount != 0)
		{
			value = ipHeader[offset + i++];
			chksum += (value & 0xFFFF);
			chksum += (value >>> 16);
			--wordCount;
		}

		// Folds carries back in, so 0x2ABCD becomes 0x2 + 0xABCD = 0xABCF.
		while ((chksum >> 16) != 0)
			chksum = (chksum >> 16) + (chksum & 0xFFFF);

		return (~chksum) & 0xFFFF;
	}

	public static int nextId()
	{
		// Steps the upper 16 bits, so the first call returns 0x12350000.
		return (sequence += 0x10000);
	}
	
	public static String formatIp(int ip) throws IOException
	{
		String ipStr = "";
		int temp = 0, iter = 0;
		while (iter < 4)
		{
			temp = ip & 0xFF;
			
			if ( (iter == 0 || iter == 3) && temp == 0 )
				throw new IOException("Invalid IP Address" + ip);
			
			if (iter < 3)
				ipStr = (separator + temp) + ipStr;
			else
				ipStr = temp + ipStr;
			
			ip >>>= 8;
			iter++;
		}
		
		return ipStr;
	}
	
	public static int parseIp(String ip) throws IOException
	{
		int ipV4 = 0;
		String[] ipv4Parts = null;
		
		if ( ip == null || (ipv4Parts = StringUtils.splitToArray(ip, separator)).length != partCount)
			throw new IOException("Invalid IP Address" + ip);
		
		try
		{
			for (int i = 0; i < ipv4Parts.length; i++)
				ipV4 = ( ipV4 << 8 ) +  Integer.parseInt(ipv4Parts[i]);
		}
		catch (NumberFormatException nfe)
		{
			throw new IOException("Invalid IP Address" + ip);
		}
		
		return ipV4;
	}
}
