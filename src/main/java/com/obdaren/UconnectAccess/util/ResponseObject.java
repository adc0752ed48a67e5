package com.obdaren.UconnectAccess.util;

/**
 * The outcome of a server call whose reply body is not needed: its HTTP status.
 */
public class ResponseObject {

	public int responsecode;

	public ResponseObject(int responsecode) {
		this.responsecode = responsecode;
	}
}
