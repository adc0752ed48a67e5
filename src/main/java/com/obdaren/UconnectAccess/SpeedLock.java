/*
 * Covers the screen with a lockout dialog when the device moves faster than 10 mph while the
 * Telmevo connection is marked active, and with a full-screen connected dialog when GPS is off
 * during that connection. A single dialog field holds whichever dialog is showing. Both show
 * methods do nothing while it is set, and removeLockoutDialog dismisses it and resets overSpeed.
 * setupSpeedLock must run first, because every other entry point uses locationManager.
 * resumeSpeedLock and pauseSpeedLock register and unregister the listener, tracked by listening,
 * and the splash methods set telmevoConnected, which gates the speed checks.
 */
package com.obdaren.UconnectAccess;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LogoutUtil;

public class SpeedLock {
	/**
	 * Two handlers bound to the creating thread's looper: mHandler runs mGPStimer, and gpsHandler
	 * runs gpsCheckRunner. Each can be cancelled on its own.
	 */
	private Handler mHandler = new Handler();
	Context _context;
	Boolean overSpeed = false;
	
	LocationManager locationManager;
	LocationListener locationListener;
	Boolean listening = false;
	
	private boolean telmevoConnected = false;
	
	Dialog dialog = null;
	Handler gpsHandler = new Handler();
		
	// timer to check GPS Status - wait 10 seconds for it to turn on then show the connected dialog if needed
	private Runnable mGPStimer = new Runnable() {
  	   // Posted 10 s after speed goes over the limit, and cancelled by every later fix while
  	   // connected, so it only runs when no fix has come for 10 s. GPS still on clears the
  	   // lockout; GPS off swaps it for the connected dialog.
  	   public void run() {
  		   Log.d("SpeedLock", "mGPStimer() - GPS inactive");

  		   if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
	    		   Log.d("SpeedLock", "mGPStimer() - GPS enabled - remove dialog");
	    		   removeLockoutDialog();
	    	   } else {
	    		   Log.d("SpeedLock", "mGPStimer() - GPS disable - show dialog");
		       removeLockoutDialog();
	    		   showConnectedDialog();       			   
	    	   }
  	   }  	   
	};
	
	Runnable gpsCheckRunner = new Runnable() {
		   // Polls every 10 s while GPS is off. Once GPS is on, it clears the dialog and starts
		   // location updates through resumeSpeedLock.
		   public void run() {
			Log.i("SpeedLock", "coming to gps Checker");
		 	if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
	    		// If GPS enabled - close the dialog and resume the speed lock
	    		removeLockoutDialog();
	    		resumeSpeedLock();
				// stop this Runnable
	    		gpsHandler.removeCallbacks(this);
				Log.i("Speedlock","gps enabled");
	    	} else {
	    		// keep checking every 10 seconds
	    		gpsHandler.postDelayed(this, 10000);
	    	}
		   }  	   
		};
	
	public SpeedLock(Context context){
		_context = context;		
	}
	
	/**
	 * The listener is only built here; it gets no updates until resumeSpeedLock registers it.
	 */
	public void setupSpeedLock(){
		Log.d("SpeedLock", "setupSpeedCheck()");
	    // Acquire a reference to the system Location Manager
	    locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

	    // Define a listener that responds to location updates
	    locationListener = new LocationListener() {
	        public void onLocationChanged(Location location) {
	      	// Called when a new location is found by the GPS provider.
	      	if(telmevoConnected){
	        	  	// clear the timer
	                mHandler.removeCallbacks(mGPStimer);
	      		
	        	  	// 1 m/s equals 2.236936292 mph, so 5 m/s gives about 11.18 mph, which is over
	        	  	// the limit. A fix with no speed reports 0 and counts as stopped.
	        	  	float velocity = location.getSpeed(); // Android SDK method to get speed from GPS
	                double mph = velocity * 2.236936292; // convert m/s to miles/hour	        	  	        	  

	        	  	// overSpeed makes this fire once per episode, so the dialog and timer aren't
	        	  	// posted again on each fix. Exactly 10 mph neither locks nor unlocks.
	        	  	if(!overSpeed && mph > 10) {
	        		  	overSpeed = true;
	        		  	Log.d("SpeedLock", "setupSpeedCheck() - Now Over SpeedLock");

	        		  	showLockoutDialog(R.string.speedlock);

	        		  	// and start the timer to check for GPS shutdown
	        		  	mHandler.postDelayed(mGPStimer, 10000);	        		  	         		  
	        	  	}
	        	  	
	        	  	// removeLockoutDialog also resets overSpeed, so the next fix above 10 mph
	        	  	// locks again.
	        	  	if(overSpeed && mph < 10) {
	        		  	Log.d("SpeedLock", "setupSpeedCheck() - Now Under SpeedLock");
	        		  	removeLockoutDialog();
	        	  	}
	      	}
	        }

	        public void onStatusChanged(String provider, int status, Bundle extras) {}

	        // Turning GPS on or off recomputes which dialog, if any, should be showing.
	        public void onProviderEnabled(String provider) {
	      	  	Log.d("SpeedLock", "setupSpeedCheck() - GPS Enabled - provider: " + provider);
	      	  	refreshScreen();
	        }

	        public void onProviderDisabled(String provider) {
	      	  	Log.d("SpeedLock", "setupSpeedCheck() - GPS Disabled");
	      	  	refreshScreen();
	        }
	    };
	}
	
	/**
	 * Connected with GPS on means no dialog; connected with GPS off means the connected dialog;
	 * not connected means no dialog.
	 */
	public void refreshScreen() {
		if(telmevoConnected){
	    	   // Check GPS Status
	       if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
	    		   removeLockoutDialog();
	    	   } 
	       
	       // The old dialog is removed first because showConnectedDialog does nothing while any
	       // dialog is held.
	       if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	       	removeLockoutDialog();	
	        showConnectedDialog();
	       }
		} else {
	
			removeLockoutDialog();	
		}
	}
	
	public boolean speedlockoutActive(){
		return overSpeed;
	}
	
	/**
	 * Does nothing if any dialog, including the connected one, is already showing.
	 */
	private void showLockoutDialog(int msgId){
		if(dialog == null){
		// custom dialog for speedlock
			dialog = new Dialog(_context);
			
			dialog.setContentView(R.layout.speedlock);  
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// A dim of 1.0 blacks out everything behind the dialog.
			lp.dimAmount = 1.0f;
			dialog.getWindow().setAttributes(lp);
			TextView lm = (TextView)dialog.findViewById(R.id.lockoutText);
			lm.setText(msgId);
			dialog.setTitle("Uconnect Motion Lockout");
			dialog.setCancelable(false);
			dialog.show();
		}
	}	
	
	/**
	 * The disconnect button is the only way out of this non-cancelable dialog. It stops Telmevo
	 * and then clears the connected state and the dialog.
	 */
	private void showConnectedDialog(){
		if(dialog == null){
			// custom dialog for tweedle for using black theme
			dialog = new Dialog(_context, android.R.style.Theme_Black_NoTitleBar);
		    dialog.setContentView(R.layout.telmevo);
		    dialog.setCancelable(false);
		    dialog.findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		LogoutUtil.telmevoStop(_context);
		    		removePCFConnectedSplash();
		    	}
		    });
		    dialog.show();
		}
	}
	
	/**
	 * overSpeed is reset even when no dialog exists, so any caller also clears the speed episode.
	 */
	private void removeLockoutDialog(){

		if(dialog != null){
			dialog.dismiss();
			dialog= null;
		}
		overSpeed = false;
	}
	
	/**
	 * Updates are requested every 3000 ms with no minimum distance, and only once while listening
	 * is true.
	 */
	public void resumeSpeedLock() {
		Log.d("SpeedLock", "resumeSpeedLock()");

				if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				Log.d("SpeedLock", "resumeSpeedLock() - gps ENABLED");
				if(!listening){
					Log.d("SpeedLock", "resumeSpeedLock() - requesting updates");
					// A lockout in progress is kept; otherwise any leftover dialog is cleared
					// before updates begin.
					if(!overSpeed){
						removeLockoutDialog();
					}
					listening = true;
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
				}
			  } else if(telmevoConnected){
				// Removing before posting keeps only one poll queued when resume runs repeatedly.
				gpsHandler.removeCallbacks(gpsCheckRunner);
				gpsHandler.postDelayed(gpsCheckRunner, 10000);
			  }
		
	}
	/**
	 * Cancels the GPS poll before unregistering, so no check runs while the screen is in the
	 * background.
	 */
	public void pauseSpeedLock() {
		Log.d("SpeedLock", "pauseSpeedLock()");

			// The dialog is cleared only when GPS is enabled at pause
			// time.
			gpsHandler.removeCallbacks(gpsCheckRunner);
			if(listening){
				Log.d("SpeedLock", "pauseSpeedLock() - removing listener");
				listening = false;
				locationManager.removeUpdates(locationListener);
			}
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					Log.d("SpeedLock", "pauseSpeedLock() - gps enabled");
				
				removeLockoutDialog();
			}
		
	}
	
	/**
	 * Both branches end with the dialog removed: with GPS on, refreshScreen takes its
	 * not-connected branch.
	 */
	public void removePCFConnectedSplash(){
		Log.d("SpeedLock", "removePCFConnectedSplash()");

		telmevoConnected = false;
		gpsHandler.removeCallbacks(gpsCheckRunner);

		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				Log.d("SpeedLock", "removePCFConnectedSplash() - removing dialog");
			removeLockoutDialog();
		} else {
			// With telmevoConnected now false, refreshScreen always removes the dialog.
			refreshScreen();
		}
	}
	
	/**
	 * Pairs with removePCFConnectedSplash; together they switch the speed checks on and off
	 * through telmevoConnected.
	 */
	public void showPCFConnectedSplash(){
		Log.d("SpeedLock", "showPCFConnectedSplash()");

			// Set before the GPS check so refreshScreen and the listener treat the connection as
			// active.
			telmevoConnected = true;

			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				Log.d("SpeedLock", "showPCFConnectedSplash() - GPS disabled - showing Splash");
			showConnectedDialog();
			
			//start timer to check for gps status
			gpsHandler.postDelayed(gpsCheckRunner, 10000);
		       
		    } else {
		    	refreshScreen();
		    }
	}
	
}
