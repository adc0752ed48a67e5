/*
 * Watches Bluetooth link events for a given context: checkBluetoothStatus logs paired devices and
 * registers a receiver for ACL connect and disconnect broadcasts, and stopBluetoothStatus
 * unregisters it. On a connect from a device whose name or address prefix matches fixed values,
 * and with auto-connect allowed by both config and preference, the receiver signs the user in
 * again through pcfManager. Call checkBluetoothStatus before stopBluetoothStatus, and stop only
 * once per registration, since unregistering a receiver that is not registered throws
 * IllegalArgumentException.
 */
package com.obdaren.UconnectAccess;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.evdaro.telmevo.UconnectAccess.UserInfo;
import com.telmevo.pcf.core.IPcfManager;

import java.util.Set;

public class BluetoothStatus {
	BluetoothAdapter mBluetoothAdapter = null;
	Context _context;
	
	public BluetoothStatus(Context context) {
		_context = context;
	}
	public void checkBluetoothStatus()
    {
		IntentFilter filter = null;
		String action = null;
 
        // If the adapter is null, then Bluetooth is not supported
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
         
        // Without a default adapter no receiver is registered, and stopBluetoothStatus then does
        // nothing.
        if (mBluetoothAdapter == null) {
        	return;
        }

        Log.d("Uconnect BluetoothStatus", "Device is Bluetooth capable");
        if (mBluetoothAdapter.isEnabled()) {
        	Log.d("Uconnect BluetoothStatus", "Bluetooth is enabled");
            // Get a set of currently paired devices
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
 
            // Log each paired device
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice btDevice : pairedDevices) {
                    Log.d("Uconnect BluetoothStatus", "Paired device: " +
                    					btDevice.getName() + " Address: " + btDevice.getAddress());
                }
            }
        }
        // Registration happens whenever an adapter exists, even when Bluetooth is off. The action
        // strings are the values of the BluetoothDevice constants the receiver compares against.
        filter = new IntentFilter();
 		action="android.bluetooth.device.action.ACL_CONNECTED";
 		filter.addAction(action);
 		action="android.bluetooth.device.action.ACL_DISCONNECTED";
 		filter.addAction(action);
        _context.registerReceiver(mBluetoothStateListener, filter);
     }
     
 	public void stopBluetoothStatus()
 	{
        // A null adapter means checkBluetoothStatus was not called or registered nothing.
        if (mBluetoothAdapter != null) {
        	_context.unregisterReceiver(mBluetoothStateListener);
        }
 	}
   private BroadcastReceiver mBluetoothStateListener=new BroadcastReceiver(){
 	 
 		@Override
 		public void onReceive(Context context, Intent intent) {
 			IPcfManager pcfManager;
 			String action=intent.getAction();
 			boolean isPhone=false;
 	   
 		//***************DEVICE CONNECTED*****************
 		if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
 				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
 				if(device!=null) {
 					// isPhone is only used in the log line.
 					isPhone=device.getBluetoothClass().hasService(4194304);
 					Log.d("Uconnect BluetoothStatus", " connected: " + device.getName() + " " + device.getAddress()+" Has Telephony: "+isPhone);
 					// The auto-connect preference falls back to Config.isTweedleEnable when unset,
 					// and both must be true for sign-in to proceed.
 					if(device.getName()!=null && device.getAddress()!=null && (device.getName().equals("Uconnect")||(device.getAddress().startsWith("00:0B:6B"))) 
 							&& Config.isTweedleEnable && LoginUtil.getPreferenceValuBool(context,"enabledAutoConnect", Config.isTweedleEnable))
 					{
 						if((pcfManager=LoginUtil.getPcfManager(context))!=null)
 				        { 
 				        	// Sign in again unless the user is already signed in
 				        	if((pcfManager).getUserStatus()!=1){
 				        		UserInfo userinfoobj=new UserInfo(context);
 				        		pcfManager.signin(userinfoobj);
 				        		Toast.makeText(context, "Uconnect Via Mobile Restarting...", Toast.LENGTH_SHORT).show();
 				        		Log.d("Uconnect BluetoothStatus", " Re-signed in to telmevo ");
 				        	}
 				        	else
 				        		Log.d("Uconnect BluetoothStatus", " User already signed in to telmevo ");
 				        }
 					}
 	   	        }
 		}
 		//*****************DEVICE DISCONNECTED******************
 	    else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
 				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
 				isPhone=device.getBluetoothClass().hasService(4194304);
 				Log.d("Uconnect BluetoothStatus", " disconnected: " + device.getName() + " " + device.getAddress()+" Has Telephony: "+isPhone);
 	      }
 		}
 	};

 
	
}
