/*
 * Runs the signed-in home screen: help, contact and settings buttons, a Telmevo status button, and
 * upkeep of the OAuth session. onCreate builds the views, Bluetooth status, speed lock and wake
 * lock. onResume checks the login flag, registers the status broadcast receiver and starts a token
 * refresh when expiry is near; onPause undoes the registration and the wake lock. The summary
 * status and received broadcasts set the icon level and switch between telmevoConnected and
 * telmevoNotConnected, which hold or free the wake lock and the speed-lock splash. The refresh
 * task falls back to a relogin task on failure and goes on to a Telmevo token reset on success,
 * while all three share the single progress dialog in _progDialog.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.Oauth;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.LogoutUtil;
import com.obdaren.UconnectAccess.util.ResponseObject;
import com.evdaro.telmevo.UconnectAccess.PCFConnectionClass;

import org.json.JSONObject;

/**
 * Screen shown after sign-in; it stays alive in the background because back only moves the task
 * away.
 */
public class SecondaryUserActivity extends Activity{
	/**
	 * Settings and Logout are both the menu item ids added in onCreateOptionsMenu and the case
	 * labels matched in onOptionsItemSelected.
	 */
	final static private int Settings = 0;
	final static private int Logout = 1;
	/**
	 * Id passed to showProgressDialog to pick the session-timed-out message instead of the generic
	 * wait text.
	 */
	public static final int PROGRESS_SESSION_TIMED_OUT_DIALOG = 5;

	Context _context;

	/**
	 * Extras with "make" set to "no", attached to every child activity this screen starts.
	 */
	Bundle bundleExtras;
	/**
	 * Single progress dialog, created lazily by getProgressDialog and reused by every task that
	 * shows or dismisses progress.
	 */
	ProgressDialog _progDialog;
	BluetoothStatus bluetoothstatus;
	SpeedLock speedLock;
	/**
	 * Created in onCreate, acquired only by telmevoConnected, and released by telmevoNotConnected
	 * and onPause.
	 */
	PowerManager.WakeLock wakeLock;
	Button telmevo;
	/**
	 * Non-null exactly while the receiver is believed registered; onResume registers only when it
	 * is null, and each unregister path sets it back to null.
	 */
	private TelmevoResponseReceiver _twMsgReceiver;
	ImageView tweddleimage =null;
	
	Drawable[] telmevoStatusDrawables = new Drawable[4];
	/**
	 * Compound drawable on the Telmevo button; its level is set to the summary status (0 to 4) or
	 * to a level picked in TelmevoResponseReceiver.
	 */
	Drawable telmevoStatusIcon = null; 
	
	/**
	 * At most one refresh task runs at a time: onResume creates a new one only when this is null
	 * or FINISHED, and cancelSecondaryAsyncs cancels both tasks.
	 */
	private OauthRefreshTokenTask _oauthRefreshObj = null;
	private OauthReloginTask mOauthReloginTaskObj = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/** Called when the activity is first created. */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.secondary_user);
		// Kept so anonymous listeners and inner tasks can pass an activity context to LoginUtil
		// and TelmevoStatus.
		_context = this;

		bluetoothstatus = new BluetoothStatus(this); 
		// Bluetooth status watching starts here and is stopped only in onDestroy.
		bluetoothstatus.checkBluetoothStatus();
		
		tweddleimage = (ImageView) findViewById(R.id.tweddleimage); 
		
		// onResume reads this flag with a default of false and finishes the screen when it is not
		// true.
		LoginUtil.editPref(this, "isUserLogin", true);
		
		this.bundleExtras = new Bundle();
		this.bundleExtras.putString("make", "no");

		final ImageButton contactus = (ImageButton)findViewById(R.id.contactus);
		contactus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View src) {
				Intent intent = new Intent(SecondaryUserActivity.this, ContactUs.class);
				intent.putExtras(bundleExtras);
				// Request codes 2 and 3 (and 1 for settings) are not checked in onActivityResult;
				// only the result code matters.
				startActivityForResult(intent, 2);
			}
		});

		final ImageButton help = (ImageButton)findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View src) {
				Intent intent = new Intent(SecondaryUserActivity.this, HelpActivity.class);
				intent.putExtras(bundleExtras);
				startActivityForResult(intent, 3);
			}	  
		});


		telmevo = (Button)findViewById(R.id.Telmevo); 
		
		// setup the icons and initial status
		telmevoStatusIcon = getResources().getDrawable(R.drawable.telmevo_status);
		telmevoStatusIcon.setBounds(0,0,32,32);
		telmevo.setCompoundDrawablesWithIntrinsicBounds(null,null,telmevoStatusIcon,null);
		
		// Add wakelock to lock the device from sleep. This will be released on disconnect from PC
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A screen-dim wake lock keeps the screen on, dimmed, while held; creating it does not
		// acquire it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Power Lock Tag");
		
		// Set up the speedlock
		speedLock = new SpeedLock(this);
		speedLock.setupSpeedLock();
		
		// Set up the Telmevo listener to show the associated status
		if (LoginUtil.getPreferenceValuBool(this,"enabledAutoConnect", Config.isTweedleEnable)) {
			telmevo.setVisibility(View.VISIBLE);
			telmevo.setPadding(82, 0, 60, 0);
			
			telmevo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View Src) {
					String vmStatus = ""; 
					Resources r = getResources();
					
					// Builds the dialog text from the summary status plus a shared suffix; for
					// example status 1 gives the Bluetooth-off text followed by the
					// select-vehicles text. Any value outside 0 to 4 leaves vmStatus empty, so the
					// dialog shows no message.
					switch(TelmevoStatus.getPcfSummaryStatus(_context)) {
					case 0: // ready
							vmStatus = r.getString(R.string.vmReadyMsg) + r.getString(R.string.vmSelectVehiclesMsg);
							break;
					case 1: // bluetooth off
							vmStatus = r.getString(R.string.vmBluetoothOffMsg) + r.getString(R.string.vmSelectVehiclesMsg);
							break;
					case 2: // not signed in
							vmStatus = r.getString(R.string.vmNoSigninMsg) + r.getString(R.string.vmSelectVehiclesMsg);
							break;
					case 3: // network unavailable
							vmStatus = r.getString(R.string.vmNetworkUnavailableMsg) + r.getString(R.string.vmSelectVehiclesMsg);
							break;
					case 4: // providing data
							vmStatus = r.getString(R.string.vmProvidingDataMsg) + r.getString(R.string.vmSelectVehiclesMsg);
							break;
				}
				alertbox("Via Mobile Status", vmStatus);
				// Re-reads the status after showing the dialog, so the icon and the wake lock
				// follow the latest value.
				updateTelmevoStatusIcon();
				} // end onClick
			});
			// The first sync sets the icon and may already acquire the wake lock if the status is
			// 4.
			updateTelmevoStatusIcon();
		} else {
			telmevo.setVisibility(View.GONE);
		}		
	}

	// Called when the activity comes to the foreground.
	public void onResume() {
		super.onResume();
		// A missing flag counts as logged out, which leads to the finish branch below.
		boolean isLogin = LoginUtil.getPreferenceValuBool(this, "isUserLogin", false);
		Log.d("SecondaryUserActivity", "onResume Logged in: "+isLogin);
		if(isLogin) {
			if(tweddleimage!=null) {
				Log.d("SecondaryUserActivity", "tweddleimage.requestFocus:"+tweddleimage.requestFocus());
				tweddleimage.requestFocus();
			}
		
			// Show/Hide Telmevo button based on auto-connect setting
			if (Config.isTweedleEnable==true && LoginUtil.getPreferenceValuBool(this,"enabledAutoConnect",Config.isTweedleEnable)) {
				telmevo.setVisibility(View.VISIBLE);
				telmevo.setPadding(82, 0, 60, 0);
				// The listener is replaced on each resume with the same status dialog logic used
				// in onCreate.
				telmevo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View Src) {
						String vmStatus = ""; 
						Resources r = getResources();
						
						switch(TelmevoStatus.getPcfSummaryStatus(_context)) {
						case 0: // ready
								vmStatus = r.getString(R.string.vmReadyMsg) + r.getString(R.string.vmSelectVehiclesMsg);
								break;
						case 1: // bluetooth off
								vmStatus = r.getString(R.string.vmBluetoothOffMsg) + r.getString(R.string.vmSelectVehiclesMsg);
								break;
						case 2: // not signed in
								vmStatus = r.getString(R.string.vmNoSigninMsg) + r.getString(R.string.vmSelectVehiclesMsg);
								break;
						case 3: // network unavailable
								vmStatus = r.getString(R.string.vmNetworkUnavailableMsg) + r.getString(R.string.vmSelectVehiclesMsg);
								break;
						case 4: // providing data
								vmStatus = r.getString(R.string.vmProvidingDataMsg) + r.getString(R.string.vmSelectVehiclesMsg);
								break;
					}
					alertbox("Via Mobile Status", vmStatus);
					updateTelmevoStatusIcon();
				}
				});
				updateTelmevoStatusIcon();
				
				// The null check prevents a second registration when onResume runs without an
				// onPause in between; the filter matches action "TelmevoStatus" with the default
				// category.
				if(_twMsgReceiver==null) {
                     _twMsgReceiver = new TelmevoResponseReceiver();
                     final IntentFilter filternew = new IntentFilter(TelmevoResponseReceiver.ACTION_RESP);
                     filternew.addCategory(Intent.CATEGORY_DEFAULT);
                     registerReceiver(_twMsgReceiver, filternew);
			    }
			} else {
				telmevo.setVisibility(View.GONE);
				if(_twMsgReceiver!=null) {
					// unregisterReceiver throws if the receiver is not registered; the exception
					// is logged and the field then stays non-null.
					try {
						unregisterReceiver(_twMsgReceiver); 
						_twMsgReceiver = null;
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			
		} else {
			if(_twMsgReceiver!=null) {
				try {
					unregisterReceiver(_twMsgReceiver); 
					_twMsgReceiver = null; 
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Returning here skips resuming the speed lock and the token check for a screen that
			// is closing.
			this.finish();
			return;
		}
		speedLock.resumeSpeedLock();
		
		// Check for token expiration 
		int expiryTime = LoginUtil.getTokenExpiryTime(_context);
		// Values at or below 60, including zero and negative ones, trigger a refresh; for example
		// 45 refreshes and 61 does not.
		if (expiryTime <= 60) {
			// A task that has not yet FINISHED blocks a new one, so repeated resumes during a
			// refresh start no duplicate.
			if(_oauthRefreshObj==null || _oauthRefreshObj.getStatus().equals(AsyncTask.Status.FINISHED)) {
				// The dialog is shown before the task starts and is dismissed later by the refresh
				// result handling or by AsyncTelmevoResetAccessToken.
				showProgressDialog(PROGRESS_SESSION_TIMED_OUT_DIALOG);
				_oauthRefreshObj = new OauthRefreshTokenTask();
				_oauthRefreshObj.execute();
			}			
		}
	}

	// Called when activity is put in background to free system resources
	public void onPause() {
		super.onPause();
		Log.d("SecondaryUserActivity", "onPause()");
		// Broadcasts are not received while paused; onResume re-registers and also recomputes the
		// icon from the summary status.
		if(_twMsgReceiver!=null) {
			try{
				unregisterReceiver(_twMsgReceiver);
				_twMsgReceiver = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Releasing here lets the screen sleep while in the background; the lock is taken again
		// only when a later status update reports a connection.
		if(wakeLock.isHeld()) {
			wakeLock.release();
		}
		speedLock.pauseSpeedLock();
	}


	public void onDestroy() {
		super.onDestroy();
		Log.d("SecondaryUserActivity", "onDestroy()");
		bluetoothstatus.stopBluetoothStatus();
	}
	
	/**
	 * Wake locks are reference counted by default, so acquiring only when not held keeps at most
	 * one hold, and one release in telmevoNotConnected frees it.
	 */
	private void telmevoConnected() {
		// If we are connecting or connected, make sure we have the wakelock and speedlock
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();		
		}
		// The splash is shown on each connected update, even when the wake lock was already held.
		speedLock.showPCFConnectedSplash(); 
	}	

	private void telmevoNotConnected() {
		// If we are disconnecting or disconnected, release the wakelock and speedlock
		if(wakeLock.isHeld()==true) {
			wakeLock.release();
		}
		speedLock.removePCFConnectedSplash();
	}
	
	/**
	 * Reads the summary status, sets it as the icon level, and treats only 4 as connected. For
	 * example status 2 sets level 2, releases any held wake lock and removes the splash.
	 */
	private void updateTelmevoStatusIcon() {
		// Update the Telmevo status icon from the current summary status
		int pcfStatus = TelmevoStatus.getPcfSummaryStatus(_context);
		telmevoStatusIcon.setLevel(pcfStatus);
		if (pcfStatus == 4) // providing data
			telmevoConnected();
		else 
			telmevoNotConnected();
	}	
	
	/**
	 * Shows a dialog that cannot be cancelled, with an OK button that only closes it. Tasks call
	 * this after background work, and any exception while building or showing it is logged instead
	 * of thrown.
	 */
	public void alertbox(String title, String messagedisplay)
    {
		try {
    	new AlertDialog.Builder(this)
		.setMessage(messagedisplay)
		.setTitle(title)
		.setCancelable(false)
		.setNeutralButton(android.R.string.ok,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton){}
		})
		.show();
		} catch (Exception e) {
			Log.d("Exception", "No context");
		}
	}

	// This block of code is related to option menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0 with order 1 and 2 puts Settings before Logout.
		menu.add(0, Settings, 1, "Settings");
		menu.add(0, Logout, 2, "Logout");	 
		return super.onCreateOptionsMenu(menu);

	}
	/**
	 * Unknown ids return false so the framework can handle the item; both known ids return true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		// Handle item selection
		switch (item.getItemId()) {
			case Settings:
			{
				Intent i = new Intent(this, SettingsPage.class);  
				i.putExtras(this.bundleExtras);
				startActivityForResult(i, 1);		 
				break;
			}
			case Logout:
			{
				showLogoutAlertBox(getResources().getString(R.string.logoutMessage));				
			break;
			}
	
		default:
			retValue = false;
		}

	return retValue;	
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			  
		// Any RESULT_OK from a started activity closes this screen, and result 2 (logout asked for
		// in settings, contact us or help) logs out; the request code is not checked.
		if(resultCode == RESULT_OK) {
			this.finish();
		} else if (resultCode == Constants.RESULT_LOGOUT) {
			logout();
		}
	}
	/**
	 * OK runs the full logout and Cancel only closes the dialog.
	 */
	public void showLogoutAlertBox(String msg) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		alert_box.setTitle(R.string.logoutTitle);
		alert_box.setIcon(android.R.drawable.ic_dialog_alert);
		alert_box.setMessage(msg);
		alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			logout();
		}
	});
    alert_box.setNegativeButton("Cancel" , new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int which) {  
		}  
	}); 
	alert_box.show();
  }
	
	public void onBackPressed() {
		Log.d("MoveTaskToBack", "BackPressed");
		// The task goes to the background instead of finishing, so this activity stays in place;
		// onPause has already released its wake lock and paused the speed lock.
		moveTaskToBack(true);	 
	}

	/*************************************************************************************
	* Function for logout 
	***************************************************************************************/
	private void logout() {
		// The wake lock and splash are cleared and the speed lock paused first, so nothing stays
		// held once the screen finishes.
		telmevoNotConnected();
		speedLock.pauseSpeedLock();
		
		// Cancelling with interruption means the refresh and relogin tasks do not reach
		// onPostExecute, so they cannot start a relogin or show alerts after logout.
		cancelSecondaryAsyncs();
	  // The token is read before LogoutUtil.logout runs, so the revoke request uses the token that
	  // was current at logout.
	  String token = LoginUtil.getOauthAccessToken(this);
	  OauthRevokeApiTask oAuthRevokeApiTask = new OauthRevokeApiTask();
	  oAuthRevokeApiTask.execute(token);
	  LogoutUtil.logout(SecondaryUserActivity.this);	  
	  // The revoke task keeps running after finish, and its onPostExecute still uses this activity
	  // as its context.
	  this.finish();	  
	  
	}
	


	/*************************************************************************************
	* Function to dismiss the progress dialog
	***************************************************************************************/
	public void dismissProgressDialog() {

		// Safe to call when no dialog was ever created or when it is already hidden; the refresh
		// path may call it more than once.
		if(_progDialog !=null) {

			if(_progDialog.isShowing()){
				_progDialog.dismiss();
			}

		}
	}
  	/*************************************************************************************
  	* Function to show progress dialog
  	***************************************************************************************/  
  	 public Dialog showProgressDialog(int id) {
	 	// Reuses the one shared dialog. If it is already showing, its message is left unchanged
	 	// and it is not shown a second time.
	 	_progDialog =  getProgressDialog();
	 	if(!_progDialog.isShowing()) {
	 		 _progDialog.setIndeterminate(true);
	 		 _progDialog.setCancelable(false);
	 		 switch(id) {
	 		 	// Id 5 gives the session-timed-out text; any other id gives the generic wait
	 		 	// message.
	 		 	case	PROGRESS_SESSION_TIMED_OUT_DIALOG:
					_progDialog.setMessage(getResources().getString(R.string.sessionTimedOutMessage));
					break;
					default:
					_progDialog.setMessage("Please wait...");
					break;
	 		 }
	
	 		 _progDialog.show();
	 	}
	 	return _progDialog;
	 }
	 
	/*************************************************************************************
	* Function to get Progress Dialog instance(If Null then create New instance
	***************************************************************************************/
	 public ProgressDialog getProgressDialog() {

		// Lazy creation keeps a single instance for the activity's lifetime.
		if(_progDialog ==null) {
		    _progDialog = new ProgressDialog(this);
	  	}
		return _progDialog;
	}
	 
	/*************************************************************************************
	 * Function to cancel the Asynctask
	 ***************************************************************************************/
	 public void cancelSecondaryAsyncs() {
		// The isCancelled check skips tasks already cancelled; calling cancel on a finished task
		// only returns false.
		if(_oauthRefreshObj!=null && !_oauthRefreshObj.isCancelled()) {
			_oauthRefreshObj.cancel(true);
			Log.d("Cancelled Task", "_oauthRefreshObj");
		}
		if(mOauthReloginTaskObj!=null && !mOauthReloginTaskObj.isCancelled()) {
			mOauthReloginTaskObj.cancel(true);
			Log.d("Cancelled Task", "mOauthReloginTaskObj");
		}
	 }

/*************************************************************************************
  * Async task to make telmevo reset access token call
***************************************************************************************/
	private class AsyncTelmevoResetAccessToken extends AsyncTask<Void, Void, Integer> {
	    /**
	     * Starts the Telmevo connection again with the stored token after a refresh or relogin,
	     * and ends the progress that the refresh path left showing.
	     */
	    private PCFConnectionClass mPcfobj = new PCFConnectionClass();
	    public int  responsecode;
	    public boolean mActive = true;  
	    @Override
	    protected Integer doInBackground(Void... arg0) {
	    	Log.d("SecondaryUserActivity", "asyncTelmevoSetAccessToken.doInBackground()");
	        responsecode = mPcfobj.initiateConnection(SecondaryUserActivity.this._context);
	        return responsecode;
	    }
	   
	    @Override
	    protected void onPostExecute(Integer obj) {
	        if(mActive) {
	            SecondaryUserActivity.this.dismissProgressDialog();
	
	            // Only 200 counts as success; any other code, including values for network
	            // failure, shows the vehicle-data-service error dialog.
	            if(responsecode==200) { 
	            	Log.d("SecondaryUserActivity", "AsyncTelmevoResetAccessToken.onPostExecute() success");
	            } else {
	            	Log.d("SecondaryUserActivity", "AsyncTelmevoResetAccessToken.onPostExecute() Telmevo "
	            			+ " failed with responsecode: "+responsecode );		            	
	            	String errorMsg = SecondaryUserActivity.this.getResources().getString(R.string.ErrorVehicleDataServiceMessage);
					alertbox("Via Mobile Refresh Failed", errorMsg);
	            }
	        }
	    }
	}
	
	/*************************************************************************************
	* Task to make an Oauth refresh token call.  Perform automatically if the token expires
	***************************************************************************************/
	   private class OauthRefreshTokenTask extends AsyncTask<Void, Void, JSONObject> {
	       /**
	        * Refreshes the access token in the background. In onPostExecute a null result leads to
	        * relogin when online, or else to a network alert. With a result, 200 stores the token,
	        * 400 reports bad credentials, and other codes lead to relogin when online.
	        */
	       public JSONObject oauthresponse;
	       public boolean mActive = true;
	       @Override
	       protected JSONObject doInBackground(Void... arg0) {
	    	   Log.d("SecondaryUserActivity", "OauthRefreshTokenTask()");
	           Oauth oauthobj = new Oauth(SecondaryUserActivity.this);
	           oauthresponse = oauthobj.oauthRefreshingTokenConnection(SecondaryUserActivity.this);
	           return oauthresponse;

	       }

	       @Override
	       protected void onPostExecute(JSONObject obj) {
	          if(mActive) {
	              if (obj!=null){
			    	// The response code comes from LoginUtil, not from the returned JSON.
			    	int responsecodevalue = LoginUtil.getOauthResponseCode(SecondaryUserActivity.this);  

	            	  // Only a 200 stores the new token and the refresh time. When Telmevo is
	            	  // enabled the progress dialog stays up until AsyncTelmevoResetAccessToken
	            	  // finishes, because that task dismisses it.
	            	  if (responsecodevalue == 200){
	            		  LoginUtil.getOauthAccessExpiryTime(SecondaryUserActivity.this);
	            		  // The current wall-clock time is stored as the refresh moment, together
	            		  // with the new token.
	            		  LoginUtil.setSystemOauthExpiryTime(SecondaryUserActivity.this, System.currentTimeMillis());
					      LoginUtil.setOauthToken(SecondaryUserActivity.this, obj);

					      if (Config.isTweedleEnable) {
					    	  Log.d("SecondaryUserActivity", "Resetting Telmevo Access Token");					      
					    	  AsyncTelmevoResetAccessToken mResetAccessToken = new AsyncTelmevoResetAccessToken();
					          mResetAccessToken.execute();
					      } else {
					    	  SecondaryUserActivity.this.dismissProgressDialog();
					      }
				      } else {
				    	  SecondaryUserActivity.this.dismissProgressDialog();
		            	  if(LoginUtil.isOnline(_context)){
		            		  // A 400 is reported as wrong credentials with no relogin; every
		            		  // other failing code tries a full relogin.
		            		  if(responsecodevalue == 400) {
		            			  alertbox(getResources().getString(R.string.ErrorTitleAuth), getResources().getString(R.string.incorrectUserPwMessage));
		            		  } else {
								// The relogin task shows no progress, so the dismiss that follows
								// ends the timed-out dialog.
								Oauth oauthobj = new Oauth(getApplicationContext());
								mOauthReloginTaskObj = new OauthReloginTask(oauthobj);
								mOauthReloginTaskObj.execute();
		            		  }
		            	  } else {
		            		  alertbox(getResources().getString(R.string.ErrorTitleNetwork),getResources().getString(R.string.NoInternetMessage));
		            	  }
				    	  SecondaryUserActivity.this.dismissProgressDialog();
					  }
	              } else {
	            	  if(LoginUtil.isOnline(_context)){
	            		  Oauth oauthobj = new Oauth(getApplicationContext());
	            		  mOauthReloginTaskObj = new OauthReloginTask(oauthobj);
	            		  mOauthReloginTaskObj.execute();
	            	  } else {
	            		  alertbox(getResources().getString(R.string.ErrorTitleNetwork),getResources().getString(R.string.NoInternetMessage));
	            	  }
	            	  SecondaryUserActivity.this.dismissProgressDialog();
		          }
	          }
	       }

	   }
	   
	   
	   /*************************************************************************************
	   * Task to make an Oauth Relogin call, performed when the token refresh fails
	   ***************************************************************************************/
	   private class OauthReloginTask extends AsyncTask<Void, Void, JSONObject> {
	       /**
	        * Logs in again against the server address from Config. A null result removes managed
	        * dialog 0 and alerts by code: 400 gives a validation error, 403 an account lockout,
	        * and others a server error, or a network alert when offline. A non-null result stores
	        * the token only on 200.
	        */
	       public JSONObject jObjectResult;
	       private Oauth mOauthObj;
	       public boolean mActive = true;
	      
	       public OauthReloginTask(Oauth oauthobj) {
	           this.mOauthObj = oauthobj;
	       }
	
	       @Override
	       protected JSONObject doInBackground(Void... arg0) {
	    	   Log.d("SecondaryUserActivity", "OauthReloginTask()");
	           // Uses the Oauth instance supplied by the caller, which is built on the application
	           // context.
	           jObjectResult = mOauthObj.oauthInitiateConnection(SecondaryUserActivity.this, Config.getOauthServerAddress());
	           return jObjectResult;
	       }

	       @Override
	       protected void onPostExecute(JSONObject jSONobj) {
	    	   if(mActive) {
		           int responsecode = LoginUtil.getOauthResponseCode(SecondaryUserActivity.this);  
		           if (jSONobj!=null)
		           {
		               if (responsecode == 200)
		               {
		            	   Log.d("SecondaryUserActivity", "Oauth result received");
		            	   LoginUtil.setOauthToken(SecondaryUserActivity.this, jSONobj);			   
		            	   LoginUtil.setSystemOauthExpiryTime(SecondaryUserActivity.this, System.currentTimeMillis());
		            	   
		            	   // The Telmevo reset runs only after a successful relogin and only when
		            	   // Config.isTweedleEnable is true.
		            	   if (Config.isTweedleEnable) {
						    	  Log.d("SecondaryUserActivity", "Resetting Telmevo Access Token");					      
						    	  AsyncTelmevoResetAccessToken mResetAccessToken = new AsyncTelmevoResetAccessToken();
						          mResetAccessToken.execute();
						      }
		               }
		           }
		          else
	               {
	            	   SecondaryUserActivity.this.removeDialog(0);
	            	   if(LoginUtil.isOnline(_context)){
	            		   if(responsecode == 400)
	            		   {
	            			   alertbox("Login Error" , getResources().getString(R.string.reloginValidationError));
	            		   } else if(responsecode == 403) {
	            			   alertbox(getResources().getString(R.string.AcctLockout),getResources().getString(R.string.accountLockoutForHourMessage));
	            		   } else {
	            			   alertbox(getResources().getString(R.string.ErrorTitleServer),getResources().getString(R.string.ErrorAttemptingOauthMessage));
	            		   }	   
	            	   } else {
	            		   alertbox(getResources().getString(R.string.ErrorTitleNetwork),getResources().getString(R.string.NoInternetMessage));
	            	   }
	               }   
	    	   }
	       }
	   }
	   

	   /**
	    * Revokes the token passed as the first execute argument; only a 200 response clears the
	    * stored OAuth token, and other results are only logged.
	    */
	   private class OauthRevokeApiTask extends AsyncTask<String, Void, ResponseObject> 
	   {
		   @Override
		   protected ResponseObject doInBackground(String... arg0)
		   {
			 Log.d("SecondaryUserActivity", "OauthRevokeApiTask.doInBackground() context:" + SecondaryUserActivity.this.toString());
	   	     // Exactly one argument is expected; logout passes the token it read before logging
	   	     // out.
	   	     String token = arg0[0];
	   	     Oauth oauth= new Oauth(SecondaryUserActivity.this);
	   	     ResponseObject responseObject = oauth.oauthRevokeApiConnection(token);
			 return responseObject;
		   }
		   
	   	   @Override
	   	   protected void onPostExecute(ResponseObject responseObject) 
	   	   {
	   		  if(responseObject!=null){ 	     
		   		int responsecode = responseObject.responsecode; 
		   		if(responsecode == 200)
		   		{
		   			//Delete the sharedpreference	
		   			LoginUtil.resetOauthToken(SecondaryUserActivity.this);
		   		}	
		   		else
		   		{
		   			 try {
		   	               Log.e("OauthRevokeApiTask", "response code:" + responsecode);
		   			 }
		   			 catch(Exception e)
		   			 {
		   	       		 Log.e("OauthRevokeApiTask", "response code:" + responsecode + ", response objectinvalid ");
		   			 }	     
		   		}
	   	      } else {
	   	    	  Log.d("OauthRevokeApiTask", "onPostExecute - error - response object was null");
	   	      }
	   	    		
	   	   }	   	        	    
	   }
	   

		/**
		 * Non-static so it can reach telmevoStatusIcon and the connect and disconnect helpers of
		 * the enclosing activity.
		 */
		public class TelmevoResponseReceiver extends BroadcastReceiver { 
			public static final String ACTION_RESP = "TelmevoStatus"; 
			public static final  String ACTION_CODE="Status"; 
			// Defines for pserver state action
			public static final int listening = 1; 
			public static final int notlistening = 0; 
			public static final int notsignedin = 4; 
			public static final int connected = 2; 
			public static final int disconnected = 3; 
			public static final int nodevice = 5;
			public static final int networkunavailable = 6;
			public static final int networkavailable = 7; 

	    @Override
	    public void onReceive(Context arg0, Intent arg1) {
	    	// A broadcast without the extra reads as 0, which is handled the same as notlistening.
	    	int twStatus = arg1.getIntExtra(ACTION_CODE, 0);
	    	if (telmevoStatusIcon!=null) {
	    		// Maps each broadcast code to an icon level: 2 gives level 4 and acquires the wake
	    		// lock; 3 and 6 give level 3; 5 gives level 1; 1 gives level 0; 0 and 4 give level
	    		// 2. Every case except 2 and 7 releases the wake lock, and codes outside the list
	    		// change nothing.
	    		switch(twStatus) {
	    		case networkavailable:
	    			Log.d("LayoutGenerator", "ResponseReceiver - network available");
	    			// Code 7 recomputes the level from the summary status instead of using a fixed
	    			// value.
	    			updateTelmevoStatusIcon();
	    			break;
	    		case networkunavailable: 
	    			Log.d("LayoutGenerator", "ResponseReceiver - no network available");
	    			telmevoStatusIcon.setLevel(disconnected); 
	    			telmevoNotConnected();
	    			break;
	    		case nodevice:
	    			Log.d("SecondaryUserActivity", "ResponseReceiver - nodevice");
	    			telmevoStatusIcon.setLevel(1);
	    			telmevoNotConnected();
	    			break;
	    		case connected: 
	    			Log.d("SecondaryUserActivity", "ResponseReceiver - connected");
	    			telmevoStatusIcon.setLevel(4); 
	    			telmevoConnected(); 
	    			break; 
	    		case disconnected:
	    			Log.d("SecondaryUserActivity", "ResponseReceiver - disconnected");
	    			telmevoStatusIcon.setLevel(disconnected); 
	    			telmevoNotConnected();
	    			break;
	    		case listening:
	    			Log.d("SecondaryUserActivity", "ResponseReceiver - listening");
	    			telmevoStatusIcon.setLevel(notlistening);
	    			telmevoNotConnected();
	    			break;
	    		case notsignedin:
	    		case notlistening:
	    			Log.d("SecondaryUserActivity", "ResponseReceiver - not listening");
	    			telmevoStatusIcon.setLevel(connected);
	    			telmevoNotConnected();
	    			break;
	    		}
	    	}

	    }
	}

}
