// Test stand-in for the vehicle service reached over MQTT (it commands vehicles, which are not part of this
// project). A Paho client in the test JVM, connected to VsbBroker, serving the VSB vehicles of the accounts in
// standin-backend.json: it answers client registration with the metadata LayoutGenerator.parseVSBMetadata reads
// (session keys made with EncryptChallengeKey from each vehicle's PIN), keeps each vehicle's status and location
// retained, acknowledges and completes operations carrying the session's challenge key (rc 902 when not), sends the
// wait of a sleeping vehicle, honours cancel, keeps the last destination sent, and sends a newer control timestamp
// when asked.
package standin.mqtt;

import com.evdaro.vsb.common.util.EncryptChallengeKey;
import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleService implements MqttCallback {
	private static final String TAG = "VehicleService";
	private static final String REGISTRATION = "/cvp/clientregistration/";
	/** Sleep modes as the app's defaults: 7 days awake, then a wake-up every 15 minutes for 14 days, every 30 to day 21. */
	private static final String WAKEUP = "{\"timeBeforeSleep\":604800000,\"sleepModes\":["
			+ "{\"timeToStart\":0,\"timeToEnd\":1209600000,\"wakeupInterval\":900000},"
			+ "{\"timeToStart\":1209600000,\"timeToEnd\":1814400000,\"wakeupInterval\":1800000}]}";
	private static final long INTERVAL = 900000;

	/** One VSB vehicle of the seed and its state. */
	private static class Vehicle {
		String vin, dn, pin, st, ckey, lat, lng;
		JSONArray services;
		int asleepMinutes;
		long since;
		JSONObject destination;
	}

	private final Map<String, Vehicle> vehicles = new HashMap<String, Vehicle>();
	private final Map<String, Long> controlTs = new HashMap<String, Long>();
	private final Set<String> waiting = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();
	private final MqttAsyncClient client;

	/** Connects to the broker on 127.0.0.1 at the Config.LOCAL_MQTT_PORT port and publishes each vehicle's status and location. */
	public VehicleService() throws Exception {
		InputStream in = VehicleService.class.getResourceAsStream("/standin-backend.json");
		JSONArray accounts = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("accounts");
		in.close();
		for (int i = 0; i < accounts.length(); i++) {
			JSONArray cars = accounts.getJSONObject(i).getJSONArray("vehicles");
			for (int j = 0; j < cars.length(); j++) {
				JSONObject car = cars.getJSONObject(j);
				if (car.getString("category").equals("VSB")) {
					Vehicle v = new Vehicle();
					v.vin = car.getString("vin");
					v.dn = accounts.getJSONObject(i).getString("user").toLowerCase(Locale.US);
					v.pin = car.getString("pin");
					v.services = car.getJSONArray("services");
					v.lat = car.optString("lat", null);
					v.lng = car.optString("long", null);
					v.asleepMinutes = car.optInt("asleepMinutes");
					vehicles.put(v.vin, v);
				}
			}
		}
		client = new MqttAsyncClient("ssl://127.0.0.1:" + Integer.getInteger(Config.LOCAL_MQTT_PORT), "vehicle-service", new MemoryPersistence());
		client.setCallback(this);
		MqttConnectOptions options = new MqttConnectOptions();
		options.setSocketFactory(VsbBroker.socketFactory());
		client.connect(options).waitForCompletion();
		client.subscribe(new String[] {REGISTRATION + "+", "/cvp/vsb/+/+/request", "/cvp/vsb/+/+/cancel"}, new int[] {0, 0, 0}).waitForCompletion();
		for (Vehicle v : vehicles.values()) {
			setStatus(v.vin, v.asleepMinutes > 0 ? "offline" : "online", v.asleepMinutes);
			if (v.lat != null) {
				publish("/cvp/vsb/" + v.vin + "/location", new JSONObject().put("vin", v.vin).put("lat", v.lat).put("long", v.lng), true);
			}
		}
	}

	public void stop() throws MqttException {
		client.disconnect().waitForCompletion();
		client.close();
	}

	/** Sets a vehicle's status ("online", "offline" asleep for the given minutes, or "unreachable", which answers nothing) and publishes it. */
	public synchronized void setStatus(String vin, String st, int asleepMinutes) throws Exception {
		Vehicle v = vehicles.get(vin);
		v.st = st;
		v.since = System.currentTimeMillis() - asleepMinutes * 60000L;
		publish("/cvp/vsb/" + vin + "/status", new JSONObject().put("vin", vin).put("st", st).put("lots", v.since).put("ts", v.since).put("om", "2"), true);
	}

	/** Publishes a control timestamp newer than the last one for the account (retained). */
	public synchronized void publishControlTimestamp(String dn) throws Exception {
		long ts = Math.max(System.currentTimeMillis(), controlTs.containsKey(dn) ? controlTs.get(dn) + 1 : 0);
		controlTs.put(dn, ts);
		publish("/cvp/control/" + dn, new JSONObject().put("ts", String.valueOf(ts)), true);
	}

	/** The "dt" of the last destination sent to the vehicle, or null. */
	public synchronized JSONObject destination(String vin) {
		return vehicles.get(vin).destination;
	}

	@Override
	public synchronized void messageArrived(String topic, MqttMessage message) {
		try {
			if (topic.startsWith(REGISTRATION)) {
				register(topic.substring(REGISTRATION.length()));
			} else {
				operation(topic, new JSONObject(new String(message.getPayload(), "UTF-8")));
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot answer on " + topic, e);
		}
	}

	/** Gives each vehicle of the account a new challenge key and replies with the metadata. */
	private void register(String dn) throws Exception {
		JSONArray list = new JSONArray();
		for (Vehicle v : vehicles.values()) {
			if (!v.dn.equals(dn)) {
				continue;
			}
			v.ckey = Long.toHexString(random.nextLong());
			JSONArray operations = new JSONArray();
			for (int i = 0; i < v.services.length(); i++) {
				String name = v.services.getString(i);
				String base = "/cvp/vsb/" + v.vin + "/" + name + "/";
				JSONObject op = new JSONObject().put("name", name);
				if (name.equals("vehicleFinder")) {
					op.put("dataChannel", topic("/cvp/vsb/" + v.vin + "/location"));
				} else {
					op.put("request", topic(base + "request"));
					if (!name.equals("sdv")) {
						op.put("response", topic(base + "response")).put("cancel", topic(base + "cancel"));
					}
				}
				operations.put(op);
			}
			list.put(new JSONObject().put("vin", v.vin).put("sessionKey", EncryptChallengeKey.encrypt(v.vin + ":" + v.ckey, v.pin))
					.put("statusChange", topic("/cvp/vsb/" + v.vin + "/status")).put("wakeupIntervals", new JSONObject(WAKEUP))
					.put("operations", operations));
		}
		if (!controlTs.containsKey(dn)) {
			publishControlTimestamp(dn);
		}
		publish("/cvp/clientregistrationresponse/" + dn, new JSONObject().put("control", topic("/cvp/control/" + dn)).put("vehicles", list), false);
	}

	private void operation(String topic, JSONObject m) throws Exception {
		Vehicle v = vehicles.get(m.getString("vin"));
		String op = m.getString("op");
		String cid = m.getString("cid");
		String response = "/cvp/vsb/" + v.vin + "/" + op + "/response";
		if (op.equals("sdv")) {
			v.destination = m.getJSONObject("dt");
		} else if (!m.optString("ckey").equals(v.ckey)) {
			reply(response, cid, op, "acknowledged", "rejected", "902");
		} else if (topic.endsWith("/cancel")) {
			if (waiting.remove(cid)) {
				reply(response, cid, op, "completed", "cancelled", "0");
			} else {
				reply(response, cid, op, "acknowledged", "noncancellable", "0");
			}
		} else if (v.st.equals("online")) {
			reply(response, cid, op, "acknowledged", "accepted", "0");
			reply(response, cid, op, "completed", "success", "0");
		} else if (v.st.equals("offline")) {
			waiting.add(cid);
			long wait = INTERVAL - (System.currentTimeMillis() - v.since) % INTERVAL;
			publish(response, new JSONObject().put("cid", cid).put("wt", String.valueOf(wait / 1000)), false);
		}
	}

	private void reply(String topic, String cid, String op, String st, String ot, String rc) throws Exception {
		publish(topic, new JSONObject().put("cid", cid).put("op", op).put("st", st).put("ot", ot).put("rc", rc), false);
	}

	private void publish(String topic, JSONObject payload, boolean retained) throws Exception {
		// Moquette keeps a retained message only when its QoS is above 0
		client.publish(topic, payload.toString().getBytes("UTF-8"), retained ? 1 : 0, retained);
	}

	private static JSONObject topic(String topic) throws JSONException {
		return new JSONObject().put("topic", topic);
	}

	@Override
	public void connectionLost(Throwable cause) {
		Log.e(TAG, "Connection to the broker lost", cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
