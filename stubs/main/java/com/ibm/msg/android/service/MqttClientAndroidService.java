// Stand-in for the MQTT client glue's MqttClientAndroidService (outside code that no registry serves): the app's
// MQTT client, run in-process over Paho's MqttAsyncClient with in-memory persistence. The connect options (and
// with them the app's own SSLSocketFactory) go to Paho unchanged.
package com.ibm.msg.android.service;

import android.content.Context;

import com.ibm.msg.android.ActionListener;
import com.ibm.msg.android.Connections;
import com.ibm.msg.android.MQConnection;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClientAndroidService {
	private final Context context;
	private final String clientHandle;
	private final MqttAsyncClient client;

	public MqttClientAndroidService(Context context, String serverURI, String clientId) {
		this.context = context;
		this.clientHandle = serverURI + clientId;
		try {
			client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
		} catch (MqttException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setCallback(MqttCallback callback) {
		client.setCallback(callback);
	}

	public void connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
		client.connect(options, userContext, callback);
	}

	public void subscribe(String topic, int qos) throws MqttException {
		client.subscribe(topic, qos);
	}

	public void unsubscribe(String topic) throws MqttException {
		client.unsubscribe(topic);
	}

	public void publish(String topic, byte[] payload, int qos, boolean retained, Object userContext,
			IMqttActionListener callback) throws MqttException {
		client.publish(topic, payload, qos, retained, userContext, callback);
	}

	public void disconnect() throws MqttException {
		client.disconnect();
	}

	/**
	 * Connects again with the options kept on this client's connection, unless it is connected or connecting.
	 * The outcome reaches the connection as for the first connect.
	 */
	public void reconnectAction() {
		MQConnection connection = Connections.getInstance().getConnection(clientHandle);
		if (connection.isConnectedOrConnecting()) {
			return;
		}
		connection.changeConnectionStatus(MQConnection.ConnectionStatus.CONNECTING);
		ActionListener callback = new ActionListener(context, ActionListener.Action.CONNECT, clientHandle, null);
		try {
			client.connect(connection.getConnectionOptions(), null, callback);
		} catch (MqttException e) {
			callback.onFailure(null, e);
		}
	}
}
