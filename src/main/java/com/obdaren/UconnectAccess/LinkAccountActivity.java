/*
 * Runs one account-linking screen. onCreate reads the "ACCOUNT_INFO" bundle to decide which
 * controls to show, and the link button then branches on the service id: 104 runs a browser
 * activation followed by a link request, 108 opens a web view, and any other id posts the typed
 * username and password. Background tasks do the network work and, on a "0" result, mark the
 * matching entry in the shared ViaMobileAppsListHolder as linked and close the screen. The
 * polliHeartStatus flag, set when the activation page opens, makes onResume fetch a fresh code.
 * When enabled, Telmevo broadcasts toggle a wake lock and the SpeedLock splash.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.MTSServiceTrack;
import com.obdaren.UconnectAccess.connection.Oauth;
import com.obdaren.UconnectAccess.connection.ViaMobileAppSetLinkedCredentials;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* This screen is used for linking an app account (username/password, or the
 * iHeartRadio / Aha radio activation flows) to Uconnect via Mobile.
 */
public class LinkAccountActivity extends Activity implements TelmevoResponseReceiverInterface {

	/**
	 * Log tag used by the activation-code and edit tasks below.
	 */
	private static final String TAG = LinkAccountActivity.class
			.getSimpleName();
	/**
	 * Menu item id for Logout; onOptionsItemSelected matches on the same constant.
	 */
	private static final int Logout = Menu.FIRST;
	String appCreateAccUrl;
	String appName;
	/**
	 * Chooses the flow throughout: 104 takes the iHeart activation path, 108 the Aha web view
	 * path, and every other id the username/password path.
	 */
	int appServiceId;
	ProgressDialogInterface progressDialog;
	EditText pwd, userName;
	TextView loginInfoString, pageTitle;
	Button linkButton;
	Button createAccButton;
	ViaMobileAppsListHolder appsHolder;
	Context mContext;
	ImageView accImg, helpInfoBtn;
	int imgResId;
	Button activateIheartBtn;
	RelativeLayout layout;
	TelmevoResponseReceiverClient _twMsgReceiver;
	SpeedLock speedLock;
	PowerManager.WakeLock wl;
	String userLoginId;
	String replaceWithADN = "REPLACE_WITH_ADN";
	/**
	 * Appended as the deviceType query value when the get-code URL is built.
	 */
	String deviceType = "YOUR_IHEART_DEVICE_TYPE";
	String delinkIheartProfileURl = "https://api2.iheart.com/api/v1/profile/removeDeviceProfile";
	String iHeartActivateLink = Config.local("http://www.iheart.com/simple/activate");
	String iHeartStatusUrl = "https://api.iheart.com/api/v1/account/getStatus?";
	public String iheartGetCodeUrl = Config.local("https://api.iheart.com/api/v1/account/getCode?externalUuid=");
	public String iheartLogin3rdPartyUrl = "https://api2.iheart.com/api/v1/account/login3rdParty";
	String sessionId = "";
	String profileId = "";
	String iheartUsername = null;
	/**
	 * Current activation code: first read from the bundle, then replaced whenever the get-code
	 * task returns a five-character code, and inserted into the activation link opened from
	 * showAlertBox.
	 */
	String iheartCodeStr = "";
	/**
	 * Read from the bundle only when the incoming code is "-1"; it only decides whether the
	 * completion instructions are shown.
	 */
	boolean iheartActivated = false;
	/**
	 * Set when the activation page is opened and cleared only by Cancel in showAlertBox; while
	 * set, each onResume starts a new get-code request.
	 */
	private boolean polliHeartStatus = false;
	/**
	 * True when the screen edits an existing link; ViaMobileAppEditTask then tracks the change as
	 * "M" instead of "C".
	 */
	boolean linkedAccount = false;

	// Http client stuff
	private static ThreadSafeClientConnManager sConnectionManager = null;

	/**
	 * Built together with sConnectionManager and reused for every client that createHttpClient
	 * returns.
	 */
	private static HttpParams sParams = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vmapp_link_view);

		appsHolder = ViaMobileAppsListHolder.getInstance();
		// Every launcher must supply this bundle, because the getBoolean call below dereferences
		// it without a null check.
		Bundle b = getIntent().getBundleExtra("ACCOUNT_INFO");
		pageTitle = (TextView) findViewById(R.id.pageTitleTextView);

		linkButton = (Button) findViewById(R.id.linkAccBtn);
		layout = (RelativeLayout) findViewById(R.id.footerLayout);

		// Editing an already linked account: the footer with the create-account link is hidden and
		// the button is relabelled Save.
		if (b.getBoolean("LINKED_ACTIVITY", false)) {
			linkedAccount = true;
			pageTitle.setText("Linked Account");
			linkButton.setText("Save");
			layout.setVisibility(View.INVISIBLE);
		}
		imgResId = b.getInt("IMAGE");
		appName = b.getString("ACCOUNT_NAME");
		appCreateAccUrl = b.getString("REGISTER_URL");
		appServiceId = b.getInt("APP_ID");
		userLoginId = b.containsKey("USERLOGIN") ? b.getString("USERLOGIN")
				: "";
		accImg = (ImageView) findViewById(R.id.accountImage);
		loginInfoString = (TextView) findViewById(R.id.loginInfoTextView);
		helpInfoBtn = (ImageView) findViewById(R.id.info);
		createAccButton = (Button) findViewById(R.id.createAccButton);
		// Prefixes the app name to the text that comes from the layout.
		loginInfoString.setText(appName + " " + loginInfoString.getText());
		activateIheartBtn = (Button) findViewById(R.id.setupIheartBtn);
		userName = (EditText) findViewById(R.id.unameEditText);
		pwd = (EditText) findViewById(R.id.password);

		// Reopen the iHeart activation page and poll the status when resumed
		if (b.getBoolean("IHEART_BROWSER_OPEN", false)) {
			// Falls back to a fixed code when the bundle carries none, so the link always has a
			// code parameter.
			String activateCode = b.containsKey("IHEART_CODE") ? b.getString("IHEART_CODE") : "11111";
			Log.d("linkAccountActivity","onCreate, activate link:"+ iHeartActivateLink + "?code="+activateCode+"&autoactivate=false&showclose=true");
			mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(iHeartActivateLink + "?code="+ activateCode + "&autoactivate=false&showclose=true")));
			// With the flag set, the next onResume polls for a new activation code.
			polliHeartStatus = true;
			activateIheartBtn.setClickable(false);
		}

		// Registered only under this flag, and onDestroy unregisters under the same flag, so the
		// receiver's lifetime matches the activity's.
		if (Config.isTweedleEnable) {
			startReceiver();
		}

		// Set up the Speedlock handlers
		wl = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Power Lock Tag");
		// Created after the wake lock because the Telmevo callbacks use both objects.
		speedLock = new SpeedLock(this);
		speedLock.setupSpeedLock();
		
		//check pcf status and show splash screen if required 
		if (Config.isTweedleEnable) {
			// A summary status of 4 shows the connected splash; any other value removes it.
			int pcfStatus = TelmevoStatus.getPcfSummaryStatus(this);
			if (pcfStatus == 4) {
				speedLock.showPCFConnectedSplash();
			} else {
				speedLock.removePCFConnectedSplash();
			}
		}

		// If iHeart or AhaRadio is selected, provide a few additional
		// instructions
		// to users and hide those screen elements that aren't used
		if (appServiceId == 108 || appServiceId == 104) {
			// These flows collect no password here, so the link task sends whatever the hidden
			// fields hold.
			userName.setVisibility(View.GONE);
			pwd.setVisibility(View.GONE);
			createAccButton.setVisibility(View.GONE);
			findViewById(R.id.createAccLabel).setVisibility(View.GONE);

			if (appServiceId == 108) {
				// AhaRadio
				loginInfoString
						.setText("Please click on 'Link Account' button and complete the Aha radio setup.");
			} else if (appServiceId == 104) {
				// iHeartRadio
				iheartCodeStr = b.getString("IHEART_CODE");
				// "-1" means there is no pending activation code, so the normal link button stays.
				// Any other value swaps it for the activate button, which runs the browser flow
				// with that code.
				if (iheartCodeStr.equalsIgnoreCase("-1")) {
					iheartActivated = b.getBoolean("IHEART_ACTIVATED", false);
					if (iheartActivated) {
						loginInfoString
								.setText("Please click on 'Link Account' button to complete iHeart Setup.");
					}
				} else {
					linkButton.setVisibility(View.GONE);
					activateIheartBtn.setVisibility(View.VISIBLE);
					loginInfoString.setText("Click link below to activate:");

					activateIheartBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							showAlertBox("You will be redirected to the iHeartRadio website to enter your iHeartRadio login information.");
							// Disabled until the alert is answered. Cancel re-enables it, and a
							// fresh code from the get-code task re-enables it too.
							activateIheartBtn.setClickable(false);
						}
					});
				}
			}
		}

		// Must exist before any task runs, since every task's onPreExecute and onPostExecute use
		// it.
		progressDialog = new ProgressDialogUtil(this);

		if (userLoginId != null || userLoginId == "") {
			userName.setText(userLoginId);
		}
		// Pre populating the icon as per App ID
		accImg.setImageResource(imgResId);
		createAccButton.setText("www." + appName + ".com");

		// Listener for button clicks
		OnClickListener clickListener = new OnClickListener() {
			public void onClick(View v) {
				// Link button is clicked...
				if (v.equals(linkButton)) {
					// Branch based on type of app
					if (appServiceId == 104) {
						// iHeart Radio - although performing a link operation, the flow is more of an
                        // Activation flow. Need to send a new link request after activating.
						ViaMobileIheartLinkTask linkTask = new ViaMobileIheartLinkTask();
						linkTask.execute();
					}
					else if (appServiceId == 108) {
						// Aha Radio requires going to it's own site to enter username/password before
                        // being able to link the account.
						showAlertBox("To link, click OK button and complete the instructions. After you complete the instructions, your information will be updated in the Uconnect via Mobile system shortly. Please note you will be directed to Aha radio's site via webview.");
					}
					else {
						// Other apps are simpler, just send the
                        // account info and password and link the account
						ViaMobileAppEditTask linkTask = new ViaMobileAppEditTask();
						linkTask.execute();
					}
				}
				// Create account button is clicked
				else if (v.equals(createAccButton)) {
					// Open the registration URL through LinkAccountWebView
					Intent i = new Intent(mContext, LinkAccountWebView.class);
					Bundle b = new Bundle();
					b.putInt("APP_ID",
							appServiceId);
					b.putString("REGISTER_URL", appCreateAccUrl);
					i.putExtra("ACCOUNT_INFO", b);
					// The outcome comes back through onActivityResult under
					// VIAMOBILE_LINKACCOUNT_WEBVIEW.
					startActivityForResult(i, Constants.VIAMOBILE_LINKACCOUNT_WEBVIEW);
				}
				// Info button is clicked
				else if (v.equals(helpInfoBtn)) {
					Intent intent = new Intent(LinkAccountActivity.this,
							ViaMobileHelpInfoActivity.class);
					// Request code 3 has no case in onActivityResult, so whatever this screen
					// returns is ignored.
					startActivityForResult(intent, 3);
				}
			}
		};

		// Add the click listeners
		linkButton.setOnClickListener(clickListener);
		createAccButton.setOnClickListener(clickListener);
		helpInfoBtn.setOnClickListener(clickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with resumeSpeedLock in onResume so the speed lock is only active while this
		// screen is in front.
		speedLock.pauseSpeedLock();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Polling only applies to iHeart after its activation page has been opened; every resume
		// starts one more get-code request.
		if (appServiceId == 104 && polliHeartStatus) {
			ViaMobileIheartgetCodeTask iheartPollingTask = new ViaMobileIheartgetCodeTask();
			iheartPollingTask.execute();
		}
		speedLock.resumeSpeedLock();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (Config.isTweedleEnable) {
			stopReceiver();
		}
		speedLock.pauseSpeedLock();
		// Released only if held, since the Telmevo callbacks may have left it acquired or
		// released.
		if (wl.isHeld()) {
			wl.release();
		}
		// After this, nothing may call into speedLock, including the Telmevo callbacks.
		speedLock = null;
	}

	public void stopReceiver() {
		// The field is cleared only after a successful unregister, so a failed attempt leaves it
		// set for a later call; the exception is logged and swallowed.
		if (_twMsgReceiver != null) {
			try {
				unregisterReceiver(_twMsgReceiver);
				_twMsgReceiver = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void startReceiver() {
		// The null check stops a second registration when this is called again; the receiver
		// listens for the "TelmevoStatus" action in the default category.
		if (_twMsgReceiver == null) {
			_twMsgReceiver = new TelmevoResponseReceiverClient(this);
			IntentFilter filternew = new IntentFilter("TelmevoStatus");
			filternew.addCategory(Intent.CATEGORY_DEFAULT);
			registerReceiver(_twMsgReceiver, filternew);
		}
	}

	/** Creates an HttpClient with default settings */
	private static synchronized HttpClient createHttpClient() {

		/*
		 * This is a one-time setup of a ThreadSafeClientConnManager and shared
		 * client parameters
		 */

		if (sConnectionManager == null) {
			// Sets up the http part of the service.
			final SchemeRegistry supportedSchemes = new SchemeRegistry();
			// Register the "http" protocol scheme, it is required
			// by the default operator to look up socket factories.
			final SocketFactory sf = PlainSocketFactory.getSocketFactory();
			// Plain sockets on port 80 and the platform SSL factory on port 443 are the only two
			// schemes, so only http and https URLs can be executed.
			supportedSchemes.register(new Scheme("http", sf, 80));
            supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			sParams = new BasicHttpParams();
			// Increase max total connections to 30
			sParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);

			// Increase default max connections per route to 30
			sParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
					new ConnPerRouteBean(30));

			// Turn off the "Expect: 100-continue" handshake
			sParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
					false);

			// Use HTTP/1.1
			HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);

			// Because the method is synchronized, only the first caller builds the pool and every
			// later client shares it, up to 30 connections in total and per route.
			sConnectionManager = new ThreadSafeClientConnManager(sParams,
					supportedSchemes);
		}

		// Each call gets a new client object, but all of them draw connections from the same
		// static manager.
		final HttpClient httpclient = new DefaultHttpClient(sConnectionManager,
				sParams);
		return httpclient;
	}

	// Handles the results of the web view and the iHeart activation
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A finished web view closes this screen, and a logout result is also passed up to this
		// screen's caller; any other result code keeps the screen open.
		case Constants.VIAMOBILE_LINKACCOUNT_WEBVIEW: {
			if (resultCode == Constants.RESULT_VM_ACTIVITY_FINISHED) {
				finish();
			} else if (resultCode == Constants.RESULT_LOGOUT) {
				setResult(Constants.RESULT_LOGOUT);
				finish();
			}
			break;
		}
		case Constants.IHEART_LOGIN_STEP: {
			// Once the browser login step reports completion, the link request is sent right away.
			if (resultCode == Constants.RESULT_IHEART_LOGIN_COMPLETE) {
				ViaMobileIheartLinkTask linkTask = new ViaMobileIheartLinkTask();
				linkTask.execute();
			}
			break;
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0 and order 2; the id is what onOptionsItemSelected switches on.
		menu.add(0, LinkAccountActivity.Logout, 2, "Logout");

		return super.onCreateOptionsMenu(menu);
	}

	// A different set of options when the item is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		case Logout: {

			Log.i("via mobile setup", "logging out?");

			// show a logout confirmation
			showLogoutAlertBox(getResources().getString(R.string.logoutMessage));

			break;
		}
		default:
			// Returning false for unknown items lets the framework handle them.
			result = false;
			break;
		}

		return result;
	}

	public void showLogoutAlertBox(String msg) {
		// Confirmation before logging out: OK calls logout, and Cancel only dismisses the dialog.
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		alert_box.setTitle(R.string.logoutTitle);
		alert_box.setIcon(android.R.drawable.ic_dialog_alert);
		alert_box.setMessage(msg);

		String positiveBtnTxt = "OK";
		String negativeBtnTxt = "Cancel";

		alert_box.setPositiveButton(positiveBtnTxt,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						logout();
					}
				});
		alert_box.setNegativeButton(negativeBtnTxt,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel, just dismiss
					}
				});
		alert_box.show();
	}

    // Alert box on Android
	public void showAlertBox(String msg) {
		// One dialog serves both radio flows. OK branches on appServiceId, while Cancel always
		// finishes the screen.
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		alert_box.setMessage(msg);

		alert_box.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (appServiceId == 104) {
							Log.d("linkAccountActivity","onClick, activate link:"+ iHeartActivateLink + "?code="+iheartCodeStr+"&autoactivate=false&showclose=true");
                            // Opens the activation page in the browser with the current code, and
                            // the flag makes the next onResume poll for a status or code.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(iHeartActivateLink + "?code="+ iheartCodeStr + "&autoactivate=false&showclose=true")));
							polliHeartStatus = true;
							activateIheartBtn.setClickable(false);
						} else if (appServiceId == 108) {
                            // Launch the Aha web page to enable the user to link their Aha Radio
                            // account to the Via Mobile connector
							Intent intent = new Intent(mContext, LinkAccountWebView.class);
							Bundle b = new Bundle();
							b.putInt("APP_ID",
									appServiceId);
							b.putString("REGISTER_URL", appCreateAccUrl);
							intent.putExtra("ACCOUNT_INFO", b);
							startActivityForResult(intent, Constants.VIAMOBILE_LINKACCOUNT_WEBVIEW);
						}
					}
				});

		alert_box.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        // Cancel the activation process for iHeart (don't link anything)
						if (appServiceId == 104) {
							// Undoes the state that the activate button and OK set, so no poll
							// runs on a later resume.
							activateIheartBtn.setClickable(true);
							polliHeartStatus = false;
						}
						finish();
					}
				});

		alert_box.show();
	}

	/**
	 * Revokes the token passed as params[0]. Only a 200 response clears the stored token through
	 * LoginUtil; other codes and a null response are just logged.
	 */
	private class OauthRevokeApiTask extends
			AsyncTask<String, Void, ResponseObject> {
		// revoke the given oauth token
		protected ResponseObject doInBackground(String... params) {
			Log.d("LinkAccountActivity",
					"OauthRevokeApiTask.doInBackground() context:"
							+ mContext.toString());
			String token = params[0];
			Oauth oauth;
			ResponseObject responseObject;
			oauth = new Oauth(mContext);
			responseObject = oauth.oauthRevokeApiConnection(token);
			return responseObject;
		}

		// reset the stored oauth token when the revoke succeeded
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

    // Log out of the Via Mobile application
	public void logout() {
		// Stops the speed lock before finishing; RESULT_LOGOUT tells the caller that the user
		// logged out rather than just leaving.
		speedLock.pauseSpeedLock();
		// Done with setup
        setResult(Constants.RESULT_LOGOUT);
		finish();
	}

	/**
	 * This screen shows no status icon, so both icon callbacks do nothing.
	 */
	@Override
	public void updateTelmevoStatusIcon() {
	}

	@Override
	public void setTelmevoIconLevels(int value) {
	}

	@Override
	public void telmevoConnected() {
		// The isHeld guard keeps the reference-counted wake lock at most once acquired, however
		// often this callback fires.
		if (!wl.isHeld()) {
			wl.acquire();
		}
		speedLock.showPCFConnectedSplash();
	}

	@Override
	public void telmevoNotConnected() {
		// Guarded the same way, so a disconnect without a prior connect does not release an unheld
		// lock.
		if (wl.isHeld()) {
			wl.release();
		}
		speedLock.removePCFConnectedSplash();
	}

	public class ViaMobileIheartgetCodeTask extends
    AsyncTask<Bundle, Void, String> {

        Bundle b;

        protected void onPreExecute() {
            progressDialog.showProgressDialog(-1);

        }

        protected void onPostExecute(String result) {
            progressDialog.dismissProgressDialog();
            Log.d(TAG, "code in post exec : " + result);

            if (result != null) {
                // A trimmed result of exactly five characters counts as a new code. For example "
                // AB12C " becomes "AB12C" and re-enables the activate button. A description
                // mentioning an existing registration means activation is done, so the link
                // request is sent at once; other descriptions are ignored.
                if (result.trim().length() == 5) {
                    // a new code has been retrieved
                    iheartCodeStr = result.trim();
                    activateIheartBtn.setClickable(true);
                } else if (result.contains("Device already registered")) {
                    linkButton.setVisibility(View.GONE);
                    activateIheartBtn.setVisibility(View.VISIBLE);
                    loginInfoString
                    .setText("Please click on 'Link Account' button to complete iHeart Setup.");
                    ViaMobileIheartLinkTask linkTask = new ViaMobileIheartLinkTask();
                    linkTask.execute();
                }
            } else {
                Toast.makeText(LinkAccountActivity.this, result,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(Bundle... arg0) {
            // Builds the query from the account name and device type, with spaces encoded so the
            // URI parses; "a b" becomes "a%20b".
            String ruri = iheartGetCodeUrl
            + LoginUtil.getAccountDNorFullUserName(LinkAccountActivity.this) + "&&deviceType="
            + deviceType;

            ruri = ruri.replace(" ", "%20");
            HttpClient httpClient = createHttpClient();

            HttpGet httpGet = new HttpGet(ruri);
            httpGet.setHeader("Content-Type", "application/json");
            try {
                HttpResponse response = httpClient.execute(httpGet);

                int responsecode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                Log.d(TAG, "Resp code for getting activation code : "
                        + responsecode);
                // Lines are joined without separators, which suits a single JSON object body.
                String tempbuffer = "";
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
                        Log.d("ViaMobileSetupConnection", "responsecode: "
                                + responsecode + " body: " + tempbuffer);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Either a code or an error description is returned
                JSONObject jsonObj = new JSONObject(tempbuffer);
                Log.d(TAG, "input stream = " + tempbuffer);
                // With no "errors" key the code is returned and also stored in
                // ViaMobileSetupActivity's static activationCode; otherwise the first error's
                // description is returned in its place.
                if (jsonObj.isNull("errors")) {
                    String code = jsonObj.getString("code");
                    ViaMobileSetupActivity.activationCode = code;
                    return code;
                } else {
                    JSONArray jsonErrorArray = jsonObj
                    .getJSONArray("errors");
                    JSONObject jObj = jsonErrorArray.getJSONObject(0);
                    String codeDescription = jObj.getString("description");
                    return codeDescription;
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
     * Sends the link request that completes iHeart activation. A "0" result counts as success, and
     * any thrown exception becomes a null result with its own error toast.
     */
    public class ViaMobileIheartLinkTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            progressDialog.showProgressDialog(-1);
        }

        protected void onPostExecute(String result) {
            progressDialog.dismissProgressDialog();
            if (result != null) {
                if (result.equals("0")) {
                    // OK
                    Toast.makeText(mContext,
                            "Account Linked", Toast.LENGTH_SHORT).show();

                    // Account is linked, set the state for linked
                    ViaMobileApp vmApp = appsHolder.getViaMobileAppsList()
                    .get(appServiceId);
                    vmApp.setLinked(true);
                    vmApp.setLinkedEmailId(userName.getText().toString());

                    finish();
                } else {
                    // error linking
                    Toast.makeText(mContext,
                            "Error linking account, please try again..",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext,
                        "Error occured while activation, please try again...",
                        Toast.LENGTH_SHORT).show();
            }


        }

        @Override
        protected String doInBackground(String... arg0) {
            String s;
            try {
                ViaMobileAppSetLinkedCredentials vmObj = new ViaMobileAppSetLinkedCredentials(
                        appServiceId, userName.getText().toString(), pwd
                        .getText().toString());
                Log.d("LinkAccountActivity",
                        "ViaMobileAppUnlink.doInBackground() context:"
                        + mContext.toString());
                s = vmObj.initiateConnection(mContext);
                // The "C" tracking event is posted only after a successful link.
                if (s.equals("0")) {
                    MTSServiceTrack mst = new MTSServiceTrack();
                    mst.post(mContext, appServiceId, "C");
                }
            } catch (Exception e) {
                e.printStackTrace();
                s = null;
            }

            return s;
        }
    }

    /**
     * Links or updates a username/password account; as in the iHeart task, a "0" status marks the
     * shared entry linked and closes the screen.
     */
    public class ViaMobileAppEditTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            progressDialog.showProgressDialog(-1);
        }

        protected void onPostExecute(String result) {
            progressDialog.dismissProgressDialog();
            Log.d(TAG, "linking fetched result in post exec : " + result);
            if (result.equals("0")) {
                // OK
                Toast.makeText(mContext,
                        "Account Linked", Toast.LENGTH_SHORT).show();

                // Account is linked, set the state for linked
                ViaMobileApp vmApp = appsHolder.getViaMobileAppsList()
                .get(appServiceId );
                vmApp.setLinked(true);
                vmApp.setLinkedEmailId(userName.getText().toString());

                finish();
            } else {
                // error linking
                Toast.makeText(mContext,
                        "Error linking account.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            String statusCode;

            ViaMobileAppSetLinkedCredentials vmObj = new ViaMobileAppSetLinkedCredentials(
                    appServiceId, userName.getText().toString(), pwd.getText()
                    .toString());
            Log.d("LinkAccountActivity",
                    "ViaMobileAppUnlink.doInBackground() context:"
                    + mContext.toString());
            statusCode = vmObj.initiateConnection(mContext);
            if (statusCode.equals("0")) {
                MTSServiceTrack mst = new MTSServiceTrack();
                // "M" is posted when an existing link was edited and "C" for a new link, and only
                // when the status is "0".
                mst.post(mContext, appServiceId,
                        linkedAccount ? "M" : "C");
            }
            return statusCode;
        }
    }
}
