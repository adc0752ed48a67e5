/*
 * Passes the position of a clicked item to the implementing class.
 */
package com.obdaren.UconnectAccess;

public interface itemclickcallback
{
	public void sendInfo(int pos);
}
