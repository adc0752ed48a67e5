/*
 * Holds a wildcard URL pattern string; every instance gets mode WHITELIST, the only mode defined
 * here.
 */
package com.telmevo.commons.header;

public final class UrlPattern {

	public static final int WHITELIST = 0;

	private String pattern;

	private int mode;

	public UrlPattern(String pattern) {
		this.pattern = pattern;
		mode = WHITELIST;
	}

	public final String getPattern() {
		return pattern;
	}

	public final int getMode() {
		return mode;
	}
	
}
