/*
 * Static string helpers: literal-separator splitting, checks for integer, digit and bounded hex
 * text, dropping an "ssl=true" parameter from an ampersand-joined string, and trimming leading
 * spaces. splitToArray and removeSslParam build on split, and the checks build on isEmpty, so null
 * or empty text fails each check.
 */
package com.telmevo.commons.text;

import java.util.Vector;

public final class StringUtils {
	
	public static Vector split(String element, String split) {
		Vector<String> elementUsed = null;
		// A null input returns null, not an empty vector.
		if (element == null) {
        } else {
        	elementUsed = new Vector<String>();
        	int i = element.indexOf(split);
        	// For example split("a,,b", ",") gives "a", "", "b"; text without the separator gives
        	// one element, and a trailing separator adds an empty last element.
        	while (i >= 0) {
        		elementUsed.addElement(element.substring(0, i));
        		element = element.substring(i + split.length());
        		i = element.indexOf(split);
        	}
        	elementUsed.addElement(element);
        }
		return elementUsed;
	}
	
	public static String[] splitToArray(String element, String split) {
		Vector res = split(element, split);
		String[] array = new String[res.size()];
		if (res.size() > 0) {
			for (int i = 0; i < res.size(); i++) {
				array[i] = (String) res.elementAt(i);
			}
		}
		return array;
	}
	
	public static boolean isInteger(String txt) {
		boolean res = false;
		if (!StringUtils.isEmpty(txt)) {
			res = true;
			for (int i = 0; i < txt.length(); i++) {
				char c = txt.charAt(i);
				// A '-' is skipped only at index 0, so "-12" passes and "1-2" fails.
				if (i == 0 && c == '-') {
				} else if (c < '0' || c > '9') {
					res = false;
					break;
				}
			}
		}
		return res;
	}
	
	public static boolean isDigits(String txt) {
		boolean res = false;
		if (!StringUtils.isEmpty(txt)) {
			res = true;
			for (int i = 0; i < txt.length(); i++) {
				char c = txt.charAt(i);
				if (c < '0' || c > '9') {
					res = false;
					break;
				}
			}
		}
		return res;
	}
	
	public static boolean isNonZeroInteger(String txt) {
		try {
			// isDigits rules out signs first; "000" parses to zero and fails, and a value too
			// large for int, such as "99999999999", throws and returns false.
			return isDigits(txt) && Integer.parseInt(txt) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	public static boolean isHex(String txt, int hexPrefix) {
		boolean res = false;
		if (!StringUtils.isEmpty(txt)) {
			res = true;
			boolean isZeroPadding = true;
			for (int i = 0; i < txt.length(); i++) {
				char c = txt.charAt(i);
				if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
					res = false;
					break;
				}
				if (isZeroPadding && c != '0') {
					isZeroPadding = false;
					// The first non-zero digit must lie within the last hexPrefix characters: with
					// hexPrefix 2, "00ff" passes while "0fff" fails; an all-zero string passes.
					if (hexPrefix + i < txt.length()) {
						res = false;
						break;
					}
				}
			}
		}
		return res;
	}
	
	public static boolean isEmpty(String txt) {
		return txt == null || txt.length() == 0;
	}
	
	public static String removeSslParam(String url) {
        Vector elements = split(url, "&");
		Vector newElements = new Vector();
		StringBuffer newUrl = new StringBuffer();
		
		for (int i = 0; i < elements.size(); i++) {
			String element = (String) elements.elementAt(i);
			// Only an exact "ssl=true" segment is dropped, e.g. "a=1&ssl=true&b=2" becomes
			// "a=1&b=2".
			if (!element.equals("ssl=true")) {
				newElements.addElement(element);
			}
		}
		
		for (int i = 0; i < newElements.size(); i++) {
			newUrl.append(newElements.elementAt(i));
			if (i < newElements.size() - 1) {
				newUrl.append("&");
			}
		}
				
		return newUrl.toString();
	}
	
	public static String trimLeading(String txt) {
		int pos = 0;
		while (pos < txt.length() && txt.charAt(pos) == ' ') {
			pos ++;
		}
		return txt.substring(pos);
	}
	
}
