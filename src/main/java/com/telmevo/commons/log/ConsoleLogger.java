/*
 * Default Log.Logger: every level prints "tag - message" to standard output, and the WithCause
 * variants append the cause's message, so the cause must not be null.
 */
package com.telmevo.commons.log;

final class ConsoleLogger implements Log.Logger {

	public final void info(String tag, String message) {
		System.out.println(tag + " - " + message);
	}

	public final void warn(String tag, String message) {
		System.out.println(tag + " - " + message);
	}

	public final void error(String tag, String message) {
		System.out.println(tag + " - " + message);
	}

	public final void warnWithCause(String tag, String message,
			Throwable cause) {
		System.out.println(tag + " - " + message + " " + cause.getMessage());
	}

	public final void errorWithCause(String tag, String message,
			Throwable cause) {
		System.out.println(tag + " - " + message + " " + cause.getMessage());
	}

}
