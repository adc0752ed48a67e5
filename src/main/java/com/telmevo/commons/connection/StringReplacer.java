/*
 * Rewrites a payload by replacing the first occurrence of one map key with that key's value; keys
 * are tried in the map's enumeration order and only the first key found is applied. A null map
 * leaves the payload unchanged.
 */
package com.telmevo.commons.connection;

import java.util.Enumeration;
import java.util.Hashtable;

public final class StringReplacer implements Replacer {
	
	// attributes.
	private Hashtable map;
	
	/**
	 * Constructor.
	 * @param map
	 */
	public StringReplacer(Hashtable map) {
		super();
		this.map = map;
	}
	
	/**
	 * Replace
	 */
	public final String replace(String payload) {
		if (this.map != null) {
			Enumeration e = this.map.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (payload.indexOf(key) != -1) {
					String value = (String) this.map.get(key);
					int i = payload.indexOf(key);
					if (i != -1) {
						String before = payload.substring(0, i);
						String after = payload.substring(i + key.length());
						payload = before + value + after;
					}
					break;
				}
			}
		}
		return payload;
	}
	
}
