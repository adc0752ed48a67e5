/*
 * Replies to a properties request with a property table or an error code; each method returns an
 * int.
 */
package com.telmevo.pcf.core;

import com.telmevo.pcf.core.network.DisconnectException;

import java.io.IOException;
import java.util.Hashtable;

public interface IAppPropertiesSender {

	int sendResponse(Hashtable<String, String> properties) throws IOException, DisconnectException;

	int sendError(final int code) throws IOException, DisconnectException;

}
