// Stand-in for the MQTT client glue's MqttCallbackHandler (outside code that no registry serves): the Paho
// callback of the app's MQTT client. On the main looper it marks a lost connection and turns each arrived message
// into an event named after the kind of topic it came on (loginStatus, reconnectStatus, vehicleStatus,
// operationStatus, wakeupStatus, locationStatus), with the topic as old value and the payload as new value. The
// vehicle topics are looked up in the stored VSB metadata.
package com.ibm.msg.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.SerializeUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttCallbackHandler implements MqttCallback {
	private static final String TAG = "MqttCallbackHandler";

	private final Context context;
	private final String clientHandle;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public MqttCallbackHandler(Context context, String clientHandle) {
		this.context = context;
		this.clientHandle = clientHandle;
	}

	public void registerChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removeChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	@Override
	public void connectionLost(Throwable cause) {
		Log.d(TAG, "Connection lost: " + cause);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				MQConnection connection = Connections.getInstance().getConnection(clientHandle);
				connection.addAction("Connection Lost");
				connection.changeConnectionStatus(MQConnection.ConnectionStatus.DISCONNECTED, "Connection Lost");
			}
		});
	}

	@Override
	public void messageArrived(final String topic, MqttMessage message) {
		final String payload = new String(message.getPayload());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String property = propertyFor(topic, payload);
				if (property == null) {
					Log.d(TAG, "Message on an unknown topic dropped: " + topic);
				} else {
					changeSupport.firePropertyChange(new PropertyChangeEvent(MqttCallbackHandler.this, property, topic, payload));
				}
			}
		});
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * Asks the app for a fresh login, as a reconnect command from the server does: the listeners get a
	 * "reconnectStatus" event stamped with the current time.
	 */
	public void initiateReconnect() {
		final String command = "{\"ts\":\"" + System.currentTimeMillis() + "\"}";
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				changeSupport.firePropertyChange(new PropertyChangeEvent(MqttCallbackHandler.this, "reconnectStatus", null, command));
			}
		});
	}

	/**
	 * The event name for a message on the topic, or null for a topic the app does not know.
	 */
	@SuppressWarnings("unchecked")
	private String propertyFor(String topic, String payload) {
		if (topic.startsWith("/cvp/clientregistrationresponse/")) {
			return "loginStatus";
		}
		if (topic.startsWith("/cvp/clientreconnect/")) {
			return "reconnectStatus";
		}
		HashMap<String, String> vsbMetadata = (HashMap<String, String>) SerializeUtil.getSerializePref("vsbMetadata",
				context.getSharedPreferences("CVPPreference", 0));
		if (vsbMetadata == null) {
			return null;
		}
		try {
			JSONObject metadata = new JSONObject(vsbMetadata.get("vsbMetadata"));
			if (topic.equals(topicOf(metadata, "control"))) {
				return "reconnectStatus";
			}
			JSONArray vehicles = metadata.getJSONArray("vehicles");
			for (int i = 0; i < vehicles.length(); i++) {
				JSONObject vehicle = vehicles.getJSONObject(i);
				if (topic.equals(topicOf(vehicle, "statusChange"))) {
					return "vehicleStatus";
				}
				JSONArray operations = vehicle.optJSONArray("operations");
				for (int j = 0; operations != null && j < operations.length(); j++) {
					JSONObject operation = operations.getJSONObject(j);
					if (topic.equals(topicOf(operation, "response"))) {
						return new JSONObject(payload).has("wt") ? "wakeupStatus" : "operationStatus";
					}
					if (topic.equals(topicOf(operation, "dataChannel"))) {
						return "locationStatus";
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Cannot sort the message on " + topic, e);
		}
		return null;
	}

	private static String topicOf(JSONObject parent, String name) {
		JSONObject channel = parent.optJSONObject(name);
		return channel == null ? null : channel.optString("topic", null);
	}
}
