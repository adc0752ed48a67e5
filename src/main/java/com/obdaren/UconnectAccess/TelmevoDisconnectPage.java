/*
 * Serves the screen for an active Telmevo session: its button stops Telmevo through LogoutUtil and
 * closes the page, and its options menu offers a confirmed logout or the settings page. Logout
 * starts a background OAuth token revoke, runs LogoutUtil.logout at once without waiting for it,
 * unregisters the finish receiver and closes the page. The finish receiver is registered in
 * onResume and unregistered by logout or onDestroy. A static helper also reports a PCF status code
 * from device, user and link values.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.Oauth;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.LogoutUtil;
import com.obdaren.UconnectAccess.util.ResponseObject;
import com.telmevo.pcf.core.IPcfManager;

import java.net.HttpURLConnection;

/**
 * Page shown during a Telmevo session. It holds a screen-dim wake lock from onCreate to onDestroy,
 * and it closes when a "TelmevoResponse" broadcast arrives.
 */
public class TelmevoDisconnectPage extends Activity{
	
	/**
	 * Created and registered in onResume; kept so logout and onDestroy can unregister it.
	 */
	private TelmevoFinishResponseReceiver _twFinishMsgReceiver;
	
	PowerManager.WakeLock wl;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android throws because the window features are
        // already fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.telmevo);
		
		final Button button = (Button) findViewById(R.id.disconnect);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Telmevo is stopped before finish(), so onDestroy then releases the wake lock and
				// the receiver.
				LogoutUtil.telmevoStop(TelmevoDisconnectPage.this);
				finish();
			}
		});
		
		    PowerManager pm =  (PowerManager)getSystemService(Context.POWER_SERVICE);
		    // A dim lock keeps the screen on but dimmed while the page lives; the tag only labels
		    // the lock.
		    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Power Lock Tag");
		    wl.acquire();

		
	}
	
	/**
	 * Same decision ladder as TelmevoStatus.getPcfSummaryStatus but with no network check, so it
	 * never returns 3. The tests run in order, so device 0, user 1, link 3 gives 4, not 1.
	 */
	public static int DEPRECATED_getPcfSummaryStatus(Context context) {
		
		// 2 is the "unknown" code, returned whenever no branch below matches.
		int status = 2;
		
		IPcfManager pcf = LoginUtil.getPcfManager(context);
		
		if (pcf != null) {
			
			// Get PCF information
			int device = pcf.getCurrentDeviceType();
			int user = pcf.getUserStatus();
			int link = pcf.getPcfLinkStatus();
			
			Log.d("Telmevo status", "Device: " + device + " User: " + user + " Link: " + link);
			
			if ((device == 1) && 
				 (link == 1) && 
				 (user == 1)) {
				status = 0; // connected
			} 
			else if ((user == 1) && (link == 3)) {
				
				status = 4; // signed in and link is up: connected
			}
			else if ((device == 0) && (user == 1)) {
				status = 1; // Network service available -disconnected                            
			} 
			else {
				status = 2; //Unknown state                                                           
			}
			
		} else {
			// With no PCF manager, none of the three values can be read.
			status = 2; // status - can't be determined     
		}	
		
		return status;
	}

	@Override
	public void onResume(){
		// Registration is redone on every resume, with a fresh receiver object each time.
		super.onResume();
		
		//Start the receiver
		_twFinishMsgReceiver = new TelmevoFinishResponseReceiver();
		//Create filter to get specific responses 
		IntentFilter filternew = new IntentFilter(TelmevoFinishResponseReceiver.ACTION_RESP);
		//Set category
		filternew.addCategory(Intent.CATEGORY_DEFAULT);
		//Register receiver       
		registerReceiver(_twFinishMsgReceiver, filternew);
	}

	@Override
	public void onPause(){
		super.onPause();
		
	}

	@Override
	public void onDestroy(){
		Log.d("TelmevoDisconnectPage", "onDestroy()");
		super.onDestroy();
		
		// wl is always set, since onCreate acquires it before any later lifecycle call.
		wl.release();
		
		// logout() may already have unregistered the receiver; the catch absorbs the
		// IllegalArgumentException Android throws on a second unregister.
		if (_twFinishMsgReceiver != null) {
		    	try {
		    		unregisterReceiver(_twFinishMsgReceiver);
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
		}
		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.telmevo_disconnect, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean result = true;
        
        // Returning false for unknown items lets the system carry on with its normal menu
        // handling.
        switch (item.getItemId()) {
        case R.id.itemLogout:
        	showLogoutAlertBox(getResources().getString(R.string.logoutMessage));
        	break;
        case R.id.itemSettings:
        	Intent intent = new Intent(this, SettingsPage.class);
        	startActivity(intent);
        	break;
        default:
        	result = false;
        }
        
        return result;
    } 
    
    @Override
    public void onBackPressed() {
    	// Back sends the task to the background instead of finishing, so the page, its receiver
    	// and the wake lock stay alive.
    	moveTaskToBack(true);
    }   
	
  public  void showLogoutAlertBox(String msg) {
    	AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
    	alert_box.setTitle(R.string.logoutTitle);
    	alert_box.setIcon(android.R.drawable.ic_dialog_alert);
    	alert_box.setMessage(msg);
    	// Only OK logs out; Cancel does nothing, and the dialog closes itself.
    	alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			logout();	        	
    		}
    	});    	
    	alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			
    		}
    	});
    	alert_box.show();
    }    
    
    
    // logout
    private void logout() {
    	
    	// get the token and invoke logout
        String token = LoginUtil.getOauthAccessToken(this);
        // The revoke runs in the background; LogoutUtil.logout and finish() below do not wait for
        // it, so the stored token is only reset later, in onPostExecute.
        OauthRevokeApiTask oAuthRevokeApiTask = new OauthRevokeApiTask();  
        oAuthRevokeApiTask.execute(token);     
        LogoutUtil.logout(this);
        
		// Unregistering here means onDestroy's own unregister will fail, and its catch handles
		// that.
		if (_twFinishMsgReceiver != null) {
	    	try {
	    		unregisterReceiver(_twFinishMsgReceiver);
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
		}

		this.finish();
    }
    
	// logout (revoke token) task
    private class OauthRevokeApiTask extends AsyncTask<String, Void, ResponseObject> {
		
    	// params[0] is the access token to revoke
		protected ResponseObject doInBackground(String... params) {
			
			Log.d("TelmevoDisconnectPage", "OauthRevokeApiTask.doInBackground() context:" + TelmevoDisconnectPage.this.toString());
			
			String token = params[0];
			
			Oauth oauth = new Oauth(TelmevoDisconnectPage.this);
			ResponseObject responseObject = oauth.oauthRevokeApiConnection(token);
			
			return responseObject;

		}

		protected void onPostExecute(ResponseObject responseObject) {
			
			// finished accessing the service in the doInBackground() method and running result on UI thread here
			if (responseObject != null) {

				int responsecode = responseObject.responsecode;

				// Only HTTP 200 clears the stored OAuth token; any other code is just logged, so
				// the token stays.
				if (responsecode == HttpURLConnection.HTTP_OK) {
					LoginUtil.resetOauthToken(TelmevoDisconnectPage.this);
					Log.d("OauthRevokeApiTask", "Log out successful");

				} else {
					try {
						Log.e("OauthRevokeApiTask", "response code:" + responsecode);

					} catch (Exception e) {
						Log.e("OauthRevokeApiTask", "response code:" + responsecode + ", response object" + "invalid ");
					}
				}

			} else {
				Log.d("OauthRevokeApiTask", "onPostExecute - error - response object was null");
			}

		}
	}	
    
	//Receiver to finish this activity
	public class TelmevoFinishResponseReceiver extends BroadcastReceiver {
		
		/**
		 * The sender must broadcast exactly this action with the default category to match the
		 * filter set up in onResume.
		 */
		public static final String ACTION_RESP =  "TelmevoResponse";		//Set action for Intent service filter to send correct response back
		
		
		public TelmevoFinishResponseReceiver(){
		}
		

		@Override
		public void onReceive(Context arg0, Intent intent){
			Log.d("TelmevoDisconnectPage", "ResponseReceiver - finishing");
			
			// This is an inner class, so finish() closes the enclosing page and its onDestroy then
			// does the cleanup.
			finish();			
		}
	}

}
