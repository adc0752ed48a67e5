/*
 * Percent-encodes a string character by character: control characters, 0x7F to 0xFF and the listed
 * reserved and unsafe characters become %XX per byte, other characters up to 0xFF stay as they
 * are, and characters above 0xFF are always encoded. Null input yields an empty string.
 */
package com.telmevo.commons.text;

import java.io.UnsupportedEncodingException;

public final class UrlEncoder {
	
	private static int[] reservedChars = {'!', '*', '\'', '(', ')', ';', ':', '@', '&', '=', '+', '$', ',', '/', '?', '#', '[', ']'};
	private static int[] unsafeChars = {'<', '>', '~', '.', '"', '}', '{', '|', '\\', '-', '`', '_', '^', '%', ' '};
	
	public static String encode(String uri) {
		String encoded = "";
		if (uri == null) {
		} else {
			try {
				// The UTF-8 round trip turns an unpaired surrogate into '?', which is then
				// encoded.
				uri = new String(uri.getBytes("UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < uri.length(); i++) {
				char c = uri.charAt(i);
				// A surrogate pair is encoded as one unit so the default charset encodes the whole
				// code point rather than two halves.
				if (Character.isHighSurrogate(c) && i + 1 < uri.length() && Character.isLowSurrogate(uri.charAt(i + 1))) {
					buffer.append(encodeBytes(uri.substring(i, i + 2)));
					i++;
				} else {
					buffer.append(encodeChar(c));
				}
			}
			encoded = buffer.toString();
		}
		return encoded;
	}
	
	private static String encodeBytes(String s) {
		String encoded = "";
		byte[] bytes = s.getBytes();
		for (int i = 0; i < bytes.length; i++) {
		    // Masking maps negative bytes into 0 to 255, e.g. -61 becomes 0xC3, written "%C3".
		    int nb = bytes[i] & 0xFF;
		    nb = nb & 0xFF;
		    String hex = Integer.toHexString(nb).toUpperCase();
		    // Single-digit values are padded, e.g. 10 gives "A" and then "%0A".
		    if (hex.length() == 1) {
		        hex = "0" + hex;
		    }
		    encoded += "%" + hex;
		}
		return encoded;
	}
	
	private static String encodeChar(char c) {
		String encoded = "";
		boolean encodeIt = c >= 0x00 && c <= 0x1F;
		if (!encodeIt) {
			encodeIt = c >= 0x7F && c <= 0xFF;
			if (!encodeIt) {
				for (int i = 0; i < reservedChars.length; i++) {
					if (c == reservedChars[i]) {
						encodeIt = true;
						break;
					}
				}
				if (!encodeIt) {
					for (int i = 0; i < unsafeChars.length; i++) {
						if (c == unsafeChars[i]) {
							encodeIt = true;
							break;
						}
					}
				}
			}
		}
		if (!encodeIt && c >= 0x00 && c <= 0xFF) {
			encoded = String.valueOf(c);
		} else {
			encoded = encodeBytes(String.valueOf(c));
		}
		return encoded;
	}
	
}
