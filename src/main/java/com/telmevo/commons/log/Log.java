/*
 * Static logging front end: i, w and e forward to a replaceable Logger only when their level is
 * active, while d, v and p ignore their input. Numerically lower levels are more severe, and the
 * default threshold DEBUG lets error, warn and info through.
 */
package com.telmevo.commons.log;

public class Log {

	public static final int DEBUG = 3;

	public static final int ERROR = 0;

	public static final int INFO = 2;

	public static final int PACKET = -1;

	public static final int VERBOSE = 4;

	public static final int WARN = 1;

	public static final String TAG = "Log";

	private static int level = DEBUG;

	public interface Logger {

		void info(String tag, String message);

		void warn(String tag, String message);

		void warnWithCause(String tag, String message, Throwable cause);

		void errorWithCause(String tag, String message, Throwable cause);

		void error(String tag, String message);

	}

	private static Logger defaultLogger = new ConsoleLogger();

	private static Logger logger = defaultLogger;

	public static void d(String tag, String message) {
	}

	public static void i(String tag, String message) {
		if (isLevelActive(INFO)) {
			logger.info(tag, message);
		}
	}

	public static void w(String tag, String message) {
		if (isLevelActive(WARN)) {
			logger.warn(tag, message);
		}
	}

	public static void w(String tag, String message, Throwable cause) {
		if (isLevelActive(WARN)) {
			logger.warnWithCause(tag, message, cause);
		}
	}

	public static void e(String tag, String message, Throwable cause) {
		if (isLevelActive(ERROR)) {
			logger.errorWithCause(tag, message, cause);
		}
	}

	public static void e(String tag, String message) {
		if (isLevelActive(ERROR)) {
			logger.error(tag, message);
		}
	}

	public static void v(String tag, String message) {
	}

	public static void p(String tag, String message) {
	}

	/**
	 * The first message goes to the old logger and the second to the new one; null restores the
	 * console logger.
	 */
	public static void setLogger(Logger logger) {
		Log.i(TAG, "*************** Old Logger instance being replaced ************");

		if (logger == null) {
			Log.logger = Log.defaultLogger;
		} else {
			Log.logger = logger;
		}

		Log.i(TAG, "*************** New Logger instance ************");
	}

	/**
	 * Returns the previous level; the confirmation prints only when the new level is at least INFO
	 * (2).
	 */
	public static int setLevel(int newLevel) {
		int tmp = level;

		level = newLevel;

		Log.i(TAG, "new log level: " + level);

		return tmp;
	}

	/**
	 * A message level is active when it does not exceed the threshold, e.g. after setLevel(WARN),
	 * INFO gives 2 > 1 and is dropped.
	 */
	public static boolean isLevelActive(int level) {
		return (level <= Log.level);
	}
}
