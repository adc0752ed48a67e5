/*
 * Runs as an unbound Android service. onCreate gets an IPcfManager from LoginUtil, initializes it,
 * registers itself for events and starts sign-in through userConnect. Sign-in completes
 * asynchronously: the link is started in listening mode only from onEvent when the success event
 * arrives. Later stop and device-available events restart it while the user is still signed in.
 * onDestroy stops the link, signs out and cleans up, in that order.
 */
package com.evdaro.telmevo.UconnectAccess;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.telmevo.commons.event.IEvent;
import com.telmevo.commons.event.IEventListener;
import com.telmevo.commons.event.IReason;
import com.telmevo.pcf.core.IPcfManager;

/**
 * Signs the user in through the IPcfManager, keeps the link listening while signed in, and reports
 * state as "TelmevoStatus" broadcasts carrying an int "Status" extra.
 */
public class TelmevoService extends Service implements IEventListener
{


	private IPcfManager _pcfManager;

	String AppTag =this.getClass().getName();

	/**
	 * Built during field initialization with the service itself as context; UserInfo only stores
	 * it, and the account lookups run later, when the manager asks for credentials.
	 */
	UserInfo userinfoobj= new UserInfo(this);
	
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() 
	{   
		@Override 
		public void onReceive(Context context, Intent intent2) 
		{   
			// A missing extra defaults to false, so a connectivity change without it is reported
			// as status 7.
			boolean noConnectivity = intent2.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			String reason = intent2.getStringExtra(ConnectivityManager.EXTRA_REASON);
			Log.d("TelmevoService_UAA", "Network Available: " + !noConnectivity + " Reason: " + reason);
			// Status 6 reports that connectivity was lost; status 7 reports that it is present.
			if(noConnectivity)
				broadcastToLayout(6);
			else
				broadcastToLayout(7);
		} 

	};
	
	@Override
	public IBinder onBind(Intent arg0) { 
			return null;
	}



	@Override
	public void onCreate() 
	{
		super.onCreate();
		Log.d("TelmevoService","onCreate() ");

		// _pcfManager is null on a fresh instance, so this branch runs once per created service.
		// If the factory returns null, sign-in is skipped but the receiver is still registered.
		if(_pcfManager == null)
		{
			Log.d("TelmevoService", "onCreate() get PcfManagerFactory instance");
			_pcfManager = LoginUtil.createPcfManager(TelmevoService.this);
			if(_pcfManager != null){
				_pcfManager.init();
				_pcfManager.registerEventListener("Telmevo_Connection_SetUp",this);
				
				String[] vers = _pcfManager.getVersion();
				for (int i=0;i<vers.length;i++)
					Log.d("TelmevoService", "onCreate() - SDK version: " + vers[i]);			

				userConnect(); //after signin, call startLink
			}
		}
		// Registered on every onCreate, which is what lets onDestroy unregister without a check.
		registerReceiver(mConnReceiver,  new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		Log.d("TelmevoService", "onDestroy() - removing link, signout, and cleanup");
		if(_pcfManager != null){
			int linkStatus = _pcfManager.getPcfLinkStatus(); 
			// Only link status 1 or 3 counts as running; any other value skips stopLink.
			if(linkStatus==1 
					|| linkStatus==3){//if  link on
				Log.d("TelmevoService", "onDestroy() - stopping link");
				_pcfManager.stopLink();
			}
			if(_pcfManager.getUserStatus() == 1){
				Log.d("TelmevoService", "onDestroy() - signout");
				_pcfManager.signout();
			}
			_pcfManager.cleanup();
		}
		unregisterReceiver(mConnReceiver);
	}


	@Override
	public void onEvent(IEvent evt) 
	{
		IReason reason = evt.getReason();
		int getType = evt.getType();
		Log.d("TelmevoService", "onEvent - eventType [" + getType + "]");
		if (reason != null)
		{
			int reasonCode = reason.getCode();
			String reasonMsg = reason.getMessage();
			Log.d("TelmevoService", "onEvent - Reason Code [" + reasonCode + "] - Msg [" + reasonMsg + "]");
		}
		// Status codes broadcast from here: 0 for link stopped or start failed, 1 for listening, 2
		// for connected, 3 for disconnected, 4 for sign-in failed, 5 for no device or Bluetooth
		// unavailable.
		switch(getType) 
		{

		case 100: //PCF link events
			Log.d("TelmevoService", "onEvent - Link Channel PCF link");

			switch (evt.getCode())
			{
			case 1:
				Log.d("TelmevoService", "onEvent - Pcf Link Listening ");
				broadcastToLayout(1); 				
				break;
			case 2:
				Log.d("TelmevoService", "onEvent - Pcf Link Stopped ");
				broadcastToLayout(0);
				// Restarting on every stop keeps the link listening while signed in. Case 4 calls
				// stopLink, so if a stop event follows a disconnect, this branch brings the link
				// back to listening.
				if(_pcfManager.getUserStatus() == 1)
					_pcfManager.startLink(1, null);     //restart the link in listening mode while signed in

				break;
			case 3:
				Log.d("TelmevoService", "onEvent - Pcf Link Connected ");
				broadcastToLayout(2);
				break;
			case 4:
				Log.d("TelmevoService", "onEvent - Pcf Link Disconnected ");
				if(_pcfManager != null){
					_pcfManager.stopLink();
				}
				broadcastToLayout(3);
				break;
			case 5:
				Log.d("TelmevoService", "onEvent - Pcf Start Failed");
				broadcastToLayout(0);
				break;
			}
			break;
		case 200://user
			int lastEventValue = evt.getCode();

			switch(lastEventValue) 
			{
			case 1: //signin
				Log.d("TelmevoService", "onEvent - Telmevo Signin Success");
				//must call startLink after sign in is successful
				int returncode = _pcfManager.startLink(1, null);
				Log.d("TelmevoService", "onEvent - Signin Success - return code [" + returncode + "]");
				break;
			case 2: //signin
				Log.d("TelmevoService", "onEvent - Telmevo Signin Failed");
				broadcastToLayout(4);				
				break;
			case 3:
				Log.d("TelmevoService", "onEvent - Telmevo Signin Processing");
				break;
			case 4:
				Log.d("TelmevoService", "onEvent - Telmevo Signin SignedOut");
				break;	
			}
			break;
		case 300:
			Log.d("TelmevoService", "onEvent - Device Event");
			//case to determine Device type
			switch(evt.getCode()){
			case 0:
				Log.d("TelmevoService", "onEvent - No Device");
				broadcastToLayout(5);
				break;
			case 1:
				// A device event with code 1 but reason 903 is reported as status 5, the same as
				// no device, and does not start the link.
				if(reason != null && reason.getCode() == 903){
					Log.d("TelmevoService", "onEvent - BlueTooth Reason unavailable");
					broadcastToLayout(5);
				} else {
					Log.d("TelmevoService", "onEvent - BlueTooth available");
					if(_pcfManager.getUserStatus() == 1)
						_pcfManager.startLink(1, null);     //restart the link in listening mode while signed in
				}
				break;
			case 2:
				Log.d("TelmevoService", "onEvent - External Accessory");
				break;
			}
			break;
		}

	}


	/**
	 * The default category is added, so a receiver's intent filter must also declare
	 * CATEGORY_DEFAULT to match this broadcast.
	 */
	private void broadcastToLayout(int code) {

		Intent broadcastIntentL = new Intent();
		broadcastIntentL.setAction("TelmevoStatus");
		broadcastIntentL.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntentL.putExtra("Status", code);
		sendBroadcast(broadcastIntentL);	

	}

	public void userConnect()
	{

		if(_pcfManager != null)
		{
			Log.d("TelmevoService","userConnect() trying to sign in - userinfoobj is null? [" + (userinfoobj == null) + "]");
			
			//must call startLink after sign in is successful, which is done in onEvent
			if(_pcfManager.getUserStatus()!=1){

				// Reached only when user status is not 1, so repeated calls while signed in do not
				// sign in again; the returned value is only logged.
				int value =_pcfManager.signin(userinfoobj);

				Log.d("TelmevoService", "userConnect - Event value is [" + value + "]");
			}

		}
		else
		{
			Log.d("TelmevoService", "No pcfManager to signin - Telmevo auth file didnt initiate");
		}

	}

}
