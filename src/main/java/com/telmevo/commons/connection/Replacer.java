/*
 * Defines a rewrite of a payload string into a new string.
 */
package com.telmevo.commons.connection;

public interface Replacer {
	
	String replace(String payload);

}
