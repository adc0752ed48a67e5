/*
 * Drives the login screen: it checks the typed credentials, then runs a chain of AsyncTasks in
 * which each onPostExecute, on the UI thread, starts the next step. The chain goes from the OAuth
 * token request to the vehicle list lookup. When a vehicle has category "NON-VSB" it continues
 * through mobile client registration, user id lookup, a second vehicle list and per-vehicle detail
 * loads. It ends by opening the terms screen or by finishing with RESULT_OK. The static flag and
 * numOfWCVins, plus preferences written through LoginUtil, carry state between steps, and the
 * progress dialog's Cancel button cancels whichever chain tasks exist.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.CarDetails;
import com.obdaren.UconnectAccess.connection.FetchingVehicleDetails;
import com.obdaren.UconnectAccess.connection.MDBDetails;
import com.obdaren.UconnectAccess.connection.MDBGetCategory;
import com.obdaren.UconnectAccess.connection.MDBVehiclesAssociatedWithUser;
import com.obdaren.UconnectAccess.connection.MOCforgotPassword;
import com.obdaren.UconnectAccess.connection.Oauth;
import com.obdaren.UconnectAccess.connection.RequestUserIdFromLoginName;
import com.obdaren.UconnectAccess.connection.SD2VHistory;
import com.obdaren.UconnectAccess.connection.VehicleHealthCheckStatus;
import com.obdaren.UconnectAccess.connection.VehiclesAssociateWithUsers;
import com.obdaren.UconnectAccess.pojo.CarBrandDetails;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.LogoutUtil;
import com.obdaren.UconnectAccess.util.SerializeUtil;
import com.evdaro.telmevo.UconnectAccess.PCFConnectionClass;
import com.evdaro.telmevo.UconnectAccess.TelmevoService;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnEditorActionListener so that the keyboard's Done action in the password field
 * submits the login through onEditorAction.
 */
public class AuthLogin extends Activity implements OnEditorActionListener {

	EditText txUser;
	EditText txPwd;
	String uname;
	String password;
	String username;
	private String msgDisplay;

	Button btLogin;

	/**
	 * Set to true by the progress dialog's Cancel button, after which onResume no longer shows the
	 * logging-in dialog again. It is static, and no shown code sets it back to false.
	 */
	static boolean loggingInCancel = false;

	/**
	 * Holds the last error text. validateUserName and validatePwdData reset it to null before they
	 * check, and validateLoginData only overwrites it.
	 */
	protected String errorMsg = null;
	protected String errMsg1 = null;
	protected String errMsg2 = null;

	Context context = null;

	/**
	 * Dialog ids passed to showDialog and removeDialog. onCreateDialog picks the progress message
	 * by id, and any unknown id falls back to the logging-in text.
	 */
	public static final int PROGRESS_LOGGING_IN_DIALOG = 0;
	private static final int FORGOT_PWD_DIALOG = 1;
	private static final int UPDATE_INFO_DIALOG = 2;
	Boolean visible = false;
	private TextView forgotPwd, createAccountLink;

	/**
	 * Set to 1 when sendLogin starts the login chain and back to 0 wherever the chain removes the
	 * progress dialog. onResume reads it to restore the dialog after the screen returns.
	 */
	public static int flag = 0;
	private String userid = null;

	/**
	 * Number of "NON-VSB" vehicles whose detail load is still pending. GetMDBUserVehicles sets it,
	 * and GetUserVehicles lowers it for each such vehicle missing from its list. Each successful
	 * GetUserAttributes also lowers it, and reaching zero or below ends the login. Example: three
	 * NON-VSB vehicles with one missing gives 3, then 2; two detail loads then take it to 0.
	 */
	public static int numOfWCVins = 0;

	/**
	 * Handles to the chain's tasks, kept so that the Cancel button of the progress dialog can
	 * cancel each one that has been created.
	 */
	private GetUserVehicles mGetUserVehiclesTask = null;
	private GetMDBUserVehicles mGetMDBUserVehiclesTask = null;
	private AsyncRegisterMobileClient mAsyncRegisterMobileClient = null;
	private GetUserIdFromLoginName mGetGettingUserIdTask = null;
	private GetVehicleHealthCheckDetailsTask mGetVehicleHealthCheckTask = null;
	private OauthAsyncTask mOauthAsyncTaskObj = null;
	private GetUserAttributes mGetUserAttributesTask = null;
	private AsyncTelmevoSetAccessToken mGetAccessToken = null;

	/**
	 * Only checked and created in onResume. The dialog actually on screen is the one
	 * onCreateDialog builds and keeps in _progDialog.
	 */
	ProgressDialog progDialog;
	ProgressDialog _progDialog;
	/**
	 * Set in onCreate so other classes can reach the latest login screen through getInstance.
	 */
	private static AuthLogin instance = null;
	/**
	 * String state read and written only through the static accessors below.
	 */
	private static String activeActivity = "false";
	/**
	 * Static state exposed through the accessors below. GetUserAttributes clears it when a detail
	 * load fails while offline.
	 */
	private static boolean isProgressDialogShowing = false;

	public static AuthLogin getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, so it is done first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		instance = this;
		setContentView(R.layout.login);

		Log.d("AuthLogin", "onCreate()");

		/*
		 * When launched from the launcher while not the task root, finish
		 * instead of starting a second login screen.
		 */
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)) {

				Log.d("AuthLogin",
						"Main Activity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}
		// The version label and environment radio buttons appear only in debug builds running with
		// SERVER_MODE 2. The initial check mirrors the current mode.
		if (Config.isDebug && Config.SERVER_MODE == 2) {
			final TextView TextVersionNum;
			TextVersionNum = (TextView) findViewById(R.id.TextVersionNum);
			TextVersionNum.setVisibility(View.VISIBLE);
			TextVersionNum.setText(this.getResources().getString(
					R.string.appVersionName));
			RadioGroup envGroup = (RadioGroup) findViewById(R.id.envGroup);
			envGroup.setVisibility(View.VISIBLE);
			if (Config.SERVER_MODE == 1) {
				envGroup.check(R.id.radioFIT);
			} else if (Config.SERVER_MODE == 2) {
				envGroup.check(R.id.radioNRT);
			} else {
				envGroup.check(R.id.radioIOT);
			}
			// Changing the choice rewrites the static Config.SERVER_MODE: 1 for FIT, 2 for NRT,
			// and 3 for any other button. Later requests then use the chosen mode.
			envGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.radioFIT) {
						Config.SERVER_MODE = 1;
					} else if (checkedId == R.id.radioNRT) {
						Config.SERVER_MODE = 2;
					} else {
						Config.SERVER_MODE = 3;
					}
				}
			});

		}
		// The same logging-in text is reused by onResume and by onCreateDialog for the progress
		// dialog.
		msgDisplay = getResources().getString(R.string.loggingInMessage);
		txUser = (EditText) findViewById(R.id.username);
		txPwd = (EditText) findViewById(R.id.pwdfield);
		btLogin = (Button) findViewById(R.id.loginbtn);

		// Handle 'Done' button on keyboard
		txPwd.setOnEditorActionListener(this);

		// A saved name is appended to the field. A value containing "no user name" counts as none,
		// and the empty field gets focus instead.
		uname = LoginUtil.getUserName(context);
		if (!uname.contains("no user name")) {
			txUser.append(uname);
		} else {
			txUser.requestFocus();
		}

		Log.d("AuthLogin", "onCreate() username:" + uname);

		troubleLoggingIn = (TextView) findViewById(R.id.troubleLoggingIn);
		troubleLoggingIn.setOnClickListener(troubleLoggingInPopupOnClick);
		forgotPwd = (TextView) findViewById(R.id.forgotPwd);
		createAccountLink = (TextView) findViewById(R.id.createAccLink);
		helpInfoBtn = (ImageView) findViewById(R.id.infoImgBtn);
		forgotPwd.setVisibility(TextView.VISIBLE);
		// The trouble-logging-in link keeps its listener but starts hidden, while the
		// forgot-password, create-account and info controls are shown.
		troubleLoggingIn.setVisibility(TextView.GONE);
		createAccountLink.setVisibility(TextView.VISIBLE);
		helpInfoBtn.setVisibility(ImageView.VISIBLE);
		helpInfoBtn.setOnClickListener(infoPopupOnClick);
		// Opens CreateAccountEmail with request code 1. Its result returns through
		// onActivityResult, which can log in straight away with the new credentials.
		createAccountLink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final Intent intent = new Intent(AuthLogin.this,
						CreateAccountEmail.class);
				startActivityForResult(intent, 1);

			}
		});
		forgotPwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				forgotPasswordAlertBox();
			}
		});

		// When both "user" and "pass" extras are present, the fields are filled and reconnect()
		// skips the OAuth request. The vehicle lookup then uses the userID already held in
		// preferences.
		Bundle extras = getIntent().getExtras();
		if (extras != null
				&& (extras.getString("user") != null && extras
						.getString("pass") != null)) {
			txUser.setText(extras.getString("user"));
			txPwd.setText(extras.getString("pass"));
			reconnect();
		}
		// Only wires the login button. Pressing it or the keyboard Done action both lead to
		// sendLogin.
		loginPageStart();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is examined, so any started activity returning RESULT_OK with data is
		// handled the same way.
		switch (resultCode) {
		case RESULT_OK:
			Log.d("AuthLogin", "onActivityResult() - OK");
			if (data != null) {
				// RESULT_OK data carries a "userCredentials" bundle with "userEmail" and
				// "userPwd". These are put in the fields and a login starts at once.
				Bundle b = data.getBundleExtra("userCredentials");
				String newEmail = b.getString("userEmail");
				String newPwd = b.getString("userPwd");
				txUser.setText(newEmail);
				txPwd.setText(newPwd);
				sendLogin();
			}
			break;

		case RESULT_CANCELED:
			Log.d("AuthLogin", "onActivityResult() - canceled");
			if (data != null) {
				// A cancelled result with data reads the email from a bundle stored under
				// "userEmail". An empty email leaves the username field as it was.
				Bundle b = data.getBundleExtra("userEmail");
				String existingEmail = b.getString("userEmail");
				if (existingEmail.length() > 0)
					txUser.setText(existingEmail);
			}
			break;

		default:
			break;
		}

	}

	private void loginPageStart() {

		// ---when the button is clicked---
		btLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View src) {
				sendLogin();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();

		// While not visible, alertbox posts a notification instead of showing a dialog.
		visible = false;

	}

	@Override
	protected void onDestroy() {
		Log.d("AuthLogin", "OnDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d("AuthLogin", "onResume()");
		visible = true;
		// The device id from TelephonyManager is saved under "deviceID" on every resume.
		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		LoginUtil.editPref(context, "deviceID", TelephonyMgr.getDeviceId());
		
		// If a login is still running (flag 1) when the screen resumes, the logging-in dialog is
		// shown again unless the user cancelled it. showDialog goes through onCreateDialog. The
		// ProgressDialog built here only makes progDialog non-null, so this happens once per
		// instance.
		if(progDialog== null && flag == 1){
			
			progDialog= new ProgressDialog(this);
			progDialog.setMessage(msgDisplay);
			if (!loggingInCancel) {
				showDialog(PROGRESS_LOGGING_IN_DIALOG);
			}
		}
			
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public static void setActiveActivity(String activeActv) {
		activeActivity = activeActv;
	}

	public static String getActiveActivity() {
		return activeActivity;
	}

	public static boolean isProgressDialogShowing() {
		return isProgressDialogShowing;
	}

	public static void setProgressDialogShowing(boolean isShowing) {
		isProgressDialogShowing = isShowing;
	}
	
	/**
	 * Called when a chain step ends, so the password field is emptied after each attempt whether
	 * it succeeded or not.
	 */
	public void clearPasswordField() {
		if(txPwd !=null){
			txPwd.setText("");
		}		
	}

	/**
	 * Starts a login from the typed fields. Saved "availableService" data is cleared first, and
	 * trailing whitespace is cut from the username, so "name  " becomes "name". Both values are
	 * saved to preferences before validation, so they are kept even when validation fails.
	 */
	private void sendLogin() {

		CarDetails.clearData(this, "availableService");
		// populate global variable - username
		username = ((EditText) findViewById(R.id.username)).getText().toString()
				.replaceFirst("\\s+$", "");
		LoginUtil.setUserName(context, "userName", username);
		uname = username;

		// populate global variable - password
		password = ((EditText) findViewById(R.id.pwdfield)).getText().toString();
		LoginUtil.editPref(context, "prefsPassword", password);

		// The && chain stops at the first failure, so only one alert shows. Both fields empty
		// fails validateLoginData. Only the username empty passes that check and fails
		// validateUserName.
		if (validateLoginData(uname, password) && validateUserName(uname)
				&& validatePwdData(password)) {

			showDialog(PROGRESS_LOGGING_IN_DIALOG);
			// The flag is raised before the network check, and the offline branch lowers it again
			// after removing the dialog.
			flag =1;

			if (isOnline()) {

				// OAuth is built with the application context. The outcome arrives in
				// OauthAsyncTask.onPostExecute, which continues the chain.
				Oauth oauthobj = new Oauth(getApplicationContext());
				mOauthAsyncTaskObj = new OauthAsyncTask(oauthobj);
				mOauthAsyncTaskObj.execute();

			} else {
				removeDialog(PROGRESS_LOGGING_IN_DIALOG);
				flag = 0;
				alertbox(getResources().getString(R.string.ErrorTitleNetwork),
						getResources().getString(R.string.NoInternetMessage));
			}
		}

	}

	/**
	 * Re-entry point for a login whose token is already held. It shows the "Updating your
	 * information" dialog and starts the chain at the vehicle lookup.
	 */
	private void reconnect() {
		showDialog(UPDATE_INFO_DIALOG);

		MDBVehiclesAssociatedWithUser vehicleobj = new MDBVehiclesAssociatedWithUser();

		mGetMDBUserVehiclesTask = new GetMDBUserVehicles(vehicleobj);
		mGetMDBUserVehiclesTask.execute();

		// The access token task runs alongside the vehicle lookup and does not wait for it.
		if (Config.isTweedleEnable) {
			Log.d("AuthLogin", "start AsyncTelmevoSetAccessToken");
			mGetAccessToken = new AsyncTelmevoSetAccessToken();
			mGetAccessToken.execute();
		}
	}

	/**
	 * Final step of the NON-VSB path. Both branches remove the progress dialog, reset the flag,
	 * set RESULT_OK and finish. They differ only in whether the terms screen is started first.
	 */
	private void doDecisionWhichActivityLoad() {

		if (!isReadAgreement()) {
			removeDialog(PROGRESS_LOGGING_IN_DIALOG);
			flag =0;
			Intent intentterms = new Intent(this, TermsAndConditions.class);
			Log.d("**** AuthLogin.onPostExecute()",
					"Starting terms and conditions screen...");
			startActivity(intentterms);
			setResult(RESULT_OK);
			finish();

		} else {
			removeDialog(PROGRESS_LOGGING_IN_DIALOG);
			flag =0;
			setResult(RESULT_OK);
			finish();

		}
	}

	@Override
	public void finish() {
		Log.d("AuthLogin", "finish()");
		super.finish();
	}

	/**
	 * Stores a dialog in the same field that onCreateDialog fills. getProgressDialog creates one
	 * lazily if none is held.
	 */
	public void setProgressDialog(ProgressDialog progDialog) {
		_progDialog = progDialog;
	}

	public ProgressDialog getProgressDialog() {
		if (_progDialog == null) {
			_progDialog = new ProgressDialog(this);
		}
		return _progDialog;
	}

	/**
	 * Dismisses only a dialog that is held and currently showing, so calling it with nothing on
	 * screen does nothing.
	 */
	public void dismissProgressDialog() {
		if (_progDialog != null && _progDialog.isShowing()) {
			_progDialog.dismiss();
		}
	}

	/**
	 * Called by the activity for an id the first time showDialog is used for it, and again after
	 * removeDialog drops it. Each call builds a fresh ProgressDialog, keeps it in _progDialog and
	 * shows it.
	 */
	@Override
	public Dialog onCreateDialog(int id) {

		Log.d("Authlogin", "onCreateDialog - dialog ID [" + id
				+ ((id == PROGRESS_LOGGING_IN_DIALOG) ? "-PROGRESS_LOGGING_IN_DIALOG" : "") + "]");

		_progDialog = new ProgressDialog(this);

		switch (id) {
		case PROGRESS_LOGGING_IN_DIALOG:
			_progDialog.setMessage(msgDisplay);
			break;
		case FORGOT_PWD_DIALOG:
			_progDialog.setMessage("Sending Password Reset Link.  Please wait...");
			break;
		case UPDATE_INFO_DIALOG:
			_progDialog.setMessage("Updating your information...");
			break;
		default:
			_progDialog.setMessage(msgDisplay);
		}

		// Non-cancelable, so Back does not dismiss it. The key listener returns true for the
		// search key, so that key is consumed while the dialog is up.
		_progDialog.setCancelable(false);
		_progDialog.setIndeterminate(true);
		_progDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {

					Log.d("search key pressed", "search key pressed");
					result = true;
				}

				return result;
			}
		});

		// Cancel stops the login. Each task handle that exists and is not yet cancelled is
		// cancelled with interruption. The flag stays as it is, but loggingInCancel keeps onResume
		// from showing the dialog again.
		_progDialog.setButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						loggingInCancel = true;

						if (mOauthAsyncTaskObj != null) {
							mOauthAsyncTaskObj.getStatus();
							if (!mOauthAsyncTaskObj.isCancelled()) {
								mOauthAsyncTaskObj.cancel(true);
							}
						}

						if (mGetMDBUserVehiclesTask != null) {
							if (!mGetMDBUserVehiclesTask.isCancelled()) {
								mGetMDBUserVehiclesTask.cancel(true);
							}
						}

						if (mAsyncRegisterMobileClient != null) {
							mAsyncRegisterMobileClient.getStatus();
							if (!mAsyncRegisterMobileClient.isCancelled()) {
								mAsyncRegisterMobileClient.cancel(true);
							}
						}
						
						if (mGetAccessToken != null) {
							mGetAccessToken.getStatus();
							if (!mGetAccessToken.isCancelled()) {
								mGetAccessToken.cancel(true);
							}
						}

						if (mGetGettingUserIdTask != null) {
							mGetGettingUserIdTask.getStatus();
							if (!mGetGettingUserIdTask.isCancelled()) {
								mGetGettingUserIdTask.cancel(true);
							}
						}
						if (mGetUserVehiclesTask != null) {
							mGetUserVehiclesTask.getStatus();
							if (!mGetUserVehiclesTask.isCancelled()) {
								mGetUserVehiclesTask.cancel(true);
							}
						}
						if (mGetVehicleHealthCheckTask != null) {
							mGetVehicleHealthCheckTask.getStatus();
							if (!mGetVehicleHealthCheckTask.isCancelled()) {
								mGetVehicleHealthCheckTask.cancel(true);
							}
						}
						if (mGetUserAttributesTask != null) {
							mGetUserAttributesTask.getStatus();
							if (!mGetUserAttributesTask.isCancelled()) {
								mGetUserAttributesTask.cancel(true);
							}
						}
						// TelmevoService is stopped only when the "enabledAutoConnect" preference,
						// which defaults to Config.isTweedleEnable, is true.
						if(LoginUtil.getPreferenceValuBool(AuthLogin.this,"enabledAutoConnect",Config.isTweedleEnable)){
							context.stopService(new Intent(context,TelmevoService.class));
						}
					}
				});
		_progDialog.show();

		return _progDialog;

	}

	/**
	 * Fails only on an empty name. A name made only of spaces has already been trimmed to empty by
	 * sendLogin, so it fails here too.
	 */
	public boolean validateUserName(String username) {

		errorMsg = null;
		boolean valid = true;

		// check if username is empty. if so, show the message
		if ("".equalsIgnoreCase(username)) {
			errorMsg = getResources().getString(R.string.loginValidationError);
			valid = false;
			alertbox("Login Error", errorMsg);
			Log.d("AuthLogin", "validateUserName()");

		}

		return valid;
	}

	/**
	 * The password is not trimmed, so a password of spaces passes this check.
	 */
	public boolean validatePwdData(String pwdfield) {

		errorMsg = null;
		boolean valid = true;

		// check if password is empty. if so, show the message
		if ("".equalsIgnoreCase(pwdfield)) {
			errorMsg = getResources().getString(R.string.loginValidationError);
			valid = false;
			alertbox("Login Error", errorMsg);
			Log.d("AuthLogin", "validatePwdData()");

		}

		return valid;

	}

	/**
	 * Fails only when both fields are empty. Cases where only one field is empty are left to the
	 * two checks that follow it in sendLogin.
	 */
	public boolean validateLoginData(String username, String pwdfield) {

		boolean valid = true;

		// if username and password is empty, then display error message.
		if ("".equalsIgnoreCase(username) && "".equalsIgnoreCase(pwdfield)) {

			errorMsg = getResources().getString(R.string.loginValidationError);
			valid = false;
			alertbox("Login", errorMsg);
			Log.d("AuthLogin", "validateLoginData()");

		}

		return valid;
	}

	/**
	 * Shows a dialog while the screen is visible. When hidden, it posts a notification instead and
	 * logs the user out through LogoutUtil.logoutWithoutLogin.
	 */
	public void alertbox(final String title, final String messagedisplay) {

		if (visible) {
			new AlertDialog.Builder(this).setMessage(messagedisplay)
					.setTitle(title).setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(true)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
								}
							}).show();
		} else {

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new Notification(
					android.R.drawable.ic_dialog_alert, "Uconnect " + title,
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			LogoutUtil.logoutWithoutLogin(context);

			Intent notifyIntent = new Intent();
			// The PendingIntent wraps an empty Intent. FLAG_UPDATE_CURRENT refreshes any earlier
			// one with request code 0.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(this, "Uconnect " + title,
					messagedisplay, pendingIntent);
			// A fixed notification id means a newer hidden alert replaces the previous
			// notification instead of stacking.
			final int NOTIFICATION_ID = 0;

			notificationManager.notify(NOTIFICATION_ID, notification);

		}

	}

	/**
	 * A connecting network counts as online. With no active network, getActiveNetworkInfo gives
	 * null and the result is false.
	 */
	public boolean isOnline() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		return (netInfo != null && netInfo.isConnectedOrConnecting());

	}

	/**
	 * Loads and stores brand details for one NON-VSB vehicle. Several instances may run, one per
	 * vehicle, and each success counts down numOfWCVins.
	 */
	private class GetUserAttributes extends
			AsyncTask<Void, Void, ArrayList<CarBrandDetails>> {

		private FetchingVehicleDetails fetchobj;
		public boolean mActive = true;

		public GetUserAttributes(FetchingVehicleDetails vin) {
			this.fetchobj = vin;
		}

		@Override
		protected ArrayList<CarBrandDetails> doInBackground(Void... params) {

			// Returns an empty list on success and null on failure. The list carries no data and
			// only signals the outcome to onPostExecute.
			ArrayList<CarBrandDetails> carDetails = new ArrayList<CarBrandDetails>();

			CarBrandDetails details = CarDetails.loadCarDetails(fetchobj,
					AuthLogin.this);
			if (details != null) {
				CarDetails.setCarBrandDetails(AuthLogin.this, details);
			} else {
				carDetails = null;
			}

			return carDetails;
		}

		protected void onPostExecute(ArrayList<CarBrandDetails> vehicles) {

			if (vehicles != null) {
				// Only the detail load that brings the count to zero or below finishes the login.
				// Earlier loads just lower the count.
				numOfWCVins--;
				if (numOfWCVins <= 0) {
					doDecisionWhichActivityLoad();
				}
			} else {
				// A failed load removes the dialog and shows a configuration or network error. The
				// count is left unchanged.
				removeDialog(PROGRESS_LOGGING_IN_DIALOG);
				flag = 0;
				if (isOnline()) {
					
					alertbox(
							getResources().getString(
									R.string.ErrorTitleConfiguration),
							getResources().getString(
									R.string.ErrorVehcileDataMessage));
				} else {
					isProgressDialogShowing = false;
					alertbox(getResources().getString(
							R.string.ErrorTitleNetwork), getResources()
							.getString(R.string.NoInternetMessage));
				}
			}

		}

	}

	/**
	 * Looks up the user id for the logged-in name after registration returns 204. On success it
	 * starts GetUserVehicles.
	 */
	private class GetUserIdFromLoginName extends AsyncTask<Void, Void, String> {

		private RequestUserIdFromLoginName requestUserIdFromLoginName;
		public boolean mActive = true;

		public GetUserIdFromLoginName(RequestUserIdFromLoginName loginnameobj) {
			this.requestUserIdFromLoginName = loginnameobj;
		}

		@Override
		protected String doInBackground(Void... params) {

			// The result is also written to the outer userid field from the background thread.
			userid = requestUserIdFromLoginName.refreshUserid(AuthLogin.this);
			return userid;

		}

		protected void onPostExecute(String userid) {

			if (mActive) {
				// A null id ends the chain with a registration error when online, or a network
				// error otherwise.
				if (userid != null) {
					VehiclesAssociateWithUsers vehicleobj = new VehiclesAssociateWithUsers();

					mGetUserVehiclesTask = new GetUserVehicles(vehicleobj);
					mGetUserVehiclesTask.execute();
				} else {
					removeDialog(PROGRESS_LOGGING_IN_DIALOG);
					flag = 0;
					if (isOnline()) {
						alertbox(
								getResources().getString(
										R.string.ErrorTitleRegistration),
								getResources().getString(
										R.string.ErrorRegisteringServerMessage));
					} else {

						alertbox(getResources().getString(
								R.string.ErrorTitleNetwork), getResources()
								.getString(R.string.NoInternetMessage));
					}
				}
				clearPasswordField();
			}

		}

	}

	/**
	 * First lookup after OAuth or reconnect. It fetches every VIN for the stored userID, records
	 * each vehicle's category and sets the preference flags that decide the next step.
	 */
	private class GetMDBUserVehicles extends
			AsyncTask<Void, Void, ArrayList<String>> {

		private MDBVehiclesAssociatedWithUser vehicleobj;
		public boolean mActive = true;

		public GetMDBUserVehicles(MDBVehiclesAssociatedWithUser vehicleobj) {
			this.vehicleobj = vehicleobj;
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {

			ArrayList<String> vins = null;
			// Defaults are reset before the lookup, so a failed or empty lookup leaves "Secondary"
			// and both flags false.
			LoginUtil.editPref(context, "userType", "Secondary");
			LoginUtil.editPref(context, "vsbEnabled", false);
			LoginUtil.editPref(context, "wcEnabled", false);
			if (vehicleobj != null) {
				
				vins = vehicleobj
						.getAllVinForUser(LoginUtil.getPreferenceValuString(context, "userID", null),AuthLogin.this);
				
				if (vins != null) {
					// The count is reset only when a list arrives, so a null result keeps the
					// previous value.
					numOfWCVins = 0;
					if (!vins.isEmpty()) {
						// Stored car data is cleared before the new vehicles are recorded, and a
						// user with any vehicle becomes "Primary".
						CarDetails.clearData(AuthLogin.this);
						LoginUtil.editPref(context, "userType", "Primary");

						for (String vin : vins) {
							
							MDBGetCategory mdbCategory = new MDBGetCategory(vin);
							JSONObject mdbCategoryObj = mdbCategory
									.getVinDetailsForUser(vin, context);
							// MDB details are stored for every VIN whatever its category.
							// GetUserVehicles later reads the category back through
							// MDBDetails.getCategory.
							MDBDetails.loadMDBVehicleDetails(vin,
									mdbCategoryObj, context);
																					
							if (mdbCategoryObj != null
									&& mdbCategoryObj.has("category")) {

								try {
								
									// "VSB" only sets vsbEnabled when Config.isVSBEnabled is on,
									// and VSB vehicles never add to numOfWCVins. Only "NON-VSB"
									// raises wcEnabled and the count.
									if (Config.isVSBEnabled && mdbCategoryObj
											.getString("category").equals(
													"VSB")) {
										LoginUtil.editPref(context,
												"vsbEnabled", true);
										Log.d("authlogin", vin + " is VSB Enabled");
									} else if (mdbCategoryObj.getString(
											"category").equals("NON-VSB")) {
										LoginUtil.editPref(context,
												"wcEnabled", true);

										numOfWCVins++;
										Log.d("authlogin", vin + " is WC Enabled");
									}
								
								} catch (JSONException e) {
									// A category that cannot be read leaves that vehicle uncounted
									// and the loop moves on to the next VIN.
									e.printStackTrace();
								}
							}

						}
						

					}
				}
			}

			return vins;
		}

		/**
		 * Picks the next step from the list and the wcEnabled flag. It finishes as a secondary
		 * user, continues to registration, or shows an MDB error when no list came back.
		 */
		protected void onPostExecute(ArrayList<String> vins) {

			if (vins != null) {
				// No vehicles and no NON-VSB flag means a secondary user. It opens the terms
				// screen if they are not yet accepted, then finishes.
				if (vins.isEmpty()
						&& !LoginUtil.getPreferenceValuBool(context,
								"wcEnabled", false)) {
					removeDialog(PROGRESS_LOGGING_IN_DIALOG);// remove
																// Dialog
					flag =0;
					if (isOnline()) {
						LoginUtil.editPref(context, "userType", "Secondary");
						if (!isReadAgreement()) {
							Intent intentterms = new Intent(AuthLogin.this,
									TermsAndConditions.class);
							startActivity(intentterms);
							setResult(RESULT_OK);
							finish();

						} else {
							setResult(RESULT_OK);
							finish();

						}

					} else {
						alertbox(
								getResources().getString(
										R.string.ErrorTitleNetwork),
								getResources().getString(
										R.string.NoInternetMessage));
					}

				} else if (LoginUtil.getPreferenceValuBool(context, "wcEnabled",
						false)) {

					// At least one NON-VSB vehicle continues the chain by registering the mobile
					// client under the account DN or full user name.
					RegisterMobileClient regmobobj = new RegisterMobileClient(
							LoginUtil.getAccountDNorFullUserName(context),
							context);
					mAsyncRegisterMobileClient = new AsyncRegisterMobileClient(
							regmobobj);
					mAsyncRegisterMobileClient.execute();

				} else {
					// Vehicles exist but none is NON-VSB, for example only VSB ones. The user type
					// set to "Primary" in the background is overwritten with "Secondary" before
					// finishing.
					removeDialog(PROGRESS_LOGGING_IN_DIALOG);// remove
																// Dialog
					flag =0;
					if (isOnline()) {
						LoginUtil.editPref(context, "userType", "Secondary");
						if (!isReadAgreement()) {
							Intent intentterms = new Intent(AuthLogin.this,
									TermsAndConditions.class);
							startActivity(intentterms);
							setResult(RESULT_OK);
							finish();

						} else {
							setResult(RESULT_OK);
							finish();

						}

					} else {
						alertbox(
								getResources().getString(
										R.string.ErrorTitleNetwork),
								getResources().getString(
										R.string.NoInternetMessage));
					}
				}

			} else {
				// A null list means the vehicle lookup itself failed, so an MDB error is shown
				// whether or not the device is online.
				removeDialog(PROGRESS_LOGGING_IN_DIALOG);// remove
															// Dialog

				flag = 0;
				alertbox(
						getResources()
								.getString(R.string.ErrorTitleMDB),
						getResources()
								.getString(
										R.string.ErrorAttemptingMDBMessage));
			}
			clearPasswordField();
		}

	}

	/**
	 * Second vehicle lookup, run after the user id is known. It matches its VINs against those
	 * from the first lookup and starts a detail load for each NON-VSB vehicle.
	 */
	private class GetUserVehicles extends
			AsyncTask<Void, Void, ArrayList<String>> {

		private VehiclesAssociateWithUsers vehicleobj;
		public boolean mActive = true;

		public GetUserVehicles(VehiclesAssociateWithUsers vehicleobj) {
			this.vehicleobj = vehicleobj;
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {

			ArrayList<String> vins = null;
			LoginUtil.editPref(context, "userType", "Secondary");
			if (vehicleobj != null) {
				vins = vehicleobj
						.getAllVinForUser(LoginUtil.getPreferenceValuString(context,"userID", null),AuthLogin.this);

				if (!vins.isEmpty()) {
					CarDetails.clearData(AuthLogin.this);
					LoginUtil.editPref(context, "userType", "Primary");

					ArrayList<String> mdbVins = MDBDetails
							.getMDBVinList(context);
					// Each NON-VSB vehicle from the first lookup that is absent here will never
					// get a detail load. Removing it from the count lets the last real load still
					// reach zero.
					for (String mdbVin : mdbVins) {
						if (!vins.contains(mdbVin)) {
							numOfWCVins--;
							Log.d("AuthLogin",
									"Decrementing MDB vehicle account for missing: "
											+ mdbVin);
						}
					}

					for (String vin : vins) {

						// One GetUserAttributes task is started per NON-VSB VIN, and only the last
						// handle is kept for Cancel.
						if (MDBDetails.getCategory(context, vin).equals(
								"NON-VSB")) {
							FetchingVehicleDetails fetchobj = new FetchingVehicleDetails(
									vin);
							mGetUserAttributesTask = new GetUserAttributes(
									fetchobj);
							mGetUserAttributesTask.execute();
						}

					}

				}
			}

			return vins;
		}

		protected void onPostExecute(ArrayList<String> vins) {
			// Only an empty list is handled here. With vehicles present, the GetUserAttributes
			// tasks finish the login through doDecisionWhichActivityLoad.
			if (vins.isEmpty()) {
				removeDialog(PROGRESS_LOGGING_IN_DIALOG);// remove Dialog
				flag = 0;
				if (isOnline()) {
					LoginUtil.editPref(context, "userType", "Secondary");
					if (!isReadAgreement()) {
						Intent intentterms = new Intent(AuthLogin.this,
								TermsAndConditions.class);
						startActivity(intentterms);
						setResult(RESULT_OK);
						finish();

					} else {
						setResult(RESULT_OK);
						finish();
					}

				} else {
					alertbox(getResources().getString(
							R.string.ErrorTitleNetwork), getResources()
							.getString(R.string.NoInternetMessage));
				}

			}
			clearPasswordField();
		}

	}

	/* checks whether user has read and agreed to terms and conditions */
	public boolean isReadAgreement() {

		boolean result = false;

		// The agreement record is a JSON object stored under "isReadAgreement" whose keys are
		// lowercased usernames. A user counts as agreed when their key exists, whatever its value.
		// The "{}" default means no record, and unparsable JSON both give false.
		String isRead = LoginUtil.getPreferenceValuString(context,
				"isReadAgreement", "{}");
		JSONObject isReadJSON;
		try {
			isReadJSON = new JSONObject(isRead);

			String uname = LoginUtil.getUserName(context).toLowerCase();

			// check to see if the username exists in the JSON object
			if (isReadJSON.has(uname)) {
				result = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	// handle done button
	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

		boolean handled = false;
		// Only the Done action is handled: the keyboard is hidden and a login starts. Any other
		// action returns false and is left to the system.
		if (actionId == EditorInfo.IME_ACTION_DONE) {

			InputMethodManager imm = (InputMethodManager) textView.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

			sendLogin(); // invoke done handler on enter button press

			handled = true;

		}
		return handled;
	}

	/**
	 * Asks for confirmation first. OK shows the reset progress dialog and starts
	 * ForgotPasswordTask, while Cancel just closes the box.
	 */
	public void forgotPasswordAlertBox() {

		Builder alert_box = new AlertDialog.Builder(this);

		alert_box.setTitle("Forgot Password");
		alert_box
				.setMessage("Click OK to have a password reset link sent to your email address.");
		alert_box.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						showDialog(FORGOT_PWD_DIALOG);

						ForgotPasswordTask fpTask = new ForgotPasswordTask();
						fpTask.execute();

					}
				});

		alert_box.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});

		alert_box.show();
	}

	/**
	 * Sends the username field text to the password reset service. The JSON reply decides which
	 * message alertbox shows.
	 */
	public class ForgotPasswordTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {

			MOCforgotPassword mfp = new MOCforgotPassword();

			JSONObject response = mfp.post(context, txUser.getText()
					.toString());
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject response) {

			removeDialog(FORGOT_PWD_DIALOG);
			if (response != null) {

				// Success needs ldapValResponse.status equal to "true". Any other status with an
				// "errors" object shows its errorDesc, and every other shape falls through to the
				// generic failure message.
				if (response.has("ldapValResponse")) {
					try {
						JSONObject lvr = response.getJSONObject("ldapValResponse");
						if (lvr.has("status")) {
							if (lvr.getString("status").equals("true")) {
								alertbox(
										"Forgot Password",
										"A link to reset your password has been sent to your email address.");
								return;
							} else if (lvr.has("errors")) {
								JSONObject jerr = lvr.getJSONObject("errors");

								alertbox("Forgot Password",
										jerr.getString("errorDesc"));
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			alertbox("Forgot Password",
					"Unable to request password reset email.  Please try again later.");
		}
	}

	/**
	 * Static help text for the login screen. The view it is attached to is hidden in onCreate.
	 */
	private OnClickListener troubleLoggingInPopupOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			AlertDialog helpDialog = new AlertDialog.Builder(context)
					.setPositiveButton(android.R.string.ok, null)
					.setTitle("Login Help").setMessage(

					"Login requires your Owner Connect username and password. For assistance, or to create an account, visit:\n"
							+ "www.vehicle-account.example").create();
			helpDialog.show();

		}

	};

	// information for Login Screen
	private OnClickListener infoPopupOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			AlertDialog helpDialog = new AlertDialog.Builder(context)
					.setPositiveButton(android.R.string.ok, null)
					.setTitle("Login Help")
					.setMessage(
							getResources().getString(R.string.infoLogin))
					.create();
			helpDialog.show();

		}

	};
	private TextView troubleLoggingIn;
	ImageView helpInfoBtn;

	/**
	 * Registers the mobile client for a user with NON-VSB vehicles. The HTTP-style response code
	 * returned by initiateConnection picks the next step.
	 */
	private class AsyncRegisterMobileClient extends
			AsyncTask<Void, Void, Integer> {

		private RegisterMobileClient regmobobj = new RegisterMobileClient(
				username, context);
		public boolean mActive = true;
		public int responsecode;

		public AsyncRegisterMobileClient(RegisterMobileClient regmobobj) {
			this.regmobobj = regmobobj;

		}

		@Override
		protected Integer doInBackground(Void... params) {

			responsecode = regmobobj.initiateConnection();
			Log.d("AuthLogin", "Register Mobile responsecode:" + responsecode);

			return responsecode;
		}

		protected void onPostExecute(Integer obj) {

			if (mActive) {
				// 204 continues to the user id lookup. 404 finishes as a secondary user through
				// the terms check. Any other code ends with a registration or network error.
				if (responsecode == 204) {

					LoginUtil.editPref(context, "userType", "Secondary");

					RequestUserIdFromLoginName loginnameobj = new RequestUserIdFromLoginName();
					mGetGettingUserIdTask = new GetUserIdFromLoginName(
							loginnameobj);
					mGetGettingUserIdTask.execute();

				} else if (responsecode == 404) {

					removeDialog(PROGRESS_LOGGING_IN_DIALOG);
					flag =0;
					LoginUtil.editPref(context, "userType", "Secondary");
					if (!isReadAgreement()) {
						Intent intentterms = new Intent(AuthLogin.this,
								TermsAndConditions.class);
						startActivity(intentterms);
						setResult(RESULT_OK);
						finish();

					} else {
						setResult(RESULT_OK);
						finish();
					}

				} else {
					removeDialog(PROGRESS_LOGGING_IN_DIALOG);
					flag = 0;// remove Dialog
					if (isOnline()) {
						alertbox(
								getResources().getString(
										R.string.ErrorTitleRegistration),
								getResources().getString(
										R.string.ErrorRegisteringServerMessage));
					} else {
						alertbox(getResources().getString(
								R.string.ErrorTitleNetwork), getResources()
								.getString(R.string.NoInternetMessage));
					}
				}

				clearPasswordField();
			}
		}
	}

	/**
	 * Fetches one vehicle's health check JSON and stores it in the shared
	 * VehicleHealthCheckStatus.vhc map under that vehicle's VIN. A null result is stored as well.
	 */
	private class GetVehicleHealthCheckDetailsTask extends
			AsyncTask<Void, Void, JSONObject> {

		private VehicleHealthCheckStatus vehicleobj;
		public boolean mActive = true;

		public GetVehicleHealthCheckDetailsTask(VehicleHealthCheckStatus vehicleobj) {

			this.vehicleobj = vehicleobj;

		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			
			JSONObject obj = vehicleobj.initiateConnection(AuthLogin.this);
			return obj;

		}

		@Override
		protected void onPostExecute(JSONObject obj) {

			if (mActive) {
				VehicleHealthCheckStatus.vhc.put(vehicleobj._vin, obj);
			}
		}

	}

	/**
	 * Requests an access token alongside the vehicle lookup. A 200 reply starts TelmevoService if
	 * both the config switch and the "enabledAutoConnect" preference allow it. Any other code
	 * shows an error alert.
	 */
	private class AsyncTelmevoSetAccessToken extends
			AsyncTask<Void, Void, Integer> {

		public int responsecode;
		private PCFConnectionClass mPcfobj = new PCFConnectionClass();
		public boolean mActive = true;

		@Override
		protected Integer doInBackground(Void... params) {

			Log.d("AuthLogin","asyncTelmevoSetAccessToken.doInBackground()");
			responsecode = mPcfobj.initiateConnection(context);
			
			return responsecode;
		}

		protected void onPostExecute(Integer obj) {

			if (mActive) {
				if (responsecode == 200) {

					boolean isEnable = LoginUtil.getPreferenceValuBool(AuthLogin.this, "enabledAutoConnect",
							Config.isTweedleEnable);
					if( Config.isTweedleEnable && isEnable ){
						
					Log.d("AuthLogin","AsyncTelmevoSetAccessToken.onPostExecute() starting TelmevoService");					
					startService(new Intent(AuthLogin.this,TelmevoService.class));
					} else{Log.d("AuthLogin","AsyncTelmevoSetAccessToken.onPostExecute() TelmevoService is off in settings");}

				} else {
					Log.d("AuthLogin","AsyncTelmevoSetAccessToken.onPostExecute() Telmevo  failed with responsecode: "+ responsecode);
					
					errorMsg = getResources().getString(R.string.ErrorVehicleDataServiceMessage);
					alertbox("Via Mobile Login Failed", errorMsg);
				}
			}
		}
	}

	/**
	 * First network step of a typed login. It requests the OAuth token and, on success, stores it
	 * and starts the vehicle lookup.
	 */
	private class OauthAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		public JSONObject jObjectResult;
		private Oauth mOauthObj;
		public boolean mActive = true;

		public OauthAsyncTask(Oauth oauthobj) {
			this.mOauthObj = oauthobj;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			jObjectResult = mOauthObj.oauthInitiateConnection(AuthLogin.this,
					Config.getOauthServerAddress());
			return jObjectResult;
		}

		protected void onPostExecute(JSONObject jSONobj) {

			if (mActive) {
				// The status code is read from LoginUtil preferences rather than from the returned
				// JSON. A non-null JSON only proceeds when that code is 200.
				int responsecode = LoginUtil.getOauthResponseCode(AuthLogin.this);

				if (jSONobj != null) {
					if (responsecode == 200) {
						// The name is saved as both "userName" and "accountDN". The raw token JSON
						// is saved under a key equal to the username.
						LoginUtil.editPref(context, "userName",
								AuthLogin.this.uname);
						LoginUtil.editPref(context, "accountDN",
								AuthLogin.this.uname);
						LoginUtil.editPref(context, AuthLogin.this.uname,
								jSONobj.toString());
						Log.d("AuthLogin", "Oauth result received");

						LoginUtil.setOauthToken(AuthLogin.this, jSONobj);
						// The current time is recorded with the token so its expiry can be
						// measured from this moment.
						LoginUtil.setSystemOauthExpiryTime(AuthLogin.this,
								System.currentTimeMillis());

						MDBVehiclesAssociatedWithUser vehicleobj = new MDBVehiclesAssociatedWithUser();
						mGetMDBUserVehiclesTask = new GetMDBUserVehicles(
								vehicleobj);
						mGetMDBUserVehiclesTask.execute();

						if (Config.isTweedleEnable) {
							Log.d("AuthLogin", "start AsyncTelmevoSetAccessToken");
							mGetAccessToken = new AsyncTelmevoSetAccessToken();
							mGetAccessToken.execute();
						}

						// SD2V history
						String username = LoginUtil.getUserName(context);
						Log.d("AuthLogin", "username: " + username);

						if (username != null) {

							// The SD2V history for this user is saved into the "CVPPreference"
							// file under "sd2vHistoryN". An empty result is replaced by a fresh
							// empty map before saving.
							LinkedHashMap<String, String> init = SD2VHistory.getInitiate(context, username);

							if (init.isEmpty()) {
								init = new LinkedHashMap<String, String>();
							}
							Log.d("AuthLogin", "init: " + init.toString());
							SharedPreferences pref = context.getSharedPreferences("CVPPreference", 0);
							SerializeUtil.saveObjectToPref(init, "sd2vHistoryN", pref);
						}
					}

				} else {

					removeDialog(PROGRESS_LOGGING_IN_DIALOG);
					flag = 0;
					if (isOnline()) {

						// With no token but a network, 400 means bad credentials and 403 means a
						// locked account. Any other code shows a generic server error.
						if (responsecode == 400) {
							alertbox(
									"Login Error",
									getResources()
											.getString(
													R.string.loginValidationError));
						}else if(responsecode == 403){
							alertbox(getResources().getString(
									R.string.AcctLockout),
									getResources()
											.getString(
													R.string.accountLockoutForHourMessage));
						}
						
						else {
							alertbox(
									getResources().getString(
											R.string.ErrorTitleServer),
									getResources()
											.getString(
													R.string.ErrorAttemptingOauthMessage));
						}

					} else {
						alertbox(getResources().getString(
								R.string.ErrorTitleNetwork), getResources()
								.getString(R.string.NoInternetMessage));
					}

					clearPasswordField();
				}

			}
		}

	}
}
