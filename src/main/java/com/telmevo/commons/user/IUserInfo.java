/*
 * Returns credentials for a device id and parameters, or throws UserUnavailableException.
 */
package com.telmevo.commons.user;

import java.util.Hashtable;

public interface IUserInfo {

	Hashtable getUserCredential(String deviceId, Hashtable params) throws UserUnavailableException;

}
