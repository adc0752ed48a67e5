/*
 * Reads and writes per-VIN vehicle details (make, model description, category) kept as a
 * serialized HashMap under "mdbVehicleInfo" in the "CVPPreference" preferences.
 * loadMDBVehicleDetails stores an entry taken from a server JSON reply, and the getters read it
 * back. For a VIN whose tenth character is C, D or E, make and model are decoded from the VIN by
 * BrandModel instead. Each call reloads the whole map, so a save is visible on the next read.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.pojo.BrandModel;
import com.obdaren.UconnectAccess.util.SerializeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MDBDetails implements Serializable {

	/**
	 * vin must be non-null and at least ten characters long or substring throws; index 9 is the
	 * tenth character.
	 */
	public static String getMake(Context ctx, String vin) {
		String make;
		
		// A tenth VIN character of C, D or E takes the make from the VIN itself.
		if (vin.substring(9, 10).equals("C") ||
			vin.substring(9, 10).equals("D") ||
			vin.substring(9, 10).equals("E"))
		{
			make = BrandModel.getBrand(vin);
		} else {
			make = getMDBVinValue(ctx, vin, "make");
		}
		return(make);
	}

	public static String getModel(Context ctx, String vin) {
		String model;
		
		// A tenth VIN character of C, D or E takes the model from the VIN itself.
		if (vin.substring(9, 10).equals("C") ||
			vin.substring(9, 10).equals("D") ||
			vin.substring(9, 10).equals("E"))
		{	
			model = BrandModel.getModel(vin);
		} else {
			model = getMDBVinValue(ctx, vin, "modelDescription");
		}
		return(model);
	}

	/**
	 * Inverse of the test in getMake: stored make for other VINs, decoded brand for C, D or E. A
	 * null vin skips the stored lookup and reaches BrandModel.getBrand as null.
	 */
	public static String getCareNumberFromVin(Context ctx, String vin) {
		String careNumber = null;
		if (vin != null &&
			!(vin.substring(9, 10).equals("C") ||
			  vin.substring(9, 10).equals("D") ||
			  vin.substring(9, 10).equals("E")))
		{
			careNumber = BrandModel.getCareNumber(getMDBVinValue(ctx, vin, "make"));
		} else {
			careNumber = BrandModel.getCareNumber(BrandModel.getBrand(vin));
		}
		return(careNumber);
	}

	public static String getCategory(Context ctx, String vin) {
		// With nothing stored this returns getMDBVinValue's default, which for any field other
		// than "make" is MODEL_RAM_1500.
		String category = getMDBVinValue(ctx, vin, "category");
		return(category);
	}
	
	public static String getMDBVinValue(Context ctx, String vin, String value) {
		Log.d("CarDetails", "getMDBVinMake(): vin=" + vin);
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences cvpPreference = ctx.getSharedPreferences("CVPPreference", 0);
		HashMap<String, String> vinVehicleInfo = (HashMap<String, String>) SerializeUtil.getSerializePref("mdbVehicleInfo", cvpPreference);
		String returnVal;
		// Default used when the map, the VIN or the field is missing, or the stored text fails to
		// parse: BRAND_RAM for "make" and MODEL_RAM_1500 for every other field.
		if (value.equals("make"))
			returnVal = BrandModel.BRAND_RAM;
		else
			returnVal = BrandModel.MODEL_RAM_1500;
		try {
			if (vinVehicleInfo != null && vinVehicleInfo.containsKey(vin)) {
				String valueString = vinVehicleInfo.get(vin);
				JSONObject mdbDetailJSON = new JSONObject(valueString);
				if (mdbDetailJSON.has(value)) {
					returnVal = mdbDetailJSON.getString(value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return (returnVal);
    }

    public static ArrayList<String> getMDBVinList(Context ctx) {   
		Log.d("CarDetails", "getMDBVinList():");
		ArrayList<String> returnVal = new ArrayList<String>();
		SharedPreferences cvpPreference = ctx.getSharedPreferences("CVPPreference", 0);
		HashMap<String, String> vinVehicleInfo = (HashMap<String, String>) SerializeUtil.getSerializePref("mdbVehicleInfo", cvpPreference);
		
		if (vinVehicleInfo != null) {
			// Stored VINs in HashMap order, which is unspecified; an empty list when nothing has
			// been saved.
			returnVal = new ArrayList<String>(vinVehicleInfo.keySet());
		}
		return (returnVal);
    }  

    public static boolean hasMDBCategory(Context ctx, String categoryVal) {
		Log.d("MDBDetails", "hasMDBCategory(): categoryVal=" + categoryVal);
		SharedPreferences cvpPreference = ctx.getSharedPreferences("CVPPreference", 0);
		HashMap<String, String> vinVehicleInfo = (HashMap<String, String>) SerializeUtil.getSerializePref("mdbVehicleInfo", cvpPreference);
		boolean returnVal = false;
		if (vinVehicleInfo != null) {
			try {
				for (String valueString : vinVehicleInfo.values()) {
					JSONObject mdbDetailJSON = new JSONObject(valueString);
					// Prefix match, so categoryVal "Car" matches a stored "Cars", and an empty
					// categoryVal matches any entry with a category. A JSONException ends the scan
					// but keeps a true already found.
					if ( (mdbDetailJSON.has("category")) && mdbDetailJSON.getString("category").startsWith(categoryVal)) {
						returnVal = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        return (returnVal);
    }  
	
	public static void loadMDBVehicleDetails(String vin, JSONObject mdbDetailObj, Context ctx) {

		if (mdbDetailObj != null) {
			try {
				Log.d("MDBDetails", "vindetailobj:"+mdbDetailObj.toString());
				SharedPreferences cvpPreference = ctx.getSharedPreferences("CVPPreference", 0);
				HashMap<String, String> vinVehicleInfo = (HashMap<String, String>) SerializeUtil.getSerializePref("mdbVehicleInfo", cvpPreference);
				// The first save starts a new map; after that, new entries join those already
				// stored.
				if (vinVehicleInfo == null) {
					vinVehicleInfo = new HashMap<String, String>();
				}
				
				// Saves only when the reply has vehicleInfo and category at the top level and make
				// and modelDescription inside vehicleInfo; otherwise nothing is written.
				if (mdbDetailObj.has("vehicleInfo") && mdbDetailObj.has("category"))
				{
					JSONObject viObj = mdbDetailObj.getJSONObject("vehicleInfo");
					if (viObj.has("make") && viObj.has("modelDescription"))
					{
						// Flat record in the shape getMDBVinValue parses back; the field values
						// are inserted between quotes as they are.
						String jSON_String = "{ \"make\": \"" + viObj.getString("make") + "\", " +
											   "\"modelDescription\": \"" + viObj.getString("modelDescription") + "\", " +
											   "\"category\" : \"" + mdbDetailObj.getString("category") +
											 "\"}";
						// An existing entry for the same VIN is overwritten, and the whole map is
						// written back to preferences.
						vinVehicleInfo.put(vin, jSON_String);
					   	SerializeUtil.saveObjectToPref(vinVehicleInfo, "mdbVehicleInfo", cvpPreference);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}
 }
