/*
 * Looks up message topics, a challenge key and ids from JSON that is kept as serialized HashMaps
 * in the "CVPPreference" shared preferences. Per-vehicle operations come from the "vinOperations"
 * map under the key vin + "_operations", and shared metadata comes from the "vsbMetadata" map.
 * generateCkey uses DecryptChallengeKey to turn a vehicle's stored session key and the user's pin
 * into the key.
 */
package com.evdaro.vsb.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.SerializeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpUtil {
	
	/*
	 * Looks up the topic of the given operation and direction for a vin
	 */
	@SuppressWarnings("unchecked")
	public static String getVSBOperationTopic(Context context, String vin, String op, String direction) {

		String topic = null;
		
		SharedPreferences pref = context.getSharedPreferences("CVPPreference", 0);
		
		HashMap<String,String> vinOperations = (HashMap<String, String>) SerializeUtil.getSerializePref("vinOperations", pref);
		
		// The value is a JSON array of operations, each with a "name" and one object per direction
		// that holds a "topic".
		String vinOpString = vinOperations.get(vin + "_operations");
		try {
			JSONArray opArray = new JSONArray(vinOpString);
			
			// The loop does not break, so if several entries share the name, the last match wins.
			// A JSONException ends the search and returns the last match found so far, or null.
			for(int i=0; i<opArray.length(); i++) {
				if(opArray.getJSONObject(i).getString("name").equals(op)) {
					topic = opArray.getJSONObject(i).getJSONObject(direction).getString("topic");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return topic;
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getVSBStatusTopics(Context context) {
		ArrayList<String> topics = new ArrayList<String>();
		
		SharedPreferences pref = context.getSharedPreferences("CVPPreference", 0);
		HashMap<String, String> vsbMetadata = (HashMap<String, String>) SerializeUtil.getSerializePref("vsbMetadata", pref);

		try{
			if(vsbMetadata != null){
				// The control topic always comes first, followed by one statusChange topic per
				// vehicle in array order. A JSONException part-way returns only the topics
				// gathered so far.
				JSONObject obj = new JSONObject(vsbMetadata.get("vsbMetadata"));
				
				topics.add(obj.getJSONObject("control").getString("topic"));
				
				JSONArray vehicles = obj.getJSONArray("vehicles");
				
				if(vehicles != null){						
					for(int i=0; i<vehicles.length(); i++){
						topics.add(vehicles.getJSONObject(i).getJSONObject("statusChange").getString("topic"));
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return topics;
	}

	
	public static String getVSBLocationTopic(Context context, String vin) {
		String topic = null;
		
		SharedPreferences pref = context.getSharedPreferences("CVPPreference", 0);
		
		@SuppressWarnings("unchecked")
		HashMap<String,String> vinOperations = (HashMap<String, String>) SerializeUtil.getSerializePref("vinOperations", pref);
	
		String vinOpString = vinOperations.get(vin + "_operations");
		try {
			JSONArray opArray = new JSONArray(vinOpString);
			for(int i=0; i<opArray.length(); i++) {
				// Same search as getVSBOperationTopic, but with the fixed name "vehicleFinder" and
				// its "dataChannel" object.
				if(opArray.getJSONObject(i).getString("name").equals("vehicleFinder")) {
					topic = opArray.getJSONObject(i).getJSONObject("dataChannel").getString("topic");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return topic;
	}
	
	public static String generateVSBCID(Context context) {
		String deviceid = LoginUtil.getPreferenceValuString(context, "deviceID", "NOId");
		Date now = new Date();
		long currentTimeMs = now.getTime();
		// The id is the device id (or "NOId"), then the time in lowercase hex (255 ms gives "ff"),
		// then one digit from rounding random*9, so 0–9, where 0 and 9 are half as likely as the
		// others.
		return deviceid+Long.toHexString(currentTimeMs)+Math.round(Math.random()*9);
	}
	
	@SuppressWarnings("unchecked")
	public static String generateCkey(Context context, String vin, String pin) {
		String ckey = null;
		
		SharedPreferences pref = context.getSharedPreferences("CVPPreference", 0);
		HashMap<String, String> vsbMetadata = (HashMap<String, String>) SerializeUtil.getSerializePref("vsbMetadata", pref);
		// If no metadata is stored, no key can be derived.
		if(vsbMetadata == null) {
			return ckey;
		}
		String metaString = vsbMetadata.get("vsbMetadata");
		try {
			JSONObject meta = new JSONObject(metaString);
			JSONArray vehArray = meta.getJSONArray("vehicles");
			for(int i=0; i<vehArray.length(); i++) {
				if(vehArray.getJSONObject(i).getString("vin").equals(vin)) {
					// The session key is decrypted with the pin, and the part after the first ':'
					// is kept, so "a:b:c" gives "b". If the pin is wrong or there is no ':', an
					// exception is thrown and caught, ckey stays null, and the loop goes on.
					String sessionKey = vehArray.getJSONObject(i).getString("sessionKey");
					try {
						Log.v("OpUtil","generateCkey");
						String decryptedKey = DecryptChallengeKey.decrypt(sessionKey, pin);
						ckey = decryptedKey.split(":")[1];

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ckey;
	}
	
	public static String encodeString(String authString) {
		String base64Str = null;
		try {
			// Base64.DEFAULT wraps lines and ends with a newline. trim removes only that trailing
			// newline, not breaks inside long output.
			base64Str = Base64.encodeToString(authString.getBytes("UTF-8"), Base64.DEFAULT);
			base64Str = base64Str.trim();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
		return base64Str;
	}

}
