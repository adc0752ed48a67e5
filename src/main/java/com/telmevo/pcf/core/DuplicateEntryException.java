package com.telmevo.pcf.core;

/**
 * Checked; thrown when a manager already exists for the partner id.
 */
public class DuplicateEntryException extends Exception {

	public DuplicateEntryException(String msg) {
		super(msg);
	}
}
