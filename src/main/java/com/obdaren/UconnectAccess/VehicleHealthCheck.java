/*
 * Shows a health report for the one vehicle whose VIN and model arrive in the launching intent,
 * drawing four tire-pressure indicators and a heading/value table from a JSON report. The first
 * draw uses the report cached in VehicleHealthCheckStatus.vhc for that VIN. A refresh starts
 * HealthCheckTask, which on success chains GetVehicleHealthCheckDetailsTask to fetch a new report,
 * store it in the cache and redraw. Parsing and drawing share the static maps tabledata and
 * tiretabledata and the counter sizeofarray, which onPause resets. The options menu opens settings
 * or logs out, which revokes the OAuth token in the background while the local logout and finish
 * go ahead without waiting.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.CheckWakeUpTime;
import com.obdaren.UconnectAccess.connection.HealthCheck;
import com.obdaren.UconnectAccess.connection.Oauth;
import com.obdaren.UconnectAccess.connection.StatusPoll;
import com.obdaren.UconnectAccess.connection.VehicleHealthCheckStatus;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.LogoutUtil;
import com.obdaren.UconnectAccess.util.ResponseObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleHealthCheck extends Activity {
	/**
	 * Preferences file where the refresh timer saves the time of the latest refresh, keyed by VIN.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String PREFS_TIMESTAMP = "updatetimestamp";
	/**
	 * Flat store of the parsed report items, keyed "heading1", "value1", "key1" and so on,
	 * numbered from 1. The table loop reads back only indices 1 to sizeofarray.
	 */
	public static HashMap<String, String> tabledata = new HashMap<String, String>();
	/**
	 * Sub-items of the report item whose itemKey is wheelsAndSteering, keyed by their own itemKey
	 * such as "tirePressureLF". It is cleared at the start of each parse.
	 */
	public static HashMap<String, JSONObject> tiretabledata = new HashMap<String, JSONObject>();
	/**
	 * Number of sub-items in the last wheelsAndSteering item that was parsed.
	 */
	public static int size = 0;
	/**
	 * VIN taken from the intent. Being static, it is read by the refresh listener and the wake-up
	 * task to build HealthCheck requests.
	 */
	public static String _vin = null;
	String timestamp = null;
	/**
	 * Running tasks are kept in fields so that onBackPressed can cancel them.
	 */
	private HealthCheckTask mgetVehicleHealthCheckRefreshTask = null;
	private GetPollingStatus mgetPollingStatus = null;
	private GetVehicleHealthCheckDetailsTask mgetVehicleHealthCheckTask = null;

	/**
	 * Number of top-level items in the last parsed report, set before its loop runs. It stays zero
	 * for a null report, and zero makes the draw show the server message instead of table rows.
	 */
	public static int sizeofarray;
	Context context = null;

	/**
	 * Requires the intent extras "vin" and "model". With no extras at all, the getString call on
	 * the null Bundle throws.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.vehicle_health_check);
		context = this;
		Bundle b = getIntent().getExtras();
		String model = b.getString("model");
		final String vin = b.getString("vin");
		_vin = vin;

		TextView newdatetime = (TextView) findViewById(R.id.rtime);
		TextView olddate = (TextView) findViewById(R.id.rdate);

		olddate.setVisibility(TextView.INVISIBLE);
		newdatetime = (TextView) findViewById(R.id.newtime);
		newdatetime.setVisibility(TextView.INVISIBLE);
		// Format gives a two-digit month, day and four-digit year, then a 12-hour clock time with
		// an AM/PM marker, always in US symbols.
		SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM-dd-yyyy hh:mm a", Locale.US);
		String newtime = sdfDateTime.format(new Date(System.currentTimeMillis()));
		newdatetime = (TextView) findViewById(R.id.rtime);
		newdatetime.setText(newtime);
		newdatetime.setVisibility(TextView.VISIBLE);

		// If the cache holds no entry for this VIN, obj is null and every tire and the table fall
		// back to the "No Data" and server-message state.
		new VehicleHealthCheckStatus(vin);
		JSONObject obj = VehicleHealthCheckStatus.vhc.get(vin);
		doVHCReportUpdation(obj);

		final Button rbutton = (Button) findViewById(R.id.rrefresh);
		TextView text = (TextView) findViewById(R.id.textView2);
		text.setText(model);
		// The listener hides the button and shows the spinner, schedules a 5000 ms timer, and
		// starts HealthCheckTask at once. The timer restores the button whether or not the network
		// chain has finished.
		rbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View src) {
				Button button = (Button) findViewById(R.id.rrefresh);
				button.setVisibility(View.INVISIBLE);
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.programrefresh);
				progressBar.setVisibility(View.VISIBLE);

				// The Handler is created here on the main thread, so the runnable posted from the
				// Timer's background thread runs on the main thread, where views may be changed.
				final Handler handler = new Handler();
				final Timer t = new Timer();
				t.schedule(new TimerTask() {
					public void run() {
						
						handler.post(new Runnable() {
							public void run() {
								Button button = (Button) findViewById(R.id.rrefresh);
								button.setVisibility(View.VISIBLE);
								ProgressBar progressBar = (ProgressBar) findViewById(R.id.programrefresh);
								progressBar.setVisibility(View.GONE);

								SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM-dd-yyyy hh:mm a", Locale.US);
								String newtime = sdfDateTime.format(new Date(System.currentTimeMillis()));
								TextView newdatetime = (TextView) findViewById(R.id.rtime);
								newdatetime.setVisibility(TextView.VISIBLE);
								TextView olddate = (TextView) findViewById(R.id.rdate);
								newdatetime.setText(newtime);
								olddate.setVisibility(TextView.INVISIBLE);

								// The saved string is exactly the time now shown in rtime, stored
								// under the VIN key. commit writes it synchronously.
								SharedPreferences settings = getSharedPreferences(
										PREFS_NAME, 0);
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putString(vin, newtime);
								editor.commit();

							}
						});
					}
				}, 5000);
				// _vin holds the same value as the captured vin, because onCreate set both from
				// the same extra.
				HealthCheck healthcheckobj = new HealthCheck(_vin);
				mgetVehicleHealthCheckRefreshTask = new HealthCheckTask(healthcheckobj);
				mgetVehicleHealthCheckRefreshTask.execute();
			}
		});
		// Initial state: refresh button visible and spinner gone until a refresh is requested.
		rbutton.setVisibility(View.VISIBLE);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.programrefresh);
		progressBar.setVisibility(View.GONE);

	}

	/**
	 * Expects {"reportCard":{"timestamp":..,"items":[{"heading","value","itemKey", and for
	 * wheelsAndSteering a nested "items" array}]}}. It parses the report into the static maps,
	 * then sets the four tire views, then rebuilds the table.
	 */
	private void doVHCReportUpdation(JSONObject obj) {

		ImageView tire1 = (ImageView) findViewById(R.id.tire1);
		ImageView tire2 = (ImageView) findViewById(R.id.tire2);
		ImageView tire3 = (ImageView) findViewById(R.id.tire3);
		ImageView tire4 = (ImageView) findViewById(R.id.tire4);

		ImageView alertbar1 = (ImageView) findViewById(R.id.alertbar1);
		ImageView alertbar2 = (ImageView) findViewById(R.id.alertbar2);
		ImageView alertbar3 = (ImageView) findViewById(R.id.alertbar3);
		ImageView alertbar4 = (ImageView) findViewById(R.id.alertbar4);

		TextView tirepressone = (TextView) findViewById(R.id.textView3);
		TextView tirepresstwo = (TextView) findViewById(R.id.textView4);
		TextView tirepressthird = (TextView) findViewById(R.id.textView5);
		TextView tirepressfour = (TextView) findViewById(R.id.textView6);

		// Resetting before the parse keeps tires from an earlier report from showing when the new
		// report has no wheelsAndSteering item.
		tiretabledata.clear();
		sizeofarray = 0;

		if (obj != null) {
			JSONObject rcobj;
			// A missing field throws and ends the loop early, but the entries stored before it are
			// kept.
			try {
				rcobj = obj.getJSONObject("reportCard");
				timestamp = rcobj.getString("timestamp");

				JSONArray items = rcobj.getJSONArray("items");
				sizeofarray = items.length();

				for (int i = 0; i < sizeofarray; i++) {
					JSONObject element = items.getJSONObject(i);

					String headingdata = element.getString("heading");
					// Index 0 gives k = "1", so the first item is stored as heading1, value1 and
					// key1.
					String k = Integer.toString(i + 1);
					String heading = "heading".concat(k);
					tabledata.put(heading, headingdata);

					String valueofheading = element.getString("value");
					String value = "value".concat(k);
					tabledata.put(value, valueofheading);

					String itemkey = element.getString("itemKey");
					String key = "key".concat(k);
					tabledata.put(key, itemkey);

					// Only items whose itemKey matches wheelsAndSteering, ignoring case, add tire
					// entries. A later sub-item with the same itemKey overwrites an earlier one.
					if (tabledata.get(key).equalsIgnoreCase("wheelsAndSteering")) {
						JSONArray tiredata = element.getJSONArray("items");
						size = tiredata.length();
						for (int s = 0; s < size; s++) {
							JSONObject tireelement = tiredata.getJSONObject(s);
							String tirekey = tireelement.getString("itemKey");
							tiretabledata.put(tirekey, tireelement);

						}
					}
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			// Each tire follows one rule. Severity "Info" in any case gives the normal bar and
			// tire images with green text; any other severity gives the alert images with red
			// text; an absent entry gives the default images and gray "No Data". LF maps to tire1
			// (ul drawables), RF to tire2 (ur), LR to tire3 (ll) and RR to tire4 (lr).
			try {

				JSONObject temp = tiretabledata.get("tirePressureLF");
				if (temp != null) {
					String tirepressureseverity = temp.getString("severity");
					String tirepressurevalue = temp.getString("value");
					if ("Info".equalsIgnoreCase(tirepressureseverity)) {
						alertbar1.setImageResource(R.drawable.shape_normbar_ul);
						tire1.setImageResource(R.drawable.image_tirenorm);
						tirepressone.setTextColor(Color.GREEN);
						tirepressone.setText(tirepressurevalue);
					} else {
						alertbar1
								.setImageResource(R.drawable.shape_alertbar_ul);
						tire1.setImageResource(R.drawable.image_tirealert);
						tirepressone.setTextColor(Color.RED);
						tirepressone.setText(tirepressurevalue);
					}
				} else {
					alertbar1.setImageResource(R.drawable.shape_defaultbar_ul);
					tire1.setImageResource(R.drawable.image_tiredefault);
					tirepressone.setTextColor(Color.GRAY);
					tirepressone.setText("No Data");
				}

				JSONObject temp1 = tiretabledata.get("tirePressureLR");
				if (temp1 != null) {
					String tirepressureseverity = temp1.getString("severity");
					String tirepressurevalue = temp1.getString("value");

					if ("Info".equalsIgnoreCase(tirepressureseverity)) {
						alertbar3.setImageResource(R.drawable.shape_normbar_ll);
						tire3.setImageResource(R.drawable.image_tirenorm);
						tirepressthird.setTextColor(Color.GREEN);
						tirepressthird.setText(tirepressurevalue);
					} else {
						alertbar3.setImageResource(R.drawable.shape_alertbar_ll);
						tire3.setImageResource(R.drawable.image_tirealert);
						tirepressthird.setTextColor(Color.RED);
						tirepressthird.setText(tirepressurevalue);
					}
				} else {
					alertbar3.setImageResource(R.drawable.shape_defaultbar_ll);
					tire3.setImageResource(R.drawable.image_tiredefault);
					tirepressthird.setTextColor(Color.GRAY);
					tirepressthird.setText("No Data");
				}

				JSONObject temp2 = tiretabledata.get("tirePressureRF");
				if (temp2 != null) {
					String tirepressureseverity = temp2.getString("severity");
					String tirepressurevalue = temp2.getString("value");
					if ("Info".equalsIgnoreCase(tirepressureseverity)) {
						alertbar2.setImageResource(R.drawable.shape_normbar_ur);
						tire2.setImageResource(R.drawable.image_tirenorm);
						tirepresstwo.setTextColor(Color.GREEN);
						tirepresstwo.setText(tirepressurevalue);
					} else {
						alertbar2.setImageResource(R.drawable.shape_alertbar_ur);
						tire2.setImageResource(R.drawable.image_tirealert);
						tirepresstwo.setTextColor(Color.RED);
						tirepresstwo.setText(tirepressurevalue);
					}
				} else {
					alertbar2.setImageResource(R.drawable.shape_defaultbar_ur);
					tire2.setImageResource(R.drawable.image_tiredefault);
					tirepresstwo.setTextColor(Color.GRAY);
					tirepresstwo.setText("No Data");
				}
				
				JSONObject temp3 = tiretabledata.get("tirePressureRR");
				if (temp3 != null) {
					String tirepressureseverity = temp3.getString("severity");
					String tirepressurevalue = temp3.getString("value");
					if ("Info".equalsIgnoreCase(tirepressureseverity)) {
						alertbar4.setImageResource(R.drawable.shape_normbar_lr);
						tire4.setImageResource(R.drawable.image_tirenorm);
						tirepressfour.setTextColor(Color.GREEN);
						tirepressfour.setText(tirepressurevalue);
					} else {
						alertbar4.setImageResource(R.drawable.shape_alertbar_lr);
						tire4.setImageResource(R.drawable.image_tirealert);
						tirepressfour.setTextColor(Color.RED);
						tirepressfour.setText(tirepressurevalue);
					}
				} else {
					alertbar4.setImageResource(R.drawable.shape_defaultbar_lr);
					tire4.setImageResource(R.drawable.image_tiredefault);
					tirepressfour.setTextColor(Color.GRAY);
					tirepressfour.setText("No Data");
				}
				

			} catch (JSONException e) {
				// An entry missing "severity" or "value" lands here. Tires later in the order LF,
				// LR, RF, RR then keep whatever they showed before.
				String jsonobj = e.getMessage();

			}
		} else {

			// With no report at all, all four tires get the default images and gray "No Data"
			// text.
			alertbar1.setImageResource(R.drawable.shape_defaultbar_ul);
			tire1.setImageResource(R.drawable.image_tiredefault);
			tirepressone.setTextColor(Color.GRAY);
			tirepressone.setText("No Data");

			alertbar2.setImageResource(R.drawable.shape_defaultbar_ur);
			tire2.setImageResource(R.drawable.image_tiredefault);
			tirepresstwo.setTextColor(Color.GRAY);
			tirepresstwo.setText("No Data");

			alertbar3.setImageResource(R.drawable.shape_defaultbar_ll);
			tire3.setImageResource(R.drawable.image_tiredefault);
			tirepressthird.setTextColor(Color.GRAY);
			tirepressthird.setText("No Data");

			alertbar4.setImageResource(R.drawable.shape_defaultbar_lr);
			tire4.setImageResource(R.drawable.image_tiredefault);
			tirepressfour.setTextColor(Color.GRAY);
			tirepressfour.setText("No Data");

		}
		TableLayout tl = (TableLayout) findViewById(R.id.tablelayout01);
		TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);

		// Margins are in pixels, giving a 2-pixel gap above and below each row.
		tableRowParams.setMargins(0, 2, 0, 2);
		// A redraw after a refresh replaces the rows and the server message of the last one.
		tl.removeAllViews();
		findViewById(R.id.servermsg).setVisibility(View.GONE);
		// One row per parsed item, with the heading on the left and the value on the right. With
		// zero items the server message is shown instead.
		if (sizeofarray != 0) {
			for (int t = 0; t < sizeofarray; t++) {
				TableRow tr = new TableRow(this);
				tr.setBackgroundColor(Color.BLACK);
				
				// The later setLayoutParams call replaces this one, so each row keeps
				// tableRowParams with its margins.
				tr.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				tr.setLayoutParams(tableRowParams);
				tr.setPadding(10, 10, 0, 10);
				TextView tv = new TextView(this);
				String additive = Integer.toString(t + 1);

				String s = tabledata.get("heading".concat(additive));
				tv.setText(tabledata.get("heading".concat(additive)));
				tr.addView(tv);
				tv.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

				TextView tvright = new TextView(this);
				String s1 = tabledata.get("value".concat(additive));
				tvright.setText(tabledata.get("value".concat(additive)));
				tr.addView(tvright);
				tvright.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				// Values are right-aligned and padded away from the headings in each row.
				tvright.setGravity(Gravity.RIGHT);
				tvright.setPadding(20, 10, 30, 5);
				tl.addView(tr);
			}
		} else {
			TextView status = (TextView) findViewById(R.id.servermsg);
			status.setVisibility(TextView.VISIBLE);
		}

	}

	// for Menu
	private static final int Settings = 0;
	/**
	 * Settings (0) and Logout (1) are the item ids passed to menu.add and matched in
	 * onOptionsItemSelected.
	 */
	private static final int Logout = 1;
	CheckWakeUpTime waketimeobj;
	/**
	 * If set, the wake-up task is cancelled in onBackPressed.
	 */
	GetWakeUpTimeTask task;

	public boolean onCreateOptionsMenu(Menu menu) {
		// The order values 1 and 2 place Settings before Logout.
		menu.add(0, Settings, 1, "Settings");
		menu.add(0, Logout, 2, "Logout");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for the two known ids. Any other id returns false, leaving it to default
	 * handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Settings:
			Intent i = new Intent(VehicleHealthCheck.this, SettingsPage.class);
			startActivity(i);

			return true;
		case Logout:
			String message = getResources().getString(R.string.logoutMessage);
			showLogoutAlertBox(message);
			return true;
		}
		return false;
	}

	/**
	 * Only OK calls logout. Cancel just dismisses the dialog.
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
		alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alert_box.show();
	}

	/**
	 * Clears only the static parse state. The cached report in VehicleHealthCheckStatus.vhc is
	 * left in place.
	 */
	public void onPause() {
		tabledata.clear();
		size = 0;
		tiretabledata.clear();
		sizeofarray = 0;
		super.onPause();
	}

	/**
	 * Cancelling the tasks keeps their onPostExecute from running, since a cancelled AsyncTask
	 * calls onCancelled instead. The activity then finishes.
	 */
	public void onBackPressed() {
		if (mgetVehicleHealthCheckRefreshTask != null && !mgetVehicleHealthCheckRefreshTask.isCancelled()) {
			mgetVehicleHealthCheckRefreshTask.cancel(true);
		}
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
		if (mgetVehicleHealthCheckTask != null && !mgetVehicleHealthCheckTask.isCancelled()) {
			mgetVehicleHealthCheckTask.cancel(true);
		}
		finish();

	}

	/**
	 * Fetches the vehicle's wake-up info in the background. On the main thread, "on" starts
	 * HealthCheckTask, "unknown" shows a toast, and a null response shows a server-unreachable
	 * toast.
	 */
	private class GetWakeUpTimeTask extends AsyncTask<Void, Void, JSONObject> {
		public boolean mActive = true;
		CheckWakeUpTime waketimeobj;

		public GetWakeUpTimeTask(CheckWakeUpTime waketimeobj) {
			this.waketimeobj = waketimeobj;
		}

		DialogInterface.OnClickListener mOkAction;

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			
			JSONObject wakeuptime = waketimeobj.initiateConnection(VehicleHealthCheck.this);

			return wakeuptime;
		}

		@Override
		protected void onPostExecute(JSONObject wakeuptime) {
			if (mActive) {
				String state = null;
				int temp;
				Long diffMs = 0L;
				if (wakeuptime != null) {
					try {
						state = wakeuptime.getString("state");
						String timeforwakeup = wakeuptime.getString("wakeUpTime");
						// The wake-up time is parsed as a local timestamp without zone, such as
						// the pattern yyyy-MM-dd'T'HH:mm:ss describes.
						SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

						if (timeforwakeup != null) {
							Date date;
							try {
								date = inFormat.parse(timeforwakeup);
								long wakeupTime = date.getTime();
								Long currentTimeMs = System.currentTimeMillis();
								// diffMs is the milliseconds from now until the wake-up time, and
								// negative once that time has passed.
								diffMs = wakeupTime - currentTimeMs;
								// Whole minutes until wake-up, truncated toward zero. For example,
								// 90000 ms gives 1 and leaves state unchanged, while 30000 ms
								// gives 0 and forces state to "on".
								temp = Integer.parseInt(String.valueOf(diffMs / (60 * 1000)));
								if (temp <= 0) {
									state = "on";
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					if (state.equalsIgnoreCase("on")) {
						HealthCheck healthcheckobj = new HealthCheck(_vin);
						mgetVehicleHealthCheckRefreshTask = new HealthCheckTask(healthcheckobj);
						mgetVehicleHealthCheckRefreshTask.execute();
					} else if (state.equalsIgnoreCase("off")) {
						Runnable deepYesAction = new Runnable() {

							public void run() {
								HealthCheck healthcheckobj = new HealthCheck(_vin);
								mgetVehicleHealthCheckRefreshTask = new HealthCheckTask(healthcheckobj);
								mgetVehicleHealthCheckRefreshTask.execute();
							}
						};

						try {
							deepYesAction.wait(diffMs);
							deepYesAction.run();

						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					} else if (state.equalsIgnoreCase("unknown")) {
						Toast.makeText(VehicleHealthCheck.this, "Vehicle Unreachable as vehicle state is unknown", Toast.LENGTH_LONG).show();

					}
				} else {
					Toast.makeText(VehicleHealthCheck.this, "Vehicle Wake Up Time ServerUnreachable", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	Runnable mDeepYesAction;

	/**
	 * Asks the server to start a health check for the VIN held by the HealthCheck object. A normal
	 * reply carries customerServiceId, vehicleId and status. A reply with errorDescription shows
	 * its errorLabel as a toast, and a null reply shows "Server not reachable".
	 */
	private class HealthCheckTask extends AsyncTask<Void, Void, JSONObject> {
		HealthCheck vinashealthcheckobj;

		public HealthCheckTask(HealthCheck vinashealthcheckobj) {
			this.vinashealthcheckobj = vinashealthcheckobj;
		}

		protected JSONObject doInBackground(Void... arg0) {
			JSONObject healthcheck = vinashealthcheckobj.initiateConnection(VehicleHealthCheck.this);
			return healthcheck;
		}

		protected void onPostExecute(JSONObject healthcheck) {
			try {
				if (healthcheck != null) {
					if (!healthcheck.has("errorDescription")) {
						String customerSerId_VHC = healthcheck.getString("customerServiceId");
						String vechImus_VHC = healthcheck.getString("vehicleId");
						String connectvinas = healthcheck.getString("status");
						// The toast appears only for status "Started", but any normal reply goes
						// on to fetch the report.
						if (connectvinas.equalsIgnoreCase("Started")) {
							String k = "HealthCheck refresh:".concat(connectvinas);
							Toast.makeText(VehicleHealthCheck.this, k, Toast.LENGTH_SHORT).show();
						}
						// The VIN kept in the HealthCheck object is reused, so the report fetched
						// belongs to the vehicle the check was started for.
						VehicleHealthCheckStatus vehicleobj = new VehicleHealthCheckStatus(vinashealthcheckobj._vin);
						mgetVehicleHealthCheckTask = new GetVehicleHealthCheckDetailsTask(vehicleobj);
						mgetVehicleHealthCheckTask.execute();
					} else {
						String errorLabel = healthcheck.getString("errorLabel");
						String errorDescription = healthcheck.getString("errorDescription");
						Log.d("ErrorLabel", "errorLabel");
						if (errorDescription.equalsIgnoreCase("The service was unable to start")) {
							Toast.makeText(VehicleHealthCheck.this, errorLabel, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(VehicleHealthCheck.this, errorLabel, Toast.LENGTH_LONG).show();
						}

					}

				} else {
					Toast.makeText(VehicleHealthCheck.this, "Server not reachable", Toast.LENGTH_LONG).show();
				}

			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}

		}

	}

	/**
	 * Downloads the full report for one VIN in the background, then on the main thread caches it
	 * and redraws the screen.
	 */
	private class GetVehicleHealthCheckDetailsTask extends AsyncTask<Void, Void, JSONObject> {

		public boolean mActive = true;
		private VehicleHealthCheckStatus vehicleobj;

		public GetVehicleHealthCheckDetailsTask(VehicleHealthCheckStatus vehicleobj) {
			this.vehicleobj = vehicleobj;
		}

		protected JSONObject doInBackground(Void... arg0) {
			 JSONObject obj = vehicleobj.initiateConnection(VehicleHealthCheck.this);		
			 return obj;
		}

		protected void onPostExecute(JSONObject obj) {
			if (mActive) {
				// Only this VIN's cached report is replaced. The result is stored even when
				// null, and a null report draws the "No Data" state.
				if (VehicleHealthCheckStatus.vhc.containsKey(vehicleobj._vin)) {
					VehicleHealthCheckStatus.vhc.remove(vehicleobj._vin);
				}
				VehicleHealthCheckStatus.vhc.put(vehicleobj._vin, obj);
				doVHCReportUpdation(obj);
				// The toast names the VIN whose report was just stored and drawn.
				Toast.makeText(getApplicationContext(),"VHC updated for :".concat(vehicleobj._vin),Toast.LENGTH_SHORT).show();

			}

		}

	}

	/**
	 * Polls a remote request's status until it is "Successful" or "failed" (any case) or the
	 * timeout passes. It then fetches the report for the poll's VIN.
	 */
	private class GetPollingStatus extends AsyncTask<Void, String, String> {
		private StatusPoll pollingobj;
		private long mPollInterval;
		private long mTimeout;

		public GetPollingStatus(StatusPoll pollingobj, long pollInterval, long timeout) {
			this.pollingobj = pollingobj;
			mPollInterval = pollInterval;
			mTimeout = timeout;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String s = null;

			long now = System.currentTimeMillis();
			// The loop runs while now is at most expires. For example, a 2000 ms interval with a
			// 10000 ms timeout polls at about 0, 2, 4, 6, 8 and 10 seconds, so about six times,
			// before returning "<type> : Timeout".
			long expires = now + mTimeout;
			while (now <= expires) {

				String status = pollingobj.getPollingStatus(VehicleHealthCheck.this);
				if ("Successful".equalsIgnoreCase(status) || "failed".equalsIgnoreCase(status)) {
					s = pollingobj.getRemoteServiceReqType() + " : " + status;
					return s;
				}

				// Each non-final status goes to onProgressUpdate, which toasts only
				// MessageDelivered and Started.
				publishProgress(status);
				// Interval + Timeout Logic
				try {
					Thread.sleep(mPollInterval);
				} catch (InterruptedException e) {
					// An interrupted sleep returns null, and onPostExecute then does nothing.
					return s;
				}
				now = System.currentTimeMillis();
			}
			s = pollingobj.getRemoteServiceReqType() + " : " + "Timeout";
			return s;
		}

		@Override
		protected void onProgressUpdate(String... progress) {

			String status = progress[0];

			if (status != null) {
				if ("MessageDelivered".equalsIgnoreCase(status)) {
					Toast.makeText(getApplicationContext(), pollingobj.getRemoteServiceReqType() + " : " + status, Toast.LENGTH_SHORT).show();
				}

				if ("Started".equalsIgnoreCase(status)) {
					Toast.makeText(getApplicationContext(), pollingobj.getRemoteServiceReqType() + " : " + status, Toast.LENGTH_SHORT).show();
				}
			}

		}

		@Override
		protected void onPostExecute(String status) {
			// Any non-null result, Timeout included, shows a toast and then fetches the report for
			// the poll's VIN.
			if (status != null) {
				Toast.makeText(getApplicationContext(), status, Toast.LENGTH_SHORT).show();
				VehicleHealthCheckStatus vehicleobj = new VehicleHealthCheckStatus(pollingobj.getVin());
				mgetVehicleHealthCheckTask = new GetVehicleHealthCheckDetailsTask(vehicleobj);
				mgetVehicleHealthCheckTask.execute();

			}
		}
	}

	private void logout() {

		// The revoke runs in the background with the token read now. LogoutUtil.logout and finish
		// go ahead without waiting for it.
		String token = LoginUtil.getOauthAccessToken(this);
		OauthRevokeApiTask oAuthRevokeApiTask = new OauthRevokeApiTask();
		oAuthRevokeApiTask.execute(token);

		LogoutUtil.logout(this);
		finish();
	}

	/**
	 * Sends the token revoke request off the main thread. A 200 response resets the stored OAuth
	 * token; any other code, or a null response, is only logged.
	 */
	private class OauthRevokeApiTask extends AsyncTask<String, Void, ResponseObject> {

		@Override
		protected ResponseObject doInBackground(String... arg0) {
			Log.d("AuthLogin",
					"OauthRevokeApiTask.doInBackground() context:"
							+ VehicleHealthCheck.this.toString());
			String token = arg0[0];

			Oauth oauth = new Oauth(VehicleHealthCheck.this);
			ResponseObject responseObject = oauth.oauthRevokeApiConnection(token);
			return responseObject;
		}

		@Override
		protected void onPostExecute(ResponseObject responseObject) {
			if (responseObject != null) {
				int responsecode = responseObject.responsecode;
				if (responsecode == 200) {
					LoginUtil.resetOauthToken(VehicleHealthCheck.this);
				} else {

					try {
						Log.e("OauthRevokeApiTask", "response code:" + responsecode);

					}

					catch (Exception e) {
						Log.e("OauthRevokeApiTask", "response code:"
								+ responsecode + ", response object"
								+ "invalid ");
					}
				}
			} else {
				Log.d("OauthRevokeApiTask",
						"onPostExecute - error - response object was null");
			}
		}
	}

}
