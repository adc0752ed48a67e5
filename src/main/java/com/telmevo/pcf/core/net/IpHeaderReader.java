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
	 * Bits 24 to 27, the low four bits of byte 0. Returns -1 when the packet has no words.
	 */
	public static int getVersion(Packet packet)
	{
		int[] wordArray = packet.getWords();
		int version = -1;
		if (wordArray.length > 0)
			version = (wordArray[0] >>> 24) & 0xf;

		return version;
	}

	public static int getHeaderLength(Packet packet)
	{
		int version = getVersion(packet);
		int headerLength = -1;
		// The value counts 32-bit words, so 5 gives 20 bytes.
		if (version > 0)
			headerLength = (version << 2);

		return headerLength;
	}

	public static int getOptionsCount(Packet packet)
	{
		int[] wordArray = packet.getWords();
		int version = getVersion(packet);
		int optionsCount = -1;
		// Top four bits of the word at index version + 3. Returns -1 when that word is absent.
		if (version > 0 && wordArray.length > version + 3)
			optionsCount = (wordArray[3 + version] >>> 28) & 0xf;

		return optionsCount;
	}

	public static int getOptionsLength(Packet packet)
	{
		int optionCount = getOptionsCount(packet);
		// A count of 0 also yields -1.
		return optionCount > 0 ? optionCount << 2 : -1;
	}
}
