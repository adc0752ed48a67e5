// Stand-in for the MQTT client glue's ActionListener (outside code that no registry serves): receives the outcome
// of a connect or publish from the Paho client. A connect outcome sets the connection's status (CONNECTED or
// ERROR) on the main looper; a publish outcome is written to the connection's action log.
package com.ibm.msg.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

public class ActionListener implements IMqttActionListener {

	public enum Action {
		CONNECT, PUBLISH
	}

	private final Action action;
	private final String clientHandle;
	private final String[] args;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * For PUBLISH, args holds the message and then the topic.
	 */
	public ActionListener(Context context, Action action, String clientHandle, String[] args) {
		this.action = action;
		this.clientHandle = clientHandle;
		this.args = args;
	}

	@Override
	public void onSuccess(IMqttToken asyncActionToken) {
		final MQConnection connection = Connections.getInstance().getConnection(clientHandle);
		if (action == Action.CONNECT) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					connection.addAction("Client connected");
					connection.changeConnectionStatus(MQConnection.ConnectionStatus.CONNECTED);
				}
			});
		} else {
			connection.addAction("Published to " + args[1]);
		}
	}

	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		final MQConnection connection = Connections.getInstance().getConnection(clientHandle);
		if (action == Action.CONNECT) {
			final String reason = "Client failed to connect: " + exception;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					connection.addAction(reason);
					connection.changeConnectionStatus(MQConnection.ConnectionStatus.ERROR, reason);
				}
			});
		} else {
			connection.addAction("Client failed to publish to " + args[1] + ": " + exception);
		}
	}
}
