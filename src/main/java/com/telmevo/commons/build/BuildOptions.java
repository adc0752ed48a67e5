/*
 * Holds compile-time flags for debug and profiler builds, both switched off.
 */
package com.telmevo.commons.build;

public class BuildOptions {
	public static final boolean DEBUG = false;
	public static final boolean PROFILER = false;
}
