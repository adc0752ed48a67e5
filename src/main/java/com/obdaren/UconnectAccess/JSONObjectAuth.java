/*
 * Builds the JSON request bodies for the authentication calls from values saved through LoginUtil
 * and from the device's telephony service. There is an auth body with tokens and device details, a
 * password-grant body, a refresh-token body, and revoke bodies that carry a token. Each builder
 * starts a new object and catches JSONException, so a failed put returns the object with only the
 * fields added before it.
 */
package com.obdaren.UconnectAccess;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectAuth {

	// Context, System
	Context 			context;
	String 		mPhoneNumber;
	int			mPhoneType;
		
	public JSONObjectAuth (Context _context){
		context = _context;
	}

	/**
	 * Reads the line number and phone type from TelephonyManager, so the caller needs telephony
	 * access. GSM and CDMA map to their names and any other phone type maps to "Other". expires_in
	 * is added only when the stored expiry is zero or more, so a negative value leaves the key
	 * out.
	 */
	public JSONObject createAuthBody(){
		
		JSONObject json = new JSONObject();
		
        try {
        	String deviceID=LoginUtil.getPreferenceValuString(context,"deviceID","No device id");
            json.put("authorization_token", LoginUtil.getOauthAuthorizationToken(context));
            json.put("access_token",  LoginUtil.getOauthAccessToken(context));
        	
            json.put("deviceID",deviceID);
        	 
        	 TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        	 mPhoneNumber = tMgr.getLine1Number();
        	 	
        	 switch (tMgr.getPhoneType()) {
        	    case (TelephonyManager.PHONE_TYPE_GSM) :json.put("networkType", "GSM");break;
        	    case (TelephonyManager.PHONE_TYPE_CDMA) :json.put("networkType", "CDMA");break;
        	    default :json.put("networkType", "Other");break;
        	 }
        	 // If getLine1Number returns null, JSONObject.put removes the key, so the body has no
        	 // phoneNumber field.
        	 json.put("phoneNumber", mPhoneNumber);
			
			json.put("embedded", "false");
            json.put("OS", "Android");
            long expiry = LoginUtil.getOauthAccessExpiryTime(context);
            if (expiry >= 0) {
                json.put("expires_in", expiry);
            }
		} catch (JSONException e) {
			e.getStackTrace();
		}
		return json;
	}
	
	public JSONObject createOauthBody(){
		
		JSONObject json = new JSONObject();
		
		try {
			String username = LoginUtil.getFullUsername(context);
            Log.d("JSONObjectAuth", "username:" + username);
			// The default is null, so when no password is saved, put leaves the password key out
			// of the body.
			String password =  LoginUtil.getPreferenceValuString(context, "prefsPassword", null);
			json.put("grant_type", "password");
			json.put("username", username);
			json.put("password", password);
		} catch (JSONException e) {
			e.getStackTrace();
		}
		
		return json;
	}
	
	public JSONObject createRefreshBody(){
		
		JSONObject json = new JSONObject();
		
		try {
			
			json.put("grant_type", "refresh_token");
			String token =  LoginUtil.getOauthAccessRefreshToken(context);
			json.put("refresh_token", token);
		} catch (JSONException e) {
			e.getStackTrace();
		}
		return json;
	}
	
	public JSONObject createRevokeBody(){
		
		JSONObject json = new JSONObject();
		
		try {
			String token = LoginUtil.getOauthAccessToken(context);
			json.put("token", token);
		} catch (JSONException e) {
			e.getStackTrace();
		}
		return json;
	}
	
	/**
	 * Same body as the no-argument form, but it uses a token given by the caller instead of the
	 * stored access token.
	 */
	public JSONObject createRevokeBody(String token){
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("token", token);
		} catch (JSONException e) {
			e.getStackTrace();
		}
		return json;
	}
}
