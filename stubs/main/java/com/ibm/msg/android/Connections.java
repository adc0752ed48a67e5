// Stand-in for the MQTT client glue's Connections (outside code that no registry serves): the one registry of
// MQTT connections, keyed by client handle (server URI followed by client id), and the maker of their clients.
package com.ibm.msg.android;

import android.content.Context;

import com.ibm.msg.android.service.MqttClientAndroidService;

import java.util.HashMap;

public class Connections {
	private static Connections instance;

	private final HashMap<String, MQConnection> connections = new HashMap<String, MQConnection>();

	private Connections() {
	}

	public static synchronized Connections getInstance() {
		if (instance == null) {
			instance = new Connections();
		}
		return instance;
	}

	public MqttClientAndroidService createClient(Context context, String serverURI, String clientId) {
		return new MqttClientAndroidService(context, serverURI, clientId);
	}

	public synchronized void addConnection(MQConnection connection) {
		connections.put(connection.handle(), connection);
	}

	/**
	 * Null when no connection was added for the handle, including a null or empty handle.
	 */
	public synchronized MQConnection getConnection(String clientHandle) {
		return connections.get(clientHandle);
	}
}
