/*
 * Contract for a pluggable servlet: start and stop hooks, an info table keyed by name and version,
 * and registration of properties and a status listener.
 */
package com.telmevo.pcf.core.network;

import com.telmevo.pcf.core.IStatusListener;

import java.util.Hashtable;

public interface IPcfServlet {
	public static final String KEY_NAME = "SERVLET_NAME";
	public static final String KEY_VERSION = "SERVLET_VERSION";


	public void onStart();
	public void onStop();

	public Hashtable getInfo();
	public void registerProperties(Hashtable properties);
	public void registerStatusListener(IStatusListener statusListener);
}
