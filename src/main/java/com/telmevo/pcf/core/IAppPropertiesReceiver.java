package com.telmevo.pcf.core;

import java.util.Hashtable;

/**
 * This handles request for Application Properties. The implementation should
 * response using Application Properties using the IAppPropertiesSender
 */
public interface IAppPropertiesReceiver {

	void onPropertiesReceived(IAppPropertiesSender response,
			Hashtable<String, String> properties);
	
}
