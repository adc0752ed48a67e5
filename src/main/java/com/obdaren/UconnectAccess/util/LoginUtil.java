package com.obdaren.UconnectAccess.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdaren.UconnectAccess.R;
import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.CarDetails;
import com.telmevo.pcf.core.DuplicateEntryException;
import com.telmevo.pcf.core.IPcfManager;
import com.telmevo.pcf.pal.android.PcfManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil {
	/**
	 * Function to fetch the user Name from saved Session/ Preference
	 *
	 */
	public static String getUserName(Context accessApp) {
		
		SharedPreferences app_preferences;
		app_preferences = accessApp.getSharedPreferences("CVPPreference", 0);
		String nameofuser = app_preferences.getString("userName", "no user name");

		return nameofuser;
	}
	/**
	 * the function to set username into preference
	 * @param accessApp : application context
	 * @param Key : preference key
	 * @param username : preference String key value
	 */
	public static void setUserName(Context accessApp, String Key, String username) {
		
		SharedPreferences app_preferences = accessApp.getSharedPreferences("CVPPreference", 0);
		app_preferences.edit().putString(Key, username.toLowerCase()).commit();

	}
	
	/**
	 * a function to get full name of user.  Adds a mail domain if needed.
	 * @param accessApp
	 * @return
	 */
	public static String getFullUsername(Context accessApp) {
		SharedPreferences app_preferences;
		app_preferences = accessApp.getSharedPreferences("CVPPreference", 0);
		String nameofuser = app_preferences.getString("userName", "no user name");

		if (!nameofuser.contains("@")) {
				nameofuser = nameofuser.concat("@users.example");
		}
		return nameofuser;
	}
	
	
	/**
	 * the function to fetch preference value
	 * @param accessApp : application context
	 * @param title : prefName key string
	 * @param value : default value if the given title is not found in preference
	 * @return 
	 */
	public static String getPreferenceValuString(Context accessApp, String title,String value) {

		SharedPreferences app_preferences = accessApp.getSharedPreferences("CVPPreference", 0);
		String result = app_preferences.getString(title, value);
		return result;
	}
	
	/**
	 * the function to fetch preference value
	 * @param accessApp : application context
	 * @param title : prefName key string
	 * @param value : default value if the given title is not found in preference
	 * @return 
	 */
	public static boolean getPreferenceValuBool(Context accessApp,String title, boolean value) {

		SharedPreferences app_preferences = accessApp.getSharedPreferences("CVPPreference",0);
		boolean result = app_preferences.getBoolean(title, value);
		return result;
	}
	
	/**
	 * the function to fetch preference value
	 * @param accessApp : application context
	 * @param title : prefName key string
	 * @param value : default value if the given title is not found in preference
	 * @return 
	 */
	public static int getPreferenceValuInt(Context accessApp,String title, int value) {
		
		SharedPreferences app_preferences = accessApp.getSharedPreferences("CVPPreference",0);
		int result = app_preferences.getInt(title, value);
		return result;
	}
	

	
	/**
	 * the function to fetch Long preference value
	 * @param accessApp : application context
	 * @param title : prefName key string
	 * @param value : default value if the given title is not found in preference
	 * @return 
	 */
	public static Long getPreferenceValuLong(Context accessApp,String title, Long value) {
		
		SharedPreferences app_preferences = accessApp.getSharedPreferences("CVPPreference",0);
		Long result = app_preferences.getLong(title, value);
		return result;
	}

	/**
	 * function to edit the preference with new string value
	 * @param accessApp : application context
	 * @param title : prefName key string
	 * @param value	: preference value string value 
	 */
	public static void editPref(Context accessApp, String title, String value) {
		SharedPreferences app_preferences = accessApp.getSharedPreferences("CVPPreference",0);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putString(title, value);
		editor.commit();
	}
	
	/**
	 * function to edit the preference with new long value
	 * @param accessApp : application context
	 * @param title : prefName key string
	 * @param value	: preference value long value 
	 */
	public static void editPref(Context accessApp, String title, Long value) {
		SharedPreferences app_preferences = accessApp.getSharedPreferences("CVPPreference",0);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putLong(title, value);
		editor.commit();
	}

	
	/**
	 * function to edit the preference with new boolean value
	 * @param accessApp : application context
	 * @param title : prefName key string
	 * @param value	: preference value boolean value 
	 */
	public static void editPref(Context accessApp, String title, boolean value) {
		SharedPreferences app_preferences = accessApp.getSharedPreferences("CVPPreference",0);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putBoolean(title, value);
		editor.commit();
	}
	
	/**
	 * function to edit the preference with new integer value
	 * @param accessApp : application context
	 * @param title : prefName key string
	 * @param value	: preference value integer value 
	 */
	public static void editPref(Context accessApp, String title, int value) {
		SharedPreferences app_preferences = accessApp.getSharedPreferences("CVPPreference",0);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putInt(title, value);
		editor.commit();
	}
	
	public static void clearPref(Context accessApp){
		Log.d("LoginUtil", "clearPref()");
		SharedPreferences pref = accessApp.getSharedPreferences("CVPPreference", 0);
		String userName = pref.getString("userName", "");
		String accountDN = pref.getString("accountDN", "");
		String isRead = pref.getString("isReadAgreement", "{}");
		
		int versionCode = pref.getInt("versionCode", 1);
		
		boolean isEnable = getPreferenceValuBool(accessApp,
				"enabledAutoConnect", Config.isTweedleEnable);

		//clear the preferences used in this app
		SharedPreferences.Editor editor = pref.edit();
		editor.clear().commit();
		
		editor.putString("userName", userName);
		editor.putString("accountDN", accountDN);
		
		editor.putString("isReadAgreement", isRead);
		editor.putInt("versionCode", versionCode);
		
		LoginUtil.editPref(accessApp, "enabledAutoConnect", isEnable);
		
		editor.commit();
	}
	
	public static boolean sanityCheckPref(Context accessApp){
		boolean passed = false;
		SharedPreferences pref = accessApp.getSharedPreferences("CVPPreference", 0);
		String userName = pref.getString("userName", null);
		String oauthString = pref.getString("oAuthToken", null);
		
		String isRead = pref.getString("isReadAgreement", "{}");
		
		int versionCode = pref.getInt("versionCode", 1);
		
		ArrayList<String> vins = CarDetails.getVins(accessApp);
		if(vins != null && vins.size() > 0){
			for(String vin : vins){
				if(CarDetails.getCarDetails(accessApp, vin) == null){
					Log.d("LoginUtil", "sanityCheckPref() - Failed on null carDetails");
					//clear the preferences used in this app
					SharedPreferences.Editor editor = pref.edit();
					editor.clear().commit();
					editor.commit();
					
					editor.putString("isReadAgreement", isRead);
					editor.putInt("versionCode", versionCode);
					editor.commit();
					
					return passed;
				}
			}
		}
		
		//basic null checks
		if(oauthString == null || oauthString.length() <= 100 || userName == null){
			//clear the preferences used in this app
			Log.d("LoginUtil", "sanityCheckPref() - Clearing Prefs");
			SharedPreferences.Editor editor = pref.edit();
			editor.clear().commit();
			editor.commit();
			
			editor.putString("isReadAgreement", isRead);
			editor.putInt("versionCode", versionCode);
			editor.commit();
			
		}else{
			Log.d("LoginUtil", "sanityCheckPref() - Passed");
			passed = true;
		}
		
		return passed;
	}
	
	/**
	 * OAUTH helper methods
	 */
	public static long getOauthAccessExpiryTimeMillis(Context context){
		long expires_in = getOauthAccessExpiryTime(context);

		return (expires_in * 1000);
	
	}

	public static Long getOauthExpiryDiffTime(Context context){
		Long newExpiryTime = LoginUtil.getPreferenceValuLong(context, "tokenExpiredTime" , 0l);
		newExpiryTime -= System.currentTimeMillis();
		return newExpiryTime;
	}	

	public static int oldgetTokenExpiryTime(Context context){
		Long tempstring = getOauthExpiryDiffTime(context);
		String temp = tempstring.toString();
		return (int) (Long.parseLong(temp) / 60000);
	}
	
	public static int getTokenExpiryTime(Context context){
		Long expiryDiffMS = getOauthExpiryDiffTime(context);
		int expiryTime = (int) (expiryDiffMS / 60000);
		return expiryTime;
	}
	
	/**
	 * the function gets Oauth access token - expiry time
	 * @param context
	 * @return
	 */
	public static long getOauthAccessExpiryTime(Context context) {
		long expires_in = 0;
		
		final SharedPreferences app_preferences = context.getSharedPreferences(
                "CVPPreference", 0);
		
		HashMap<String, String> oauthtoken = (HashMap<String, String>) SerializeUtil.getSerializePref("oAuthToken", app_preferences);
		if(oauthtoken == null){
			return expires_in;
		}
		
		JSONObject jsonheader = new JSONObject();
		
		try {
			jsonheader = new JSONObject(oauthtoken.get(Config.OAUTH_RESPONSE));
			expires_in = jsonheader.getLong("expires_in");
		} catch (JSONException e) {
			alertbox(context.getString(R.string.ErrorTitleServer), context.getString(R.string.ErrorAttemptingOauthMessage), context);
			e.printStackTrace();
		}
		return expires_in;
	}
	
	/**
	 * the function returns Oauth Response Code 
	 * @param context : application context
	 * @return
	 */
	public static int getOauthResponseCode(Context context) {
		int result = HttpURLConnection.HTTP_OK;
		
		result = getPreferenceValuInt(context, "oAuthResponseCode", HttpURLConnection.HTTP_OK);
		
		return result;
	}

	/**
	 * Currently does nothing.
	 * @param context
	 */
	public static void resetOauthToken(Context context) {	
	}

	/**
	 * the function to set expire time for Oauth access token
	 * @param context : application context
	 * @param time : system time in milliseconds; (expire_in x 1000) milliseconds are added to it
	 */
	public static Long setSystemOauthExpiryTime(Context context, Long time){
		Log.d("LoginUtil", "setSystemOathExpiryTime - Time is: " + time);
		Log.d("LoginUtil", "setSystemOathExpiryTime - Exp time: " + getOauthAccessExpiryTime(context));
		Log.d("LoginUtil", "setSystemOathExpiryTime - Exp time in millis: " + getOauthAccessExpiryTimeMillis(context));
		
		time += getOauthAccessExpiryTimeMillis(context);
		
		editPref(context, "tokenExpiredTime", time);
		
		return time;	
	}

	/**
	 * the function sets the OAuth access token
	 * @param context :  application context
	 * @param jsonObject : JSON Object containing values from https
	 */
	public static HashMap<String, String> setOauthToken(Context context, JSONObject jsonObject) {
		HashMap<String, String> oauthtoken = new HashMap<String, String>(); 
		oauthtoken.put(Config.OAUTH_RESPONSE, jsonObject.toString());
		SharedPreferences app_preferences;
		app_preferences = context.getSharedPreferences("CVPPreference", 0);
		SerializeUtil.saveObjectToPref(oauthtoken, "oAuthToken", app_preferences );
		return oauthtoken;
	}
	
	/**
	 * the function returns Oauth access refresh token
	 * @param context
	 * @return
	 */
	 public static String getOauthAccessRefreshToken(Context context){
		 String refresh_Token ="norefreshtoken";
		 
		 SharedPreferences app_preferences = context.getSharedPreferences("CVPPreference", 0);

		 
		 HashMap<String, String> oauthtoken =(HashMap<String,String>) SerializeUtil.getSerializePref("oAuthToken", app_preferences );
			if(oauthtoken!= null){
				 JSONObject jsonheader = new JSONObject();
				 try {
					 jsonheader = new JSONObject(oauthtoken.get(Config.OAUTH_RESPONSE));
					 refresh_Token = jsonheader.getString("refresh_token");
				} catch (JSONException e) {
					alertbox(context.getString(R.string.ErrorTitleServer), context.getString(R.string.ErrorAttemptingOauthMessage), context);
					e.printStackTrace();
				}
			}
		 return refresh_Token;
	 }
	 	 
	/** @return returns Oauth Access Token */
	 public static String getOauthAccessToken(Context context){
		 String access_token= null;
		 SharedPreferences app_preferences = context.getSharedPreferences("CVPPreference", 0);
		
		 HashMap<String, String> oauthtoken =(HashMap<String,String>) SerializeUtil.getSerializePref("oAuthToken", app_preferences );
		 if(oauthtoken!= null){
			 JSONObject jsonheader = new JSONObject();
		
			 try {
				 jsonheader = new JSONObject(oauthtoken.get(Config.OAUTH_RESPONSE));
				 access_token = jsonheader.getString("access_token");
				 Log.d("LoginUtil", "Oauth Access Token read");
			} catch (JSONException e) {
				alertbox(context.getString(R.string.ErrorTitleServer), context.getString(R.string.ErrorAttemptingOauthMessage), context);
				e.printStackTrace();
			}
		 }
		 return access_token;
	 }
	 
	 /** @return returns the Oauth Account DN, or null if it is not present */
	 private static String getAccountDN(Context context){
		 String accountDN = null;
		 SharedPreferences app_preferences = context.getSharedPreferences("CVPPreference", 0);

		 HashMap<String, String> oauthtoken =(HashMap<String,String>) SerializeUtil.getSerializePref("oAuthToken", app_preferences );
		 if(oauthtoken == null){
			 return accountDN;
		 }
		 JSONObject jsonheader = new JSONObject();
		 try {
			 jsonheader = new JSONObject(oauthtoken.get(Config.OAUTH_RESPONSE));
			 accountDN = jsonheader.optString("accountDN", null);
			 
			 Log.d("LoginUtil", "Oauth getAccountDN(): " + accountDN);
		} catch (JSONException e) {
			alertbox(context.getString(R.string.ErrorTitleServer), context.getString(R.string.ErrorAttemptingOauthMessage), context);
		}
		 
		 return accountDN;
	 }
	 
	 /** @return returns the Oauth Account DN if it exists OR the FULL user name if it does not */
	 public static String getAccountDNorFullUserName(Context context){
		 String accountDN = getAccountDN(context);
		 if(accountDN == null){
			 accountDN = getFullUsername(context);
		 }
		 
		 return accountDN;
	 }

	 /** @return returns Oauth AuthorizationToken */
	 public static String getOauthAuthorizationToken(Context context) {
		 String auth_token= null;
		 SharedPreferences app_preferences = context.getSharedPreferences("CVPPreference", 0);
		 HashMap<String, String> oauthtoken =(HashMap<String,String>) SerializeUtil.getSerializePref("oAuthToken", app_preferences );
		 if(oauthtoken == null){
			 return auth_token;
		 }
		 JSONObject jsonheader = new JSONObject();
		 try {
			 jsonheader = new JSONObject(oauthtoken.get(Config.OAUTH_RESPONSE));
			 auth_token = jsonheader.getString("authorization_token");
			 Log.d("LoginUtil", "getOauthAuthorizationToken(): token read");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return auth_token;
	}

	/** creates and shows an alert box with specified title and message */
	public static void alertbox(String title, String messagedisplay, Context context) {
		new AlertDialog.Builder(context).setMessage(messagedisplay)
				.setTitle(title).setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(true)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
							}
						}).show();
	}
	/**
	 * Creates the PCF manager from the auth asset matching the server mode,
	 * or returns the existing one if it was already created.
	 * @param context
	 * @return
	 */
	public static IPcfManager createPcfManager(Context context)
    {
        IPcfManager iPcfManager = null;
        InputStream is = null;

        Log.d("LoginUtil","createPCFManager SERVER MODE: " + Config.SERVER_MODE);

        try 
        {
        	if(Config.SERVER_MODE == 1){
        		is = context.getAssets().open("sprint_prod.auth"); 
        	}else{
        		is = context.getAssets().open("NRT_sprint_prod.auth");
        	}
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
        try 
        {
            
    		iPcfManager = PcfManagerFactory.getInstance(context).createPcfManager(is,"PCF_APP_ID_PLACEHOLDER");
            
            Log.d("LoginUtil","createPCFManager");
        } 
        catch (DuplicateEntryException e) 
        {
            iPcfManager = PcfManagerFactory.getInstance(context).getPcfManager("PCF_APP_ID_PLACEHOLDER");
            Log.d("LoginUtil","getPCFManager");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return iPcfManager;
    }
	

	/**
	 * 
	 * @param context
	 * @return the existing PCF manager, or null if none is available
	 */
	public static IPcfManager getPcfManager(Context context)
    {
        IPcfManager iPcfManager = null;
        
        try 
        {
            PcfManagerFactory factory = PcfManagerFactory.getInstance(context);
            if ( factory != null)
            {
            	iPcfManager = factory.getPcfManager("PCF_APP_ID_PLACEHOLDER");
            }
            else
            {
            	iPcfManager = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iPcfManager;
    }
	
	public static boolean isOnline(Context con){
        ConnectivityManager cm =
            (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }
}
