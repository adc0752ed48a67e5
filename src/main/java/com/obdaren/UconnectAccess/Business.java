/*
 * Holds one business parsed from JSON; only name and address are filled, and the other fields stay
 * null. fromJson builds one business per array element.
 */
package com.obdaren.UconnectAccess;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business listing object
 */
public class Business {
	String name;
	String imageUrl;
	String rating;
	String distance;
	String address;
	String latitude;
	String longtitude;
	
	public Business(JSONObject object){
		try {
			this.name = object.getString("name");
			// Without an address key the addrrss key is read. A JSONException from either read is
			// printed and leaves address null.
			this.address = object.has("address") ? object.getString("address") : object.getString("addrrss");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static ArrayList<Business> fromJson(JSONArray jsonObjects){
		ArrayList<Business> users = new ArrayList<Business>();
		for(int i=0;i<jsonObjects.length();i++){
			try {
				users.add(new Business(jsonObjects.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return users;
	}
}
