/*
 * Shows one linked app account from the ACCOUNT_INFO bundle in the launching intent and lets the
 * user unlink it, edit it or open help. Unlinking runs off the UI thread. For service id 104, a
 * profile-removal POST runs first, and only a true result from it starts the general unlink task.
 * That task, on status "0", marks the shared list entry unlinked and finishes the activity. When
 * Config.isTweedleEnable is set, a status broadcast receiver drives the wake lock and the
 * speed-lock splash. A logout chosen here or returned by a child activity is passed back to the
 * caller as RESULT_LOGOUT.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.MTSServiceTrack;
import com.obdaren.UconnectAccess.connection.Oauth;
import com.obdaren.UconnectAccess.connection.ViaMobileAppUnlink;
import com.obdaren.UconnectAccess.pojo.TelmevoResponseReceiverClient;
import com.obdaren.UconnectAccess.pojo.TelmevoResponseReceiverInterface;
import com.obdaren.UconnectAccess.pojo.ViaMobileApp;
import com.obdaren.UconnectAccess.pojo.ViaMobileAppsListHolder;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.ProgressDialogInterface;
import com.obdaren.UconnectAccess.util.ProgressDialogUtil;
import com.obdaren.UconnectAccess.util.ResponseObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LinkedAccountActivity class represents the activity when a via mobile app linked account is selected
 */

public class LinkedAccountActivity extends Activity implements
        TelmevoResponseReceiverInterface {
    private static final String TAG = LinkedAccountActivity.class
            .getSimpleName();
    TextView userNameText, linkedTitle;
    Button unLinkBtn, editBtn;
    ImageView img, helpInfoBtn;
    ViaMobileAppsListHolder appsHolder;
    Context mContext;
    int imgResId;
    String appName, userLoginId;
    /**
     * Key into the shared apps list. Ids 104 and 108 are special-cased for the edit button, the
     * title and the unlink path.
     */
    int appServiceId;
    ViaMobileApp vmApp;
    TelmevoResponseReceiverClient _twMsgReceiver;
    /**
     * Taken from the launching bundle and forwarded unchanged to the edit screen.
     */
    String registerUrl = "";
    ProgressDialogInterface progressDialog;
    /**
     * Item id of the only menu entry, matched in onOptionsItemSelected.
     */
    private static final int Logout = Menu.FIRST;

    // iHeart delink strings
    private String iHeartProfileId = "";
    /**
     * Filled from the account bundle when unlink is pressed for service 104, and sent as a form
     * field in the profile-removal request. It is empty when the bundle lacks the key.
     */
    private String iHeartSessionId = "";
    private String iHeartUsername = "";
    String delinkIheartProfileURl = Config.local("https://api2.iheart.com/api/v1/profile/removeDeviceProfile");
    SpeedLock speedLock;

    PowerManager.WakeLock wl;

    /**
     * Static, so they are shared by every instance. createHttpClient builds them lazily, once,
     * under the class lock.
     */
    private static HttpParams sParams = null;
    private static ThreadSafeClientConnManager sConnectionManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vmapp_account_linked);
        appsHolder = ViaMobileAppsListHolder.getInstance();
        unLinkBtn = (Button) findViewById(R.id.unlinkBtn);
        editBtn = (Button) findViewById(R.id.editBtn);

        userNameText = (TextView) findViewById(R.id.vmapp_username);
        linkedTitle = (TextView) findViewById(R.id.linkedTitle);
        img = (ImageView) findViewById(R.id.appImage);
        helpInfoBtn = (ImageView) findViewById(R.id.info);

        // The launching intent must carry this bundle, because its values are read straight away.
        // APP_ID picks the entry looked up below.
        Bundle accountInfo = getIntent().getBundleExtra("ACCOUNT_INFO");
        appServiceId = accountInfo.getInt("APP_ID");

        userLoginId = accountInfo.getString("USERLOGIN");
        registerUrl = accountInfo.getString("REGISTER_URL");

        vmApp = appsHolder.getViaMobileAppsList().get(appServiceId);

        // USERLOGIN must be non-null. A blank value such as "  " trims to "", so the email stored
        // on the shared entry is shown and kept instead.
        if (userLoginId.trim().equals("")) {
            userLoginId = vmApp.getLinkedEmailId();
            userNameText.setText(vmApp.getLinkedEmailId());
        } else {
            userNameText.setText(userLoginId);
        }

        appName = accountInfo.getString("ACCOUNT_NAME");
        // Falls back to the app icon drawable when IMAGE is absent.
        imgResId = accountInfo.getInt("IMAGE", R.drawable.icon);
        img.setImageResource(imgResId);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here but held only between telmevoConnected and telmevoNotConnected.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Power Lock Tag");

        // Set up before any splash call, because the status check below and the receiver callbacks
        // both use it.
        speedLock = new SpeedLock(this);
        speedLock.setupSpeedLock();

        if (Config.isTweedleEnable) {
            // Sets the splash to match the current status before any broadcast arrives: it is
            // shown when the status is 4 and removed otherwise.
            if (TelmevoStatus
                    .getPcfSummaryStatus(this) == 4) {
                speedLock.showPCFConnectedSplash();
            } else {
                speedLock.removePCFConnectedSplash();
            }
        }

        if (appServiceId == 108 || appServiceId == 104)
            editBtn.setVisibility(View.GONE);

        if (appServiceId == 108)
            linkedTitle.setText("Account Linked");

        progressDialog = new ProgressDialogUtil(this);
        // One listener serves all three views and dispatches by comparing the clicked view with
        // each field.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.equals(unLinkBtn)) {
                    if (appServiceId != 104) {
                        ViaMobileAppUnlinkTask appUnlinkTask = new ViaMobileAppUnlinkTask();
                        appUnlinkTask.execute();
                    } else if (appServiceId == 104) {

                        // The profile and session ids are read at click time, so each unlink
                        // attempt uses the bundle's values, or "" when a key is missing.
                        if (accountInfo.containsKey("IHEART_PROFILEID")) {
                            iHeartProfileId = accountInfo
                                    .getString("IHEART_PROFILEID");
                        } else {
                            iHeartProfileId = "";
                        }

                        if (accountInfo.containsKey("IHEART_SESSIONID")) {
                            iHeartSessionId = accountInfo
                                    .getString("IHEART_SESSIONID");
                        } else {
                            iHeartSessionId = "";
                        }

                        // The general unlink is not started here. This task's onPostExecute starts
                        // it only after the removal request returns true.
                        IheartRemoveDeviceProfileTask removeDeviceProfile = new IheartRemoveDeviceProfileTask();
                        removeDeviceProfile.execute();
                    }
                } else if (v.equals(editBtn)) {

                    // Reopens the link screen in edit mode. It passes the login currently
                    // displayed rather than the one from the intent.
                    Intent intent = new Intent(mContext,
                            LinkAccountActivity.class);
                    Bundle editInfo = new Bundle();
                    editInfo.putBoolean("LINKED_ACTIVITY", true);
                    editInfo.putString("ACCOUNT_NAME", appName);
                    editInfo.putInt("IMAGE", imgResId);
                    editInfo.putInt("APP_ID", appServiceId);
                    editInfo.putString("USERLOGIN", userNameText.getText()
                            .toString());
                    editInfo.putString("REGISTER_URL", registerUrl);
                    intent.putExtra("ACCOUNT_INFO", editInfo);
                    // Request code 7 is not checked on return, because onActivityResult treats
                    // every child result the same way.
                    startActivityForResult(intent, 7);
                } else if (v.equals(helpInfoBtn)) {
                    Intent intent = new Intent(LinkedAccountActivity.this,
                            ViaMobileHelpInfoActivity.class);
                    startActivityForResult(intent, 3);
                }
            }
        };
        unLinkBtn.setOnClickListener(clickListener);
        editBtn.setOnClickListener(clickListener);
        helpInfoBtn.setOnClickListener(clickListener);

        // Registered only under the same flag that onDestroy checks before unregistering, so the
        // two calls stay paired.
        if (Config.isTweedleEnable)
            startReceiver();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after any child activity returns, whatever the request code, so an email changed on
        // the shared entry shows here.
        if (vmApp != null) {
            userNameText.setText(vmApp.getLinkedEmailId());
        }
        // result code 2 signals a logout
        if (resultCode == Constants.RESULT_LOGOUT) {
            // Passes the logout up, so the caller can finish as well.
            setResult(Constants.RESULT_LOGOUT);
            finish();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // The speed lock is paused and resumed alongside the activity's own visibility.
        speedLock.pauseSpeedLock();
    }

    @Override
    protected void onResume() {

        super.onResume();
        speedLock.resumeSpeedLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Config.isTweedleEnable)
            stopReceiver();

        // Releases the lock if a connected broadcast left it held, so it does not outlive the
        // activity.
        if (wl.isHeld())
            wl.release();

        speedLock.pauseSpeedLock();
        // After this, no method here may use speedLock, because it is null.
        speedLock = null;
    }

    public void stopReceiver() {
        // If unregisterReceiver throws, the exception is printed and the field keeps its value.
        if (_twMsgReceiver != null) {
            try {
                unregisterReceiver(_twMsgReceiver);
                _twMsgReceiver = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Start telmevo service receiver
     */
    public void startReceiver() {
        // The null check prevents registering twice. The receiver listens for action
        // "TelmevoStatus" in the default category.
        if (_twMsgReceiver == null) {
            _twMsgReceiver = new TelmevoResponseReceiverClient(this);
            IntentFilter filternew = new IntentFilter("TelmevoStatus");
            filternew.addCategory(Intent.CATEGORY_DEFAULT);

            registerReceiver(_twMsgReceiver, filternew);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds the single Logout entry with order 2, under the id that onOptionsItemSelected
        // checks.
        menu.add(Menu.NONE, Logout, 2, "Logout");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case Logout:
                Log.i("via mobile setup", "logging out?");
                showLogoutAlertBox(getResources().getString(
                        R.string.logoutMessage));
                break;
            default:
                // Unknown ids return false, leaving them to other handlers.
                result = false;
                break;
        }

        return result;
    }

    public void showLogoutAlertBox(String msg) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        alert_box.setTitle(R.string.logoutTitle);
        alert_box.setIcon(android.R.drawable.ic_dialog_alert);

        alert_box.setMessage(msg);
        alert_box.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // OK logs out. Cancel only closes the dialog.
                        logout();
                    }
                });
        alert_box.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
        alert_box.show();
    }

    public void logout() {
        // Pauses the speed lock before finishing and sets RESULT_LOGOUT so the caller sees the
        // logout.
        speedLock.pauseSpeedLock();
        setResult(Constants.RESULT_LOGOUT);
        finish();
    }

    /**
     * Create a shared connection manager for plain HTTP and certificate
     * verified HTTPS connections.
     *
     * @return instance of DefaultHttpClient, configured.
     */
    private synchronized static HttpClient createHttpClient() {
        // The first call registers http on port 80 and https on port 443 with the default SSL
        // factory. It caps the pool at 30 connections in total and 30 per route, turns off
        // expect-continue and selects HTTP/1.1. Later calls skip this block, and each returns a
        // new DefaultHttpClient over the same pooled manager. The synchronized static method stops
        // two threads from building separate managers.
        if (sConnectionManager == null) {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));
            sParams = new BasicHttpParams();
            sParams.setParameter("http.conn-manager.max-total", 30);
            sParams.setParameter("http.conn-manager.max-per-route",
                    new ConnPerRouteBean(30));
            sParams.setParameter("http.protocol.expect-continue", false);

            // setup the protocol to talk HTTP/1.1
            HttpProtocolParams
                    .setVersion(sParams, org.apache.http.HttpVersion.HTTP_1_1);
            sConnectionManager = new ThreadSafeClientConnManager(sParams,
                    schemeRegistry);
        }

        HttpClient httpclient = new DefaultHttpClient(sConnectionManager,
                sParams);
        return httpclient;

    }

    @Override
    public void setTelmevoIconLevels(int value) {
    }

    @Override
    public void telmevoConnected() {
        // Wake locks are reference-counted by default, so without the isHeld guard repeated
        // connected broadcasts would stack acquisitions that one release could not undo.
        if (!wl.isHeld())
            wl.acquire();
        speedLock.showPCFConnectedSplash();
    }

    @Override
    public void telmevoNotConnected() {
        if (wl.isHeld())
            wl.release();
        speedLock.removePCFConnectedSplash();
    }

    @Override
    public void updateTelmevoStatusIcon() {
    }

    public class IheartRemoveDeviceProfileTask
            extends
            AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // The dialog is dismissed in both branches of onPostExecute.
            progressDialog.showProgressDialog(-1);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The unlink task is started; its own onPostExecute marks the entry unlinked and
            // calls finish only when the unlink succeeds.
            if (result == true) {
                progressDialog.dismissProgressDialog();
                ViaMobileAppUnlinkTask appUnlinkTask = new ViaMobileAppUnlinkTask();
                appUnlinkTask.execute();
            } else {
                progressDialog.dismissProgressDialog();
                Toast.makeText(mContext, "Error unlinking account..",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Sends a form-encoded POST with the profile id, the session id and, as uuid, the
            // account DN or full user name from LoginUtil.
            org.apache.http.client.HttpClient httpClient = createHttpClient();
            String url = delinkIheartProfileURl;

            String accDN = LoginUtil
                    .getAccountDNorFullUserName(LinkedAccountActivity.this.mContext);

            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Host", "api2.iheart.com");

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("profileId", iHeartProfileId));
            pairs.add(new BasicNameValuePair("deviceType",
                    "YOUR_IHEART_DEVICE_TYPE"));
            pairs.add(new BasicNameValuePair("sessionId", iHeartSessionId));
            pairs.add(new BasicNameValuePair("uuid", accDN));

            try {
                // If encoding fails, the exception is printed and the request is sent without a
                // body.
                httpPost.setEntity(new UrlEncodedFormEntity(pairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                // Lines are joined with no separator. If the response has no entity, the buffer
                // stays "".
                String tempbuffer = "";
                HttpResponse response = httpClient.execute(httpPost);

                int responsecode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    InputStream instream = entity.getContent();

                    try {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(instream));
                        String tempread = br.readLine();
                        while (tempread != null) {
                            tempbuffer = tempbuffer.concat(tempread);
                            tempread = br.readLine();
                        }

                        Log.d("ViaMobileSetupActivity",
                                "responsecode: " + responsecode + " body: "
                                        + tempbuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JSONObject json;
                // An empty or non-JSON body throws a JSONException here, which is caught below, so
                // the task returns false.
                json = new JSONObject(tempbuffer);
                Log.d(TAG, "input stream = " + tempbuffer);
                // The "success" value is returned only when "errors" is absent or null. If
                // "success" is missing, getBoolean throws, which also ends in false.
                if (json.isNull("errors")) {
                    return json.getBoolean("success");
                } else {
                    // Toasts must be shown on the UI thread, and doInBackground runs off it.
                    LinkedAccountActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext,
                                    "error de associating iheart account",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every error path ends here, so onPostExecute shows the error toast.
            return false;
        }
    }

    private class OauthRevokeApiTask extends
            AsyncTask<String, Void, ResponseObject> {

        @Override
        protected ResponseObject doInBackground(String... params) {
            Log.d("LinkedAccountActivity",
                    "OauthRevokeApiTask.doInBackground() context:"
                            + mContext.toString());

            String token = params[0];
            Oauth oauth = new Oauth(mContext);
            ResponseObject responseObject = oauth
                    .oauthRevokeApiConnection(token);

            return responseObject;
        }

        @Override
        protected void onPostExecute(ResponseObject responseObject) {
            int responsecode;

            if (responseObject != null) {
                responsecode = responseObject.responsecode;

                if (responsecode == 200) {
                    LoginUtil.resetOauthToken(mContext);
                } else {
                    try {
                        Log.e("OauthRevokeApiTask", "response code:"
                                + responsecode);
                    } catch (Exception e) {
                        Log.e("OauthRevokeApiTask", "response code:"
                                + responsecode + ", response objectinvalid ");
                    }
                }
            } else {
                Log.d("OauthRevokeApiTask",
                        "onPostExecute - error - response object was null");
            }
        }
    }

    public class ViaMobileAppUnlinkTask extends
            AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            progressDialog.showProgressDialog(-1);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismissProgressDialog();

            Log.d(TAG, "unlink fetched result in post exec : " + result);

            // Only the status string "0" counts as success. Any other status keeps the activity
            // open and shows an error toast.
            if (result.equals("0")) {
                Toast.makeText(mContext, "Account Unlinked..",
                        Toast.LENGTH_SHORT).show();

                // Re-fetches the entry from the shared holder and marks it unlinked, so other
                // screens that read the holder see the change.
                ViaMobileApp vmApp = appsHolder.getViaMobileAppsList().get(appServiceId);
                vmApp.setLinked(false);

                finish();
            } else {
                Toast.makeText(mContext, "Error unlinking account..",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // The unlink call is built for appServiceId and returns its status as a string.
            ViaMobileAppUnlink vmObj = new ViaMobileAppUnlink(appServiceId);
            Log.d("LinkedAccountActivity",
                    "ViaMobileAppUnlink.doInBackground() context:"
                            + mContext.toString());

            String statusCode = vmObj.initiateConnection(mContext);
            // The MTSServiceTrack post with "D" runs on the background thread and only on success,
            // so it finishes before onPostExecute updates the UI.
            if (statusCode.equals("0")) {
                MTSServiceTrack mst = new MTSServiceTrack();
                mst.post(mContext, appServiceId, "D");

            }

            return statusCode;
        }
    }

}
