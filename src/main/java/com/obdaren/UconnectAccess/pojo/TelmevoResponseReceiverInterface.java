/*
 * Callbacks a status receiver uses for icon level and connection state.
 */
package com.obdaren.UconnectAccess.pojo;

public interface TelmevoResponseReceiverInterface {

	public void setTelmevoIconLevels(int level);
	public void telmevoNotConnected();
	public void telmevoConnected();
	public void updateTelmevoStatusIcon();
}
