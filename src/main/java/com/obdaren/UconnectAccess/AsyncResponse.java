/*
 * Callback interface whose two methods each pass one String to the implementing class.
 */
package com.obdaren.UconnectAccess;

public interface AsyncResponse{
	
	void processFinish(String output);
	
	void sendInfo(String inPut);

}
