/*
 * Receives debug, error and exception trace lines, each tagged with its source.
 */
package com.ibm.msg.android.service;

interface MqttTraceHandler {
	void traceDebug(String tag, String message);
	
	void traceError(String tag, String message);
	
	void traceException(String tag, String message, Exception e);
}
