// Stand-in for the MQTT client glue's MQConnection (outside code that no registry serves): one MQTT connection's
// client, connect options (kept for reconnects), status and action log. Every status change is sent to the
// listeners as a "connectionStatus" event, on the main looper; its new value is the reason given with the change
// (for example "Connection Lost") or null.
package com.ibm.msg.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ibm.msg.android.service.MqttClientAndroidService;
import com.obdaren.UconnectAccess.config.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MQConnection {
	private static final String TAG = "MQConnection";

	public enum ConnectionStatus {
		CONNECTING, CONNECTED, DISCONNECTED, ERROR
	}

	private final String clientHandle;
	private final MqttClientAndroidService client;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
	private MqttConnectOptions connectionOptions;

	public MQConnection(String clientHandle, String clientId, String host, int port, Context context,
			MqttClientAndroidService client) {
		this.clientHandle = clientHandle;
		this.client = client;
	}

	String handle() {
		return clientHandle;
	}

	public MqttClientAndroidService getClient() {
		return client;
	}

	public void addConnectionOptions(MqttConnectOptions options) {
		connectionOptions = options;
	}

	public MqttConnectOptions getConnectionOptions() {
		return connectionOptions;
	}

	public void addAction(String action) {
		Log.d(TAG, clientHandle + ": " + action);
	}

	public boolean isConnected() {
		return status == ConnectionStatus.CONNECTED;
	}

	public boolean isConnectedOrConnecting() {
		return status == ConnectionStatus.CONNECTED || status == ConnectionStatus.CONNECTING;
	}

	public boolean isError() {
		return status == ConnectionStatus.ERROR;
	}

	public void changeConnectionStatus(ConnectionStatus connectionStatus) {
		changeConnectionStatus(connectionStatus, null);
	}

	void changeConnectionStatus(ConnectionStatus connectionStatus, String reason) {
		status = connectionStatus;
		final PropertyChangeEvent event = new PropertyChangeEvent(this, "connectionStatus", null, reason);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			changeSupport.firePropertyChange(event);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					changeSupport.firePropertyChange(event);
				}
			});
		}
	}

	public void registerChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removeChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}
}
