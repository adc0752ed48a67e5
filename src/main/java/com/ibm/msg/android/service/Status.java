package com.ibm.msg.android.service;

/**
 * Outcome of an operation; NO_RESULT means the result is still pending.
 */
public enum Status {
	
	/**
	 * <p>Indicates that the operation succeeded</p>
	 */
	OK,

	/**
	 * <p>Indicates that the operation failed</p>
	 */
	ERROR,
	
	/**
	 * <p>Indicates that the operation's result are not yet available</p>
	 */
	NO_RESULT
}
