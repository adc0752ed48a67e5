/*
 * Lets an implementing type report its version as a string array.
 */
package com.telmevo.commons.build;

public interface IVersionable {
	String[] getVersion();
}
