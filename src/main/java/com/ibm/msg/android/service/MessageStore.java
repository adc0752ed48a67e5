package com.ibm.msg.android.service;

import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/*
 * <p>An interface that enables messages sent to an MqttCallback to be stored
 * so an application can later retrieve them.</p>
 */
public interface MessageStore {
	/**
	 * Stores a message that arrived for the client handle and returns the id that discardArrived
	 * later takes.
	 */
	public String storeArrived(String clientHandle, String topic, MqttMessage message);
	public Iterator<StoredMessage> getAllArrivedMessages(String clientHandle);
	public boolean discardArrived(String clientHandle, String id);
	public void clearArrivedMessages(String clientHandle);
	
	/**
	 * <p>Interface to represent a message that has been stored.</p>
	 */
	public interface StoredMessage {
		public String getClientHandle();
		public String getMessageId();
		public String getTopic();
		public MqttMessage getMessage();
	}
}
