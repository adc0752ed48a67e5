/*
 * Shows the latest health report for one vehicle, chosen by the "vin" extra, and lets the user ask
 * the vehicle for a new one. onCreate draws the report cached in VehicleHealthCheckStatus.vhc at
 * once. It then starts GetVehicleHealthCheckDetailsTask, which fetches the report in the
 * background, replaces that cache entry and redraws through doVHCReportUpdation. The refresh
 * button runs HealthCheckTask, which asks the vehicle for a new report and only reports the
 * outcome in a toast, without redrawing. Static tables filled while drawing are shared across
 * instances and cleared in onPause. The options menu leads to settings or to a logout that revokes
 * the OAuth token in the background.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.obdaren.UconnectAccess.connection.VehicleHealthCheckStatus;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.LogoutUtil;
import com.obdaren.UconnectAccess.util.ResponseObject;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleHealthInformation extends Activity {

    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String PREFS_TIMESTAMP = "updatetimestamp";
    /**
     * Number of items in the last parsed reportCard. It stays 0 when there is no report or parsing
     * fails early, and that value makes the table show the server message instead of rows.
     */
    public static int sizeofarray;
    /**
     * Raw report time string from the last parsed report; refreshUpdateTimestamp logs it.
     */
    String timestamp = null;
    /**
     * Report items keyed by 1-based position, as "heading1", "value1", "key1" and so on. Entries
     * are overwritten per report but only cleared in onPause, so keys past the current item count
     * can still hold values from an earlier report.
     */
    public static HashMap<String, String> tabledata = new HashMap<String, String>();
    /**
     * Sub-items of the "wheelsAndSteering" report item keyed by their itemKey, such as
     * "tirePressureLF" or "odometer"; the tire tiles and the odometer row read from here.
     */
    public static HashMap<String, JSONObject> tiretabledata = new HashMap<String, JSONObject>();
    /**
     * Number of sub-items in the last "wheelsAndSteering" item seen.
     */
    public static int size = 0;
    /**
     * Static copy of the current VIN, set in onCreate and read by the refresh click and the VIN
     * row.
     */
    public static String _vin = null;
    ProgressDialog dialog;
    /**
     * Kept so onBackPressed can cancel a refresh request that is still running.
     */
    private HealthCheckTask mgetVehicleHealthCheckRefreshTask = null;
    Runnable mDeepYesAction;
    /**
     * Dialog id passed to showDialog; onCreateDialog builds the refresh progress dialog for it.
     */
    private static final int HEALTHCHECK_KEY = 0;
    private GetVehicleHealthCheckDetailsTask mgetVehicleHealthCheckTask = null;
    CheckWakeUpTime waketimeobj;
    Context context = null;
    TextView newdatetime;

    JSONObject obj;
    /**
     * Menu item ids compared in onOptionsItemSelected; they live in a different id space from
     * HEALTHCHECK_KEY, so the shared value 0 does not clash.
     */
    private static final int Settings = 0;
    private static final int Logout = 1;
    VehicleHealthCheckStatus vehobj;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vehicle_health_check);
        TextView text = (TextView) findViewById(R.id.textView1);
        text.setText("Vehicle Information");
        context = this;
        // The launching intent must carry extras with "model" and "vin"; without an extras bundle,
        // b.getString throws a NullPointerException.
        Bundle b = getIntent().getExtras();
        String model = b.getString("model");
        String vin = b.getString("vin");
        _vin = vin;
        newdatetime = (TextView) findViewById(R.id.rtime);

        // "Updating" stays until refreshUpdateTimestamp writes the parsed report time, or
        // doVHCReportUpdation writes "N/A" when no items came back.
        newdatetime.setText("Updating");
        TextView olddate = (TextView) findViewById(R.id.rdate);

        olddate.setVisibility(View.INVISIBLE);

        TextView datetime = (TextView) findViewById(R.id.newtime);

        datetime.setVisibility(View.INVISIBLE);

        Button rbutton = (Button) findViewById(R.id.rrefresh);
        TextView text1 = (TextView) findViewById(R.id.textView2);
        text1.setText(model);
        // The cache lookup returns null when this VIN has no stored report yet, and
        // doVHCReportUpdation then draws grey "No Data" tiles and the server message. The
        // background task started next redraws once the fetched report arrives.
        vehobj = new VehicleHealthCheckStatus(vin);
        obj = VehicleHealthCheckStatus.vhc.get(vin);
        doVHCReportUpdation(obj);
        mgetVehicleHealthCheckTask = new GetVehicleHealthCheckDetailsTask(vehobj);
        mgetVehicleHealthCheckTask.execute();

        // A click hides the button, shows the spinner and sends a refresh request for _vin. A
        // timer restores the button after 5000 ms, whatever the request's state.
        rbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View src) {
                Button rbutton = (Button) findViewById(R.id.rrefresh);
                rbutton.setVisibility(View.INVISIBLE);

                ProgressBar progressBar = (ProgressBar) findViewById(R.id.programrefresh);
                progressBar.setVisibility(View.VISIBLE);

                HealthCheck healthcheckobj = new HealthCheck(_vin);
                mgetVehicleHealthCheckRefreshTask = new HealthCheckTask(healthcheckobj);
                mgetVehicleHealthCheckRefreshTask.execute();
                // Created inside onClick, which runs on the main thread, so runnables posted to it
                // run there. The TimerTask itself runs on the timer's own thread, where views must
                // not be touched.
                final Handler handler = new Handler();
                Timer t = new Timer();

                // restore the refresh button after five seconds
                t.schedule(new TimerTask() {
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                Button rbutton = (Button) findViewById(R.id.rrefresh);
                                rbutton.setVisibility(View.VISIBLE);

                                ProgressBar progressBar = (ProgressBar) findViewById(R.id.programrefresh);
                                progressBar.setVisibility(View.GONE);

                            }
                        });

                    }
                }, 5000);

            }
        });
        // Initial state: refresh button shown, spinner removed from the layout.
        rbutton.setVisibility(View.VISIBLE);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.programrefresh);
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Fills the static tables from the report, then draws the four tire tiles, the odometer row
     * and the VIN row. The tire table and row count are reset first, so only this report shows.
     */
    private void doVHCReportUpdation(JSONObject obj) {
        String odometervalue = "";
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

        // Only the tire table and item count are reset here; tabledata keeps old entries until
        // they are overwritten or onPause clears them.
        int i = 0;
        tiretabledata.clear();
        sizeofarray = 0;

        if (obj != null) {
            try {
                // getJSONObject throws JSONException when "reportCard" is missing. The catch below
                // then leaves sizeofarray at 0, so the table shows the server message.
                Log.d("VI", "Vehicle Status JSON ReportCard:" + obj.getJSONObject("reportCard").toString(2));
                // parse the overall report card object
                JSONObject rcobj = obj.getJSONObject("reportCard");
                timestamp = rcobj.getString("timestamp");
                // Runs before the items are read, so the time label updates even if parsing fails
                // later in the loop.
                refreshUpdateTimestamp(timestamp);
                JSONArray items = rcobj.getJSONArray("items");
                // Set before the loop, so an exception partway through leaves a non-zero count and
                // the Odometer and VIN rows are still drawn.
                sizeofarray = items.length();
                for (i = 0; i < sizeofarray; i++) {
                    JSONObject element = items.getJSONObject(i);
                    String headingdata = element.getString("heading");
                    // Keys are 1-based: the item at index 0 is stored as "heading1", "value1" and
                    // "key1".
                    String k = Integer.toString(i + 1);
                    String heading = "heading".concat(k);

                    tabledata.put(heading, headingdata);

                    // for each we have value field
                    String valueofheading = element.getString("value");
                    String value = "value".concat(k);
                    tabledata.put(value, valueofheading);

                    // for each item we have itemKey field
                    String itemkey = element.getString("itemKey");
                    String key = "key".concat(k);
                    tabledata.put(key, itemkey);

                    // Only this item's nested "items" array feeds tiretabledata. A sub-item with a
                    // repeated itemKey overwrites the earlier one.
                    if (tabledata.get(key).equalsIgnoreCase("wheelsAndSteering")) {
                        JSONArray tiredata = element.getJSONArray("items");
                        Log.d("VI", "Vehicle Status tiredata:" + tiredata.toString(2));
                        size = tiredata.length();
                        for (int s = 0; s < size; s++) {
                            JSONObject tireelement = tiredata.getJSONObject(s);
                            String tirekey = tireelement.getString("itemKey");
                            tiretabledata.put(tirekey, tireelement);
                        }
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // set data in UI

            DecimalFormat tpFormat = new DecimalFormat("0");
            try {

                // Left front maps to tire1, alertbar1 and the upper-left bar shapes. Left rear
                // maps to tire3 and lower-left, right front to tire2 and upper-right, and right
                // rear to tire4 and lower-right.
                JSONObject temp = tiretabledata.get("tirePressureLF");
                if (temp != null) {
                    Log.d("VI", "Vehicle Status LF:" + temp.toString(2));
                }
                // The regex needs at least one digit and an optional sign and decimal point, so
                // "35", "-1.5" and ".5" pass while "35.", "" or text fall to the grey "No Data"
                // tile. A severity of "Info" in any case gives green; every other severity gives
                // red.
                if (((temp) != null) && ((temp).getString("value")).matches("[-+]?[0-9]*\\.?[0-9]+")) {
                    // A missing "severity" field throws JSONException. The catch then skips the
                    // remaining tiles and the odometer, which keep their previous images and text.
                    String tirepressureseverity = temp.getString("severity");
                    Float tpf = Float.parseFloat(temp.getString("value"));
                    if (("Info").equalsIgnoreCase(tirepressureseverity)) {
                        alertbar1.setImageResource(R.drawable.shape_normbar_ul);
                        tire1.setImageResource(R.drawable.image_tirenorm);
                        tirepressone.setTextColor(Color.GREEN);
                        tirepressone.setText(tpFormat.format(tpf) + " psi");
                    } else {
                        alertbar1.setImageResource(R.drawable.shape_alertbar_ul);
                        tire1.setImageResource(R.drawable.image_tirealert);
                        tirepressone.setTextColor(Color.RED);
                        tirepressone.setText(tpFormat.format(tpf) + " psi");
                    }
                } else {
                    alertbar1.setImageResource(R.drawable.shape_defaultbar_ul);
                    tire1.setImageResource(R.drawable.image_tiredefault);
                    tirepressone.setTextColor(Color.GRAY);
                    tirepressone.setText("No Data");

                }

                JSONObject temp1 = tiretabledata.get("tirePressureLR");
                if (((temp1) != null) && ((temp1).getString("value")).matches("[-+]?[0-9]*\\.?[0-9]+")) {
                    String tirepressureseverity = temp1.getString("severity");
                    Float tpf = Float.parseFloat(temp1.getString("value"));
                    if (("Info").equalsIgnoreCase(tirepressureseverity)) {
                        alertbar3.setImageResource(R.drawable.shape_normbar_ll);
                        tire3.setImageResource(R.drawable.image_tirenorm);
                        tirepressthird.setTextColor(Color.GREEN);
                        tirepressthird.setText(tpFormat.format(tpf) + " psi");
                    } else {
                        alertbar3.setImageResource(R.drawable.shape_alertbar_ll);
                        tire3.setImageResource(R.drawable.image_tirealert);
                        tirepressthird.setTextColor(Color.RED);
                        tirepressthird.setText(tpFormat.format(tpf) + " psi");
                    }
                } else {
                    alertbar3.setImageResource(R.drawable.shape_defaultbar_ll);
                    tire3.setImageResource(R.drawable.image_tiredefault);
                    tirepressthird.setTextColor(Color.GRAY);
                    tirepressthird.setText("No Data");
                }

                JSONObject temp2 = tiretabledata.get("tirePressureRF");
                if (((temp2) != null) && ((temp2).getString("value")).matches("[-+]?[0-9]*\\.?[0-9]+")) {
                    String tirepressureseverity = temp2.getString("severity");
                    Float tpf = Float.parseFloat(temp2.getString("value"));
                    if (("Info").equalsIgnoreCase(tirepressureseverity)) {
                        alertbar2.setImageResource(R.drawable.shape_normbar_ur);
                        tire2.setImageResource(R.drawable.image_tirenorm);
                        tirepresstwo.setTextColor(Color.GREEN);
                        tirepresstwo.setText(tpFormat.format(tpf) + " psi");
                    } else {
                        alertbar2.setImageResource(R.drawable.shape_alertbar_ur);
                        tire2.setImageResource(R.drawable.image_tirealert);
                        tirepresstwo.setTextColor(Color.RED);
                        tirepresstwo.setText(tpFormat.format(tpf) + " psi");
                    }
                } else {
                    alertbar2.setImageResource(R.drawable.shape_defaultbar_ur);
                    tire2.setImageResource(R.drawable.image_tiredefault);
                    tirepresstwo.setTextColor(Color.GRAY);
                    tirepresstwo.setText("No Data");
                }

                JSONObject temp3 = tiretabledata.get("tirePressureRR");
                if (((temp3) != null) && ((temp3).getString("value")).matches("[-+]?[0-9]*\\.?[0-9]+")) {
                    String tirepressureseverity = temp3.getString("severity");
                    Float tpf = Float.parseFloat(temp3.getString("value"));
                    if (("Info").equalsIgnoreCase(tirepressureseverity)) {
                        alertbar4.setImageResource(R.drawable.shape_normbar_lr);
                        tire4.setImageResource(R.drawable.image_tirenorm);
                        tirepressfour.setTextColor(Color.GREEN);
                        tirepressfour.setText(tpFormat.format(tpf) + " psi");
                    } else {
                        alertbar4.setImageResource(R.drawable.shape_alertbar_lr);
                        tire4.setImageResource(R.drawable.image_tirealert);
                        tirepressfour.setTextColor(Color.RED);
                        tirepressfour.setText(tpFormat.format(tpf) + " psi");
                    }
                } else {
                    alertbar4.setImageResource(R.drawable.shape_defaultbar_lr);
                    tire4.setImageResource(R.drawable.image_tiredefault);
                    tirepressfour.setTextColor(Color.GRAY);
                    tirepressfour.setText("No Data");
                }

                // The odometer is read from the tire table, so it only shows when it arrives as a
                // sub-item of "wheelsAndSteering"; otherwise the row reads "No Data".
                JSONObject temp4 = tiretabledata.get("odometer");
                if (((temp4) != null) && ((temp4).getString("value")).matches("[-+]?[0-9]*\\.?[0-9]+")) {
                    odometervalue = temp4.getString("value");
                    Float odofloat = Float.valueOf(odometervalue);
                    // One decimal with grouping, so "12345.67" becomes "12,345.7 mi" when the
                    // default locale uses a comma separator.
                    DecimalFormat odoFormat = new DecimalFormat("#,##0.0");
                    odometervalue = odoFormat.format(odofloat) + " " + "mi";
                } else {
                    odometervalue = "No Data";
                }

            } catch (JSONException e) {
                e.getMessage();
            }
        } else {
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

        // dynamically generate the table
        TableLayout tl = (TableLayout) findViewById(R.id.tablelayout01);
        // Removes rows from the last index down, so removing one never shifts the index of a row
        // still to be visited. This keeps redraws from stacking duplicate rows.
        for (i = tl.getChildCount() - 1; i >= 0; i--) {
            View row = tl.getChildAt(i);
            tl.removeView(row);
        }

        // Hidden by default and shown again only in the empty-report branch below.
        TextView status = (TextView) findViewById(R.id.servermsg);
        status.setVisibility(View.GONE);

        //set common table layout params
        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams
                (TableLayout.LayoutParams.FILL_PARENT
                        , TableLayout.LayoutParams.WRAP_CONTENT);

        int leftMargin = 0;
        int topMargin = 2;
        int rightMargin = 0;
        int bottomMargin = 2;

        tableRowParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        // Rows appear only when the report had items. Just two are drawn, Odometer and VIN, both
        // built in code with the shared 2-pixel top and bottom margins.
        if (sizeofarray != 0) {
            TableRow tr = new TableRow(this);

            tr.setBackgroundColor(Color.BLACK);
            tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tr.setLayoutParams(tableRowParams);
            tr.setPadding(10, 10, 0, 10);

            // Creating textview as heading with the title name

            TextView tv = new TextView(this);
            tv.setText("Odometer");
            tr.addView(tv);
            tv.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            TextView tvright = new TextView(this);
            tvright.setText(odometervalue);
            tr.addView(tvright);
            tvright.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tvright.setGravity(Gravity.RIGHT);
            tvright.setPadding(20, 10, 30, 5);

            // add the row to the table layout
            tl.addView(tr);

            // creating a row layout
            TableRow tr1 = new TableRow(this);
            tr1.setBackgroundColor(Color.BLACK);
            tr1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tr1.setLayoutParams(tableRowParams);
            tr1.setPadding(10, 10, 0, 10);

            // Creating textview as heading with the title name

            TextView tv1 = new TextView(this);
            tv1.setText("VIN");
            tr1.addView(tv1);
            tv1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            TextView tvright1 = new TextView(this);
            tvright1.setText(_vin);
            tr1.addView(tvright1);
            tvright1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tvright1.setGravity(Gravity.RIGHT);
            tvright1.setPadding(20, 10, 30, 5);

            // add the row to the table layout
            tl.addView(tr1);

        } else {
            // no report data returned from server: show the status message
            TextView status1 = (TextView) findViewById(R.id.servermsg);
            status1.setVisibility(View.VISIBLE);
            newdatetime.setText("N/A");
        }
    }

    /**
     * Returns true for the two handled ids and false for any other, leaving that item to other
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case Settings:
                Intent i = new Intent(VehicleHealthInformation.this, SettingsPage.class);
                startActivity(i);
                return true;
            case Logout:
                showLogoutAlertBox(getResources().getString(R.string.logoutMessage));
                return true;
        }
        return false;
    }

    /**
     * Reads the report time as UTC and shows it in the device's zone as "MM-dd-yyyy hh:mm a". The
     * digits after the literal '+' are parsed as milliseconds, not as a zone offset. On a
     * ParseException the label keeps its previous text, which is "Updating" on first load. A null
     * ts leaves the label unchanged.
     */
    private void refreshUpdateTimestamp(String ts) {
        if (ts != null) {
            Log.d("VI", "+++ Vehicle Status TS before:" + timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+'SSSS", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            Date sampleDate = null;
            try {
                sampleDate = sdf.parse(ts);
                SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd-yyyy hh:mm a", Locale.US);
                sdf1.setTimeZone(TimeZone.getDefault());
                Log.d("VI", "+++ Vehicle Status TS after:" + sdf1.format(sampleDate));
                newdatetime.setText(sdf1.format(sampleDate));
            } catch (ParseException e) {
                e.printStackTrace();

            }
        }

    }

    /**
     * Revokes the given access token in the background. The locally stored token is reset only
     * when the server answers 200; any other code is just logged.
     */
    private class OauthRevokeApiTask extends AsyncTask<String, Void, ResponseObject> {

        @Override
        protected ResponseObject doInBackground(String... arg0) {
            Log.d("AuthLogin", "OauthRevokeApiTask.doInBackground() context:"
                    + VehicleHealthInformation.this.toString());
            String token = arg0[0];
            Oauth oauth = new Oauth(VehicleHealthInformation.this);
            ResponseObject responseObject = oauth.oauthRevokeApiConnection(token);
            return responseObject;
        }

        @Override
        protected void onPostExecute(ResponseObject responseObject) {
            if (responseObject != null) {
                int responsecode = responseObject.responsecode;
                if (responsecode == 200) { // only reset oauth only if
                    // response code is success.
                    LoginUtil.resetOauthToken(VehicleHealthInformation.this);
                } else {
                    try {
                        Log.e("OauthRevokeApiTask", "response code:" + responsecode);
                    } catch (Exception e) {
                        Log.e("OauthRevokeApiTask", "response code:" + responsecode
                                + ", response objectinvalid ");
                    }
                }
            } else {
                Log.d("OauthRevokeApiTask", "onPostExecute - error - response object was null");
            }
        }
    }

    /**
     * The dialog is also stored in the field so HealthCheckTask.onPostExecute can dismiss it.
     * Activity.showDialog calls this only the first time for an id and reuses the cached dialog
     * afterwards. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        switch (id) {
            case HEALTHCHECK_KEY:
                this.dialog = new ProgressDialog(this);
                this.dialog.setMessage(
                        "Requesting Refresh from Vehicle.  Vehicle must be on to complete.  Re-enter Vehicle Infomation to check for new values. ");
                this.dialog.setIndeterminate(true);
                this.dialog.setCancelable(true);
                dialog = this.dialog;
                break;
        }
        return dialog;
    }
    /**
     * OK runs logout; Cancel does nothing beyond the dialog closing itself.
     */
    public void showLogoutAlertBox(String msg) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(VehicleHealthInformation.this);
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
     * Clears all shared static report state on every pause, including a move to the background;
     * the views already drawn keep their content.
     */
    @Override
    public void onPause() {
        tabledata.clear();
        size = 0;
        tiretabledata.clear();
        sizeofarray = 0;
        super.onPause();
    }

    /**
     * Cancelling with interruption means a task that has not yet finished skips its onPostExecute,
     * so neither a cache update and redraw nor a toast reaches a closing screen.
     */
    @Override
    public void onBackPressed() {
        if (mgetVehicleHealthCheckRefreshTask != null) {
            if (!mgetVehicleHealthCheckRefreshTask.isCancelled()) {
                mgetVehicleHealthCheckRefreshTask.cancel(true);
            }
        }
        if (mgetVehicleHealthCheckTask != null) {
            if (!mgetVehicleHealthCheckTask.isCancelled()) {
                mgetVehicleHealthCheckTask.cancel(true);
            }
        }
        super.onBackPressed();
    }

    /**
     * The token is read before LogoutUtil.logout runs. The revoke request is not awaited: logout
     * and finish follow at once, and the task's onPostExecute still uses this activity as context
     * afterwards.
     */
    private void logout() {
        // revoke the token
        String token = LoginUtil.getOauthAccessToken(VehicleHealthInformation.this);
        OauthRevokeApiTask oAuthRevokeApiTask = new VehicleHealthInformation.OauthRevokeApiTask();
        oAuthRevokeApiTask.execute(token);

        LogoutUtil.logout(VehicleHealthInformation.this);
        finish();
    }

    /**
     * Fetches the stored report for one VIN off the main thread, then caches it in
     * VehicleHealthCheckStatus.vhc and redraws the screen with it.
     */
    private class GetVehicleHealthCheckDetailsTask extends AsyncTask<Void, Void, JSONObject> {
        private VehicleHealthCheckStatus vehicleobj;
        /**
         * onPostExecute acts only while this is true.
         */
        public boolean mActive = true;

        public GetVehicleHealthCheckDetailsTask(VehicleHealthCheckStatus vehicleobj) {
            this.vehicleobj = vehicleobj;
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {
            // The result may be null. That null is still cached under the VIN and drawn as the "No
            // Data" state.
            JSONObject obj = vehicleobj.initiateConnection(VehicleHealthInformation.this);
            return obj;
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            // store vhc data and update UI
            if (mActive) {
                // If this vin is already cached, only its entry is replaced; other vins keep theirs.
                if (VehicleHealthCheckStatus.vhc.containsKey(vehicleobj._vin)) {
                    VehicleHealthCheckStatus.vhc.remove(vehicleobj._vin);
                }
                VehicleHealthCheckStatus.vhc.put(vehicleobj._vin, obj);
                doVHCReportUpdation(obj);
                Toast.makeText(VehicleHealthInformation.this.getApplicationContext(),
                        "Last update from vehicle shown.  Use refresh icon to request new update from vehicle.", Toast.LENGTH_SHORT)
                        .show();
            }
        }


    }

    /**
     * Sends a refresh request to the vehicle behind the progress dialog and reports the reply only
     * by toast. New values appear after the screen is opened again.
     */
    private class HealthCheckTask extends AsyncTask<Void, Void, JSONObject> {
        HealthCheck vinashealthcheckobj;

        public HealthCheckTask(HealthCheck vinashealthcheckobj) {
            this.vinashealthcheckobj = vinashealthcheckobj;
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {

            JSONObject healthcheck = vinashealthcheckobj.initiateConnection(VehicleHealthInformation.this);
            return healthcheck;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground. It creates or reuses the dialog that
            // onPostExecute dismisses.
            showDialog(HEALTHCHECK_KEY);
        }

        @Override
        protected void onPostExecute(JSONObject healthcheck) {
            // The field was set by onCreateDialog through the showDialog call in onPreExecute, so
            // it is non-null here.
            dialog.dismiss();
            try {
                if (null != healthcheck) {

                    // Without "errorDescription" the reply counts as started. These reads only
                    // check that the fields exist: a missing one throws JSONException, caught
                    // below, and no toast is shown either way.
                    if (!healthcheck.has("errorDescription")) {
                        healthcheck.getString("customerServiceId");
                        healthcheck.getString("vehicleId");
                        healthcheck.getString("status").equalsIgnoreCase("Started");
                    } else {

                        // An error reply must also carry "errorLabel", or the JSONException skips
                        // the toast. The exact description text picks between two toast wordings.
                        String errorLabel = healthcheck.getString("errorLabel");
                        String errorDescription = healthcheck.getString("errorDescription");
                        Log.d("ErrorLabel", "errorLabel");

                        if (errorDescription.equalsIgnoreCase("The service was unable to start")) {

                            Toast.makeText(VehicleHealthInformation.this, "Vehicle Information could not be updated: " + errorLabel, Toast.LENGTH_LONG).show();
                        } else {

                            Toast.makeText(VehicleHealthInformation.this, "Vehicle Information Refresh: " + errorLabel, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {

                    // A null reply from initiateConnection is reported as the server being
                    // unreachable.
                    Toast.makeText(VehicleHealthInformation.this, "Vehicle Information Refresh Failed: Server not reachable", Toast.LENGTH_LONG).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
