/*
 * Maps a service name to a path; any name other than USER and LOG, including null, yields null.
 */
package com.telmevo.pcf.core.global;

public final class ServicePaths {
	
	public static String resolvePath(String name) {
		String path = null;
		if ("USER".equals(name)) {
			path = "/users";
		} else if ("LOG".equals(name)) {
			path = "/users";
		}
		
		return path;
	}

}
