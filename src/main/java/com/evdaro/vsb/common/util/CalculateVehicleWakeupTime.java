package com.evdaro.vsb.common.util;

import com.obdaren.UconnectAccess.LayoutGenerator;
import com.obdaren.UconnectAccess.config.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculateVehicleWakeupTime {	
	/*
	 * A sleep mode: a period of time, measured from the start of sleep, during which
	 * the vehicle wakes up once every wakeup interval
	 */
	static class SleepMode {

		private long timeToStart;
		private long timeToEnd;
		private long wakeupInterval;
		
		public long getTimeToStart() {
			return timeToStart;
		}

		public void setTimeToStart(long timeToStart) {
			this.timeToStart = timeToStart;
		}

		public long getTimeToEnd() {
			return timeToEnd;
		}

		public void setTimeToEnd(long timeToEnd) {
			this.timeToEnd = timeToEnd;
		}

		public long getWakeupInterval() {
			return wakeupInterval;
		}

		public void setWakeupInterval(long wakeupInterval) {
			this.wakeupInterval = wakeupInterval;
		}

	}
	
	/*
	 * This method calculates and returns the expected wakeup time for a particular vin.
	 * If the vehicle is reachable the method returns 0.
	 */
	public static long getWakeupTime(String vin){
		long wakeupTimeinMillis;
		
		// current timestamp in millis
		long currentTimestamp = System.currentTimeMillis();
		Log.d("CalcVehWakeup","currentTimestamp=="+new Date(currentTimestamp));
		
		if(getStartTimestampForSleepModes(vin) > 0) {
			wakeupTimeinMillis = getWakeupTimeBasedOnSleepStart(vin, getStartTimestampForSleepModes(vin), currentTimestamp);
		}
		else{
			wakeupTimeinMillis = getWakeupTimeBasedOnLastOnline(vin, getLastOnlineTimestamp(vin), currentTimestamp);
		}
		
		Log.d("CalcVehWakeup","wakeupTimeinMillis=="+wakeupTimeinMillis);
		
		Date wakeupTimestamp = new Date(currentTimestamp + wakeupTimeinMillis);
		Log.d("CalcVehWakeup","wakeupTimestamp=="+wakeupTimestamp );
		
		return wakeupTimeinMillis;
	}

	/*
	 * Last Online Timestamp (lots)
	 */
	private static long getLastOnlineTimestamp(String vin) {
		JSONObject vehStat = LayoutGenerator.getVehicleStatus(vin);
		long lots = 0;
		
		if(vehStat != null && vehStat.has("lots")){
			try {
				lots = vehStat.getLong("lots");
			} catch (JSONException e) {
				e.printStackTrace();	
			}
		}
		return lots;
	}

	/*
	 * Start of Sleep Modes Timestamp (ts)
	 */
	private static long getStartTimestampForSleepModes(String vin) {
		JSONObject vehStat = LayoutGenerator.getVehicleStatus(vin);
		long ts = 0;
		
		if(vehStat != null && vehStat.has("ts") && vehStat.has("st") && vehStat.has("om")){
			try {
				if(vehStat.getString("st").equals("offline") && vehStat.getString("om").equals("2")){
					ts = vehStat.getLong("ts");
				}
			} catch (JSONException e) {
				e.printStackTrace();	
			}
		}
		return ts;
	}
	
	/*
	 * Wakeup Time Based On Last Online Timestamp
	 */
	private static long getWakeupTimeBasedOnLastOnline(String vin, long lastOnlineTimestamp, long currentTimestamp) {
		
		long diffToLastOnline = currentTimestamp - lastOnlineTimestamp;
		long wakeupTime = 0;

		if(diffToLastOnline < getTimeBeforeSleep(vin)){
			//Not in Sleep Mode
			Log.d("CalcVehWakeup","Not in Sleep Mode");
		}else{
			long diffToSleepStart = diffToLastOnline - getTimeBeforeSleep(vin);
			wakeupTime = wakeupTimeDuringSleep(vin,diffToSleepStart);
		}
		return wakeupTime;
	}
	
	/*
	 * Calculates the Wakeup Time for Sleep Modes Starting with a timestamp
	 */
	private static long getWakeupTimeBasedOnSleepStart(String vin, long startTimestampForSleepModes, long currentTimestamp) {
		//Sleep Mode
		long diffToSleepStart = currentTimestamp - startTimestampForSleepModes;
		return wakeupTimeDuringSleep(vin,diffToSleepStart);
	}
	
	/*
	 * Calculates the Wakeup Time during Sleep (Time between the Shut off of a vehicle and its Wakeup) 
	 */
	private static long wakeupTimeDuringSleep(String vin,
			long diffToSleepStart) {
		List<SleepMode> wakeupIntervals = getWakeupIntervals(vin);
		
		for(SleepMode sm : wakeupIntervals){
            if(diffToSleepStart >= sm.getTimeToStart() && diffToSleepStart < sm.getTimeToEnd()){
            	long interval = sm.getWakeupInterval();
            	Log.d("CalcVehWakeup","interval=="+interval);
            	
            	long remainder = diffToSleepStart % interval;
            	Log.d("CalcVehWakeup","remainder=="+remainder);
            	
            	return (interval-remainder);
            }
        }
		
		/*
		 * If we reach this section we are on Offline Mode 4 which means that the vehicle is unreachable 
		 */
		Log.d("CalcVehWakeup","Offline Mode 4 i.e. Vehicle is unreachable");
		return -1;
	}

	
	/*
	 * Retrieve the Vehicle's wakeup "object" OR return the default configuration in case there is no update from the server
	 */
	private static List<SleepMode> getWakeupIntervals(String vin) {
		JSONObject wop = LayoutGenerator.getVehicleWakeup(vin);
		List<SleepMode> list;
		
		if(wop !=null){
			list = vehicleWakeupIntervals(wop);
		}
		else{
			Log.d("CalcVehWakeup","Using default wakeup intervals");
			list = defaultWakeupIntervals;
		}
		return list;
	}
	
	/*
	 * Getting TimeBeforeSleep attribute
	 */
	private static Long getTimeBeforeSleep(String vin) {
		Long result = defaulttimeBeforeSleepInMillis;
		JSONObject wop = LayoutGenerator.getVehicleWakeup(vin);
		
		if(wop !=null){
			try {
				result = wop.getLong("timeBeforeSleep");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Log.d("CalcVehWakeup","Using default timeBeforeSleep");
		}
		return result;
	}
	
	private static long defaulttimeBeforeSleepInMillis = 7 * 24 * 60 * 60 * 1000;
	private static List<SleepMode> defaultWakeupIntervals = loadDefaultWakeupIntervals();
	
	/*
	 * Default Wakeup Intervals per Sleep Modes
	 */
	private static List<SleepMode> loadDefaultWakeupIntervals() {
		List<SleepMode> wakeupIntervals = new ArrayList<SleepMode>();
		
		SleepMode sm = new SleepMode();
		sm.setTimeToStart(0 * 1000);
		sm.setTimeToEnd(14 * 24 * 60 * 60 * 1000);
		sm.setWakeupInterval(15 * 60 * 1000);
		wakeupIntervals.add(sm);
		
		sm = new SleepMode();
		sm.setTimeToStart(14 * 24 * 60 * 60 * 1000);
		sm.setTimeToEnd(21 * 24 * 60 * 60 * 1000);
		sm.setWakeupInterval(30 * 60 * 1000);
		wakeupIntervals.add(sm);
		
		return wakeupIntervals;
	}

	/*
	 * Parses the vehicleWakeupIntervals attribute
	 */
	private static List<SleepMode> vehicleWakeupIntervals(JSONObject wakeupObject){
		
		List<SleepMode> wakeupIntervals = new ArrayList<SleepMode>();
		if(wakeupObject.has("sleepModes")){
			try {
				JSONArray sleepModes = wakeupObject.getJSONArray("sleepModes");
				for (int i=0; i< sleepModes.length(); i++){
					// Build a sleep mode from each entry and add it to the list
					SleepMode sm = new SleepMode();
					sm.setTimeToStart(sleepModes.getJSONObject(i).getLong("timeToStart"));
					sm.setTimeToEnd(sleepModes.getJSONObject(i).getLong("timeToEnd"));
					sm.setWakeupInterval(sleepModes.getJSONObject(i).getLong("wakeupInterval"));
					
					wakeupIntervals.add(sm);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			wakeupIntervals = defaultWakeupIntervals;
		}
		return wakeupIntervals;
	}

}
