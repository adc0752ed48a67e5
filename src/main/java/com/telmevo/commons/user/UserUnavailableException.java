/*
 * Checked exception that carries only the message given to its constructor.
 */
package com.telmevo.commons.user;

public class UserUnavailableException extends Exception {

	private static final long serialVersionUID = 4675074623276574893L;

	public UserUnavailableException(String msg) {
		super(msg);
	}
}
