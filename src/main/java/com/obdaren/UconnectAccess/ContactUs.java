/*
 * Shows a contact screen whose list entries either place a phone call through a "tel:" URI or, in
 * debug builds, collect the device logs in the background and hand them to an email send. The
 * launching intent must carry extras: "make" picks the logo and is forwarded to the settings
 * screen, and "vin" is used for the vehicle care number and the log message. The options menu
 * opens settings or asks to log out, and a logout result is passed back to the caller through
 * setResult and finish. SpeedLock is set up in onCreate, then paused and resumed with the activity
 * lifecycle.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;
import com.obdaren.UconnectAccess.connection.Car;
import com.obdaren.UconnectAccess.connection.CarFactory;
import com.obdaren.UconnectAccess.connection.MDBDetails;
import com.obdaren.UconnectAccess.pojo.BrandModel;
import com.obdaren.UconnectAccess.util.LogCollector;
import com.obdaren.UconnectAccess.util.LoginUtil;

/**
 * This class represents the contact us screen in Uconnect Access project.
 */

public class ContactUs extends Activity {
	
    /**
     * Menu item ids, used both when the items are added in onCreateOptionsMenu and when they are
     * matched in onOptionsItemSelected.
     */
    private static final int Settings = 0;
    private static final int Logout = 1;
    
	Context context;
	/**
	 * Holds only the "make" value and is attached to the settings intent, so the settings screen
	 * sees the same make.
	 */
	Bundle temp;
	String make;
	SpeedLock speedLock;

	public static final String TEL_URI_PREFIX = "tel:";
	LogCollector collector;
	
	/**
	 * Dialog ids passed to showDialog and dismissDialog; onCreateDialog builds the matching dialog
	 * for each id.
	 */
	public static final int DIALOG_SEND_LOG = 1000;
	protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 1002;
	protected static final int DIALOG_FAILED_TO_COLLECT_LOGS = 1004;
	private static final int DIALOG_REPORT_FORCE_CLOSE = 1006;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_us_layout);
		context = this;
		make = getIntent().getExtras().getString("make");

		temp = new Bundle();
		temp.putString("make", make);

		// Three cases: a null make shows the default Chrysler logo, "no" in any letter case hides
		// the logo, and any other value uses the image of the car object made for that make.
		if (make != null) {
			if (make.equalsIgnoreCase("no")) {
				ImageView logo = (ImageView) findViewById(R.id.logo);
				// INVISIBLE rather than GONE, so the logo keeps its space in the layout.
				logo.setVisibility(View.INVISIBLE);
			} else {
				Car cobj = CarFactory.getCarObject(make);
				ImageView logo = (ImageView) findViewById(R.id.logo);
				logo.setBackgroundResource(cobj.getMakeImageSrc());
			}
		} else {

			ImageView logo = (ImageView) findViewById(R.id.logo);
			logo.setBackgroundResource(R.drawable.logo_chrysler);
		}


        // The array holds four entries in debug builds and three otherwise, and the fourth slot is
        // filled only when debug is on.
        String[] listItems = new String[Config.isDebug ?  4 : 3];

		listItems[0] = getString(R.string.roadsideAssistanceTag);
		listItems[1] = getString(R.string.uconnectCustomerCareTag);
		listItems[2] = getString(R.string.vehicleCareTag);
		if (Config.isDebug) {
			listItems[3] = getString(R.string.sendLog);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.contact_us, R.id.label, listItems);

		final ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setClickable(true);
		
		collector = new LogCollector(context);


		/**
		 * Item clicked listener, it identifies the item clicked, and calls the
		 * corresponding number for each item of the list view
		 * */

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent surf;
				// The tapped entry is identified by comparing its text with the string resources,
				// so the branches do not depend on list order.
				Object obj = listView.getItemAtPosition(position);
				// Starts as the bare prefix, and each branch appends a number, giving a URI like
				// "tel:" followed by the digits.
				String careNumber = TEL_URI_PREFIX;
				if (context.getString(R.string.roadsideAssistanceTag).equals(obj)) {

					try {

						careNumber = TEL_URI_PREFIX
								+ BrandModel
										.getCareNumber(BrandModel.US_ROADSIDE_ASSIST);
						// ACTION_CALL starts the call directly instead of only opening the dialer
						// with the number.
						surf = new Intent(Intent.ACTION_CALL, Uri
								.parse(careNumber));

						startActivity(surf);

					} catch (ActivityNotFoundException activityException) {

						activityException.getStackTrace();

					}

				} else if (context.getString(R.string.uconnectCustomerCareTag)
						.equals(obj)) {
					try {
						careNumber = TEL_URI_PREFIX
								+ BrandModel
										.getCareNumber(BrandModel.US_UCONNECT_CUSTOMER_CARE);
						surf = new Intent(Intent.ACTION_CALL, Uri
								.parse(careNumber));

						startActivity(surf);

					} catch (ActivityNotFoundException activityException) {

						activityException.getStackTrace();

					}
				} else if (context.getString(R.string.vehicleCareTag).equals(obj)) {
					try {
						// The vehicle care number is looked up from the VIN passed by the
						// launching screen, not from a fixed BrandModel constant.
						String vin = getIntent().getExtras().getString("vin");
						careNumber = TEL_URI_PREFIX
								+ MDBDetails.getCareNumberFromVin(context, vin);
						surf = new Intent(Intent.ACTION_CALL, Uri
								.parse(careNumber));
						startActivity(surf);

					} catch (ActivityNotFoundException activityException) {

						activityException.getStackTrace();

					}
				} else if (context.getString(R.string.sendLog).equals(obj)){
					// Log collection runs off the main thread. onPreExecute shows the progress
					// dialog, and onPostExecute always dismisses it before either sending the log
					// or showing the failure dialog.
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							return collector.collect();
						}
						
						@Override
						protected void onPreExecute() {
							showDialog(DIALOG_PROGRESS_COLLECTING_LOG);
						}
						
						@Override
						protected void onPostExecute(Boolean result) {
							dismissDialog(DIALOG_PROGRESS_COLLECTING_LOG);
							if (result) {
								String vin = getIntent().getExtras().getString("vin");
								String username = LoginUtil.getUserName(context);
								// The message body carries the logged-in user name and the VIN on
								// separate lines.
								collector.sendLog("devlogs@mail.example", "Uconnect Access Error Log", "id: " + username + " \nvin: " + vin);
							} else {
								showDialog(DIALOG_FAILED_TO_COLLECT_LOGS);
							}
						}
					}.execute();
				}
			}
		});

		// Must run before onResume and onPause, which call into this object.
		speedLock = new SpeedLock(ContactUs.this);
		speedLock.setupSpeedLock();
		
		if (Config.isTweedleEnable) {
			int pcfStatus = TelmevoStatus.getPcfSummaryStatus(this);
			// The connected splash is shown only when the summary status equals 4; any other
			// status removes it.
			if (pcfStatus == 4) {
				speedLock.showPCFConnectedSplash();
			}
			else{
				speedLock.removePCFConnectedSplash();
			}
		}
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Ids not handled by the switch return null.
    	Dialog dialog = null;
    	switch (id) {
		case DIALOG_FAILED_TO_COLLECT_LOGS:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error")
			.setMessage("Failed to collect logs.")
			.setNegativeButton("OK", null);
			dialog = builder.create();
			break;
		}
		// Both ids share one builder and differ only in the message text; no buttons are added.
		case DIALOG_SEND_LOG:
		case DIALOG_REPORT_FORCE_CLOSE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message;
			if (id == DIALOG_SEND_LOG) {
				message = "Do you want to send me your logs?";
			}
			else {
				message = "It appears this app has been force-closed, do you want to report it to me?";
			}
			builder.setTitle("Warning")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(message);
			dialog = builder.create();
			break;
		}
		case DIALOG_PROGRESS_COLLECTING_LOG:
		{
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("Progress");
			pd.setMessage("Collecting logs...");
			// Indeterminate, because the collector reports no progress while it works.
			pd.setIndeterminate(true);
			dialog = pd;
			break;
		}
		}
    	return dialog;
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(0, Settings, 1, "Settings");
		menu.add(0, Logout, 2, "Logout");

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		// Unrecognized items return false, so the system keeps handling them.
		boolean result = true;
		switch (item.getItemId()) {
		case Settings:
			Intent setting = new Intent(this, SettingsPage.class);
			setting.putExtras(temp);
			// onActivityResult ignores the request code and reacts only to a logout result.
			startActivityForResult(setting, 1);
			break;
		case Logout:
			String message = getResources().getString(R.string.logoutMessage);
			showLogoutAlertBox(message);
			break;
		default:
			result = false;
		}
		return result;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
		// Passes the logout on to this screen's own caller, so each screen in the chain closes in
		// turn.
		if (resultCode == Constants.RESULT_LOGOUT) {
			setResult(Constants.RESULT_LOGOUT);
			finish();
		}
	}

	public Intent getLocalIntent() {
		return getIntent();

	}
	
	public void showLogoutAlertBox(String msg) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		alert_box.setTitle(R.string.logoutTitle);
		alert_box.setIcon(android.R.drawable.ic_dialog_alert);
		alert_box.setMessage(msg);
		alert_box.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Gives the same result as a logout relayed from the settings screen in
						// onActivityResult.
						setResult(Constants.RESULT_LOGOUT);
						finish();

					}
				});
		alert_box.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alert_box.show();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		speedLock.resumeSpeedLock();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		speedLock.pauseSpeedLock();
	}

}
