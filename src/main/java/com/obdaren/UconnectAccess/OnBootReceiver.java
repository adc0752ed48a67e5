/*
 * Runs when the device has finished booting and checks the stored auto-connect and login flags,
 * but only writes a log entry; no connection is started.
 */
package com.obdaren.UconnectAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;

public class OnBootReceiver extends BroadcastReceiver
{   
			@Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	Log.d("AuthLogin","OnBootReceiver - onReceive");
	    	if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
			{
				if (Config.isTweedleEnable ==  true) 
				{
					// Both preference reads fall back to true when unset (the first uses
					// Config.isTweedleEnable, already known true here), so a fresh install passes
					// this check.
					if (LoginUtil.getPreferenceValuBool(context, "enabledAutoConnect", Config.isTweedleEnable) 
							&& LoginUtil.getPreferenceValuBool(context, "isUserLogin", true))
					{
						Log.d("AuthLogin","OnReceive() - Received Boot Complete - Telmevo start placeholder");
						// TODO: The Tweedle Connect - start connection here
					}
				}
			}
	    }
}
