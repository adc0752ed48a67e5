/*
 * Settings screen that shows the make logo, app version, user name, an auto-connect checkbox and a
 * logout action. The "enabledAutoConnect" preference is changed through confirmation dialogs:
 * confirming starts TelmevoService or calls telmevoStop, and Cancel puts both the checkbox and the
 * preference back. Logout, from the link or the menu, only sets RESULT_LOGOUT and finishes, so the
 * calling activity does the rest. A SpeedLock built in onCreate follows the activity's resume and
 * pause.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.Car;
import com.obdaren.UconnectAccess.connection.CarFactory;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.LogoutUtil;
import com.evdaro.telmevo.UconnectAccess.TelmevoService;

public class SettingsPage extends Activity {
	
	/**
	 * Menu.NONE is 0 and Menu.FIRST is 1; these serve as menu item ids and as the switch cases in
	 * onOptionsItemSelected.
	 */
	private static final int Settings = Menu.NONE;
    private static final int Logout = Menu.FIRST;
	TextView txConnection;
	CheckBox enable;
	TextView txLine;
	TextView warningLabel;
	SpeedLock speedLock;
	String make;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingslayout);
		Bundle b = getIntent().getExtras();
		// With no extras the logo is hidden; a make of "no" also hides it, and any other make gets
		// its image from CarFactory.
		if (b != null) {
			make = b.getString("make");
			if (make.equalsIgnoreCase("no")) {
					ImageView logo = (ImageView) findViewById(R.id.logo);
					logo.setVisibility(View.INVISIBLE);
			} else {
				Car cobj = CarFactory.getCarObject(make);
				ImageView logo = (ImageView) findViewById(R.id.logo);
				logo.setBackgroundResource(cobj.getMakeImageSrc());
			}
		} else {
			// The background is set even though the logo is hidden right after, so making it
			// visible would show this image.
			ImageView logo = (ImageView) findViewById(R.id.logo);
			logo.setBackgroundResource(R.drawable.logo_chrysler);
			logo.setVisibility(View.INVISIBLE);
		}
		TextView version = (TextView) findViewById(R.id.VersionValue);
		// If the package lookup fails, the stack trace is printed and the version view keeps its
		// layout text.
		try {
			String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			version.setText(versionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		txConnection = (TextView) findViewById(R.id.autoConnect);
		txLine = (TextView) findViewById(R.id.line3);
		enable = (CheckBox) findViewById(R.id.checkBox);
		warningLabel = (TextView) findViewById(R.id.warningLabel);
		// These views change only when the flag is on; otherwise they keep the visibility set in
		// the layout.
		if(Config.isTweedleEnable)
		{
			txConnection.setVisibility(View.VISIBLE);
			txLine.setVisibility(View.VISIBLE);
			enable.setVisibility(View.VISIBLE);
			warningLabel.setVisibility(View.VISIBLE);	
		}
		// When the preference was never written, the default is Config.isTweedleEnable. This code
		// only ever unchecks the box, so a checked state comes from the layout.
		boolean isEnable = LoginUtil.getPreferenceValuBool(this, "enabledAutoConnect", Config.isTweedleEnable);
		if(!isEnable)
			enable.setChecked(false);
		// A click listener runs after the checkbox has toggled, so isChecked gives the new state.
		// Checking does not write the preference until the dialog is confirmed, but unchecking
		// writes false at once.
		enable.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Perform action on clicks
				if(((CheckBox) v).isChecked())
				{
					startBipAlertBox("", getResources().getString(R.string.autoConnectMsg));
				}
				else
				{
					LoginUtil.editPref(SettingsPage.this, "enabledAutoConnect", false);
					stopBipAlertBox("", getResources().getString(R.string.stopAutoConnectMsg));
				}
			}
		});
		
		TextView username =  (TextView) findViewById(R.id.username);
	    username.setText(LoginUtil.getUserName(this));
	    
	    TextView logout =  (TextView) findViewById(R.id.Logout);
	    logout.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View arg0) {
	        	  showLogoutAlertBox(getResources().getString(R.string.logoutMessage));
	          }
	    });
	  
	    // The object is created and set up here because onResume and onPause use it, and its
	    // resume code needs the location manager that setupSpeedLock fetches.
	    speedLock = new SpeedLock(this);
	    speedLock.setupSpeedLock();

	    if(Config.isTweedleEnable)
	    {
	    	// A status of 4 shows the connected splash; any other value removes it.
	    	if(TelmevoStatus.getPcfSummaryStatus(this) == 4){
	    		speedLock.showPCFConnectedSplash();        		        	
	    	} else {
	    		speedLock.removePCFConnectedSplash();
	    	}	
	    }
	}
	
	public void showLogoutAlertBox( String msg ){
		AlertDialog.Builder alert_box = new AlertDialog.Builder(SettingsPage.this);
		alert_box.setTitle(R.string.logoutTitle);
		alert_box.setIcon(android.R.drawable.ic_dialog_alert);
		alert_box.setMessage(msg);
		alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
        	
            public void onClick(DialogInterface dialog, int which) {
                // Only a result code is returned; the caller reacts to RESULT_LOGOUT after finish.
                setResult(Constants.RESULT_LOGOUT);
	  		    finish(); 
            }
        });
		alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
 			
            // Cancel has no action; the dialog just closes, and the user stays logged in.
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
	  		alert_box.show();
	}
	/**
	 * Items use the Settings and Logout ids, so onOptionsItemSelected can match them. Choosing
	 * Settings is consumed with no action.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, Settings, 1, "Settings");
        menu.add(0, Logout, 2, "Logout");
        return super.onCreateOptionsMenu(menu);
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Settings:
            return true;
        case Logout:
        	showLogoutAlertBox(getResources().getString(R.string.logoutMessage));
        	return true;
		default:
			break;
        }
        return false;
    }
	/**
	 * The dialog can't be cancelled, so the user must pick OK or Cancel. Either choice settles the
	 * checkbox and the preference left open by the click.
	 */
	private void startBipAlertBox(String title,String messagedisplay)
	{
		new AlertDialog.Builder(SettingsPage.this)
		.setMessage(messagedisplay)
		.setTitle(title)
		.setCancelable(false)
		.setNeutralButton(android.R.string.ok,
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			   // With no network, the preference is left unwritten and the box is unchecked, so
			   // the saved state and the view stay the same.
			   if (networkAvailable())
			   {
				   LoginUtil.editPref(SettingsPage.this, "enabledAutoConnect", true);
				   startService(new Intent(SettingsPage.this,TelmevoService.class));
			   }
			   else
			   {
				   enable.setChecked(false);
				   networkAlertBox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessageForVM));
			   }				
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        
	       // Cancel undoes the tick and writes false.
	       public void onClick(DialogInterface dialog, int which) {
	    	   enable.setChecked(false);
	    	   LoginUtil.editPref(SettingsPage.this, "enabledAutoConnect", false);
		   }
		}).show();
	}
	
	/**
	 * The click handler has already written false. Cancel undoes that by re-checking the box and
	 * writing true, so auto-connect stays on.
	 */
	private void stopBipAlertBox(String title,String messagedisplay)
	{
		new AlertDialog.Builder(SettingsPage.this)
		.setMessage(messagedisplay)
		.setTitle(title)
		.setCancelable(false)
		.setNeutralButton(android.R.string.ok,
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				 LoginUtil.editPref(SettingsPage.this, "enabledAutoConnect", false);
				 // The preference is written as false again, then the Telmevo connection is
				 // stopped.
				 LogoutUtil.telmevoStop(SettingsPage.this);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        
	       public void onClick(DialogInterface dialog, int which) {
	    	   enable.setChecked(true);
	    	   LoginUtil.editPref(SettingsPage.this, "enabledAutoConnect", true);
		   }
		}).show();
	}
	/**
	 * A connecting network counts as available. No active network, a null NetworkInfo, returns
	 * false.
	 */
	public boolean networkAvailable() {
		 ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo netInfo = cm.getActiveNetworkInfo();		
		 
		 if (netInfo != null && netInfo.isConnectedOrConnecting())
		 {
			 return true;
		 }
		 return false;
	 }
	
	/**
	 * Any exception while showing the dialog, such as the activity's window no longer being
	 * usable, is logged and swallowed.
	 */
	public void networkAlertBox( String title, String messagedisplay )
	{
		 try{
		 new AlertDialog.Builder(SettingsPage.this)
	        .setMessage(messagedisplay)
	        .setTitle(title)
	        .setCancelable(false)
	        .setNeutralButton(android.R.string.ok,
	                new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int whichButton)
	                    {
	                    }
	                }).show();
		 }catch(Exception e){
			 Log.d("Exception","No context");
		 }
	}
	/**
	 * Resuming registers GPS updates again, or restarts the GPS poll when connected with GPS off.
	 */
	@Override
    public void onResume() {
        super.onResume();
        speedLock.resumeSpeedLock();
    }

    /**
      * Pauses the speed lock while the screen is in the background.
      */
    @Override
    public void onPause() {
        super.onPause();
        speedLock.pauseSpeedLock();
    }
}
