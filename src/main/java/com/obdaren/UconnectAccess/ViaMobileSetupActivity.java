/*
 * Shows a fixed four-row list of linkable streaming accounts and sends each tap to a linking
 * screen, a linked-account screen or a network task first. onCreate copies per-service link flags
 * and login ids from the launching intent's extras into a shared SparseArray keyed by service id,
 * and the inner adapter renders rows by indexing the parallel arrays with the row position. For
 * service 104, background tasks call HTTP endpoints and keep the results in static fields before
 * the next screen opens. When Config.isTweedleEnable is set, a broadcast receiver drives the
 * status icon, the wake lock and the SpeedLock splash; logout ends the activity with
 * Constants.RESULT_LOGOUT.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;
import com.obdaren.UconnectAccess.config.Log;

import com.obdaren.UconnectAccess.connection.Oauth;
import com.obdaren.UconnectAccess.pojo.TelmevoResponseReceiverClient;
import com.obdaren.UconnectAccess.pojo.TelmevoResponseReceiverInterface;
import com.obdaren.UconnectAccess.pojo.ViaMobileApp;
import com.obdaren.UconnectAccess.pojo.ViaMobileAppsListHolder;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.LogoutUtil;
import com.obdaren.UconnectAccess.util.ProgressDialogInterface;
import com.obdaren.UconnectAccess.util.ProgressDialogUtil;
import com.obdaren.UconnectAccess.util.ResponseObject;
import com.evdaro.telmevo.UconnectAccess.TelmevoService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receiver built in startReceiver is given this activity as its
 * TelmevoResponseReceiverInterface; the four interface methods near the end of the class update
 * the icon, the wake lock and the splash.
 */
public class ViaMobileSetupActivity extends Activity implements TelmevoResponseReceiverInterface {

    private String Tag = "ViaMobileSetupActivity";

    AppsAdapter adapter;
    ListView vmApps;
    /**
     * The entries are keyed by service id (102, 104, 108, 107), not by row position, so getView
     * and onItemClick always convert a position through appServiceIds before a lookup.
     */
    SparseArray<ViaMobileApp> appsList;

    ViaMobileAppsListHolder listHolder;

    ImageButton enable;
    ImageView helpInfoBtn;

    private static final int Logout = Menu.FIRST + 0;

    /**
     * appImageIcons, appNames, appKeys, appServiceIds, accRegisterUrls and loginIds are parallel
     * arrays: index i describes the same service in each, so any reorder or insertion must be made
     * in all of them, or rows will show one service and act on another.
     */
    int[] appImageIcons = {
            R.drawable.pandora, R.drawable.iheart, R.drawable.aha, R.drawable.slacker
    };

    String[] appNames = {
            "Pandora", "iHeartRadio", "Aha", "Slacker"
    };

    Bundle linkStatusBundle;

    // If the Account is linked or not goes here
    boolean linkStatus[] = new boolean[4];

    /**
     * These are the extras keys read in setupListItems: the value under a key is compared with
     * "0", and the value under the key plus "_LOGIN" is the stored login id.
     */
    String[] appKeys = {
            "PANDORA", "IHEARTRADIO", "AHA", "SLACKER"
    };

    /**
     * Used both as SparseArray keys and as the branch values in onItemClick and showAlertBox,
     * where 104 and 108 get their own flows.
     */
    public int[] appServiceIds = {
            102, 104, 108, 107
    };

    /**
     * Each URL passes through Config.local; showAlertBox reads index 1 for service 104 and index 2
     * for service 108, so those positions must keep matching appServiceIds.
     */
    String[] accRegisterUrls = {
            Config.local("http://www.pandora.com/account/register"), Config.local("http://ps.stage.iheart.com/simple/activate/"),
            Config.local("https://authl1.ahanet.net/OauthService/connect?"
                    + "redirect_uri=https://commerce.example/cvpcommerce/mobileprofile/processOAuthToken?serviceId=108&partner_id=YOUR_AHA_PARTNER_ID"),
            Config.local("https://store.slacker.com/register/Register.do?"
                    + "app=&btn=&fail=https%3A%2F%2Fstore.slacker.com%2Facctmgmt%2FSettings.do%3Fapp%3D%26subitem%3D%26btn%3D%26skin%3Dacctmgmt"
                    + "&skin=acctmgmt" + "&done=https%3A%2F%2Fstore.slacker.com%2Facctmgmt%2FSettings.do%3Fapp%3D%26subitem%3D%26btn%3D%26skin%3Dacctmgmt")

    };

    String iHeartActivateLink = "http://www.iheart.com/simple/activate";

    ProgressDialogInterface progressDialog;

    /**
     * Filled from the extras in setupListItems; onItemClick reads it only when appsList is null.
     */
    String[] loginIds = new String[4];
    TelmevoResponseReceiverClient _twMsgReceiver;
    ImageView telmevoIcon;
    TextView telmevoStatusText;
    boolean isEnable;

    SpeedLock speedLock;
    /**
     * Acquired in telmevoConnected and released in telmevoNotConnected or onDestroy, so it is held
     * only while the connected state lasts.
     */
    PowerManager.WakeLock wl;

    /**
     * Indexed directly by the status level in setTelmevoIconLevels, so valid levels are 0 to 4;
     * entry 4 is the connected text, matching the check for 4 in onCreate.
     */
    int[] telmevoStatusTextIds = {
            R.string.vmReadyBtnText, R.string.vmBluetoothOffBtnText, R.string.vmNotReadyBtnText,
            R.string.vmNotReadyBtnText, R.string.vmConnectedBtnText
    };

    Context mContext;

    String deviceType = "YOUR_IHEART_DEVICE_TYPE";

    /**
     * doInBackground of the code task appends the account DN, then "&&deviceType=" and deviceType,
     * to this base.
     */
    public String iheartGetCodeUrl = Config.local("https://api.iheart.com/api/v1/account/getCode?externalUuid=");
    /**
     * Shared by every instance of the activity and built once, lazily, inside the synchronized
     * createHttpClient.
     */
    private static ThreadSafeClientConnManager sConnectionManager = null;
    private static HttpParams sParams = null;

    public String iheartLogin3rdPartyUrl = Config.local("https://api2.iheart.com/api/v1/account/login3rdParty");

    /**
     * These four static fields are written by the background tasks and read later on the UI thread
     * in showAlertBox and onPostExecute; being static, they keep their values across activity
     * instances for the life of the process.
     */
    static String activationCode = "";
    static String iHeartSessionId = "";
    static String iHeartProfileId = "";
    static String iHeartUsername = "";

    private static final String TAG = ViaMobileSetupActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.viamobile_setup);

        // The extras must hold a string for every appKeys entry; setupListItems dereferences each
        // value without a null check, so a missing key stops onCreate with an exception.
        linkStatusBundle = getIntent().getExtras();

        // Store the Apps in a list
        listHolder = ViaMobileAppsListHolder.getInstance();
        appsList = listHolder.getViaMobileAppsList();

        // Must run after appsList is fetched and before the adapter is attached, so the first
        // getView finds an entry for each of the four ids.
        setupListItems();

        vmApps = (ListView)findViewById(R.id.listView1);
        adapter = new AppsAdapter(appsList);
        vmApps.setAdapter(adapter);
        vmApps.setOnItemClickListener(adapter);

        enable = (ImageButton)findViewById(R.id.checkboxBtn);
        helpInfoBtn = (ImageView)findViewById(R.id.infoImgBtn);
        telmevoIcon = (ImageView)findViewById(R.id.telmevoIcon);
        telmevoStatusText = (TextView)findViewById(R.id.telmevoStatusText);
        progressDialog = new ProgressDialogUtil(ViaMobileSetupActivity.this);

        // Only created here; it is acquired and released by the connection callbacks below.
        wl =
             ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(6,
             "Power Lock Tag");
        // Paused in onPause, onDestroy and logout and resumed in onResume, so it runs only while
        // the activity is in the foreground.
        speedLock = new SpeedLock(this);
        speedLock.setupSpeedLock();

        // The preference "enabledAutoConnect" falls back to Config.isTweedleEnable when it has
        // never been written; the result picks the checkbox image.
        isEnable = LoginUtil.getPreferenceValuBool(this, "enabledAutoConnect", Config.isTweedleEnable);
        if(!isEnable)
            enable.setBackgroundResource(R.drawable.unchecked);
        else
            enable.setBackgroundResource(R.drawable.checked);

        enable.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v == enable) {

                    // Turning on changes nothing until the user answers the dialog; turning off
                    // writes false first, and Cancel in stopBipAlertBox writes true back.
                    if (!isEnable) {

                        startBipAlertBox("", getResources().getString(
                                R.string.autoConnectMsg));
                    } else {
                        LoginUtil.editPref(ViaMobileSetupActivity.this, "enabledAutoConnect", false);
                        stopBipAlertBox("", getResources().getString(
                                R.string.stopAutoConnectMsg));
                        enable.setBackgroundResource(R.drawable.unchecked);

                    }

                }

            }
        });
        helpInfoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViaMobileSetupActivity.this, ViaMobileHelpInfoActivity.class);
                // onActivityResult ignores request codes and reacts only to RESULT_LOGOUT, so the
                // code chosen here makes no difference.
                startActivityForResult(intent, 3);
            }
        });

        // onDestroy repeats this same check before stopReceiver, so registration and
        // unregistration stay paired.
        if (Config.isTweedleEnable) {
            startReceiver();

            // The same status value picks the icon and text and decides the branch: 4 takes the
            // connected path, which acquires the wake lock and shows the splash, while any other
            // value releases and hides them.
            setTelmevoIconLevels(TelmevoStatus.getPcfSummaryStatus(this));

            if (TelmevoStatus.getPcfSummaryStatus(this) == 4)
                telmevoConnected();
            else
                telmevoNotConnected();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        speedLock.pauseSpeedLock();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Balances the pauseSpeedLock in onPause.
        speedLock.resumeSpeedLock();

        // Redraws every row from appsList, so any change to the shared entries since the activity
        // left the foreground shows when it returns.
        refreshLinkedStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Config.isTweedleEnable)
            stopReceiver();

        // Paused before the reference is dropped so it does not keep running after the activity is
        // gone.
        speedLock.pauseSpeedLock();
        speedLock = null;

        // Releases the lock if a connected callback left it held, so it cannot outlive the
        // activity.
        if (wl != null && wl.isHeld())
            wl.release();

    }

    public void stopReceiver() {
        // The null check lets stopReceiver be called more than once; if unregisterReceiver throws,
        // the exception is only printed and the field keeps its reference.
        if (_twMsgReceiver != null) {
            try {
                unregisterReceiver(_twMsgReceiver);
                _twMsgReceiver = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void startReceiver() {
        // The guard prevents a second registration of the same client; the filter accepts the
        // "TelmevoStatus" action in the default category.
        if (_twMsgReceiver == null) {

            _twMsgReceiver = new TelmevoResponseReceiverClient(this);
            IntentFilter filternew = new IntentFilter("TelmevoStatus");
            filternew.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(_twMsgReceiver, filternew);
        }
    }

    void setupListItems() {
        // Loops over the four services by index. The constructor's third argument is true exactly
        // when the extra equals "0", ignoring case: with extras AHA="0" and AHA_LOGIN="x", index 2
        // puts an entry for key 108 with true and login "x". put replaces an existing entry with
        // the same key, so a second onCreate does not add duplicates.
        for (int i = 0; i < 4; i++) {
            boolean equalsIgnoreCase = linkStatusBundle.getString(appKeys[i]).equalsIgnoreCase("0");
            loginIds[i] = linkStatusBundle.getString(appKeys[i] + "_LOGIN");

            appsList.put(appServiceIds[i], new ViaMobileApp(appServiceIds[i], appNames[i], equalsIgnoreCase,
                    appImageIcons[i], loginIds[i]));

        }
    }

    private void refreshLinkedStatus() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id is Logout (Menu.FIRST) in group 0 with order 2; onOptionsItemSelected matches on
        // that id.
        menu.add(0, Logout, 2, "Logout");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        // Only the logout item is handled here; any other id returns false so the framework keeps
        // looking for a handler.
        switch (item.getItemId()) {

            case Logout:

                Log.i("via mobile setup", "logging out?");

                // Logout happens only after the dialog's OK; Cancel dismisses it and nothing else.
                showLogoutAlertBox(getResources().getString(R.string.logoutMessage));

                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }

    public void showLogoutAlertBox(String msg) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(ViaMobileSetupActivity.this);
        alert_box.setTitle(R.string.logoutTitle);
        alert_box.setIcon(android.R.drawable.ic_dialog_alert);
        alert_box.setMessage(msg);
        alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                logout();
            }
        });

        alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert_box.show();
    }

    /**
     * The speed lock is paused first; RESULT_LOGOUT tells the calling activity that the user
     * logged out before this one finishes.
     */
    public void logout() {

        speedLock.pauseSpeedLock();
        setResult(Constants.RESULT_LOGOUT);
        finish();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes a logout from any child activity up the chain, whatever the request code, by
        // setting the same result and finishing.
        if (resultCode == Constants.RESULT_LOGOUT) {

            setResult(Constants.RESULT_LOGOUT);
            finish();

        }

    }

    /**
     * Only dtype 104 and 108 act on OK; any other value gives a dialog whose buttons just dismiss
     * it.
     */
    public void showAlertBox(int dtype, String msg) {

        final int appId = dtype;

        AlertDialog.Builder alert_box = new AlertDialog.Builder(ViaMobileSetupActivity.this);
        alert_box.setMessage(msg);
        alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Service 104 opens LinkAccountActivity with the index 1 entries and the
                // activationCode stored by the code task, plus IHEART_BROWSER_OPEN set to true.
                if (appId == 104) {

                    Intent intent = new Intent(ViaMobileSetupActivity.this, LinkAccountActivity.class);
                    Bundle b = new Bundle();

                    b.putString("ACCOUNT_NAME", appNames[1]);
                    b.putInt("IMAGE", appImageIcons[1]);
                    b.putInt("APP_ID", appServiceIds[1]);
                    b.putString("REGISTER_URL", accRegisterUrls[1]);
                    b.putString("IHEART_CODE", activationCode);
                    b.putBoolean("IHEART_BROWSER_OPEN", true);
                    intent.putExtra("ACCOUNT_INFO", b);

                    startActivityForResult(intent, 7);
                } else if (appId == 108) {
                    Intent intent = new Intent(mContext, LinkAccountWebView.class);
                    Bundle b = new Bundle();

                    b.putInt("APP_ID", appId);
                    b.putString("REGISTER_URL", accRegisterUrls[2]);

                    intent.putExtra("ACCOUNT_INFO", b);

                    startActivityForResult(intent, 6);

                }
            }
        });

        alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert_box.show();

    }

    /**
     * Rows are identified only by position: the constructor ignores its argument, and getView and
     * onItemClick read the outer appsList through appServiceIds.
     */
    public class AppsAdapter extends BaseAdapter
            implements AdapterView.OnItemClickListener
    {

        LayoutInflater inflater;

        public AppsAdapter(final SparseArray<ViaMobileApp> dataSource) {
            inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Must stay equal to the length of the parallel arrays, since positions 0 to 3 index
            // them directly.
            return 4;
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            View vi = convertView;
            ViewHolder holder;

            // Recycles row views: a new row is inflated once and its child views are cached in a
            // ViewHolder set as the tag; a reused row takes the holder back from the tag.
            if (vi == null) {
                vi = inflater.inflate(R.layout.viamobileapps_list_item, null);
                holder = new ViewHolder();

                holder.imageView = (ImageView)vi.findViewById(R.id.imageView1);
                holder.appName = (TextView)vi.findViewById(R.id.textView1);
                holder.linkStatus = (TextView)vi.findViewById(R.id.textView2);
                holder.linkImageView = (ImageView)vi.findViewById(R.id.vmLinkedImg);

                vi.setTag(holder);

            } else {
                holder = (ViewHolder)vi.getTag();
            }

            // An empty list hides the row. Otherwise, position 2, for example, maps to key 108 and
            // takes the entry setupListItems stored for index 2.
            if (appsList.size() <= 0)
                vi.setVisibility(View.GONE);
            else {

                ViaMobileApp item = appsList.get(appServiceIds[position]);

                holder.imageView
                        .setImageResource(item.getAppImageRes());
                holder.appName.setText(item.getAppName());
                holder.linkStatus.setText(item.isLinked() ? "Linked"
                        : "Unlinked");

                // INVISIBLE rather than GONE keeps the space for the linked image, so the row
                // layout does not shift when the link state changes.
                if (item.isLinked())
                    holder.linkImageView.setVisibility(View.VISIBLE);
                else
                    holder.linkImageView.setVisibility(View.INVISIBLE);

            }

            return vi;

        }

        /**
         * Each branch receives a bundle filled from the arrays at this position. A linked 104 row
         * runs the login task, and other linked rows open LinkedAccountActivity. An unlinked 104
         * row fetches a code first, an unlinked 108 row asks for confirmation, and other unlinked
         * rows open LinkAccountActivity directly.
         */
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            Log.i("ViaMobileSetupActivity", "position : " + position);
            Bundle b = new Bundle();

            b.putString("ACCOUNT_NAME", appNames[position]);
            b.putInt("IMAGE", appImageIcons[position]);
            b.putInt("APP_ID", appServiceIds[position]);
            b.putString("REGISTER_URL", accRegisterUrls[position]);

            if (appsList.get(appServiceIds[position]).isLinked()) {

                if (appServiceIds[position] == 104) {
                    // launch the track profile - iheart activity

                    ViamobileIheartLogin3rdParty login3rdPartyTask = new ViamobileIheartLogin3rdParty();
                    // The task keeps this bundle and adds USERLOGIN and the session fields before
                    // it opens LinkedAccountActivity in onPostExecute.
                    login3rdPartyTask.execute(new Bundle[] {
                            b
                    });
                } else {
                    String linkedMailid;

                    // The shared entry's linked email id is used; loginIds is the fallback only
                    // when appsList is null.
                    if (appsList != null) {
                        linkedMailid = appsList.get(appServiceIds[position]).getLinkedEmailId();

                    } else
                        linkedMailid = loginIds[position];

                    b.putString("USERLOGIN", linkedMailid);

                    Intent intent = new Intent(ViaMobileSetupActivity.this, LinkedAccountActivity.class);
                    intent.putExtra("ACCOUNT_INFO", b);

                    startActivityForResult(intent, 8);

                }

            } else {
                Intent intent = new Intent(ViaMobileSetupActivity.this, LinkAccountActivity.class);

                b.putString("REGISTER_URL", accRegisterUrls[position]);

                if (appServiceIds[position] == 104) {

                    // The bundle is used only when the server reports that the device is already
                    // registered; a 5-character code leads instead to showAlertBox, which builds
                    // its own bundle.
                    ViaMobileIheartgetCodeTask linkTask = new ViaMobileIheartgetCodeTask();
                    linkTask.execute(new Bundle[] {
                            b
                    });

                } else if (appServiceIds[position] == 108)
                    showAlertBox(appServiceIds[position], "You will be redirected to the Aha" + " website to enter your Aha"
                            + " login information.");
                else {
                    intent.putExtra("ACCOUNT_INFO", b);
                    startActivityForResult(intent, 7);

                }

            }

        }
    }

    /**
     * Holds the child views of one row so getView finds them without a findViewById on every bind.
     */
    public class ViewHolder
    {

        public TextView appName;

        public ImageView imageView;
        public ImageView linkImageView;
        public TextView linkStatus;
        public String linkedMailId;

    }

    /**
     * The dialog can't be cancelled by back or an outside tap, so one of its two buttons always
     * sets the final preference and checkbox state.
     */
    private void startBipAlertBox(String title, String messagedisplay) {

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(messagedisplay)
                .setTitle(title)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {

                                isEnable = true;

                                LoginUtil.editPref(ViaMobileSetupActivity.this,
                                        "enabledAutoConnect", true);
                                enable.setBackgroundResource(R.drawable.checked);

                                // The preference stays true even without a network; in that case
                                // only an alert is shown and TelmevoService is not started.
                                if (networkAvailable())
                                    startService(new Intent(ViaMobileSetupActivity.this,
                                            TelmevoService.class));
                                else
                                    networkAlertBox(
                                            getResources().getString(R.string.ErrorTitleNetwork),
                                            getResources()
                                                    .getString(
                                                            R.string.NoInternetMessageForVM));
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        isEnable = false;
                        enable.setBackgroundResource(R.drawable.unchecked);
                        LoginUtil.editPref(ViaMobileSetupActivity.this,
                                "enabledAutoConnect", false);
                    }
                });

        b.show();
    }

    /**
     * On entry the preference is already false. OK stops telmevo through LogoutUtil and closes the
     * screen, while Cancel writes true back and restores the checked image.
     */
    private void stopBipAlertBox(String title, String messagedisplay) {

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(messagedisplay)
                .setTitle(title)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {

                                isEnable = false;

                                LoginUtil.editPref(ViaMobileSetupActivity.this,
                                        "enabledAutoConnect", false);
                                enable.setBackgroundResource(R.drawable.unchecked);
                                LogoutUtil.telmevoStop(ViaMobileSetupActivity.this);

                                // Finishes without setting a result, so the caller receives
                                // whatever result was last set, if any.
                                finish();
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        isEnable = true;
                        enable.setBackgroundResource(R.drawable.checked);
                        LoginUtil.editPref(ViaMobileSetupActivity.this,
                                "enabledAutoConnect", true);
                    }
                });

        b.show();
    }

    /**
     * Returns true only when an active network exists and reports connected or connecting; without
     * an active network getActiveNetworkInfo returns null and the result is false.
     */
    public boolean networkAvailable() {

        boolean networkAvailable = false;
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // test for connection
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {

            networkAvailable = true;

        }

        return networkAvailable;
    }

    public void networkAlertBox(String title, String messagedisplay) {

        // Any exception from building or showing the dialog is caught and logged as "No context"
        // rather than passed on.
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setMessage(messagedisplay)
                    .setTitle(title)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                }
                            });

            b.show();
        } catch (Exception e1) {
            Log.d("Exception", "No context");
        }
    }

    @Override
    public void telmevoConnected() {

        // The isHeld check stops repeated connected events from stacking acquires on the
        // reference-counted lock, so one release in telmevoNotConnected is enough.
        if (!wl.isHeld())
            wl.acquire();

        speedLock.showPCFConnectedSplash();

    }

    @Override
    public void telmevoNotConnected() {

        // Releasing only when held keeps repeated not-connected events from releasing a lock that
        // is not held.
        if (wl.isHeld())
            wl.release();

        speedLock.removePCFConnectedSplash();

    }

    @Override
    public void setTelmevoIconLevels(int level) {
        // The same level sets the icon drawable's level and picks the text; a level outside 0 to 4
        // goes past the end of telmevoStatusTextIds and throws.
        telmevoIcon.getDrawable().setLevel(level);
        telmevoStatusText.setText(telmevoStatusTextIds[level]);
    }

    @Override
    public void updateTelmevoStatusIcon() {

    }

    /**
     * onPreExecute shows the progress dialog and doInBackground asks the server for a code; the
     * result is the code, the first error description, or null on any exception, and onPostExecute
     * hides the dialog and acts on it.
     */
    public class ViaMobileIheartgetCodeTask extends AsyncTask<Bundle, Void, String> {

        Bundle b;

        @Override
        protected void onPreExecute() {

            progressDialog.showProgressDialog(-1);

        }

        @Override
        protected void onPostExecute(String result) {

            progressDialog.dismissProgressDialog();

            Log.d(TAG, "code in post exec : " + result);

            if (result != null) {
                // A trimmed length of 5 is taken as an activation code, for example "AB12C", which
                // leads to the redirect dialog. A longer error text takes the next branch only if
                // it contains "Device already registered"; any other text is just logged.
                if (result.trim().length() == 5) {

                    activationCode = result;

                    showAlertBox(104, "You will be redirected to the iHeartRadio" + " website to enter your iHeartRadio"
                            + " login information.");

                } else if (result.contains("Device already registered")) {

                    Intent intent = new Intent(ViaMobileSetupActivity.this, LinkAccountActivity.class);

                    // Instead of a code, this path sends "-1" together with IHEART_ACTIVATED set
                    // to true.
                    b.putString("IHEART_CODE", "-1");
                    b.putBoolean("IHEART_ACTIVATED", true);

                    intent.putExtra("ACCOUNT_INFO", b);

                    startActivityForResult(intent, 7);

                }
                Log.d(TAG, "activation code is = " + activationCode);

            } else
                Toast.makeText(ViaMobileSetupActivity.this, result, Toast.LENGTH_SHORT).show();

        }

        @Override
        protected String doInBackground(Bundle... args) {

            // Kept in a field because onPostExecute, which runs later on the UI thread, needs the
            // same bundle.
            b = args[0];

            // Only spaces are escaped, as %20: a DN of "a b" becomes "a%20b", and every other
            // character goes into the URL as it is.
            String ruri = iheartGetCodeUrl + LoginUtil.getAccountDNorFullUserName(ViaMobileSetupActivity.this) + "&&deviceType=" + deviceType;

            ruri = ruri.replace(" ", "%20");

            // Create new HttpClient and GET request

            HttpClient httpClient = createHttpClient();
            HttpGet httpGet = new HttpGet(ruri);
            httpGet.setHeader("Content-Type", "application/json");

            try {
                HttpResponse response = httpClient.execute(httpGet);

                final int responsecode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();

                Log.d(TAG, "Resp code for getting activation code : " + responsecode);
                String tempbuffer = "";
                // Lines are joined with no separator; a read error is printed and leaves whatever
                // was read so far in the buffer.
                if (entity != null) {

                    InputStream instream = entity.getContent();
                    try
                    {
                        BufferedReader br = new BufferedReader(new InputStreamReader(instream));
                        String tempread = br.readLine();
                        while (tempread != null) {
                            tempbuffer = tempbuffer.concat(tempread);
                            tempread = br.readLine();
                        }
                        Log.d("ViaMobileSetupConnection", "responsecode: " + responsecode + " body: " + tempbuffer);

                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // An empty or non-JSON body throws JSONException here, and the task then returns
                // null; a JSON body with neither "errors" nor "code" does the same at getString.
                JSONObject jsonObj = new JSONObject(tempbuffer);

                Log.d(TAG, "input stream = " + tempbuffer);

                // A non-null "errors" array returns the description of its first element, which
                // onPostExecute tests for the registered text; otherwise the "code" value is
                // stored and returned.
                if (!jsonObj.isNull("errors")) {
                    JSONArray jsonErrorArray = jsonObj.getJSONArray("errors");
                    JSONObject jObj = jsonErrorArray.getJSONObject(0);
                    String resJsonStr = jObj.getString("description");

                    return resJsonStr;

                } else {

                    String code = jsonObj.getString("code");
                    activationCode = code;

                    return code;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    /**
     * Hashes the bytes of input in the platform default charset with SHA-1 and returns the digest
     * as lowercase hex, 40 characters for the 20-byte digest.
     */
    public String stringToSha1Hash(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return byteArrayToHexString(md.digest(input.getBytes()));
    }

    public static String byteArrayToHexString(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 always gives three hex digits, and substring(1) drops the leading 1,
            // leaving two zero-padded digits. Byte 0x0A gives 266, "10a", then "0a"; byte -1 masks
            // to 255, gives 511, "1ff", then "ff".
            result +=
                    Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Signs a form POST with the account DN and a timestamp. On success it stores the session,
     * profile and user ids in the static fields and opens LinkedAccountActivity with them.
     */
    private class ViamobileIheartLogin3rdParty extends AsyncTask<Bundle, Void, String> {

        Bundle b;

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismissProgressDialog();

            // A null result (server errors or any exception) ends the flow after the progress
            // dialog is hidden, with no navigation.
            if (result == null)
                return;

            Intent intent = new Intent(ViaMobileSetupActivity.this, LinkedAccountActivity.class);

            // These static values were written by doInBackground of this same run just before it
            // returned non-null.
            b.putString("USERLOGIN", iHeartUsername);
            b.putString("IHEART_SESSIONID", iHeartSessionId);
            b.putString("IHEART_PROFILEID", iHeartProfileId);

            intent.putExtra("ACCOUNT_INFO", b);

            startActivityForResult(intent, 8);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.showProgressDialog(-1);

        }

        @Override
        protected String doInBackground(Bundle... params) {

            b = params[0];

            HttpClient httpClient = createHttpClient();

            String url = iheartLogin3rdPartyUrl;
            String salt = "YOUR_IHEART_SALT";

            String accDN = LoginUtil.getAccountDNorFullUserName(mContext);

            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Host", "api2.iheart.com");

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("externalUuid", accDN));
            pairs.add(new BasicNameValuePair("deviceType", deviceType));

            // The same millisecond timestamp goes into both timeStamp and the hash input, so the
            // hash is tied to that request.
            String ts = String.valueOf(System.currentTimeMillis());

            pairs.add(new BasicNameValuePair("timeStamp", ts));
            // Request signature: SHA-1 of salt + account DN + timestamp
            pairs.add(new BasicNameValuePair("hash", stringToSha1Hash(salt + accDN + ts)));

            pairs.add(new BasicNameValuePair("deviceName", "false"));
            pairs.add(new BasicNameValuePair("deviceName", "chrysler-tgt"));
            pairs.add(new BasicNameValuePair("deviceId", accDN));
            pairs.add(new BasicNameValuePair("host", "YOUR_IHEART_DEVICE_TYPE"));

            try {
                // Encodes the pairs as a URL-encoded form body; an encoding failure is printed and
                // the request is still sent.
                httpPost.setEntity(new UrlEncodedFormEntity(pairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try
            {
                HttpResponse response = httpClient.execute(httpPost);

                final int responsecode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();

                Log.d(TAG, "Resp code for getting activation code : " + responsecode);
                String tempbuffer = "";
                if (entity != null) {

                    InputStream instream = entity.getContent();
                    try
                    {
                        BufferedReader br = new BufferedReader(new InputStreamReader(instream));
                        String tempread = br.readLine();
                        while (tempread != null) {
                            tempbuffer = tempbuffer.concat(tempread);
                            tempread = br.readLine();
                        }
                        Log.d("ViaMobileSetupActivity", "responsecode: " + responsecode);

                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                JSONObject json = new JSONObject(tempbuffer);

                // A missing or null "errors" counts as success: the session id, the profile id and
                // the first oauths entry's oauthUuid are stored, and the session id is returned as
                // the non-null signal for onPostExecute.
                if (json.isNull("errors")) {

                    iHeartSessionId = json.getString("sessionId");
                    iHeartProfileId = json.getString("profileId");
                    iHeartUsername = json.getJSONArray("oauths").getJSONObject(0).getString("oauthUuid");

                    return iHeartSessionId;

                } else {

                    // doInBackground runs off the UI thread, so the toast is posted with
                    // runOnUiThread; the method then falls through to return null.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(mContext, "errors", Toast.LENGTH_SHORT).show();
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
            return null;
        }

    }

    /**
     * Builds one shared ThreadSafeClientConnManager on first use: http on port 80, https on 443,
     * 30 connections in total and per route, expect-continue off and HTTP/1.1. synchronized keeps
     * two tasks from building it at once, and each call returns a new DefaultHttpClient that
     * shares the pool.
     */
    private static synchronized HttpClient createHttpClient() {

        if (sConnectionManager == null) {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            sParams = new BasicHttpParams();
            sParams.setParameter("http.conn-manager.max-total", 30);
            sParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
            sParams.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);

            sConnectionManager = new ThreadSafeClientConnManager(sParams, schemeRegistry);

        }

        return new DefaultHttpClient(sConnectionManager, sParams);

    }

    /**
     * Takes the token as the first parameter and calls Oauth.oauthRevokeApiConnection off the UI
     * thread; onPostExecute resets the stored token on 200 and only logs any other code or a null
     * response.
     */
    private class OauthRevokeApiTask extends AsyncTask<String, Void, ResponseObject> {

        @Override
        protected ResponseObject doInBackground(String... params) {
            Log.d("AuthLogin", "OauthRevokeApiTask.doInBackground() context:" + ViaMobileSetupActivity.this.toString());
            String token = params[0];

            Oauth oauth = new Oauth(ViaMobileSetupActivity.this);

            ResponseObject responseObject = oauth.oauthRevokeApiConnection(token);

            return responseObject;
        }

        @Override
        protected void onPostExecute(ResponseObject responseObject) {

            if (responseObject != null) {

                int responsecode = responseObject.responsecode;
                // The stored token is cleared only on 200; any other code leaves it unchanged and
                // is just logged.
                if (responsecode == 200) {
                    LoginUtil.resetOauthToken(ViaMobileSetupActivity.this);
                } else {

                    try {
                        Log.e("OauthRevokeApiTask", "response code:" + responsecode);
                    } catch (Exception e) {
                        Log.e("OauthRevokeApiTask", "response code:" + responsecode + ", response objectinvalid ");

                    }
                }
            } else {
                Log.d("OauthRevokeApiTask", "onPostExecute - error - response object was null");

            }

        }
    }

}
