/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.obdaren.UconnectAccess;

import android.app.Application;

public class UconnectAccessApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
