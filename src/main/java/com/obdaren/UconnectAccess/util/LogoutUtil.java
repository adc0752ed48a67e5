/*
 * Logs the user out: stops the Telmevo link and service when Config.isTweedleEnable is set, then
 * clears preferences through clearPref, which keeps userName, accountDN, isReadAgreement,
 * versionCode and enabledAutoConnect. logout then cancels LayoutGenerator's async work and opens
 * AuthLogin; logoutWithoutLogin cancels that work before clearing and opens nothing.
 */
package com.obdaren.UconnectAccess.util;

import android.content.Context;
import android.content.Intent;

import com.obdaren.UconnectAccess.AuthLogin;
import com.obdaren.UconnectAccess.LayoutGenerator;
import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.evdaro.telmevo.UconnectAccess.TelmevoService;
import com.telmevo.pcf.core.IPcfManager;

public class LogoutUtil {
	
	public static void logout(Context context){
		
		if (Config.isTweedleEnable) {
			telmevoStop(context);
		} 
		
		LoginUtil.clearPref(context);
		
		//start Login Page
		appLogoutLogin(context);
	}
	
	/**
	 * This will stop Telmevo and Clear out the preference
	 * @param context
	 * 
	 */
	public static void logoutWithoutLogin(Context context){
		if (Config.isTweedleEnable) {
			telmevoStop(context);
		} 
		
		if(LayoutGenerator.getInstance() != null){
			//cancel downloading all response ASYNC
			LayoutGenerator.getInstance().cancellingAllAsyncs();
			
		}
		
		LoginUtil.clearPref(context);
		
		 
	}
	
	public static void telmevoStop(Context context){
		
		// getPcfManager returns null when no manager exists or lookup throws; then only the
		// service is stopped.
		final IPcfManager pcfmanager = LoginUtil.getPcfManager(context);

		if(pcfmanager != null){
			Log.d("LogoutUtil", "telmevoStop() - stopping");
		
			// The link is stopped before signing out and cleaning up the manager.
			pcfmanager.stopLink();
			pcfmanager.signout();
			pcfmanager.cleanup();
		}
		context.stopService(new Intent(context, TelmevoService.class));
	}
		
	/**
	 * With no LayoutGenerator instance, nothing is cancelled and no login screen opens.
	 */
	private static void appLogoutLogin(Context context) {	
		if(LayoutGenerator.getInstance() != null){
			//cancel downloading all response ASYNC
			LayoutGenerator.getInstance().cancellingAllAsyncs();
			
			Intent intent = new Intent(context, AuthLogin.class);
			LayoutGenerator.getInstance().startActivityForResult(intent, 0);
		}

	}
	
}
