package com.obdaren.UconnectAccess.config;

/*
 * MsgListener.java
 * This is a Listener interface used in networkup thread to notify the corresponding layout class
 * when the message is updated
 */
public interface MsgListener {

	void MsgPassed();
	void MsgFailed();
	/**
	 * Interface fields are implicitly static final, so this stays null.
	 */
	public String messageReceived = null;
}
