/*
 * Keeps small recent-history records in SharedPreferences through SerializeUtil: a newest-first
 * list of strings under "sd2vHistory", an insertion-ordered key/value map under "sd2vHistoryN", a
 * per-user map in the separate "sd2vusrhistory" file, and the last vehicle latitude/longitude
 * pair. Each method reads the stored object and falls back to an empty one when nothing is stored.
 * Methods that change data write the whole object back. Apart from the shared location list, no
 * state is held between calls. The list and maps are capped at MAX_HISTORY entries.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.SerializeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SD2VHistory implements Serializable {
	public static final String TAG = "SD2VHistory";
	/**
	 * Shared by every caller of getVehicleLocation. Each call clears and refills this same list
	 * instance, so a list returned earlier changes when the method runs again.
	 */
	static ArrayList<Double> storevehicle = new ArrayList<Double>();
	static final int MAX_HISTORY = 10;


	/**
	 * Returns the stored list newest first, or a new empty list, which is not saved, when nothing
	 * has been stored.
	 */
	public static ArrayList<String> get(Context context){
		SharedPreferences pref = context.getSharedPreferences("CVPPreference", 0);

		ArrayList<String> savedHistory = (ArrayList<String>) SerializeUtil.getSerializePref("sd2vHistory", pref);

		if(savedHistory == null){
			savedHistory = new ArrayList<String>();
		}

		Log.d(TAG, savedHistory.toString());
		return savedHistory;
	}

	public static void add(Context context, String item){
		if(item != null){
			SharedPreferences pref = context.getSharedPreferences("CVPPreference", 0);
			ArrayList<String> savedHistory = (ArrayList<String>) SerializeUtil.getSerializePref("sd2vHistory", pref);

			if(savedHistory == null){
				savedHistory = new ArrayList<String>();
			}

			// New items go to index 0 and duplicates are kept, so the list reads newest first.
			// With ten items stored, an insert grows the list to 11, and removing index 10 then
			// drops the oldest.
			savedHistory.add(0, item);

			if(savedHistory.size() > MAX_HISTORY){
				savedHistory.remove(MAX_HISTORY);
			}
			SerializeUtil.saveObjectToPref(savedHistory, "sd2vHistory", pref);
		}
	}

	public static LinkedHashMap<String,String> getN(Context context){
		SharedPreferences pref = context.getSharedPreferences("CVPPreference", 0);

		LinkedHashMap<String, String> savedHistory = (LinkedHashMap<String, String>) SerializeUtil.getSerializePref("sd2vHistoryN", pref);

		if(savedHistory == null){
			// The size cap applies only to maps created here. A map read back from preferences
			// keeps whatever type was serialized.
			savedHistory = new LinkedHashMap<String, String>(){
				protected boolean  removeEldestEntry(Map.Entry<String, String> eldest) {
					return size() > MAX_HISTORY;
				}
			};		
		}
		return savedHistory;	
	}

	public static void addN(Context context, String key, String value){
		if(key != null && value != null){
			SharedPreferences pref = context.getSharedPreferences("CVPPreference", 0);
			LinkedHashMap<String, String> savedHistory = (LinkedHashMap<String, String>) 
					SerializeUtil.getSerializePref("sd2vHistoryN", pref);

			if(savedHistory == null){
				savedHistory = new LinkedHashMap<String, String>(){
					protected boolean  removeEldestEntry(Map.Entry<String, String> eldest) {
						return size() > MAX_HISTORY;
					}
				};				
			}

			// An existing key keeps its original value and position, and the new value is ignored.
			if(!savedHistory.containsKey(key))
				savedHistory.put(key,value);
			// The map stored at login is a plain LinkedHashMap without the cap, so the eldest go here.
			while(savedHistory.size() > MAX_HISTORY)
				savedHistory.remove(savedHistory.keySet().iterator().next());

			SerializeUtil.saveObjectToPref(savedHistory, "sd2vHistoryN", pref);
		}
	}

	/**
	 * Stores the given map for userID inside one HashMap that holds all users, replacing any
	 * earlier map for that user.
	 */
	public static void savedInit(Context context,String userID, LinkedHashMap<String, String> vinhistory){

		SharedPreferences savedhistory = context.getSharedPreferences("sd2vusrhistory", 0);

		HashMap<String,LinkedHashMap<String,String>> hashmapInit = (HashMap<String,LinkedHashMap<String,String>>) 
				SerializeUtil.getSerializePref("sd2vhistoryinit", savedhistory);

		if(hashmapInit == null){
			hashmapInit = new HashMap<String,LinkedHashMap<String,String>>();
		}

		hashmapInit.put(userID,vinhistory);

		SerializeUtil.saveObjectToPref(hashmapInit, "sd2vhistoryinit", savedhistory);

	}

	public static LinkedHashMap<String,String> getInitiate(Context context, String userID) {

		SharedPreferences savedhistory = context.getSharedPreferences("sd2vusrhistory", 0);

		HashMap<String,LinkedHashMap<String,String>> hashmapInit = (HashMap<String,LinkedHashMap<String,String>>)
						SerializeUtil.getSerializePref("sd2vhistoryinit", savedhistory);

		if(hashmapInit == null){
			hashmapInit = new HashMap<String,LinkedHashMap<String,String>>();
		}

        LinkedHashMap<String,String> temp;
		// An unknown user gets a new empty map, which is not written back.
		if (!hashmapInit.containsKey(userID)) {
			temp = new LinkedHashMap<String, String>();

		}else{
			temp = hashmapInit.get(userID);
		}
	return (temp);
	}


	public static ArrayList<Double> getVehicleLocation(Context context){
		SharedPreferences preflat = context.getSharedPreferences("CVPPreference", 0);
		SharedPreferences preflng = context.getSharedPreferences("CVPPreference", 0);

		if(storevehicle != null){
			storevehicle.clear();
		}
		Log.d(TAG, "lat: "  + (Double) SerializeUtil.getSerializePref("sd2vvllat", preflat));
		Log.d(TAG, "lng: "  + (Double) SerializeUtil.getSerializePref("sd2vvllng", preflng));
		// Index 0 holds the latitude and index 1 the longitude. Either is null if
		// addVehicleLocation has never stored a value.
		storevehicle.add(0,(Double)SerializeUtil.getSerializePref("sd2vvllat", preflat));
		storevehicle.add(1,(Double)SerializeUtil.getSerializePref("sd2vvllng", preflng));
		return storevehicle;

	}

	public static void addVehicleLocation(Context context, Double lat,Double lng){
		// Both values must be non-null, so the stored pair is never half-updated.
		if(lat != null && lng != null){
			SharedPreferences preflat = context.getSharedPreferences("CVPPreference", 0);
			SharedPreferences preflng = context.getSharedPreferences("CVPPreference", 0);
			SerializeUtil.saveObjectToPref(lat, "sd2vvllat", preflat);
			SerializeUtil.saveObjectToPref(lng, "sd2vvllng", preflng);
		}
	}
}
