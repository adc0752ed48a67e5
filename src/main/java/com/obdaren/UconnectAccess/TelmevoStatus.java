package com.obdaren.UconnectAccess;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.ViaMobileAppLinkStatus;
import com.obdaren.UconnectAccess.connection.ViaMobileSetupConnection;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.ProgressDialogInterface;
import com.obdaren.UconnectAccess.util.ProgressDialogUtil;
import com.telmevo.pcf.core.IPcfManager;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps a list of status buttons in step with Telmevo status broadcasts and runs the Via Mobile
 * setup when one is tapped. lg and progressDialog stay null if LayoutGenerator.getInstance()
 * returned null here.
 */
public class TelmevoStatus {
	public static final int CONNECTED = 4;

	Context _context;
	private TelmevoResponseReceiver _twMsgReceiver;

	LayoutGenerator lg;
	
	ProgressDialogInterface progressDialog;

	String[][] statusCodes = new String[4][];
	
	private class statusButton {		// Used for storing button info
		View button;
		ImageView tStatusIcon;
		TextView tStatusText;
		Drawable statusDrawable;
	} 
	private Vector<statusButton> buttonVector = new Vector<statusButton>();
	
	//Receiver including status send
 	public class TelmevoResponseReceiver extends BroadcastReceiver   
 	{  
 		public TelmevoResponseReceiver(){
 			
 		}
 		
		public static final String ACTION_RESP =  "TelmevoStatus";		//Set action for Intent service filter to send correct response back
		public static final String ACTION_CODE =  "Status";
		
		public static final int notlistening = 0;
		public static final int listening = 1;
		public static final int connected = 2;
		public static final int disconnected = 3;
		public static final int notsignedin = 4;
		public static final int nodevice = 5;
		public static final int networkunavailable = 6;
		public static final int networkavailable = 7;
		
		
        @Override 
        public void onReceive(Context context, Intent intent)   
        {
        	// Status update is sent in the form: "Status" + int
        	int twStatus = intent.getIntExtra("Status", 0);
        	
        	// Arguments to setTelmevoIconLevels are icon levels and text indexes, not receiver
        	// codes: listening gives level 0, nodevice 1, notlistening and notsignedin 2,
        	// disconnected and networkunavailable 3, connected 4.
        	switch(twStatus){
        		case notlistening:
        			Log.d("LayoutGenerator", "ResponseReceiver - not listening/signed in");
        			
        			setTelmevoIconLevels(2);
        			lg.telmevoNotConnected();

        			break;
        		case listening:
        			Log.d("LayoutGenerator", "ResponseReceiver - listening");
        			
        			setTelmevoIconLevels(notlistening);
        			lg.telmevoNotConnected(); // set connect text
        			
        			break;
        		case networkunavailable:
        			Log.d("LayoutGenerator", "ResponseReceiver - no network");
        			
        			setTelmevoIconLevels(disconnected);
        			lg.telmevoNotConnected();

        			break;
        		case networkavailable:
        			Log.d("LayoutGenerator", "ResponseReceiver - network available");

        			// networkavailable leaves the icon levels as they are.
        			lg.updateTelmevoStatusIcon();

        			break;
        		case connected:
        			Log.d("LayoutGenerator", "ResponseReceiver - connected");
        			
        			setTelmevoIconLevels(notsignedin);
        			lg.telmevoConnected(); // set connected text
        			break;
        		case disconnected:
        			Log.d("LayoutGenerator", "ResponseReceiver - disconnected");
        			
        			setTelmevoIconLevels(3);
        			lg.telmevoNotConnected(); // set connect text
        			break;
        		case notsignedin:
        			Log.d("LayoutGenerator", "ResponseReceiver - not listening/signed in");
        			
        			setTelmevoIconLevels(2);
        			lg.telmevoNotConnected();

        			break;
        		case nodevice:
        			Log.d("LayoutGenerator", "ResponseReceiver - nodevice");
        			
        			setTelmevoIconLevels(1);
        			lg.telmevoNotConnected(); // set connect text
        			break;
        	}
        	    	

        }
    }

	public TelmevoStatus(Context context) {
		
		_context = context;

		if (LayoutGenerator.getInstance() != null) {
			lg = LayoutGenerator.getInstance();
			progressDialog =  new ProgressDialogUtil(lg);
		}
	}
	
	
	/**
	 * Summary code from network state and PCF manager values; the codes are listed below.
	 */
	public static int getPcfSummaryStatus(Context context) {
		
		int status = 2;
		
		// Status 0 = device 1, link 1, user signed in		-connected
		// Status 1 = device 0, user signed in			-disconnected
		// Status 2 = other values					-unknown
		// Status 3 = network not available
		// Status 4 = user signed in, link 3			-connected
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        
        // With no active or connecting network it returns 3 without querying the PCF manager.
        if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()){
			
	    	IPcfManager pcf = LoginUtil.getPcfManager(context);
			if (pcf != null) {
				
				// Get PCF information
				int device = pcf.getCurrentDeviceType();
				int user = pcf.getUserStatus();
				int link = pcf.getPcfLinkStatus();
				
				Log.d("Telmevo status", "Device: " + device + " User: " + user + " Link: " + link);
				
				// The tests run in this order, so device 0, user 1, link 3 gives 4, not 1; device
				// 1, link 1, user 1 gives 0.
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
				status = 2; // status - can't be determined     
			}	
        } else {
        	status = 3;
        }
		
		return status;
	}

	public void addStatusButton(View tb, ImageView tStatusIcon, TextView tStatusText, int bkgRes){
		
		statusButton sb = new statusButton();
		
		sb.button = tb;
		sb.tStatusIcon = tStatusIcon;
		sb.tStatusText = tStatusText;
		// A bkgRes of 0 or less keeps the view's current background.
		if (bkgRes > 0)
			sb.button.setBackgroundResource(bkgRes);
	
		// Every tap starts a new setup task, even while an earlier one is running.
		sb.button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View Src){
				ViaMobileSetupTask vmTask = new ViaMobileSetupTask();
		    	vmTask.execute();
			}
		});
		
		
		buttonVector.add(sb);
		
		
	}
	
	/**
	 * level is applied to every button and indexes lg.telmevoStatusTextIds, so it must be within
	 * that array; each icon must hold a drawable.
	 */
	public void setTelmevoIconLevels(int level){
		
		//Loop through the buttonVector elements
		Enumeration vEnum = buttonVector.elements();
		while(vEnum.hasMoreElements()){
			statusButton sb = (statusButton) vEnum.nextElement();
			sb.tStatusIcon.getDrawable().setLevel(level);
			sb.tStatusText.setText(lg.telmevoStatusTextIds[level]);
		}
	}

	public void setTelmevoButtonVisibility(int val){
		
		//Loop through the buttonVector elements
		Enumeration vEnum = buttonVector.elements();
		while(vEnum.hasMoreElements()){
			statusButton sb = (statusButton) vEnum.nextElement();
			sb.button.setVisibility(val);
		}
	
	}
	
	/**
	 * Non-cancelable, so only OK closes it. Any exception while building or showing is logged and
	 * no dialog appears.
	 */
	public void TelmevoAlertBox(String title, String messagedisplay) {
		try {
			AlertDialog td_alert = new AlertDialog.Builder(_context)
	         
				.setMessage(messagedisplay)
				.setTitle(title)
				.setCancelable(false)
				.setNeutralButton(android.R.string.ok,
	         
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
						} 
				} )
				.show();
		} catch (Exception e) {
			Log.d("Exception", "No context");
		}
			
	}
	
	public void startReceiver(){
		// Registering only when null keeps repeated calls from adding duplicate receivers.
		if(_twMsgReceiver == null){
			
			_twMsgReceiver = new TelmevoResponseReceiver();
			
			//Create filter to get specific responses 
			IntentFilter filternew = new IntentFilter(TelmevoResponseReceiver.ACTION_RESP);   
	        //Set category 
			filternew.addCategory(Intent.CATEGORY_DEFAULT);  
	        //Register receiver       
			_context.registerReceiver(_twMsgReceiver, filternew);
			
		}
	}
	
	public void stopReceiver(){
		if(_twMsgReceiver != null){
			try {
				_context.unregisterReceiver(_twMsgReceiver);
				// Cleared only after a successful unregister; if it throws, the field stays set
				// and startReceiver will not register again.
				_twMsgReceiver = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	
	//Get the app link status codes
	public class ViaMobileAppLinkStatusTask extends AsyncTask<String, Void, String[][]> {

		protected String[][] doInBackground(String... params) {
			
			ViaMobileAppLinkStatus vmObj = new ViaMobileAppLinkStatus();
			
			Log.d("LayoutGenerator: TelmevoStatus", "ViaMobileSetupTask.doInBackground() context:" + lg.toString());
				
			// Overwrites the shared statusCodes field with the latest result, null included.
			statusCodes = vmObj.initiateConnection(_context);
			
			//If status codes returned, start the setup activity and pass these codes
			if(statusCodes != null && statusCodes.length > 0){
		    	Intent vmSetupIntent = new Intent(lg, ViaMobileSetupActivity.class);
				
		    	Bundle bundle = new Bundle();
		    	//Add all values
		    	bundle.putString("PANDORA", statusCodes[0][0]);
		    	bundle.putString("PANDORA_LOGIN", statusCodes[0][1]);
		    	bundle.putString("IHEARTRADIO", statusCodes[1][0]);
		    	bundle.putString("IHEARTRADIO_LOGIN", statusCodes[1][1]);
		    	bundle.putString("AHA", statusCodes[2][0]);
		    	bundle.putString("AHA_LOGIN", statusCodes[2][1]);
		    	bundle.putString("SLACKER", statusCodes[3][0]);
		    	bundle.putString("SLACKER_LOGIN", statusCodes[3][1]);
		    	
		    	vmSetupIntent.putExtras(bundle);
		     	//Start the activity and wait until returned/finished
		    	lg.dismissProgressDialog();
		    	// Request code 4 identifies this launch in the caller's result callback.
		    	lg.startActivityForResult(vmSetupIntent, 4); 

			}
			
	        return statusCodes;
		}
		
		protected void onPostExecute(String[][] codes) {
			
			// finished accessing the service in the doInBackground() method and running result on UI thread here
			
			if(progressDialog != null)
				progressDialog.dismissProgressDialog();
			
			// Only null shows the toast; an empty array just dismisses the dialog.
			if (codes == null) {
				// there was a network issue we give warning that data couldn't be fetched
				Toast.makeText(lg, "Error connecting to server, \n Please try again later..", Toast.LENGTH_SHORT).show();
			}

		}
	}
	

	
	// Execute setup of Via Mobile web service
	public class ViaMobileSetupTask extends AsyncTask<String, Void, Integer> {
		
		
		@Override
		protected void onPreExecute() {
			
			// Dismissed by this task's onPostExecute on failure, or by ViaMobileAppLinkStatusTask
			// after a 200.
			progressDialog.showProgressDialog(-1);
		}

		@Override
		protected Integer doInBackground(String... params) {
			
			
			ViaMobileSetupConnection vmObj = new ViaMobileSetupConnection();
			Log.d("TelmevoStatus", "ViaMobileSetupTask.doInBackground() context:" + lg.toString());
			
			int statusCode = vmObj.initiateConnection(_context);
			
			return statusCode;
		}
		
		// return value from doInBackground() is in the parameter here...
		protected void onPostExecute(Integer result) {
			
			//If setup succeeded, get the status codes...
			if(result == 200){
		    	ViaMobileAppLinkStatusTask vmTask = new ViaMobileAppLinkStatusTask();
		    	vmTask.execute();
			} else {
				Toast.makeText(lg, "Error connecting to server, \n Please try again later..", Toast.LENGTH_SHORT).show();
				progressDialog.dismissProgressDialog();

			}
		}
	}
     
	
}
