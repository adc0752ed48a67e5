package com.obdaren.UconnectAccess.config;

/**
 * The app's logger: android.util.Log, with debug output only when Config.isDebug
 * and verbose output only when Config.isVerboseEnabled.
 */
public class Log {

	public static void d(String tag, String msg) {
		if (Config.isDebug) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (Config.isVerboseEnabled) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
