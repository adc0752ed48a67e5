package com.telmevo.pcf.core.net;

import com.telmevo.pcf.core.network.ipstack.Packet;

public final class IpHeaderReader
{
	public static byte[] extractBytes(Packet packet, int offset)
	{
		int[] wordArray = packet.getWords();
		int len = packet.getLength();
		// Example: offset 5 reads byte 5 from word 1, shifted right by 16.
		byte[] bytes = new byte[len - offset];

		// each word holds four bytes, most significant first
		for (int i = offset; i < len; i++)
			bytes[i - offset] = (byte) ((wordArray[i >> 2] >> (24 - ((i & 3) << 3))) & 0xff);

		return bytes;
	}

	/**
	 * The IP header length in 32-bit words: bits 24 to 27, the low four bits of byte 0. Returns -1
	 * when the packet has no words.
	 */
	public static int getHeaderWords(Packet packet)
	{
		int[] wordArray = packet.getWords();
		int headerWords = -1;
		if (wordArray.length > 0)
			headerWords = (wordArray[0] >>> 24) & 0xf;

		return headerWords;
	}

	public static int getHeaderLength(Packet packet)
	{
		int headerWords = getHeaderWords(packet);
		int headerLength = -1;
		// The value counts 32-bit words, so 5 gives 20 bytes.
		if (headerWords > 0)
			headerLength = (headerWords << 2);

		return headerLength;
	}

	public static int getTcpHeaderWords(Packet packet)
	{
		int[] wordArray = packet.getWords();
		int headerWords = getHeaderWords(packet);
		int tcpHeaderWords = -1;
		// Top four bits of the word at index headerWords + 3. Returns -1 when that word is absent.
		if (headerWords > 0 && wordArray.length > headerWords + 3)
			tcpHeaderWords = (wordArray[3 + headerWords] >>> 28) & 0xf;

		return tcpHeaderWords;
	}

	public static int getTcpHeaderLength(Packet packet)
	{
		int tcpHeaderWords = getTcpHeaderWords(packet);
		// A count of 0 also yields -1.
		return tcpHeaderWords > 0 ? tcpHeaderWords << 2 : -1;
	}
}
