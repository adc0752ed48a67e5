/*
 * Runs the main vehicle screen: at creation it either builds the stored vehicles or sends the user
 * to AuthLogin, then builds one pager page per VIN and wires each page's remote-command buttons.
 * Legacy commands go through a chain of AsyncTasks: an optional OAuth refresh, a wake-up check, a
 * PIN dialog with PinAuthenticationTask, the command task, then GetPollingStatus until success,
 * failure or timeout. VSB commands are handed to VSBRemoteOp objects that work over an MQTT
 * connection. ChangeListener reacts to MQTT events by subscribing to topics, parsing VSB metadata
 * into shared preferences, rebuilding the pages and caching per-VIN status and location. PIN
 * counters, the per-VIN maps, the VSB op list and the activity instance are static and shared with
 * other classes through public accessors, while cancellingAllAsyncs, logout and onActivityResult
 * tear down or continue the flow.
 */
package com.obdaren.UconnectAccess;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.Car;
import com.obdaren.UconnectAccess.connection.CarDetails;
import com.obdaren.UconnectAccess.connection.CarFactory;
import com.obdaren.UconnectAccess.connection.CheckWakeUpTime;
import com.obdaren.UconnectAccess.connection.ConnectionManager;
import com.obdaren.UconnectAccess.connection.EasySSLSocketFactory;
import com.obdaren.UconnectAccess.connection.MDBDetails;
import com.obdaren.UconnectAccess.connection.Oauth;
import com.obdaren.UconnectAccess.connection.RDL;
import com.obdaren.UconnectAccess.connection.RDU;
import com.obdaren.UconnectAccess.connection.RemoteHornAndLights;
import com.obdaren.UconnectAccess.connection.RemoteServicesAuthenticate;
import com.obdaren.UconnectAccess.connection.RemoteStart;
import com.obdaren.UconnectAccess.connection.RemoteStop;
import com.obdaren.UconnectAccess.connection.SD2VHistory;
import com.obdaren.UconnectAccess.connection.StatusPoll;
import com.obdaren.UconnectAccess.connection.VSBRemoteOp;
import com.obdaren.UconnectAccess.pojo.BrandModel;
import com.obdaren.UconnectAccess.pojo.CarBrandDetails;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.LogoutUtil;
import com.obdaren.UconnectAccess.util.ResponseObject;
import com.obdaren.UconnectAccess.util.SerializeUtil;
import com.obdaren.UconnectAccess.util.UpdateUtil;
import com.ibm.msg.android.ActionListener;
import com.ibm.msg.android.ActivityConstants;
import com.ibm.msg.android.Connections;
import com.ibm.msg.android.MQConnection;
import com.ibm.msg.android.MqttCallbackHandler;
import com.ibm.msg.android.service.MqttClientAndroidService;
import com.evdaro.telmevo.UconnectAccess.PCFConnectionClass;
import com.evdaro.telmevo.UconnectAccess.TelmevoService;
import com.evdaro.viewpagerindicator.CirclePageIndicator;
import com.evdaro.vsb.common.util.OpUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutGenerator extends FragmentActivity{
	/**
	 * Menu item ids used by onCreateOptionsMenu and onOptionsItemSelected; Settings and VMSettings
	 * share one switch case there and are told apart by id.
	 */
	private static final int Settings = 0;
	private static final int Logout = 1;
	private static final int VMSettings = 2;
	private static final String TAG = "LayoutGenerator";
	/**
	 * Guards writes to the static PIN fields below; the getters read them without taking the lock.
	 */
	private static Object _pinAuthLock = new Object();
	/**
	 * Counts PIN submissions for the current command, starting at 1; a value above
	 * PIN_AUTH_ATTEMPT_MAX means the account is treated as locked. Being static, it is shared by
	 * every button and survives page rebuilds, and onCreate resets it to 1.
	 */
	private static int _pinAuthAttemptCount = 1;
	/**
	 * Selects the prompt shown before the next PIN entry: 1 gives the vehicle-ready text, 2 the
	 * invalid-PIN text, 3 the last-attempt warning. Every No/Cancel action resets it to 1 while
	 * the attempt count is left unchanged.
	 */
	private static int errorPinCount = 1;
	/**
	 * Set by PinAuthenticationTask when the PIN is accepted, and set to null after a rejected PIN
	 * that still leaves attempts.
	 */
	private static String _pinAuthToken = null;
	public static Boolean accountLockout = false;
	public final static int PIN_AUTH_ATTEMPT_MAX = 3; //max 3 attempts
	/**
	 * Ids for showProgressDialog; each selects the message set on the shared ProgressDialog, and
	 * any other id falls to a generic wait text.
	 */
	public final static int PROGRESS_UNLOCK_SENT_DIALOG = 0;
	public final static int PROGRESS_LOCK_SENT_DIALOG = 1;
	public final static int PROGRESS_REMOTE_START_SENT_DIALOG = 2;
	public final static int PROGRESS_REMOTE_STOP_SENT_DIALOG = 3;
	public final static int PROGRESS_HORNS_AND_LIGHTS_SENT_DIALOG = 4;
	public final static int PROGRESS_SESSION_TIMED_OUT_DIALOG = 5;
	public final static int PROGRESS_LOADING_VEHICLE_PAGE_DIALOG = 6;
	public final static int PROGRESS_LOADING_VEHICLE_INFO_DIALOG = 7;
	public static final String PREFS_TIMESTAMP = "updatetimestamp";
	
	public static final String PREFS_NAME = "MyCarPrefsFile";
	Context _context;
	
	/**
	 * Set in onCreate and read by VehicleFragment to build each page, so pages can only be
	 * inflated after an instance has run onCreate.
	 */
	static LayoutGenerator _selfInstance;
	SharedPreferences pref;
	
	/**
	 * Number of pager pages, equal to the VIN count after loadVINToBundle; ViewsAdapter.getCount
	 * and the arrow logic read it. When the VIN list is null it keeps its previous value.
	 */
	static int NUM_PAGES=1;
	ViewsAdapter mAdapter;

	static ViewPager mPager;
	private CirclePageIndicator mIndicator;
	int mChildCnt;

	
	/**
	 * Static arrow views; setupViewPager first points them at nav_left/nav_right, then reassigns
	 * them to goto_left/goto_right.
	 */
	static ImageView navleft;
	static ImageView navRight;
	
	/* create static hashmap for op to uaa service type map */
	public static Hashtable<String,String>	_opUAA = new Hashtable<String,String>();
	/* add services for vsb as needed */
	static {
		// Keys are the operation names sent in VSB metadata, values the legacy service codes;
		// parseVSBMetadata keeps only operations whose name is a key, and getVehicleView looks for
		// either form when deciding how to wire a button.
		_opUAA.put("doorUnlock", "RDU");
		_opUAA.put("doorLock", "RDL");
		_opUAA.put("engineOn", "REON");
		_opUAA.put("engineOff", "REOFF");
		_opUAA.put("hornLights", "HBLF");
		_opUAA.put("sdv", "SDV");
	};
	
	
	   /**
	    * A map that keeps a map that maps the each VIN to status JSONObject
	    */
	public static HashMap<String, JSONObject> vehicleStatusMap = new HashMap<String, JSONObject>();
	
	   /**
	    * A map that keeps a map that maps the each VIN to wakeup JSONObject
	    */
	public static HashMap<String, JSONObject> vehicleWakeupMap = new HashMap<String, JSONObject>();
	
	   /**
	    * A map that keeps a map that maps the each VIN to location status JSONObject
	    */
	public static HashMap<String, JSONObject> vehicleFinderMap = new HashMap<String, JSONObject>();
	
	/* Keeps track of VSB ops and what objects to update for status */
	public static ArrayList<VSBRemoteOp> VSBOps = new ArrayList<VSBRemoteOp>();
	
	/**
	 * One permit with fair ordering, so parseVSBMetadata calls run one at a time in arrival order;
	 * the acquire at its start and release at its end bracket the whole parse.
	 */
	private static final Semaphore parseSemaphore = new Semaphore(1, true);
	
	private String title="";
	
	/**
	 * The latest task of each kind is kept so cancellingAllAsyncs can cancel it; starting a new
	 * one of the same kind replaces the reference without cancelling the old one.
	 */
	private PinAuthenticationTask _pinAuthTask = null;
	private LockTask _lockTask = null;
	private UnLockTask _unlockTask = null;
	private RemoteEngineStartTask _remoteenginestart = null;
	private RemoteEngineStopTask _remoteenginestop = null;
	private RemoteHornsAndLightTask _remotehornlight = null;
	private OauthRefreshTokenTask _oauthRefreshObj = null;
	private AsyncRegisterMobileClient _asyncRegisterMobileClient = null;
	private OauthReloginTask mOauthReloginTaskObj = null;	
	/**
	 * One wake-up task field per legacy command, reassigned on every click of that command's
	 * button.
	 */
	private GetWakeUpTimeTask _remStartWakeUpTask;
	private GetWakeUpTimeTask _remStopWakeUpTask;
	private GetWakeUpTimeTask _lockWakeUpTask;
	private GetWakeUpTimeTask _unlockWakeUpTask;
	private GetWakeUpTimeTask _hornWakeUpTask;
	/**
	 * Polling tasks started by the command tasks once the server has accepted a request.
	 */
	private GetPollingStatus _getLockPollingStatus;
	private GetPollingStatus _getUnLockPollingStatus;
	private GetPollingStatus _getStartPollingStatus;
	private GetPollingStatus _getStopPollingStatus;
	private GetPollingStatus _getHornPollingStatus;

	ImageView _nav_left;
	ImageView _nav_right;
	ImageView _vehicle_image=null;
	/**
	 * Single ProgressDialog shared by every caller of showProgressDialog and
	 * dismissProgressDialog.
	 */
	ProgressDialog _progDialog;
	/**
	 * Mirrors the isUserLogin preference; saved in onSaveInstanceState and written back to the
	 * preference when the activity is recreated.
	 */
	boolean logged_in=false;
	Bundle storedBundle;
	int mIndx=0;
	List<Animation> mInTransition = new ArrayList<Animation>();
	Animation _fadeInRight, _fadeInLeft, _fadeOutRight, _fadeOutLeft;
	/**
	 * Maps pager position to the Bundle built in loadVINToBundle (model, vin, make); passed as
	 * extras to ContactUs, HelpActivity, the settings screens and VehicleFinder.
	 */
	HashMap<Integer,Bundle> carBundle=new HashMap<Integer, Bundle>();
	
	SpeedLock speedLock;
	/**
	 * Static counter used while filling carBundle; after loadVINToBundle it equals the number of
	 * VINs.
	 */
	static int count = 0;
	
	ImageView telmevoStatusIcon;
	TextView telmevoStatusText;
	
	/**
	 * Callback handler of the current MQTT client, replaced on every connectMQTT; VSB button setup
	 * passes whatever value it holds at that moment into each VSBRemoteOp.
	 */
	public static MqttCallbackHandler mqcbh;

	ArrayList<String> vins;
	
	String currentVin;
	
	/**
	 * VIN to a map of ServiceType1..N keys and service names, built in getVehicleView; serialized
	 * into the saved instance state so pages rebuilt after recreation still know their services.
	 */
	HashMap<String, HashMap<String, String>> servicesPersistentStorage = new HashMap<String, HashMap<String,String>>();
	
	BluetoothStatus bluetoothstatus;
	                                              
	/**
	 * Screen-dim wake lock created in onCreate, held only while updateTelmevoStatusIcon reports
	 * status 4, and released in telmevoNotConnected and onDestroy.
	 */
	PowerManager.WakeLock wakeLock;
	
	TelmevoStatus telmevoStatus;

	/**
	 * One listener registered both on the MQConnection and on the MqttCallbackHandler, so
	 * connection changes and message events all arrive in ChangeListener.propertyChange.
	 */
	private ChangeListener changeListener = new ChangeListener();
	private boolean reconnectParse = false;

	/** Called when the activity is created*/
    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
    	Log.d(TAG, "LayoutGenerator.onCreate " + this.toString());
		super.onCreate(savedInstanceState);
		// Must come before setContentView; the loading layout stays until setupVehicleHome or
		// userWithNoVIN replaces it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_vehicles);
		_context=this;
		// Recorded before any page can be built, since VehicleFragment reaches back through
		// _selfInstance.
		_selfInstance = this;
		
		/* Lock to prevent screen from turning off for Via Mobile Connect Use*/
		PowerManager pMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Created here but not acquired; telmevoConnected acquires it and telmevoNotConnected
		// releases it.
		wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"Power Lock Tag");
	
		// SpeedLock must exist before onResume, which calls resumeSpeedLock on it whenever the
		// user is logged in.
		speedLock=new SpeedLock(this);
		speedLock.setupSpeedLock();
		
		// telmevoStatus exists only when Config.isTweedleEnable is true; each use of it below is
		// guarded by the same flag.
		if(Config.isTweedleEnable) telmevoStatus = new TelmevoStatus(_context);
		
		bluetoothstatus = new BluetoothStatus(this);
		bluetoothstatus.checkBluetoothStatus();

		// The force-update check runs only while the static UpdateUtil.updateChecked flag is
		// false; OauthRefreshTokenTask retries it after each refresh under the same condition.
		updateUtility = new UpdateUtil(this);
		if (updateUtility != null && !UpdateUtil.updateChecked){
			forceUpdateTask = updateUtility.new ForceUpdateCheck();
			forceUpdateTask.execute();
		}
		
		// Setting the version code for the app when installed and upgraded.
		int versionCode = VersionNum();
		// A missing stored version defaults to 1, so the first run of a build whose versionCode is
		// above 1 counts as an upgrade: with versionCode 7 and nothing stored, 7 > 1 forces a
		// fresh login and agreement.
		int versionCodePrevious = LoginUtil.getPreferenceValuInt(this, "versionCode", 1);
		Log.d(TAG,"VersionName: " + getResources().getString(R.string.appVersionName) + " versionCode:" + versionCode +" versionCodePrevious:" +versionCodePrevious);
		if (versionCode > versionCodePrevious)
		{
			LoginUtil.editPref(_context,"isUserLogin", false);  // they upgraded so force a new login
			LoginUtil.editPref(_context,"isReadAgreement", "{}");  // they upgraded so force a new EULA
		}
		// Stored after the comparison so the next start compares against this build.
		LoginUtil.editPref(_context,"versionCode", versionCode);
		
		// Restores what onSaveInstanceState wrote when the system recreates the activity, pushing
		// the values back into preferences so later LoginUtil reads see them.
		if (savedInstanceState != null)
		{
			Log.d(TAG,"Using savedInstanceState");
			_pinAuthAttemptCount = savedInstanceState.getInt("pinAuthAttemptCount");
			errorPinCount = savedInstanceState.getInt("errorPinCount");	
			logged_in = savedInstanceState.getBoolean("logged_in");
			LoginUtil.editPref(this, "isUserLogin", logged_in);
			String userName = LoginUtil.getPreferenceValuString(this,"userName", "");
			// The OAuth JSON is stored in preferences with the user name itself as the key.
			String oauthjson = LoginUtil.getPreferenceValuString(this, userName, null);
			new Oauth(getApplicationContext());
			if (oauthjson != null)
			{
				try {
					JSONObject oauth = new JSONObject(oauthjson);
					HashMap<String,JSONObject> oauthDataStorage = new HashMap<String, JSONObject>();
					oauthDataStorage.put(userName, oauth);
					Log.d(TAG,"putting " + userName + " with oauth data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			LoginUtil.setUserName(this,"userName",userName);
			LoginUtil.editPref(this,"deviceID", savedInstanceState.getString("deviceId"));
			LoginUtil.editPref(this,"userType", savedInstanceState.getString("userType"));
			// Unchecked cast of the map written by onSaveInstanceState; it replaces the empty map
			// created with the field.
			servicesPersistentStorage = (HashMap<String, HashMap<String, String>>) savedInstanceState.getSerializable("servicesPersistentStorage");
		}
		
		// Whatever was restored above, each creation resumes with attempt count 1.
		if (_pinAuthAttemptCount != 1) {
			_pinAuthAttemptCount = 1;
		}
		
		// A stored login that passes sanityCheckPref builds the home screen directly; otherwise
		// AuthLogin starts with request code 0 and onActivityResult continues the flow.
		if (LoginUtil.getPreferenceValuBool(this, "isUserLogin", false)) {
			if (LoginUtil.sanityCheckPref(_context)) {
				// connectMQTT runs before setupVehicleHome so mqcbh is already assigned when VSB
				// buttons capture it.
				connectMQTT();
				setupVehicleHome();
				// if unsolicited logged out was called - restart service.
				if(Config.isTweedleEnable &&
						LoginUtil.getPreferenceValuBool(_context, "enabledAutoConnect", Config.isTweedleEnable) &&
						!isTelmevoServiceRunning()) {
					Log.d("AuthLogin", "OnCreate() - Restarting telmevo service");
					startService(new Intent(_context, TelmevoService.class));
					Toast.makeText(_context, "Uconnect Via Mobile Reconnecting...", Toast.LENGTH_LONG).show();
				}
			}
			else {
				Intent intentAuth = new Intent(this, AuthLogin.class);
				startActivityForResult(intentAuth, 0);															
			}
		}
		else{
			Intent intentAuth = new Intent(this, AuthLogin.class);
    		startActivityForResult(intentAuth, 0);	
		}
	} // end onCreate

    /**
     * Swaps in the pager layout and wires the adapter, the circle indicator and the two arrow
     * buttons; setupVehicleHome calls it only when at least one VIN exists.
     */
    private void setupViewPager()
    {
		setContentView(R.layout.activity_main);
    	mAdapter = new ViewsAdapter(getSupportFragmentManager());
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        
        // A single page needs no indicator; INVISIBLE keeps its layout space.
        if(NUM_PAGES == 1)
        	mIndicator.setVisibility(View.INVISIBLE);
        navleft = (ImageView)findViewById(R.id.nav_left);
        navRight = (ImageView)findViewById(R.id.nav_right);
        
		// Each callback is forwarded to the indicator by hand, because ViewPager keeps only the
		// one listener set through setOnPageChangeListener below.
		final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mIndicator.onPageSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				mIndicator.onPageScrolled(position, positionOffset,
						positionOffsetPixels);
				// Arrows are only adjusted with more than one page. For NUM_PAGES = 3, item 0
				// shows only the right arrow, item 2 only the left, item 1 both. navleft and
				// navRight are read when the callback fires, after the reassignment below, so the
				// goto_left and goto_right views are the ones that change.
				if(NUM_PAGES > 1)
				{
				if(mPager.getCurrentItem() == 0)
				{
					navRight.setVisibility(View.VISIBLE);
					navleft.setVisibility(View.GONE);
				}else if(mPager.getCurrentItem() == (NUM_PAGES-1))
				{
					navleft.setVisibility(View.VISIBLE);
					navRight.setVisibility(View.GONE);
				}else
				{
					navleft.setVisibility(View.VISIBLE);
					navRight.setVisibility(View.VISIBLE);
				}
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				mIndicator.onPageScrollStateChanged(state);
			}

		};
		mPager.setOnPageChangeListener(listener);
        
    	// Reassigns the static fields, overwriting the nav_left/nav_right lookups made above.
    	navleft = (ImageView)findViewById(R.id.goto_left);
		navleft.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				// The bounds checks keep the pager within 0..NUM_PAGES-1.
				if (mPager.getCurrentItem()>0) 
				{			
					mPager.setCurrentItem(mPager.getCurrentItem()-1);
				}		
			}
		});
		
    	navRight = (ImageView)findViewById(R.id.goto_right);
		navRight.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				if (mPager.getCurrentItem()+1 < NUM_PAGES) 
				{			
					mPager.setCurrentItem(mPager.getCurrentItem()+1);
				}		
			}
		});
    }
    
    /**
     * Reloads VIN data and chooses the pager for one or more VINs or the no-vehicle layout
     * otherwise; called from onCreate, after login returns, and after VSB metadata is parsed.
     */
    public void setupVehicleHome()
    {
    	Log.d(TAG, " setupVehicleHome");
    	loadVINToBundle();
    	if (vins != null && vins.size() != 0) {
    		setupViewPager();
    	} else {
    		userWithNoVIN();
    	}
    	
    } // end setupVehicleHome
    
    /**
     * Refreshes vins and NUM_PAGES from CarDetails and rebuilds carBundle so position i maps to
     * the i-th VIN; with a null list carBundle stays empty and NUM_PAGES keeps its old value.
     */
    public void loadVINToBundle()
    {
		vins = CarDetails.getVins(this);
		carBundle.clear();
		if(vins!=null)
		{
		NUM_PAGES=vins.size();
		Log.d("loadVINToBuncle","vins.size():"+vins.size());
			if (vins.size() != 0){
				count=0;
			for (String vin : vins) 
			{
				HashMap<String, String> _services = new HashMap<String, String>();
				String make = CarDetails.getCarDetails(this, vin).getMake();				
				// Same getModelShortDesc(15) call that getVehicleView uses for the page label.
				String model = CarDetails.getCarDetails(this, vin).getModelShortDesc(15);
				
				Bundle b = new Bundle();
				
				b.putString("model", model);
				b.putString("vin", vin);
				b.putString("make", make);
				// Keyed by the running count, so positions follow the order of CarDetails.getVins.
				carBundle.put(count,b);
				
				count++;
		      
			}
	
			}
		}
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Everything below applies only to a logged-in user; before login the activity waits for
		// AuthLogin.
		boolean isLogin=LoginUtil.getPreferenceValuBool(this, "isUserLogin", false);
		Log.d(TAG, "LayoutGenerator.onResume Logged in: " + isLogin);
		if (isLogin) {
			// _vehicle_image holds the image of the last page built by getVehicleView; focusing it
			// gives key navigation a starting point.
			if(_vehicle_image!=null) 
				_vehicle_image.requestFocus();
			speedLock.resumeSpeedLock();
			
			// The status receiver follows the enabledAutoConnect preference, which settings may
			// have changed while the activity was paused.
			if(Config.isTweedleEnable) {
				if(LoginUtil.getPreferenceValuBool(this, "enabledAutoConnect", Config.isTweedleEnable)){
					telmevoStatus.startReceiver();
					updateTelmevoStatusIcon();
				}else
					telmevoStatus.stopReceiver();
			}
			
			// expiryTime is shared with the button handlers. A value of 60 or less starts a
			// refresh; the status check on _oauthRefreshObj avoids starting a second refresh while
			// one is still running.
			expiryTime = LoginUtil.getTokenExpiryTime(_context);
			if (expiryTime <= 60){

				if (_oauthRefreshObj == null || _oauthRefreshObj.getStatus().equals(AsyncTask.Status.FINISHED)){
					showProgressDialog(PROGRESS_SESSION_TIMED_OUT_DIALOG);
					_oauthRefreshObj = new OauthRefreshTokenTask(null, null);
					_oauthRefreshObj.execute();
				}
			}
		}
	}
	
	/**
	 * Scans the running services for the TelmevoService class name; onCreate restarts the service
	 * only when this returns false.
	 */
	private boolean isTelmevoServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TelmevoService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
    
    /**
     * Saves the PIN counters, login flag, device id, user type and service map for onCreate to
     * restore; defaults are written when preferences lack a value.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) 
	{
    	Log.d(TAG, "Saving InstanceState");
 		super.onSaveInstanceState(outState);
 		String userType = LoginUtil.getPreferenceValuString(this,"userType", "Primary");
 		String deviceId = LoginUtil.getPreferenceValuString(this,"deviceID", "NO Id");
 	    outState.putInt("pinAuthAttemptCount", _pinAuthAttemptCount);
 		outState.putInt("errorPinCount", errorPinCount);
 		outState.putBoolean("logged_in", logged_in);
 		outState.putString("deviceId",deviceId);
 		outState.putString("userType",userType);
 		outState.putSerializable("servicesPersistentStorage", servicesPersistentStorage);
	}
    
    
    /**
     * Reads versionCode from the package info and falls back to 1 if the package is not found, the
     * same default onCreate uses for the stored value.
     */
    private int VersionNum()
    {	
    	int versionCode = 1; 
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    
    }    
    
    /**
     * Created in onCreate and again by OauthRefreshTokenTask while UpdateUtil.updateChecked is
     * false.
     */
    public UpdateUtil.ForceUpdateCheck forceUpdateTask = null;
    private UpdateUtil updateUtility;
    
    // used for vehicle home page
    public View getVehicleView(final int position)
    {	
    	
    	// Builds the page for one pager position: it reloads the VIN list and, for the six listed
    	// makes, inflates the portrait layout, wires each command button to its legacy or VSB
    	// handler or hides it, and fills brand, model, help and contact. Any other make returns
    	// null. VehicleFragment calls it each time the pager creates the fragment.
    	Long timestart = System.currentTimeMillis();
    	Log.d("getVehicleView", "start time:"+timestart);
    	ArrayList<String> vins = CarDetails.getVins(this);
    	View view = null;
    	if(vins!=null)
    	{
    		Log.d(TAG," getVehicleView vins.size():"+vins.size());
    		if (vins.size() != 0){			
    			// position comes from the pager and stays below NUM_PAGES, which loadVINToBundle
    			// set from the same list.
    			String vin = vins.get(position);
    			HashMap<String, String> _services = new HashMap<String, String>();
    			final String make = CarDetails.getCarDetails(this, vin).getMake();				
    			final String model = CarDetails.getCarDetails(this, vin).getModelShortDesc(15);
    			
				if(make.equalsIgnoreCase(BrandModel.BRAND_CHRYSLER)
					||make.equalsIgnoreCase(BrandModel.BRAND_DODGE)
					||make.equalsIgnoreCase(BrandModel.BRAND_JEEP)
					||make.equalsIgnoreCase(BrandModel.BRAND_RAM)
					||make.equalsIgnoreCase(BrandModel.BRAND_SRT)
					||make.equalsIgnoreCase(BrandModel.BRAND_VIPER))
				{
					// Car supplies the brand-specific background and image resources for the
					// buttons and pictures below.
					Car cobj = CarFactory.getCarObject(make);
					cobj.setCarBrandDetails(CarDetails.getCarDetails(this, vin));
					view = LayoutInflater.from(this).inflate(R.layout.chrysler_portrait,null);
					HashMap<String, String> availableServices = CarDetails.getAvailableServices(this);
					// Service names from the per-VIN JSON array are stored under ServiceType1,
					// ServiceType2, and so on (j+1 so numbering starts at 1); an array of RDU then
					// RDL gives {ServiceType1=RDU, ServiceType2=RDL}. With no available services,
					// the map saved earlier for this VIN is used instead.
					if (!availableServices.isEmpty()) {
						JSONArray servicecheck = CarDetails.getJSONArray(this, vin);
						for (int j=0; j<servicecheck.length();j++){
							try {
								JSONObject serviceelement = servicecheck.getJSONObject(j);
								String serviceTypeName = serviceelement.getString("serviceType");
								String i = Integer.toString(j+1);
								_services.put("ServiceType".concat(i),serviceTypeName);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
						servicesPersistentStorage.put(vin,_services); 
					}
					_services = servicesPersistentStorage.get(vin);

					final TextView statusplaceholder = (TextView)view.findViewById(R.id.status);			
					_vehicle_image = (ImageView)view.findViewById(R.id.vehicleimg);				

					final ImageButton unlock = (ImageButton)view.findViewById(R.id.unlock);
					final ImageButton lock = (ImageButton)view.findViewById(R.id.lock);
					final ImageButton remotestart = (ImageButton)view.findViewById(R.id.remotestart);
					final ImageButton remotestop = (ImageButton)view.findViewById(R.id.remoteturnoff);
					final ImageButton remotelights = (ImageButton)view.findViewById(R.id.remotehornsandlights);
					
					// Each button is wired by the first match: a legacy code (RDU, RDL, REON,
					// REOFF, HBLF) selects the PIN-protected request chain, a VSB operation name
					// (doorUnlock, doorLock, engineOn, engineOff, hornLights) selects VSBRemoteOp,
					// and with neither the button is hidden. containsValue searches the service
					// names, not the ServiceTypeN keys.
					if (_services.containsValue("RDU")) {
						doRemoteUnlock(vin,cobj, unlock, statusplaceholder, lock);
					} else if (_services.containsValue("doorUnlock")) { 
						setupVSBRemoteUnlock(vin, cobj, unlock, statusplaceholder,lock);
					} else {
						unlock.setVisibility(View.GONE);
					}
					
					if (_services.containsValue("RDL")) {
						doRemoteLock(vin,cobj, lock, statusplaceholder, unlock);
					} else if (_services.containsValue("doorLock")) { 
						setupVSBRemoteLock(vin, cobj, lock, statusplaceholder, unlock);
					} else {
						lock.setVisibility(View.GONE);
					}
					
					if (_services.containsValue("REON")) {
						doRemoteEngineStart(vin,cobj, remotestart, statusplaceholder, remotestop);
					} else if (_services.containsValue("engineOn")) {
						setupVSBRemoteEngineStart(vin, cobj, remotestart, statusplaceholder, remotestop);
					} else {
						remotestart.setVisibility(View.GONE);
						// With remote start gone, focus moves directly between unlock and
						// horn/lights so D-pad navigation skips the hidden view.
						unlock.setNextFocusDownId(R.id.remotehornsandlights);
						remotelights.setNextFocusUpId(R.id.unlock);					
					}
					
					if (_services.containsValue("REOFF")) {
						doRemoteEngineStop(vin,cobj, remotestop, statusplaceholder, remotestart);
					} else if (_services.containsValue("engineOff")) {
						setupVSBRemoteEngineStop(vin, cobj, remotestop, statusplaceholder, remotestart);
					} else {
						remotestop.setVisibility(View.GONE);
						// Same focus rerouting for the lock column when remote stop is hidden.
						lock.setNextFocusDownId(R.id.remotehornsandlights);					
					}
					
					if (_services.containsValue("HBLF")) {
						doRemoteHornAndLights(vin,cobj, remotelights, statusplaceholder);
					} else if (_services.containsValue("hornLights")) {
						setupVSBRemoteHornAndLights(vin, cobj, remotelights, statusplaceholder);
					} else {
						remotelights.setVisibility(View.GONE);				
					}
					
					ImageButton contactus = (ImageButton)view.findViewById(R.id.contactus);
					contactus.setBackgroundResource(cobj.getBtnBkgRes());
					contactus.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View src) {
							// Request codes 2 (contact) and 3 (help) are handled together in
							// onActivityResult, where only a logout result acts.
							Intent intent = new Intent(LayoutGenerator.this, com.obdaren.UconnectAccess.ContactUs.class);
							intent.putExtras(carBundle.get(position));
							startActivityForResult(intent, 2);
						}
					});
					
					ImageButton help = (ImageButton)view.findViewById(R.id.help);
					help.setBackgroundResource(cobj.getBtnBkgRes());
					help.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View src) {
							Intent intent = new Intent(LayoutGenerator.this, com.obdaren.UconnectAccess.HelpActivity.class);
							intent.putExtras(carBundle.get(position));		
							startActivityForResult(intent, 3);
						}
					});
					
					// Vehicle Finder button
					if((_services.containsValue("sdv"))&&Config.isSD2VVF)
					{
						// The finder button is set up only when the VIN offers sdv and
						// Config.isSD2VVF is on; otherwise it keeps the layout's own visibility.
						ImageButton vf = (ImageButton)view.findViewById(R.id.vehicleFinder);
						setupVehicleFinder(position, vin, cobj, vf);
					}
				
					if((count+1) == vins.size())
					{
						help.setNextFocusRightId(R.id.help);
					}
					
					ImageButton ext2 = (ImageButton)view.findViewById(R.id.ext2);
					ext2.setBackgroundResource(cobj.getBtnBkgRes());

					ImageView carimage = (ImageView)view.findViewById(R.id.vehicleimg);
					carimage.setImageResource(cobj.getModelImageSrc());
					
					TextView carmodel = (TextView)view.findViewById(R.id.model);
					carmodel.setText(model);
				
					ImageView carmake = (ImageView)view.findViewById(R.id.brandname);
					carmake.setImageResource(cobj.getMakeImageSrc());
					
					Button vhc = (Button)view.findViewById(R.id.vehiclehealthcheck);
					
					// The health-check button is always hidden on this page.
					vhc.setVisibility(View.GONE);
					
					View tb = view.findViewById(R.id.Telmevo);
			    	ImageView tStatusIcon = (ImageView)view.findViewById(R.id.telmevoIcon);
			    	TextView  tStatusText = (TextView)view.findViewById(R.id.telmevoStatusBtnText);
					
					// The status button is shown only when the feature flag and the
					// enabledAutoConnect preference are both on; otherwise it is hidden and focus
					// from horn/lights goes to contact-us instead.
					if(Config.isTweedleEnable) {
						telmevoStatus.addStatusButton(tb, tStatusIcon, tStatusText,cobj.getBtnBkgRes());

						if(LoginUtil.getPreferenceValuBool(this, "enabledAutoConnect", Config.isTweedleEnable))
							tb.setVisibility(View.VISIBLE);
						else{
							tb.setVisibility(View.GONE);
							remotelights.setNextFocusDownId(R.id.contactus);
							contactus.setNextFocusUpId(R.id.remotehornsandlights);
							help.setNextFocusUpId(R.id.remotehornsandlights);
						}
					}else{
						tb.setVisibility(View.GONE);
						remotelights.setNextFocusDownId(R.id.contactus);
						contactus.setNextFocusUpId(R.id.remotehornsandlights);
						help.setNextFocusUpId(R.id.remotehornsandlights);
					}
					// Reaching a built page marks the user as logged in both in memory and in
					// preferences.
					logged_in=true;
					LoginUtil.editPref(this, "isUserLogin", logged_in);
				}    	    	
    		}
    	}
    	return view;
    }

    // User has no VIN - create special layout and avoid check for focus / _vehicle_image
    public void  userWithNoVIN()
    {
    	// Layout for an account without vehicles, offering only contact, help and the status
    	// button. The make of "no" is what contact and help receive in place of a car bundle;
    	// onOptionsItemSelected builds the same bundle when there is no pager.
    	setContentView(R.layout.secondary_user);
    	final Bundle b = new Bundle();
    	b.putString("make", "no");
    	
		ImageButton contactus = (ImageButton)findViewById(R.id.contactus);			
		contactus.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View src) {
				Intent intent = new Intent(LayoutGenerator.this._context, com.obdaren.UconnectAccess.ContactUs.class);
				intent.putExtras(b);
				startActivityForResult(intent, 2);
			}
		});
	
		ImageButton help = (ImageButton)findViewById(R.id.help);	
		help.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View src) {
				Intent intent = new Intent(LayoutGenerator.this._context, com.obdaren.UconnectAccess.HelpActivity.class);
				intent.putExtras(b);		
				startActivityForResult(intent, 3);
			}
		});
		
		View tb = findViewById(R.id.Telmevo);
    	ImageView tStatusIcon = (ImageView)findViewById(R.id.telmevoIcon);
    	TextView  tStatusText = (TextView)findViewById(R.id.telmevoStatusBtnText);
		
		if(Config.isTweedleEnable) {
			// Background resource 0 is passed because there is no Car object to supply one.
			telmevoStatus.addStatusButton(tb, tStatusIcon, tStatusText, 0);

			if(LoginUtil.getPreferenceValuBool(this, "enabledAutoConnect", Config.isTweedleEnable))
				tb.setVisibility(View.VISIBLE);
			else
				tb.setVisibility(View.GONE);
		}else
			tb.setVisibility(View.GONE);
    
		// Marks the session logged in even though no vehicle page exists.
		LoginUtil.editPref(this, "isUserLogin", true);
    
    } // end userWithOut vin
    
    /**
     * Holds the screen-dim wake lock and shows the connected splash; the isHeld check avoids
     * acquiring twice, which on a default reference-counted wake lock would need two releases.
     */
    public void telmevoConnected() {
    	if(!this.wakeLock.isHeld())this.wakeLock.acquire();
    	speedLock.showPCFConnectedSplash();
    }

    /**
     * Releases only when held, so it can run on every status update and from logout.
     */
    public void telmevoNotConnected() {
    	if(this.wakeLock.isHeld())this.wakeLock.release();
    	speedLock.removePCFConnectedSplash();
    }
    
    int[] telmevoStatusTextIds = {	
    		R.string.vmReadyBtnText,
    		R.string.vmBluetoothOffBtnText,
    		R.string.vmNotReadyBtnText,
    		R.string.vmNotReadyBtnText,
    		R.string.vmConnectedBtnText
    };
    /**
     * Maps the summary status to icon levels, then holds or releases the wake lock; every value
     * other than 4 counts as not connected.
     */
    public void updateTelmevoStatusIcon() {
    	
    	int pcfStatus = TelmevoStatus.getPcfSummaryStatus(_context);
    
    	telmevoStatus.setTelmevoIconLevels(pcfStatus);

    	// 4: PCF service enabled and connected
    	if(pcfStatus == 4)
    		telmevoConnected();
    	else 
    		telmevoNotConnected();
    }

    /**
     * Order matters: the search history is saved under the current user before CarDetails and
     * login data are cleared, MQTT work is stopped and a pending delayed connect cancelled so it
     * cannot reconnect after logout, and the access token is read and handed to the revoke task
     * before LogoutUtil.logout runs.
     */
    public void logout(){
    	String uname = LoginUtil.getUserName(_context);
    	LinkedHashMap<String, String> historysearch =  SD2VHistory.getN(_context);
    	Log.d("LayoutGenerator", "uname: "+ uname +" historysearch: "+ historysearch.toString());
    	SD2VHistory.savedInit(_context, uname, historysearch);
    	telmevoNotConnected();
		speedLock.pauseSpeedLock();
		if (delayedConnect != null) delayedConnect.cancel();
    	MQTTdisconnect(this);
		CarDetails.clearData(_context);
		setContentView(R.layout.loading_vehicles);
		// Detaching the adapter drops the vehicle fragments built from the old data.
		if(mPager != null)
		{
			mPager.setAdapter(null);
			mPager= null;
			mAdapter = null;
		}
		// The revoke runs asynchronously; only a 200 result resets the stored token.
		String token = LoginUtil.getOauthAccessToken(this);
		OauthRevokeApiTask oAuthRevokeApiTask = new OauthRevokeApiTask();
		oAuthRevokeApiTask.execute(token);        
		LogoutUtil.logout(this);			
		
    }

    /**
     * Triggered by a newer reconnect message: cancels all pending tasks and VSB timers,
     * disconnects MQTT, stops the service, clears vehicle data and restarts AuthLogin with the
     * stored user and password under request code 0, so onActivityResult rebuilds the screen and
     * reconnects just as after a normal login.
     */
    private void uaaReconnect() {
    	cancellingAllAsyncs();
    	MQTTdisconnect(this);
    	LogoutUtil.telmevoStop(this);
		setContentView(R.layout.loading_vehicles);
		if(mPager != null){
			mPager.setAdapter(null);
			mPager= null;
			mAdapter = null;
		}
		LoginUtil.editPref(this, "isUserLogin", false);
		CarDetails.clearData(this);
		LoginUtil.getOauthAccessToken(this);
		
		Intent intentAuth = new Intent(this, AuthLogin.class);
		Bundle b = new Bundle();
		b.putString("user", LoginUtil.getFullUsername(this));
		b.putString("pass", LoginUtil.getPreferenceValuString(this, "prefsPassword", null));  
		intentAuth.putExtras(b);
		startActivityForResult(intentAuth, 0);	
    }
    
	/**
	 * Repeats the AuthLogin launch of uaaReconnect without its teardown steps.
	 */
	private Runnable uaaReconnectRunnable = new Runnable() {  
		@Override
		public void run() {  
		  Log.d("layoutGen", "uaaReconnect start of runnable");
			Intent intentAuth = new Intent(LayoutGenerator.this, AuthLogin.class);
			Bundle b = new Bundle();
			b.putString("user", LoginUtil.getFullUsername(LayoutGenerator.this));
			b.putString("pass", LoginUtil.getPreferenceValuString(LayoutGenerator.this, "prefsPassword", null));  
			intentAuth.putExtras(b);
			startActivityForResult(intentAuth, 0);
			Log.d("layoutGen", "uaaReconnect end of runnable");
		}  
	}; 
    
    /**
     * Wires the legacy unlock button. The ButtonEnabling pair covers unlock and lock so both are
     * disabled together while a command runs. Each click builds its dialog actions afresh and
     * starts a GetWakeUpTimeTask, refreshing the OAuth token first when expiryTime is 60 or less;
     * the RDU, RemoteServicesAuthenticate and CheckWakeUpTime objects are made once and reused
     * across clicks.
     */
    private void doRemoteUnlock(final String vin,Car cobj, final ImageButton unlock, TextView statusBar, ImageButton lock) {   	
		unlock.setBackgroundResource(cobj.getBtnBkgRes());
		final ButtonEnabling button = new ButtonEnabling(unlock, R.drawable.icon_unlock, R.drawable.icon_inactive_unlock, lock, R.drawable.icon_lock, R.drawable.icon_inactive_lock);
		final RDU unlockObj = new RDU(vin, statusBar, button);
		final RemoteServicesAuthenticate rsa = new RemoteServicesAuthenticate(vin, "RDU", unlockObj, statusBar, button); 
		final CheckWakeUpTime check = new CheckWakeUpTime(vin);
		unlock.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) 
			{
				// Disabled first; the later dialogs and tasks re-enable it through this same
				// ButtonEnabling on their error and finishing paths.
				button.disableButton();

				DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d(TAG,"unlock YES.onclick()");

						// 7 * 60 * 1000 = 420000 ms is passed as the wake-up time;
						// GetPollingStatus later adds another 420000 ms, giving a 14-minute
						// polling window.
						launchUnlockTask(unlockObj, 7 * 60 * 1000);
					}
				};
				
				DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener() 
				{							
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						Log.d(TAG, "on No.onclick()");
						button.enableButton();
						// Backing out resets the prompt selector so the next try starts with the
						// normal message; the attempt count is not reset.
						setErrorPinCount(1);
					}
				};

		  Runnable deepYesAction = new Runnable()
		  {
		    @Override
		    public void run()
		    {
		      Log.d(TAG,"doRemoteUnlock() - deepYesAction - not expected");
		      launchUnlockTask(unlockObj, 7 * 60 * 1000);
		    }
		  };

				DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d(TAG,"unlock OK.onclick()");
						button.enableButton();    
					}
				};
				expiryTime = LoginUtil.getTokenExpiryTime(_context);
				_unlockWakeUpTask = new GetWakeUpTimeTask(check, rsa, yesAction, noAction, deepYesAction, okAction, button);
				// The wake-up task is handed to OauthRefreshTokenTask, which executes it only
				// after a successful refresh, directly or after mobile-client registration when
				// wcEnabled is set.
				if (expiryTime <= 60){

					showProgressDialog(PROGRESS_SESSION_TIMED_OUT_DIALOG);
					_oauthRefreshObj = new OauthRefreshTokenTask(_unlockWakeUpTask, button);
					_oauthRefreshObj.execute();
				}
				else
				{
					Log.d(TAG,"unlock.onclick()"); 
					_unlockWakeUpTask.execute();
				}
			}
		});			
	}
	// end doRemoteUnlock()

    private void doRemoteLock(final String vin, final Car carObj, final ImageButton lock, final TextView statusBar, final ImageButton unlock) {   
		// Same flow as doRemoteUnlock with an RDL object; the ButtonEnabling lists unlock first
		// and lock second, the same order doRemoteUnlock uses.
		lock.setBackgroundResource(carObj.getBtnBkgRes());
		final ButtonEnabling button = new ButtonEnabling(unlock, R.drawable.icon_unlock, R.drawable.icon_inactive_unlock, lock, R.drawable.icon_lock, R.drawable.icon_inactive_lock);
		final RDL lockObj = new RDL(vin, statusBar, button);
		final RemoteServicesAuthenticate rsa = new RemoteServicesAuthenticate(vin, "RDL", lockObj, statusBar, button); 
		final CheckWakeUpTime check = new CheckWakeUpTime(vin);
		lock.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) 
			{
				button.disableButton();

				DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						launchLockTask(lockObj, 7 * 60 * 1000);
					}
				};
				
				DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						button.enableButton();
						setErrorPinCount(1);
					}
				};

		  Runnable deepYesAction = new Runnable()
		  {
		    @Override
		    public void run()
		    {
		      launchLockTask(lockObj, 7 * 60 * 1000);
		    }
		  };

				DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the lock buttons are left as they are
					}
				};
				
				expiryTime = LoginUtil.getTokenExpiryTime(_context);
				_lockWakeUpTask = new GetWakeUpTimeTask(check, rsa, yesAction, noAction, deepYesAction, okAction, button);
				if (expiryTime <= 60){
					showProgressDialog(PROGRESS_SESSION_TIMED_OUT_DIALOG);
					_oauthRefreshObj = new OauthRefreshTokenTask(_lockWakeUpTask, button);
					_oauthRefreshObj.execute();
				}
				else
				{
					_lockWakeUpTask.execute();
				}							
			}
		});			
	} // end doRemoteLock()
	
	private void doRemoteEngineStart(final String vin,final Car cobj,final ImageButton remotestart, final TextView statusBar, final ImageButton remotestop) {
		// Same flow for REON; start and stop share one ButtonEnabling so both are disabled while
		// the command runs.
		remotestart.setBackgroundResource(cobj.getBtnBkgRes());
		final ButtonEnabling button = new ButtonEnabling(remotestart, R.drawable.icon_ignitionstart, R.drawable.icon_inactive_remotestart, remotestop, R.drawable.icon_ignitionstop, R.drawable.icon_inactive_remotestop);
		final RemoteStart remoteStartObj = new RemoteStart(vin, statusBar, button);
		final RemoteServicesAuthenticate rsa = new RemoteServicesAuthenticate(vin, "REON", remoteStartObj, statusBar, button); 
		final CheckWakeUpTime check = new CheckWakeUpTime(vin);
		remotestart.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) 
			{
				button.disableButton();

				DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {				
						launchRemoteEngineStartTask(remoteStartObj, 7 * 60 * 1000); 
					}
				};

				DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						button.enableButton();
						setErrorPinCount(1);
					}
				};

		Runnable deepYesAction = new Runnable() {
			@Override
			public void run() {			
				launchRemoteEngineStartTask(remoteStartObj, 7 * 60 * 1000); 
			}
		};
    
				DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						button.enableButton();
					}
				};

				expiryTime = LoginUtil.getTokenExpiryTime(_context);
				_remStartWakeUpTask = new GetWakeUpTimeTask(check, rsa, yesAction, noAction, deepYesAction, okAction, button);
				if (expiryTime <= 60)
				{
					showProgressDialog(PROGRESS_SESSION_TIMED_OUT_DIALOG);
					_oauthRefreshObj = new OauthRefreshTokenTask(_remStartWakeUpTask, button);
					_oauthRefreshObj.execute();
				}
				else
				{                                          
					_remStartWakeUpTask.execute();
				}
		
			}
		});			
	} // end doRemoteEngineStart

	private void doRemoteEngineStop(final String vin, final Car cobj, final ImageButton remotestop, final TextView statusBar, final ImageButton remotestart) {
		// Same flow for REOFF; the ButtonEnabling lists start before stop, as in
		// doRemoteEngineStart.
		remotestop.setBackgroundResource(cobj.getBtnBkgRes());
		final ButtonEnabling button = new ButtonEnabling(remotestart, R.drawable.icon_ignitionstart, R.drawable.icon_inactive_remotestart, remotestop, R.drawable.icon_ignitionstop, R.drawable.icon_inactive_remotestop);
		final RemoteStop remoteStopObj = new RemoteStop(vin, statusBar, button);
		final RemoteServicesAuthenticate rsa = new RemoteServicesAuthenticate(vin, "REOFF", remoteStopObj, statusBar, button); 
		final CheckWakeUpTime check = new CheckWakeUpTime(vin);
		remotestop.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) {			
				button.disableButton();

				DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){	
							launchRemoteEngineStopTask(remoteStopObj, 7 * 60 * 1000);
					}
				};

				DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						button.enableButton();
						setErrorPinCount(1);
					}
				};

		  Runnable deepYesAction = new Runnable() {
				@Override
				public void run() {			
							launchRemoteEngineStopTask(remoteStopObj, 7 * 60 * 1000);
				}
		  };
					DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {			
							button.enableButton();
					    }
					};
					
				expiryTime = LoginUtil.getTokenExpiryTime(_context);
				_remStopWakeUpTask = new GetWakeUpTimeTask(check, rsa, yesAction, noAction, deepYesAction, okAction, button);
				if (expiryTime <= 60){
						showProgressDialog(PROGRESS_SESSION_TIMED_OUT_DIALOG);
						_oauthRefreshObj = new OauthRefreshTokenTask(_remStopWakeUpTask, button);
						_oauthRefreshObj.execute();
				}
				else
				{
						_remStopWakeUpTask.execute();
				}
			} // end onClick()
		}); //end setOnClickListener()		
	} // end doRemoteEngineStop

	private void doRemoteHornAndLights(final String vin,final Car cobj,final ImageButton remotelights, final TextView statusBar){
		// Same flow for HBLF; the ButtonEnabling is given the same button twice, so only this one
		// button toggles.
		remotelights.setBackgroundResource(cobj.getBtnBkgRes());
		final ButtonEnabling button = new ButtonEnabling(remotelights, remotelights);
		final RemoteHornAndLights remoteHornObj = new RemoteHornAndLights(vin, statusBar, button);
		final RemoteServicesAuthenticate rsa = new RemoteServicesAuthenticate(vin, "HBLF", remoteHornObj, statusBar, button); 
		final CheckWakeUpTime check = new CheckWakeUpTime(vin);
		remotelights.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) {
				button.disableButton();               
				
				DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						launchRemoteHornAndLightsTask(remoteHornObj, 7 * 60 * 1000);
					}
				};

				DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						button.enableButton();
						setErrorPinCount(1);
					}
				};

		  Runnable deepYesAction = new Runnable() {
		    @Override
		    public void run() {		
		    	launchRemoteHornAndLightsTask(remoteHornObj, 7 * 60 * 1000);
		    }
		  };

				DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						button.enableButton();
				    }
				};				
			
				expiryTime = LoginUtil.getTokenExpiryTime(_context);
				_hornWakeUpTask = new GetWakeUpTimeTask(check, rsa, yesAction, noAction, deepYesAction, okAction, button);
				if (expiryTime <= 60){
					showProgressDialog(PROGRESS_SESSION_TIMED_OUT_DIALOG);
					_oauthRefreshObj = new OauthRefreshTokenTask(_hornWakeUpTask, button);
					_oauthRefreshObj.execute();
				}
				else
				{												
		    		_hornWakeUpTask.execute();
				}
			}
		});			
	} // end doRemoteHornAndLights()
	
	/**
	 * Asks the server whether the vehicle is awake and turns the answer into the next dialog:
	 * state on leads straight to the PIN prompt, off with a wake-up time shows the minutes to wait
	 * and then the PIN prompt in deep-sleep mode, unknown shows a not-available note. The error
	 * paths re-enable the button.
	 */
	public class GetWakeUpTimeTask extends AsyncTask<Void, Void, JSONObject> 
	{
		CheckWakeUpTime _waketimeobj;
		RemoteServicesAuthenticate _rsa;
		DialogInterface.OnClickListener mYesAction;
		DialogInterface.OnClickListener mNoAction;
		Runnable mDeepYesAction;
		DialogInterface.OnClickListener mOkAction;
		public boolean mActive = true;
		ButtonEnabling mButtonEnablingObj;
		
		public GetWakeUpTimeTask(CheckWakeUpTime waketimeobj, RemoteServicesAuthenticate rsa, DialogInterface.OnClickListener yesAction, DialogInterface.OnClickListener noAction, Runnable deepYesAction, DialogInterface.OnClickListener okAction, ButtonEnabling obj)
		{
			_waketimeobj = waketimeobj;
			_rsa = rsa;
			mYesAction = yesAction;
			mNoAction = noAction;
			mDeepYesAction = deepYesAction;
			mOkAction = okAction;
			mButtonEnablingObj = obj;
		}
		@Override
		protected JSONObject doInBackground(Void... arg0) {	
			Log.d("LayoutGenerator", "GetWakeUpTimeTask doInBackground()");
			// Runs on the worker thread; onPostExecute later reads responsecode from the same
			// CheckWakeUpTime object.
			JSONObject wakeuptime = _waketimeobj.initiateConnection(LayoutGenerator.this);	
			return wakeuptime;
		}

		@Override
		protected void onPostExecute(JSONObject wakeuptime) 
		{
			// An inactive task or an active speed lockout skips all dialogs and only re-enables
			// the button.
			if(mActive && !speedLock.speedlockoutActive())
			{					
				String state = null;
				String timeforwakeup = null;
				long wakeupTimeMs = 0; // used in the deep sleep mode.
				int responsecode = _waketimeobj.responsecode;
				if (responsecode==200)
				{ 
					if (wakeuptime!=null)
					{
						String errorLabel = null;
						try {
							// Any errorLabel in a 200 body ends in alertPinBox, whose OK button
							// logs the user out.
							if(wakeuptime.has("errorLabel")){
								errorLabel = wakeuptime.getString("errorLabel");
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if(errorLabel!=null )
						{
							alertPinBox(getResources().getString(R.string.ErrorTitleServer), getResources().getString(R.string.Failed));
							return;
						}
						
						try 
						{	
							Log.d("GetWakeUpTimeTask", "onPostExecute - returned JSON response:"+wakeuptime.toString(3));
							state = wakeuptime.getString("state");		
							timeforwakeup = wakeuptime.getString("wakeupTime");
				            // No time zone is set on the format, so it parses in the device's
				            // default zone, and adding that zone's current offset undoes this.
				            // Example in a UTC-5 zone at 12:00 UTC: "…T12:10:00" parses as 17:10
				            // UTC, the offset of -5 h gives 12:10 UTC, and subtracting now leaves
				            // 600000 ms, so the text is in effect read as UTC.
				            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
				            // An empty value or the text "null", which org.json's getString gives
				            // for a JSON null, leaves wakeupTimeMs at 0 and keeps the raw text in
				            // timeforwakeup.
				            if(timeforwakeup != null && timeforwakeup.length()>0 && !timeforwakeup.equalsIgnoreCase("null"))
				            {
				            	try
				            	{
				            		Date date = inFormat.parse(timeforwakeup);
				            		wakeupTimeMs = date.getTime();
				            		final long MILLISECONDS_PER_MINUTE = 60 * 1000;
				            		long currentTimeMs = new Date().getTime() ;
				            		long currentTimeOffMs = TimeZone.getDefault().getOffset(currentTimeMs) ;
				            		
				            		// Continuing the example: diffMs = 600000, so wakeUpTime =
				            		// 600000 / 60000 + 1 = 11 and timeforwakeup = "11"; the
				            		// division is on longs, so 90000 ms gives 1 + 1 = 2 minutes.
				            		// wakeupTimeMs now holds the remaining delay rather than an
				            		// absolute time.
				            		Long diffMs = wakeupTimeMs + currentTimeOffMs - currentTimeMs;
				            		wakeupTimeMs = diffMs;
				            		long wakeUpTime = (diffMs / MILLISECONDS_PER_MINUTE) + 1;
				            		timeforwakeup = String.valueOf( ( int ) Math.ceil( diffMs / 60000 + 1)); // convert to minute

				            		// A wake-up time at least a minute in the past (diffMs of
				            		// -60000 or less) turns the state to on, so the PIN is
				            		// requested straight away.
				            		if (wakeUpTime<=0){
				            			state = "on";
				            		}
				            	}
				            	catch(ParseException e)
				            	{
				            		e.printStackTrace();
				            	}
				            }

						}

						catch (JSONException e) 
						{
							e.printStackTrace();
						}

						if (state.equalsIgnoreCase("on"))
						{
							// Attempts 1 to 3 get a PIN prompt whose text follows errorPinCount;
							// beyond 3 the account-locked box appears, and its OK logs out.
							if(_pinAuthAttemptCount <= PIN_AUTH_ATTEMPT_MAX)
							{  
								if(errorPinCount==1)
								{
									showPinAuthenticateAlert(getResources().getString(R.string.vehicleReadyMessage), _rsa, mYesAction, mNoAction, false, 0);
								}
								if(errorPinCount==2){
									showPinAuthenticateAlert(getResources().getString(R.string.pinEnteredInvalid), _rsa, mYesAction, mNoAction, false, 0);
								}
								if(errorPinCount==3){
									showPinAuthenticateAlert(getResources().getString(R.string.LastPinAttemptWarn), _rsa, mYesAction, mNoAction, false, 0);
								}									
							}
							else
							{													
								alertPinBox(getResources().getString(R.string.AcctLocked), getResources().getString(R.string.remoteUnavailableMessage));
							}										
						}
						else if (state.equalsIgnoreCase("off"))
						{
							// Deep-sleep path: the user sees the minutes to wait, and OK opens the
							// PIN prompt with deepSleepModeEnabled true and the remaining delay in
							// ms; Cancel runs the button's no action.
							if(timeforwakeup!=null && !timeforwakeup.equalsIgnoreCase("null")) {
								AlertDialog.Builder alert_box = new AlertDialog.Builder(LayoutGenerator.this);	
								alert_box.setMessage(getResources().getString(R.string.deepSleepMessageBegin)+" "+ timeforwakeup +" "+ 
										getResources().getString(R.string.deepSleepMessageEnd));
								alert_box.setCancelable(false);
								final long _wakeUpTime = wakeupTimeMs;
            
						alert_box.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{					
		              
		              if(_pinAuthAttemptCount <= PIN_AUTH_ATTEMPT_MAX)
		              {
			      if (errorPinCount==1)
			      {
			        showPinAuthenticateAlert(getResources().getString(R.string.sleepModeMessage), _rsa, mYesAction, mNoAction, true, _wakeUpTime);
			      }
			      if(errorPinCount==2)
			      {
			        showPinAuthenticateAlert(getResources().getString(R.string.pinEnteredInvalid), _rsa, mYesAction, mNoAction, true, _wakeUpTime);
			      }
			      if(errorPinCount==3)
			      {
			        showPinAuthenticateAlert(getResources().getString(R.string.LastPinAttemptWarn), _rsa, mYesAction, mNoAction, true, _wakeUpTime);
			      }
		              }
		              else
		              {
			      alertPinBox(getResources().getString(R.string.AcctLocked), getResources().getString(R.string.remoteUnavailableMessage));
		              }
					}
				});
              
		          alert_box.setNegativeButton("Cancel", mNoAction);
		          alert_box.show();
						}
						else
						{
							// State off without a wake-up time means the vehicle cannot be
							// reached.
							alertbox(getResources().getString(R.string.remoteOperationErrorTitle),getResources().getString(R.string.RemoteFnsNotCommunicatingDialog));
							mButtonEnablingObj.enableButton();
						}
					}
						else if (state.equalsIgnoreCase("unknown"))
						{
							AlertDialog.Builder alert_box = new AlertDialog.Builder(LayoutGenerator.this);	
							alert_box.setTitle(getResources().getString(R.string.FnNotAvailableTitle));
							alert_box.setMessage(getResources().getString(R.string.vehicleStateUnknown));
							alert_box.setNeutralButton("Ok", mOkAction);
							alert_box.show();
							mButtonEnablingObj.enableButton();
						}                    
					}
					else
					{			
						// A 200 with no body is reported either as no network or as a wake-up
						// server error, depending on connectivity.
						if(!LoginUtil.isOnline(_context))
						{
							alertbox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessage));
							mButtonEnablingObj.enableButton();
						} 
						else{
							AlertDialog.Builder _alert_box = new AlertDialog.Builder(LayoutGenerator.this);	
							_alert_box.setTitle(getResources().getString(R.string.remoteOperationErrorTitle));
							_alert_box.setMessage(getResources().getString(R.string.ErrorWakeupServer));
							_alert_box.setNeutralButton("Ok", mOkAction);
							_alert_box.show();
							mButtonEnablingObj.enableButton();
						}
					}
				} // end if response status is 200
				else
				{
					// Any status other than 200.
					alertbox(getResources().getString(R.string.remoteOperationErrorTitle), getResources().getString(R.string.ErrorWakeupServer));
					mButtonEnablingObj.enableButton();
				}
			} // end if mActive
			else
			{
	                   mButtonEnablingObj.enableButton();
			}
		}
	}	//  end GetWakeUpTimeTask
	
	
	/** launchUnlockTask sends the unlock command to the vehicle.
	 * It is an AsyncTask (asynchronous task) because it is called on a thread.
	 * A seperate thread is called and spawned each time a command is sent. 
	 */
	private void launchUnlockTask(RDU unlockObj, long wakeUpTime)
	{
		Log.d(TAG, "launchUnlockTask()");
		// Replaces _unlockTask, the reference cancellingAllAsyncs uses.
		_unlockTask = new UnLockTask(unlockObj, wakeUpTime);
		_unlockTask.execute();
	}

	
	/** launchLockTask sends the lock command to the vehicle.
	 * It is an AsyncTask (asynchronous task) because it is called on a thread.
	 * A seperate thread is called and spawned each time a command is sent. 
	 */
	private  void launchLockTask(RDL lockObj, long wakeUpTime)
	{	
		_lockTask = new LockTask(lockObj, wakeUpTime);
		_lockTask.execute();			
	}
	
	/** launchRemoteEngineStartTask sends the engine start command to the vehicle.
	 * It is an AsyncTask (asynchronous task) because it is called on a thread.
	 * A seperate thread is called and spawned each time a command is sent 
	 */
	private void launchRemoteEngineStartTask(RemoteStart remoteStartObj, long wakeUpTime)
	{
		_remoteenginestart = new RemoteEngineStartTask(remoteStartObj, wakeUpTime);
		_remoteenginestart.execute();
	}

	/** launchRemoteEngineStopTask sends the engine stop command to the vehicle.
	 * It is an AsyncTask (asynchronous task) because it is called on a thread.
	 * A seperate thread is called and spawned each time a command is sent.
	 */
	private void launchRemoteEngineStopTask(RemoteStop remoteStopObj, long wakeUpTime)
	{
		_remoteenginestop = new RemoteEngineStopTask(remoteStopObj, wakeUpTime);
		_remoteenginestop.execute();
	}

	/** launchRemoteHornAndLightsTask sends the horn and lights command to the vehicle.
	 * It is an AsyncTask (asynchronous task) because it is called on a thread.
	 * A seperate thread is called and spawned each time a command is sent.
	 */
	private void launchRemoteHornAndLightsTask(RemoteHornAndLights remoteHornAndLightsObj, long wakeUpTime)
	{
		_remotehornlight = new RemoteHornsAndLightTask(remoteHornAndLightsObj, wakeUpTime);
		_remotehornlight.execute();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{ 
		// Item ids double as the switch cases in onOptionsItemSelected; the third argument is the
		// display order.
		menu.add( Menu.NONE, Settings, 1, "Settings");
		menu.add( Menu.NONE, Logout,   2, "Logout");
		menu.add( Menu.NONE, VMSettings, 3, "In-Vehicle Apps Settings");
		return super.onCreateOptionsMenu(menu);
	}

	//handles menu button selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		Bundle b;
		switch(item.getItemId())
		{
			case Settings:
			case VMSettings:
			{ 
				// Both settings screens get the current page's car bundle and use request code 1,
				// which onActivityResult handles together with 4.
				Intent i = new Intent(this, item.getItemId() == Settings ? SettingsPage.class : VMSettingsActivity.class);
				if (mPager != null)
				{
					int whichScreen = mPager.getCurrentItem();
					b = carBundle.get(whichScreen);
				}
				else
				{
					// No pager means the no-vehicle layout is showing, so the same make=no bundle
					// as in userWithNoVIN is sent.
					b = new Bundle();
					b.putString("make", "no");
				}
				i.putExtras(b);
				startActivityForResult(i, 1);
				break;
			}
			case Logout:
			{
				// Logout only runs after the user confirms in showLogoutAlertBox.
				showLogoutAlertBox(this.getResources().getString(R.string.logoutMessage));
				break; 
			}
			default:
				result = false;
		}
		return result;
	}
	
	public static void setPinAuthAttemptCount(int attemptCount)
	{
		synchronized(_pinAuthLock){
			_pinAuthAttemptCount = attemptCount;
		}
	}
	
	/**
	 * Called by PinAuthenticationTask on a rejected PIN: 1 becomes 2, 2 becomes 3, 3 becomes 4,
	 * and at 4 haveExceededPinAuthAttempts returns true.
	 */
	public static int bumpPinAuthAttemptCount()
	{
		synchronized(_pinAuthLock){
			_pinAuthAttemptCount += 1;
		}
		return _pinAuthAttemptCount;
	}
	
	public static int getPinAuthtAttemptCount()
	{
		return (_pinAuthAttemptCount);
	}
	
	public static void setErrorPinCount(int attemptCount)
	{
		synchronized(_pinAuthLock){
			errorPinCount = attemptCount;
		}
	}
	
	/**
	 * Advanced together with the attempt count on a rejected PIN, so the next prompt moves from
	 * the vehicle-ready text to invalid-PIN to last-attempt.
	 */
	public static int bumpErrorPinCount()
	{
		synchronized(_pinAuthLock){
			errorPinCount += 1;
		}
		return errorPinCount;
	}
	
	public static int getErrorPinCount()
	{
		return (errorPinCount);
	}

	
	/**
	 * True once more than PIN_AUTH_ATTEMPT_MAX (3) attempts have been counted, that is from a
	 * count of 4.
	 */
	public static boolean haveExceededPinAuthAttempts()
	{
		return((_pinAuthAttemptCount > PIN_AUTH_ATTEMPT_MAX)?true:false);
	}
	
	public static void setPinAuthToken(String pinAuthToken)
	{
		synchronized(_pinAuthLock){
			_pinAuthToken = pinAuthToken;
		}
	}
	
	public static String getPinAuthToken()
	{
		return(_pinAuthToken);
	}
	
	
	/**
	 * Shows a non-cancelable PIN dialog: OK stores the typed PIN on the RemoteServicesAuthenticate
	 * and starts PinAuthenticationTask with the same follow-up actions and deep-sleep data, Cancel
	 * runs cancel_Action. Called from the wake-up task and again by PinAuthenticationTask after a
	 * rejected PIN.
	 */
	public void showPinAuthenticateAlert(String msgLine, final RemoteServicesAuthenticate rsa, final DialogInterface.OnClickListener remoteAction, final DialogInterface.OnClickListener cancel_Action, final boolean deepSleepModeEnabled, final long wakeupTime)
	{		
		final RemoteServicesAuthenticate rs = rsa;
		final 	DialogInterface.OnClickListener rsAction = remoteAction;
		final 	DialogInterface.OnClickListener cancelAction = cancel_Action;
		final 	boolean _DeepSleepModeEnabled = deepSleepModeEnabled;
		final 	long _wakeUpTime = wakeupTime;
		
		final AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		alert_box.setMessage(msgLine);
		alert_box.setCancelable(false);
		LayoutInflater li = LayoutInflater.from(this);
		View pinUI = li.inflate(R.layout.pin_input,null);
		final EditText pinField = (EditText)pinUI.findViewById(R.id.pinfield);
		// Phone keypad input with masked characters for the numeric PIN.
		pinField.setRawInputType(InputType.TYPE_CLASS_PHONE);
		pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// The soft keyboard is requested 50 ms later, after the dialog has had a chance to show
		// the field.
		pinField.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(pinField, 0);
		    }
		},50);
		alert_box.setView(pinField);
		
		DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (pinField != null)
				{
					String pin = pinField.getText().toString();
					Log.d(TAG, "showPinAuthenticateAlert() got PIN  attempt #:"+_pinAuthAttemptCount);
					rs.setPin(pin);
					launchPinAuthenticateTask(rs, rsAction, cancelAction, _DeepSleepModeEnabled, _wakeUpTime);
				}
			}
		};
		alert_box.setPositiveButton("OK", okAction);
		alert_box.setNegativeButton("Cancel", cancelAction);
		alert_box.show();			
	} // end showPinAuthenticateAlert()
	
	private void launchPinAuthenticateTask(RemoteServicesAuthenticate rsa, final DialogInterface.OnClickListener remoteAction, final DialogInterface.OnClickListener cancelAction, final boolean deepSleepModeEnabledBoolean, final long wakeUpTime)
	{
		// Kept in _pinAuthTask so cancellingAllAsyncs can cancel it.
		_pinAuthTask = new PinAuthenticationTask(rsa, remoteAction, cancelAction, deepSleepModeEnabledBoolean, wakeUpTime);
		_pinAuthTask.execute();
	}
	
	/**
	 * Dispatches on the legacy service code, compared case-insensitively, and casts remoteObj to
	 * the matching type; an unknown code does nothing and an offline device gets the network
	 * alert. Exceptions, such as an object that does not match its code, are logged and swallowed.
	 */
	private void launchRemoteTask(String sType, ConnectionManager remoteObj, TextView Statusbar, long wakeUpTime)
	{
		if ( (sType != null) && (remoteObj != null))
		{
			try {
				if(LoginUtil.isOnline(_context)) { 
					if (sType.equalsIgnoreCase("RDU"))
					{
						launchUnlockTask((RDU)remoteObj, wakeUpTime);
					}
					else if (sType.equalsIgnoreCase("RDL"))
					{
						launchLockTask((RDL)remoteObj, wakeUpTime);
					}
					else if (sType.equalsIgnoreCase("REON"))
					{
						launchRemoteEngineStartTask((RemoteStart)remoteObj, wakeUpTime);
					}
					else if (sType.equalsIgnoreCase("REOFF"))
					{
						launchRemoteEngineStopTask((RemoteStop)remoteObj, wakeUpTime);
					} 
					else if (sType.equalsIgnoreCase("HBLF"))
					{
						launchRemoteHornAndLightsTask((RemoteHornAndLights)remoteObj, wakeUpTime);
					}
				}
				else{
					alertbox(getResources().getString(R.string.ErrorTitleNetwork),getResources().getString(R.string.NoInternetMessage)  );	
				}
			} catch (Exception e) {
				Log.e(TAG, "launchRemoteTask - received exception for serviceType ["+sType+"]",e);
			}
		}
	}
	
	/**
	 * Turns a server errorLabel into an alert and re-enables the button: already-started or
	 * unable-to-start, rate limit and invalid subscription get their own messages, any other label
	 * the unexpected-response message. A null label or a null button does nothing.
	 */
	private void processRemoteServiceCommonErrors(String errorLabel, String errorDescription, ButtonEnabling buttonObj)
	{
		if (errorLabel != null)
		{
			if (buttonObj != null)
			{
				if ("ServiceAlreadyStarted".equals(errorLabel) || "ServiceUnableToStart".equals(errorLabel))
				{
					alertbox(title,getResources().getString(R.string.PendingServicesMessage)); 
					buttonObj.enableButton();			
				}
				else if ("ServiceTriggerRateLimitExceeded".equals(errorLabel))
				{
					alertbox(title, getResources().getString(R.string.serviceMaxRequestsMessage));
					buttonObj.enableButton();
				}
				else if ("InvalidSubscription".equals(errorLabel)){
					alertbox(title,getResources().getString(R.string.serviceInvalidSubscriptionMessage));
					buttonObj.enableButton();
				}
				else {
					alertbox(getResources().getString(R.string.remoteOperationErrorTitle),getResources().getString(R.string.serviceUnexpectedResponseMessage) );
					buttonObj.enableButton();
				}
			}
		}
	}
	
	public void putVin(String vin)
	{
		currentVin = vin;
	}
	
	public String getVin()
	{
		return currentVin;
	}
	
	public void setProgressDialog(ProgressDialog progDialog)
	{
		_progDialog = progDialog;
	}
	
	public ProgressDialog getProgressDialog()
	{
		// Created lazily and then reused, so all callers share one dialog.
		if (_progDialog == null)
		{
			_progDialog = new ProgressDialog(this);
		}
		
		return(_progDialog);
	}
	
	public void dismissProgressDialog()
	{
    if ( (_progDialog != null) && (_progDialog.isShowing()) )
    {
  		_progDialog.dismiss();
  	}

	}
	
	public Dialog showProgressDialog(int id)
	{
			_progDialog = getProgressDialog();
			// A dialog already showing keeps its message; a second request returns the same dialog
			// unchanged, so a session-timeout request during vehicle loading leaves the loading
			// text on screen.
			if (!_progDialog.isShowing())
			{
				_progDialog.setIndeterminate(true);
				_progDialog.setCancelable(false);
                switch(id) 
                {
                	case(PROGRESS_UNLOCK_SENT_DIALOG):
                	{
                		_progDialog.setMessage("Your request for car unlock has been sent.Please wait for the confirmation");
                		break;
                	}
                	case(PROGRESS_LOCK_SENT_DIALOG):
                	{
                		_progDialog.setMessage("Your request for car lock has been sent.Please wait for the confirmation");
                		break;
                	}
                	case(PROGRESS_REMOTE_START_SENT_DIALOG):
                	{
                		_progDialog.setMessage("Your request for car remoteengine start has been sent.Please wait for the confirmation");
                		break;
                	}
                	case(PROGRESS_REMOTE_STOP_SENT_DIALOG):
                	{
                		_progDialog.setMessage("Your request for car remoteengine stop has been sent.Please wait for the confirmation");
                		break;
                	}
                	case(PROGRESS_HORNS_AND_LIGHTS_SENT_DIALOG):
                	{
                		_progDialog.setMessage("Your request for car remotehorn and lights has been sent.Please wait for the confirmation");
                		break;
                	}
                	case(PROGRESS_SESSION_TIMED_OUT_DIALOG):
                	{
						_progDialog.setMessage(getResources().getString(R.string.sessionTimedOutMessage));
                		break;
                	}
                	case(PROGRESS_LOADING_VEHICLE_PAGE_DIALOG):
                	{
                		_progDialog.setMessage("Loading Vehicle Page : Getting Data from Server");
                		break;
                	}
                	case (PROGRESS_LOADING_VEHICLE_INFO_DIALOG):
                	{
                		_progDialog.setMessage(getResources().getString(R.string.loadingVehicleInfo));
                		break;
                	}
                	default:
                	{
                		_progDialog.setMessage("Please wait...");
                	}
                }
				_progDialog.show();
			}
			
			return _progDialog;		
	}
	
        
	public void alertbox(String title , String messagedisplay)
	{ 
		// Failures to show, such as when the activity's window is no longer valid, are caught and
		// only logged.
		try
		{
			new AlertDialog.Builder(this) 
			.setMessage(messagedisplay)
			.setTitle(title)
			.setCancelable(false)
			.setNeutralButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();
		}
		catch(Exception e2){
			Log.d("Exception", "No context");
		}
	} // end alertbox()
	
      
	public void alertPinBox(String title , String messagedisplay)
	{ 
		// Unlike alertbox, OK logs the user out; it is used here for account lockout, an
		// errorLabel from the wake-up server and the MQTT connect timeout.
		new AlertDialog.Builder(this) 
		.setMessage(messagedisplay)
		.setTitle(title)
		.setCancelable(false)
		.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { 	
						logout();				
						
					}
				})
				.show();
	}
	
	public void showLogoutAlertBox(String msg)
	{
		// Cancel does nothing; OK runs logout.
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);	
		alert_box.setTitle(R.string.logoutTitle);
		alert_box.setIcon(android.R.drawable.ic_dialog_alert);
		alert_box.setMessage(msg);		  
		alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				logout();							
			}			      
		});
		alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{									  					
			}				
		});
		alert_box.show();
	}
	                                              	                                                        	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{					
    	super.onActivityResult(requestCode, resultCode, data);

    	switch (requestCode) 
    	{
    	// AuthLogin finished. On success a VSB account only shows the loading dialog, since the
    	// pages are built later when ChangeListener receives loginStatus; other accounts build the
    	// pages now. Either way MQTT connects 3 seconds later. A cancelled login closes this
    	// activity.
    	case 0: //AuthLogin Activity DONE
    	{
			if (resultCode == RESULT_OK)
			{      			
			if (LoginUtil.getPreferenceValuBool(this, "vsbEnabled", false))
			showProgressDialog(PROGRESS_LOADING_VEHICLE_INFO_DIALOG);
			else
			setupVehicleHome();

			delayedConnectMQTT();

			}
			else
			{
				finish();
			}
			break;
			}
		// Request code 1 from either settings screen, and 4, are handled alike: a logout result
		// logs out, otherwise the status button follows the enabledAutoConnect preference, which
		// settings may have changed.
		case 1: // handle return value from settings page
			case 4: {
				if(resultCode == Constants.RESULT_LOGOUT) // logout requested
				{
					logout();
				}
				else
				{
					if(Config.isTweedleEnable){
						if(LoginUtil.getPreferenceValuBool(this, "enabledAutoConnect", Config.isTweedleEnable)){
							telmevoStatus.setTelmevoButtonVisibility(View.VISIBLE);
							updateTelmevoStatusIcon();
						}else{
							telmevoStatus.setTelmevoButtonVisibility(View.GONE);
						}
					}
				}
				break;
			}
      
			case 2: // Return from Contact us
	    case 3: // Return from Help
	    {
	    	if(resultCode == Constants.RESULT_LOGOUT) // logout requested
			{
				logout();
			}
	    	break;
	    }
    }					
  } // end onActivityResult
    
    
    @Override
    public void onPause(){
        Log.d(TAG, "LayoutGenerator.onPause " + this.toString());

    	super.onPause();
    	// Paused here and resumed in onResume.
    	speedLock.pauseSpeedLock();
    }
    
    @Override
    public void onDestroy(){
        Log.d(TAG, "LayoutGenerator.onDestroy " + this.toString());

        super.onDestroy();
    	// Releases what onCreate and onResume set up: the status receiver, the wake lock, the
    	// speed lock and the Bluetooth watcher.
    	if(Config.isTweedleEnable) telmevoStatus.stopReceiver();
    	if(this.wakeLock.isHeld())this.wakeLock.release();
    	speedLock.pauseSpeedLock();
    	bluetoothstatus.stopBluetoothStatus();
    }
    
    @Override
    public void finish() {
        Log.d(TAG, "finish() - at start");

        super.finish();
    }
    
	/**
	 * Returns the activity that onCreate recorded in _selfInstance.
	 */
	public static LayoutGenerator getInstance() {
		if (_selfInstance == null) {
			_selfInstance = new LayoutGenerator();
		} 
		return _selfInstance;
	}
	
	public void cancellingAllAsyncs(){
		// VSB ops cancel their own timers and the list is emptied; each op is added again when its
		// page is rebuilt.
		for (VSBRemoteOp VSBop : VSBOps){
			VSBop.cancelVSBROTimers(_context);
		}
		VSBOps.clear();
		
		// cancel(true) also interrupts the worker thread, which ends GetPollingStatus's sleep; a
		// cancelled AsyncTask calls onCancelled instead of onPostExecute, so none of these shows
		// dialogs or re-enables buttons afterwards. Cancelling a finished task has no effect.
		if(_lockTask!=null &&!_lockTask.isCancelled()){
			_lockTask.cancel(true);
			Log.d("Cancelled Task", "Lock");
		}
		if(_unlockTask!=null &&!_unlockTask.isCancelled()){
			_unlockTask.cancel(true);
			Log.d("Cancelled Task", "UnLock");
		}
		if(_remoteenginestart!=null &&!_remoteenginestart.isCancelled()){
			_remoteenginestart.cancel(true);
			Log.d("Cancelled Task", "Start");
		}
		if(_remoteenginestop!=null &&!_remoteenginestop.isCancelled()){
			_remoteenginestop.cancel(true);
			Log.d("Cancelled Task", "Stop");
		}
		if(_remotehornlight!=null &&!_remotehornlight.isCancelled()){
			_remotehornlight.cancel(true);
			Log.d("Cancelled Task", "Horn");
		}
		if(_lockWakeUpTask!=null &&!_lockWakeUpTask.isCancelled()){
			_lockWakeUpTask.cancel(true);
			Log.d("Cancelled Task", "GetWakeUpTimeLock");
		}
		if(_unlockWakeUpTask!=null &&!_unlockWakeUpTask.isCancelled()){
			_unlockWakeUpTask.cancel(true);
			Log.d("Cancelled Task", "GetWakeUpTimeUnLock");
		}
		if(_hornWakeUpTask!=null &&!_hornWakeUpTask.isCancelled()){
			_hornWakeUpTask.cancel(true);
			Log.d("Cancelled Task", "GetWakeUpTimeHorn");
		}
		if(_remStartWakeUpTask!=null &&!_remStartWakeUpTask.isCancelled()){
			_remStartWakeUpTask.cancel(true);
			Log.d("Cancelled Task", "GetWakeUpTimeStart");
		}
		if(_remStopWakeUpTask!=null &&!_remStopWakeUpTask.isCancelled()){
			_remStopWakeUpTask.cancel(true);
			Log.d("Cancelled Task", "GetWakeUpTimeStop");
		}
		if(_getLockPollingStatus!=null &&!_getLockPollingStatus.isCancelled()){
			_getLockPollingStatus.cancel(true);
			Log.d("Cancelled Task", "GetPollingLock");
		}
		if(_getUnLockPollingStatus!=null &&!_getUnLockPollingStatus.isCancelled()){
			_getUnLockPollingStatus.cancel(true);
			Log.d("Cancelled Task", "GetPollingUnLock");
		}
		if(_getStartPollingStatus!=null &&!_getStartPollingStatus.isCancelled()){
			_getStartPollingStatus.cancel(true);
			Log.d("Cancelled Task", "GetPollingStart");
		}
		if(_getStopPollingStatus!=null &&!_getStopPollingStatus.isCancelled()){
			_getStopPollingStatus.cancel(true);
			Log.d("Cancelled Task", "GetPollingSop");
		}
		if(_getHornPollingStatus!=null &&!_getHornPollingStatus.isCancelled()){
			_getHornPollingStatus.cancel(true);
			Log.d("Cancelled Task", "GetPollingHorn");
		}
		if(_pinAuthTask!=null &&!_pinAuthTask.isCancelled()){
			_pinAuthTask.cancel(true);
			Log.d("Cancelled Task", "PinAuthTask");
		}
		if(_oauthRefreshObj!=null &&!_oauthRefreshObj.isCancelled()){
			_oauthRefreshObj.cancel(true);
			Log.d("Cancelled Task", "_oauthRefreshObj");
		}
		if(mOauthReloginTaskObj!=null &&!mOauthReloginTaskObj.isCancelled()){
			mOauthReloginTaskObj.cancel(true);
			Log.d("Cancelled Task", "mOauthReloginTaskObj");
		}
	}

	  @Override
	  public void onBackPressed() {
	     Log.d("MoveTaskToBack", "BackPressed");
	     // Moves the whole task to the background instead of finishing, so the MQTT connection and
	     // session state stay as they are.
	     moveTaskToBack(true);
	  }
	  
	  MqttClientAndroidService client;
	  MQConnection connection;
	  SSLSocketFactory sslSocketFactory;
	  EasySSLSocketFactory easySslSocketFactory;
	  String clientHandle;
	  /**
	   * Last value from LoginUtil.getTokenExpiryTime, read again before each check; 60 or less
	   * triggers OauthRefreshTokenTask.
	   */
	  int expiryTime;
	  // Mosquitto Connection
	      private Runnable discoMQ = new Runnable() {                           
              @Override                                                            
              public void run() {   
          	
        	  	// Runs on the thread started by MQTTdisconnect and acts only when VSBRemoteOp
        	  	// reports the handle online and a connection exists; the listener is removed from
        	  	// the callback handler before disconnecting, so later callback events no longer
        	  	// reach ChangeListener.
        	  	if(VSBRemoteOp.VSBOnline(clientHandle) && connection!=null){ 
          	
             	 	try {
             	 		Log.d("layoutGen", "MQTTdisconnect start of runnable");

             	 		mqcbh.removeChangeListener(changeListener);
						connection.getClient().disconnect();

						connection.changeConnectionStatus(MQConnection.ConnectionStatus.DISCONNECTED);
						connection.addAction("Disconnected by user");
             	 		Log.d("layoutGen", "MQTTdisconnect end of runnable");

					} catch (MqttException e) {
						Log.e(getClass().getCanonicalName(), "Failed to disconnect the client with the handle " + clientHandle, e);

						connection.addAction("Client failed to disconnect");
					}
        	  	}
              }                                                                 
        };        
    
	  private void connectMQTT() {
				  	
					// Builds a new client and connection for the VSB host, registers it in
					// Connections under clientHandle, sets the options and starts an asynchronous
					// connect; results arrive through ActionListener and the property events
					// ChangeListener handles. A 60-second timer then reports failure unless
					// ChangeListener cancels it first.
					String server = Config.getVSBHost();
					String deviceid = LoginUtil.getPreferenceValuString(this, "deviceID", "NOId");
					Date now = new Date();
					long currentTimeMs = now.getTime();
					String curString = String.valueOf(currentTimeMs);
					// The client id is the device id, ":UA:" and the last three digits of the
					// current time in ms. Ids over 23 characters, the MQTT 3.1 limit, are cut to
					// 22: a 17-character device id gives 17 + 4 + 3 = 24, so only the first digit
					// of the time suffix remains.
					String clientId = deviceid + ":UA:" + curString.substring(curString.length() - 3);
					if(clientId.length() > 23)
						clientId = clientId.substring(0, 22);
					int port = Config.getVSBPort();
					String message="";
					String topicName="";
					Integer qos = 0;
					boolean ssl = true;
					String uri = null;
				
					
					if (ssl) {
						uri = "ssl://";
					} else {
						uri = "tcp://";
					}
					uri = uri+server+":"+port;
					
					Boolean retained = true;
					client = Connections.getInstance().createClient(this, uri, clientId);

					
					// The handle is the URI followed by the client id; it keys the connection in
					// Connections and is saved in preferences for other classes.
					clientHandle = uri + clientId;
					LoginUtil.editPref(this, "clientHandle", clientHandle);
					
					String username = LoginUtil.getPreferenceValuString(this, "deviceID", "No device id");
					String password = LoginUtil.getOauthAccessToken(this);
				    Log.d(getClass().getCanonicalName(),"Connect info - cliendId: "+clientId);
					Log.v(getClass().getCanonicalName(),"Connect info - username: "+username);
					Log.v(getClass().getCanonicalName(),"Connect info - uri: "+uri);
					
					boolean cleanSession = true;
					int timeout = 120, keepalive=30;
					
					
						connection = new MQConnection(clientHandle, clientId, server, port, this
								,client);
					// changeListener is registered here for connection status and, below, on the
					// callback handler for message events.
					connection.registerChangeListener(changeListener);
					Connections.getInstance().addConnection(connection);
				
					String[] actionArgs = new String[1];
					actionArgs[0] = clientId;
					connection.changeConnectionStatus(MQConnection.ConnectionStatus.CONNECTING);

					// cleanSession true discards earlier subscriptions, so topics must be
					// subscribed again after every connect, as ChangeListener does; connect
					// timeout 120 s, keep-alive 30 s.
					MqttConnectOptions conOpt = new MqttConnectOptions();
					
					conOpt.setCleanSession(cleanSession);
					conOpt.setConnectionTimeout(timeout);
					conOpt.setKeepAliveInterval(keepalive);
					if (!username.equals(ActivityConstants.empty)) {
						// The user name is the device id and the password the current OAuth access
						// token.
						conOpt.setUserName(username);
					}
					if (!password.equals(ActivityConstants.empty)) {
						conOpt.setPassword(password.toCharArray());
					}
					
					if (ssl) {																		
						conOpt.setSocketFactory(createSSLFactory());
                       
					}				

					final ActionListener callback = new ActionListener(this,
							ActionListener.Action.CONNECT, clientHandle, actionArgs);
					
					boolean doConnect = true;
					
					// A last will is set only when the message or topic differs from
					// ActivityConstants.empty; if building it fails, the connect is skipped and
					// the failure goes to the callback.
					if (!message.equals(ActivityConstants.empty)
							|| !topicName.equals(ActivityConstants.empty)) {
						// need to make a message since last will is set
						try {
							conOpt.setWill(topicName, message.getBytes(),
									qos.intValue(), retained.booleanValue());
						} catch (Exception e) {
							doConnect = false;
							callback.onFailure(null, e);
						}
					}
					// A fresh handler replaces mqcbh on every connect; getMQTTHandler and VSB
					// button setup read it.
					mqcbh = new MqttCallbackHandler(this, clientHandle);
					client.setCallback(mqcbh);
					connection.addConnectionOptions(conOpt);
					mqcbh.registerChangeListener(changeListener);
					
					if(doConnect) {
						try {
							client.connect(conOpt, null, callback);
						    // The Handler is created on the calling thread, the main thread here,
						    // so the timer's body runs there and can show dialogs.
						    final Handler handler = new Handler();				   
						    TimerTask delayedThreadStartTimerTask = new TimerTask()
						    {
						        @Override
								public void run() {
						        	
						            handler.post(new Runnable()
						            {
						                @Override
										public void run()
						                {
						                	
											Log.d(this.getClass().getCanonicalName(), "SDP2 connect timer expired");
											dismissProgressDialog();
											if (LoginUtil.getPreferenceValuBool(LayoutGenerator.this, "vsbEnabled", false))
											{
												alertPinBox(getResources().getString(R.string.ErrorTitleVSB), getResources().getString(R.string.ErrorRegisteringServerMessage));
											}
						                }
						            });
						        }
						    };				 
						  // Stored in t so ChangeListener can cancel it on login or on a
						  // remember-me connect; if neither happens within 60000 ms the progress
						  // dialog is dismissed and, for VSB accounts, the error box logs out on
						  // OK.
						  t = new Timer();	                   		    
						  t.schedule(delayedThreadStartTimerTask,  60000); // 60 seconds
						} catch (MqttException e) {
							Log.e(this.getClass().getCanonicalName(),
								    "MqttException Occured", e);

						}
					}
	  }

	  public static MqttCallbackHandler getMQTTHandler()
	  {
		  return mqcbh ;
	  }
	  
	  private Timer delayedConnect = null;

	  private void delayedConnectMQTT()
	  {
		 

		  // The Handler posts connectMQTT back to the thread that called this method; the Timer is
		  // kept in delayedConnect so logout can cancel a connect that is still pending for 3000
		  // ms.
		  final Handler handler = new Handler();
		  Timer c = delayedConnect = new Timer();
		  Log.d(TAG, "Delaying IMA connect");

		  c.schedule(new TimerTask(){

			@Override
			public void run() {
				handler.post(new Runnable(){
					@Override
					public void run(){
						connectMQTT();
						
					}
					
				});
				
			}
		  }, 3000);
		
	  }
	  
	  private SSLSocketFactory createSSLFactory(){   	
		  try {
	    		// Builds a TLS socket factory whose trust store is a keystore loaded from a raw
	    		// resource, so the server's certificate is checked against those certificates. No
	    		// key managers are passed, so no client certificate is offered. Any failure is
	    		// logged and null returned, and connectMQTT passes that result to setSocketFactory
	    		// as is.
	    		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
	    		Log.v("ssl", "<--- KeyStore instance created----Type-->"+KeyStore.getDefaultType());

	    	    InputStream is = LayoutGenerator.this.getResources().openRawResource(R.raw.certsfromwebsecret);
	    	    
	    	    // We [the Client] have a keystore [the TrustStore] for the certs we trust. This is getting checked in each SSL handshake.
	    	    keyStore.load(is, "<keystore-password>".toCharArray());
	    	    Log.v("ssl", "<---- Keystore loaded ------>");
	    	    TrustManagerFactory tmf = 
	    	        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    	        tmf.init(keyStore);
	    	        Log.v("ssl", "<---- Trust Manager inited ------>");

						SSLContext ctx = SSLContext.getInstance("TLS");
						
						ctx.init(null, tmf.getTrustManagers(), null);
						SSLSocketFactory socketFactory = ctx.getSocketFactory();
						Log.v("ssl", "<--- SSLSocketFactory created ! --->");
	    	        

						return socketFactory;
	    	    } catch (KeyStoreException e) {
	    	    	Log.e("ssl", "Key store exception : "+e);
				} catch (NoSuchAlgorithmException e) {
	    	    	Log.e("ssl", "NoSuchAlgorithmException : "+e);
				} catch (FileNotFoundException e) {
	    	    	Log.e("ssl", "FileNotFoundException : "+e);
				} catch (IOException e) {
	    	    	Log.e("ssl", "FileNotFoundException check keystore exists : "+e);
				} catch (KeyManagementException e) {
	    	    	Log.e("ssl", "KeyManagementException : "+e);
				} catch (Exception e){
					Log.e("ssl", "Exception : "+e);
				}
	    	   return null;         
	  }

	// SDP-HM1 for "reconnects only"
    private void subReconnectOnly() {
		// Subscribes to the reconnect topic, used for accounts without the VSB category. When
		// lastMeta was never set it is seeded five minutes ahead: seeded at time T, lastMeta = T +
		// 300000, so a reconnect stamped T + 120000 is ignored by vsbReconnect while one stamped T
		// + 400000 triggers uaaReconnect.
		long lastVSBMetaDataTS = LoginUtil.getPreferenceValuLong(_context, "lastMeta", 0L);
		if (lastVSBMetaDataTS == 0)
		{	
			Date now = new Date();
			long currentTimeMs = now.getTime() + 300000;  // adding 5 minutes for margin of error
			String curString = String.valueOf(currentTimeMs);
			LoginUtil.editPref(_context, "lastMeta", Long.valueOf(currentTimeMs));
			Log.d(TAG, "seeding SDP1 last reconnect with: "+ currentTimeMs);
		}
	    Log.d(TAG, "subbing for reconnect only - SDP1 ");
			// The topic ends with the lower-cased account name; QoS 2 asks for exactly-once
			// delivery.
			String statusTopic = "/cvp/clientreconnect/" + LoginUtil.getAccountDNorFullUserName(_context).toLowerCase();
			subscribeToTopic(statusTopic, 2);
    }
    
    /**
     * Handles a reconnect message by comparing its ts with lastMeta; only a strictly newer value
     * triggers uaaReconnect. With lastMeta 1000, a ts of 1500 reconnects and a ts of 900 is
     * ignored. A missing or unparsable ts counts as 0.
     */
    private void vsbReconnect(String msg){
		Log.d(getClass().getCanonicalName(), "VSB reconnect topic message received");
		
		long lastVSBMetaDataTS = LoginUtil.getPreferenceValuLong(this, "lastMeta", 0L);
		long reconnectTS = 0;
		JSONObject reconnectJSON;
		try {
			reconnectJSON = new JSONObject(msg);
			if (reconnectJSON.has("ts"))
			{
				reconnectTS = Long.valueOf(reconnectJSON.getString("ts"));
			}
		} catch (JSONException e1) {
		}
		if (lastVSBMetaDataTS != 0) // already initialized
		{
			if (reconnectTS > lastVSBMetaDataTS)  // if new reconnect has followed the last reconnect
			{
				LoginUtil.editPref(_context, "lastMeta", Long.valueOf(reconnectTS));
				Log.d(getClass().getCanonicalName(), "Reconnect is more recent...requesting Metadata");
				uaaReconnect();  // this will go request metadata
			}
			else
			{
				Log.d(getClass().getCanonicalName(), "New Reconnect is older than last Reconnect...ignoring"); // else just ignore the command
			}
		} else 
		{
			Log.d(getClass().getCanonicalName(), "Initializing Reconnect ts value"); //if not initialized, do nothing but initialized to the new value
			
		}
		// Runs in every branch, so lastMeta always ends as the incoming ts, even an older one or
		// 0; a stored 0 sends the next message into the initializing branch.
		LoginUtil.editPref(_context, "lastMeta", Long.valueOf(reconnectTS));
    }
    
    public static JSONObject getVehicleStatus(String vin)
    {
	// Returns the last status JSON that ChangeListener stored for this VIN, or null if none has
	// arrived.
	JSONObject result = null;
	if (vehicleStatusMap.containsKey(vin))
	{
	    result = vehicleStatusMap.get(vin);
	}
	return result;
    }
    
    public static JSONObject getVehicleWakeup(String vin)
    {
	// Returns the wakeupIntervals object parseVSBMetadata stored for this VIN, or null.
	JSONObject result = null;
	if (vehicleWakeupMap.containsKey(vin))
	{
	    result = vehicleWakeupMap.get(vin);
	}
	return result;
    }
    
    public static JSONObject getVehicleLocation(String vin)
    {
		// Returns the last location JSON that ChangeListener stored for this VIN, or null.
		JSONObject result = null;
		if (vehicleFinderMap.containsKey(vin))
		{
		    result = vehicleFinderMap.get(vin);
		}
		return result;
    }
    
    /* subscribes the current MQTT client to the given topic */
    private void subscribeToTopic(String loginConfigTopic, int qos) {
    	// Looks the client up by clientHandle in Connections; subscribe failures are only logged,
    	// so callers continue without the subscription.
    	try {
    		Connections.getInstance().getConnection(clientHandle).getClient().subscribe(loginConfigTopic, qos);
    			
    	} catch(MqttSecurityException e) {

    	    Log.e(this.getClass().getCanonicalName(),"Failed to subscribe for status with the handle " + clientHandle, e);

		} catch (MqttException e) {

    	    Log.e(this.getClass().getCanonicalName(),"Failed to subscribe for status with the handle " + clientHandle, e);

		}
    }
    
    
    /* if the vehicle is VSB - remove it first - always assume we will need to update the whole thing */
    private void removeExistingVSBconfig()
    {
    	// Removes each VIN whose CarDetails marks it as VSB and leaves the others.
    	ArrayList<String> vins = CarDetails.getVins(this);
    	if (vins!=null)
    	{
    		for (String vin : vins ) 
    		{
    			if (CarDetails.getCarDetails(this, vin).getVSB())
    			{
       				CarDetails.removeVin(this, vin);
    			}
    		} // end for
    	}
    }
                                          
    /**
     * Turns a VSB metadata message into stored vehicle data: it subscribes to the control topic,
     * then for each new VSB VIN subscribes to its status topic, saves wake-up intervals, the
     * supported services and the raw operation list, and registers make and model with CarDetails;
     * last, the raw message is kept under vsbMetadata. ChangeListener calls it on loginStatus,
     * just before setupVehicleHome reads the result.
     */
    public void parseVSBMetadata(String msg){
    	
	try {
	    parseSemaphore.acquire();
	} catch (InterruptedException e1) {
		e1.printStackTrace();
	}
	
	
	Date now = new Date();
	long currentTimeMs = now.getTime();
	String ts = String.valueOf(currentTimeMs);
	Log.d(TAG, "parseVSBMetadata start timestamp: "+ts);
	
    	JSONObject obj = null;
    	String reconnectTopic = null;    	
    	
				try {
		    obj = new JSONObject(msg);
	    	JSONObject reconnectObj = obj.getJSONObject("control");
	    	reconnectTopic = reconnectObj.getString("topic"); 
			} catch (JSONException e) {
		e.printStackTrace();
	    }
	
				subscribeToTopic(reconnectTopic, 0);    	
	
    	JSONArray vehicles = null;
	
    	if(obj!=null){
			try {
	    	   if(!obj.isNull("vehicles")){
	    		   vehicles = obj.getJSONArray("vehicles");
	    	   } 
			} catch (JSONException e) {
	    	e.printStackTrace();
			}
		
			if(vehicles!=null){
				int sizeofuserarray = vehicles.length();
	    	    for (int i = 0; i < sizeofuserarray; i++) {
					try {
				    String vin = vehicles.getJSONObject(i).getString("vin");
				    // A VIN already in availableService is skipped, so repeated metadata does not
				    // add it twice; only VINs whose MDB category is VSB are taken.
				    if(!duplicateVIN(vin) && MDBDetails.getCategory(_context, vin).equals("VSB"))
				    {
						String make = MDBDetails.getMake(_context, vin);
						String model = MDBDetails.getModel(_context, vin);
						
						// A missing or empty make or model falls back to the BrandModel defaults.
						if( null == make || make.length() <= 0)
						{
							make = BrandModel.getDefaultBrand();
							Log.d("CarDetails", "loadCarDetails - need to use default value for make ["+make+"]" );
						}
						
						if( null == model || model.length() <= 0)
						{
							model = BrandModel.getDefaultModel();
							Log.d("CarDetails", "loadCarDetails - need to use default value for model ["+model+"]" );
						}
				    	
				    	
						//Grab the session key 
						String sessionKeyString = vehicles.getJSONObject(i).getString("sessionKey");

						//Grab the status object
						JSONObject statusChangeObj = vehicles.getJSONObject(i).getJSONObject("statusChange");
						// The status topic for this vehicle is subscribed with QoS 2 right away.
						String statusTopic = statusChangeObj.getString("topic");

						//Based on the topic that we just found, we need to subscribe to the topic for that vehicle
						subscribeToTopic(statusTopic, 2);
				
						//Grab the wakeup intervals so that we can use when checking a vehicle's status to ensure it's actually on
						if(vehicles.getJSONObject(i).has("wakeupIntervals"))
							vehicleWakeupMap.put(vin, vehicles.getJSONObject(i).getJSONObject("wakeupIntervals"));
				
						//Parse the list of services
						JSONArray operations = null;
						try{
							operations = vehicles.getJSONObject(i).getJSONArray("operations");
							} catch (JSONException e) 
							{
							e.printStackTrace();
							}
						
						// A vehicle without an operations array gets an empty one, which yields an
						// empty service list.
						if (operations == null) {
							operations = new JSONArray();
						}
						JSONArray services = new JSONArray("[]");
						// Only names that are keys of _opUAA become services. Operations named
						// doorLock and trunkOpen give
						// [{"serviceType":"doorLock","serviceEnabled":true}], while vinOperations
						// below keeps both.
						for(int j=0; j<operations.length(); j++){
							String op = operations.getJSONObject(j).getString("name");
							if(_opUAA.containsKey(op)){
								JSONObject opObj = new JSONObject("{\"serviceType\":\""+op+"\",\"serviceEnabled\":true }");
								services.put(opObj);
								
							}
						}


						// The serialized map in the CVPPreference file is read, changed and
						// written back for each vehicle, all under the parse semaphore.
						SharedPreferences pref = _context.getSharedPreferences("CVPPreference",0);
						HashMap<String, String> availableServices = (HashMap<String, String>) SerializeUtil.getSerializePref("availableService",pref);

						if(availableServices==null)
						{
							availableServices = new HashMap<String, String>();
						}
						String jSONArray_String = services.toString();
						availableServices.put(vin, jSONArray_String);
						SerializeUtil.saveObjectToPref(availableServices, "availableService",pref);

						//Finally get the brand make and model to put into CarDetails.java
						CarBrandDetails d = new CarBrandDetails(vin, "" ,make, model, true);
						CarDetails.setCarBrandDetails(_context, d);

						HashMap<String, String> vinOperations = (HashMap<String, String>) SerializeUtil.getSerializePref("vinOperations",pref);

						if(vinOperations==null)
						{
							vinOperations = new HashMap<String, String>();
						}
						
						String operations_string = operations.toString();

						// Stored under the VIN plus "_operations", keeping the full list including
						// names that are not in _opUAA.
						vinOperations.put(vin+"_operations", operations_string);
						
						SerializeUtil.saveObjectToPref(vinOperations, "vinOperations",pref);							
						
						} // end if of not duplicate
						
					
				    
					} catch (JSONException e) {
						e.printStackTrace();
					}								    		   
				} // end for loop

	    	    // The whole message is kept under the single key vsbMetadata, replacing the
	    	    // previous one.
	    	    pref = _context.getSharedPreferences("CVPPreference",0);
	    	    HashMap<String, String> vsbMetadata = (HashMap<String, String>) SerializeUtil.getSerializePref("vsbMetadata", pref);
	    	    if(vsbMetadata==null)
				{
	    	    	vsbMetadata = new HashMap<String, String>();
				}
				vsbMetadata.put("vsbMetadata", msg);
				SerializeUtil.saveObjectToPref(vsbMetadata, "vsbMetadata",pref);	

			} // end if vehicle array !=to null
		}
		
		// Reached after JSON errors too, since those are caught above.
		parseSemaphore.release();
    }

	/*
	* Checks the available Services map to see if the VIN is already there. If so does not start another VIN widget
	* @return true if VIN is already in available services
	* @return false if VIN is not already in availabe services
	 */
	private  boolean duplicateVIN(String VIN) {
		boolean result = false;
		Log.d("layoutGenerator", "VIN check for duplicate: "+VIN);
		SharedPreferences pref = _context.getSharedPreferences("CVPPreference",0);
		// Retrieve available Services Map. If it is not in the map, then we can start another VIN widget. If not, then there is already one in the widget
		HashMap<String, String> availableServices = (HashMap<String, String>) SerializeUtil.getSerializePref("availableService",pref);
		// Without a stored map nothing counts as a duplicate.
		if(availableServices != null)
		{
			result = availableServices.containsKey(VIN);
			Log.d("layoutGenerator", "duplicate VIN check: "+result);			
		}
		return result;
	}

    // VSB remote unlock button setup
    private void setupVSBRemoteUnlock(final String vin, final Car cobj, final ImageButton unlock, TextView statusBar, ImageButton lock) {   
		// Wires a VSB unlock button: the VSBRemoteOp is created once and added to VSBOps for
		// cancellingAllAsyncs, and each click disables the paired buttons and calls initiateVSBop;
		// this method does not re-enable them.
		unlock.setBackgroundResource(cobj.getBtnBkgRes());
		final ButtonEnabling button = new ButtonEnabling(unlock, R.drawable.icon_unlock, R.drawable.icon_inactive_unlock, lock, R.drawable.icon_lock, R.drawable.icon_inactive_lock);
		final VSBRemoteOp opObj = new VSBRemoteOp(this, mqcbh, vin,statusBar,button,"doorUnlock", "Remote Unlock ");
		VSBOps.add(opObj);
		
		unlock.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) 
			{
				button.disableButton();
				opObj.initiateVSBop();
			}
    	});			
	} // end setupVSBRemoteUnlock()

    // VSB remote lock button setup
    private void setupVSBRemoteLock(final String vin, final Car cobj, final ImageButton lock, TextView statusBar, ImageButton unlock) {   
		lock.setBackgroundResource(cobj.getBtnBkgRes());
		// The ButtonEnabling lists lock before unlock here, the reverse of doRemoteLock.
		final ButtonEnabling button = new ButtonEnabling(lock, R.drawable.icon_lock, R.drawable.icon_inactive_lock, unlock, R.drawable.icon_unlock, R.drawable.icon_inactive_unlock);
		final VSBRemoteOp opObj = new VSBRemoteOp(this, mqcbh, vin, statusBar, button, "doorLock", "Remote Lock ");
		VSBOps.add(opObj);

		lock.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) 
			{
				button.disableButton();				
				opObj.initiateVSBop();
			}
		});			
	} // end setupVSBRemoteLock()
    
	// VSB remote engine start button setup
	private void setupVSBRemoteEngineStart(final String vin, final Car cobj,final ImageButton remotestart, final TextView statusBar, final ImageButton remotestop) {
		remotestart.setBackgroundResource(cobj.getBtnBkgRes());
		// Same pattern as setupVSBRemoteUnlock for engineOn.
		final ButtonEnabling button = new ButtonEnabling(remotestart, R.drawable.icon_ignitionstart, R.drawable.icon_inactive_remotestart, remotestop, R.drawable.icon_ignitionstop, R.drawable.icon_inactive_remotestop);
		final VSBRemoteOp opObj = new VSBRemoteOp(this, mqcbh, vin, statusBar, button, "engineOn", "Remote Start ");
		VSBOps.add(opObj);

		remotestart.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) 
			{
				button.disableButton();
				opObj.initiateVSBop();
			}

		});			
	} // end setupVSBRemoteEngineStart()

	// VSB remote engine stop button setup
	private void setupVSBRemoteEngineStop(final String vin, final Car cobj, final ImageButton remotestop, final TextView statusBar, final ImageButton remotestart) {
		remotestop.setBackgroundResource(cobj.getBtnBkgRes());
		final ButtonEnabling button = new ButtonEnabling(remotestart, R.drawable.icon_ignitionstart, R.drawable.icon_inactive_remotestart, remotestop, R.drawable.icon_ignitionstop, R.drawable.icon_inactive_remotestop);
		final VSBRemoteOp opObj = new VSBRemoteOp(this, mqcbh, vin, statusBar, button, "engineOff", "Remote Stop ");
		VSBOps.add(opObj);

		remotestop.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) {			
				button.disableButton();
				opObj.initiateVSBop();
			} // end onClick()
		}); //end setOnClickListener()		
	} // end setupVSBRemoteEngineStop

	// VSB remote horn and lights button setup
	private void setupVSBRemoteHornAndLights(final String vin, final Car cobj, final ImageButton remotelights, final TextView statusBar)
	{
		remotelights.setBackgroundResource(cobj.getBtnBkgRes());
		final ButtonEnabling button = new ButtonEnabling(remotelights, remotelights);
		final VSBRemoteOp opObj = new VSBRemoteOp(this, mqcbh, vin, statusBar, button, "hornLights", "Remote Horns and Lights ");
		VSBOps.add(opObj);

		remotelights.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) {
				button.disableButton();               				
				opObj.initiateVSBop();
			}
		});			
	} // end setupVSBRemoteHornAndLights()

    /** Disconnects from the mosquitto server on a background thread*/
    public void MQTTdisconnect(Context context) {  
    Log.d("layoutGen", "MQTTdisconnect");
    // Starts discoMQ on a new thread named "background MQ disco" and returns at once, so the
    // disconnect may still be running when the caller continues.
    Thread discoThread =  new Thread(null, discoMQ, "background MQ disco");
    discoThread.start();
    }

	private void showVehicleLocation(String vin, Bundle b) {
		Intent intent = new Intent(this, com.obdaren.UconnectAccess.VehicleFinder.class);
		intent.putExtras(b);		
		startActivity(intent);
	}
    
    private void setupVehicleFinder(Integer pos, final String vin, final Car cobj, final ImageButton vf) {   
		vf.setBackgroundResource(cobj.getBtnBkgRes());
		vf.setVisibility(ImageButton.VISIBLE);
		
		final String mvin = vin; 
		// The bundle for this page is taken from carBundle at setup time.
		final Bundle b = carBundle.get(pos);
		
		final ButtonEnabling vbutton = new ButtonEnabling(vf, R.drawable.icon_poi_active, R.drawable.icon_poi_inactive, vf, R.drawable.icon_poi_active, R.drawable.icon_poi_inactive);
		
		vf.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View src) {			
				// startActivity returns immediately, so the button is re-enabled right after the
				// finder is launched.
				vbutton.disableButton(); 
				showVehicleLocation(mvin, b);
				vbutton.enableButton();
				
			} // end onClick()
		}); //end setOnClickListener()				
	} // end setupVehicleFinder
    
	/**
	 * Runs PCFConnectionClass.initiateConnection after a token refresh or relogin; only a non-200
	 * result is reported, with an alert.
	 */
	private  class AsyncTelmevoResetAccessToken extends AsyncTask<Void, Void, Integer>
	{
		public int responsecode;
		private PCFConnectionClass mPcfobj = new PCFConnectionClass();
		public boolean mActive = true;
		
		@Override
		protected Integer doInBackground(Void... arg0) 
		{
			Log.d(TAG, "asyncTelmevoResetAccessToken.doInBackground()");
			responsecode = mPcfobj.initiateConnection(_context);
			return responsecode;
		}
		@Override
		protected void onPostExecute(Integer obj)
		{
			if(mActive)
			{
				if(responsecode == 200)
				{
					// ignore
					Log.d(TAG, "AsyncTelmevoResetAccessToken.onPostExecute() success");
				}
				else{
					Log.d(TAG, "AsyncTelmevoResetAccessToken.onPostExecute() Telmevo  failed with responsecode: "+responsecode);
					String errorMsg = getResources().getString(R.string.ErrorVehicleDataServiceMessage);
					alertbox("Via Mobile Refresh Failed", errorMsg);
				}
			}
		}
	}
    
	/**
	 * Registers this device with the server after a token refresh or relogin when wcEnabled is
	 * set; on 204 the progress dialog is dismissed and the held wake-up task, if any, is executed,
	 * so the command chain continues only after registration succeeds.
	 */
	private class AsyncRegisterMobileClient extends AsyncTask<Void, Void, Integer> 
	{	
		public int responsecode;
		private RegisterMobileClient regmobobj = new RegisterMobileClient(LoginUtil.getAccountDNorFullUserName(_context),_context );
		public boolean mActive = true;	
		private GetWakeUpTimeTask task = null;

		public AsyncRegisterMobileClient(RegisterMobileClient regmobobj, GetWakeUpTimeTask task)
		{	
			this.regmobobj = regmobobj;

			this.task = task;
		}

		@Override
		protected Integer doInBackground(Void... arg0) 
		{
			responsecode = regmobobj.initiateConnection();
			return responsecode;
		}	

		@Override
		protected void onPostExecute(Integer obj)
		{
			if(mActive)
			{
				if (responsecode == 204)
				{
					dismissProgressDialog();

					if (this.task != null)
					{                                      
						this.task.execute();
					}
				}
				else
				{
					if(LoginUtil.isOnline(_context))
					{
						alertbox(getResources().getString(R.string.ErrorTitleRegistration), getResources().getString(R.string.ErrorRegisteringServerMessage));
					}else
					{
						alertbox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessage));                   		                        
					}
				}
			}
		}
    }
    
	/**
	 * Sends the lock command on a worker thread. A body without errorDescription is accepted: its
	 * status, with "Started" shown as the localized Sent text, goes to the status bar and
	 * GetPollingStatus polls every 10 s for the wake-up time plus 420000 ms. A body with
	 * errorDescription goes to processRemoteServiceCommonErrors, and a null body shows the
	 * unavailable alert.
	 */
	private class LockTask extends AsyncTask<Void, Void, JSONObject> 
	{
		RDL lockobj;
		public boolean mActive = true;
		long _wakeUpTime;
		
		public LockTask(RDL lockobj, long wakeUpTime)
		{
			this.lockobj = lockobj;
			_wakeUpTime = wakeUpTime;
		}
		@Override
		protected JSONObject doInBackground(Void... arg0) {		
			JSONObject lock = lockobj.initiateConnection(LayoutGenerator.this);
			return lock;
		}

		@Override
		protected void onPostExecute(JSONObject lock) 
		{
			try 
			{
					if(mActive)
					{
						if(lock!=null)
						{

                        if (!lock.has("errorDescription"))
                        {
                            String customerServiceId = lock.getString("customerServiceId");
                            String status = lock.getString("status");
							StatusPoll statobj = new StatusPoll("Remote Lock ", lockobj._vin, customerServiceId, lockobj._statusbar, getApplicationContext(),lockobj.mButtonObj);
							if(status.equalsIgnoreCase("Started"))
							{
								status = getResources().getString(R.string.Sent);
							}
							alertbox("", "Remote Lock "+ getResources().getString(R.string.remoteOperationRequestSentSuffix));
							lockobj._statusbar.setText("Remote Lock " +status );
							// With the default 420000 ms wake-up time this polls for 840000 ms, 14
							// minutes; in deep-sleep mode the remaining delay from
							// GetWakeUpTimeTask is used instead, so 600000 ms gives 1020000 ms.
							_getLockPollingStatus = new GetPollingStatus(statobj, 10 * 1000, _wakeUpTime+7 * 60 * 1000);
							_getLockPollingStatus.execute();
						}
                        else 
                        {
                            String errorLabel = lock.getString("errorLabel");
                            String errorDescription = lock.getString("errorDescription");
                            
                            Log.d("LockTask", "onPostExecute - errorLabel ["+errorLabel+"]");
                            processRemoteServiceCommonErrors(errorLabel, errorDescription, lockobj.mButtonObj);
                            lockobj.mButtonObj.enableButton();
                        }
					}
					else
					{
						alertbox(getResources().getString(R.string.RemoteUnavailableTitle), getResources().getString(R.string.RemoteFnsNotCommunicatingDialog));
						lockobj.mButtonObj.enableButton();
					}
				}
			}
			catch (JSONException e) {
			e.printStackTrace();
			}
		}
	}

	/**
	 * Same request-then-poll sequence as LockTask for unlock; after an error label the button is
	 * re-enabled only through processRemoteServiceCommonErrors.
	 */
	private class UnLockTask extends AsyncTask<Void, Void, JSONObject> 
	{
		RDU unlockobj;
		public boolean mActive = true;
		long _wakeUpTime;
		
		public UnLockTask(RDU unlockobj, long wakeUpTime)
		{
			this.unlockobj = unlockobj;
			_wakeUpTime = wakeUpTime;
		}
		@Override
		protected JSONObject doInBackground(Void... arg0) 
		{			
			JSONObject unlock = unlockobj.initiateConnection(LayoutGenerator.this);
			return unlock;
		}

		@Override
		protected void onPostExecute(JSONObject unlock) 
		{
			try 
			{
				if(mActive)
				{
					if(unlock!=null)
					{
						Log.d("LayoutGenerator", "UnLockTask.onPostExecute() resonse:"+unlock.toString());
						if (!unlock.has("errorDescription"))
						{
                            String customerServiceId = unlock.getString("customerServiceId");
                            String status = unlock.getString("status");

                            if(status.equalsIgnoreCase("Started"))
							{
								status = getResources().getString(R.string.Sent);
							}							
							StatusPoll statobj = new StatusPoll("Remote Unlock ", unlockobj._vin, customerServiceId, unlockobj._statusbar, getApplicationContext(),unlockobj.mButtonObj);
							alertbox("", "Remote Unlock "+ getResources().getString(R.string.remoteOperationRequestSentSuffix));
							unlockobj._statusbar.setText("Remote Unlock " + status);
							_getUnLockPollingStatus = new GetPollingStatus(statobj, 10 * 1000, _wakeUpTime+7 * 60 * 1000);
							_getUnLockPollingStatus.execute();
						}
						else 
						{
	                            String errorLabel = unlock.getString("errorLabel");
	                            String errorDescription = unlock.getString("errorDescription");
	                            
	                            Log.d("UnLockTask", "onPostExecute - errorLabel ["+errorLabel+"]");
	                            processRemoteServiceCommonErrors(errorLabel, errorDescription, unlockobj.mButtonObj);
	                    }
					}
					else
					{
						alertbox(getResources().getString(R.string.RemoteUnavailableTitle), getResources().getString(R.string.RemoteFnsNotCommunicatingDialog));
						unlockobj.mButtonObj.enableButton();
					}
				} // end mActive
			} // end try
			catch (JSONException e) {
			e.printStackTrace();
			}
		}
	}

	/**
	 * Same request-then-poll sequence for remote start; when mActive is false the network alert is
	 * shown instead.
	 */
	private class RemoteEngineStartTask extends AsyncTask<Void, Void, JSONObject> 
	{
		RemoteStart remotestartobj;
		public boolean mActive = true;
		long _wakeUpTime;
		
		public RemoteEngineStartTask(RemoteStart remotestartobj, long wakeUpTime)
		{
			this.remotestartobj = remotestartobj;
			_wakeUpTime = wakeUpTime;
		}
		@Override
		protected JSONObject doInBackground(Void... arg0) {		
			JSONObject remotestart = remotestartobj.initiateConnection(LayoutGenerator.this);
			return remotestart;
		}

		@Override
		protected void onPostExecute(JSONObject remotestart) 
		{
			if(mActive)
			{
				try {
					if (remotestart != null)
					{
                        if (!remotestart.has("errorDescription"))
                        {
                            String customerServiceId = remotestart.getString("customerServiceId");
                            String status = remotestart.getString("status");
                            if(status.equalsIgnoreCase("Started"))
							{
								status = getResources().getString(R.string.Sent);
							}
							StatusPoll statobj = new StatusPoll("Remote Start ", remotestartobj._vin, customerServiceId, remotestartobj._statusbar, getApplicationContext(),remotestartobj.mButtonObj);
							alertbox("", "Remote Start " + getResources().getString(R.string.remoteOperationRequestSentSuffix));
							remotestartobj._statusbar.setText("Remote Start " + status);
							_getStartPollingStatus = new GetPollingStatus(statobj, 10 * 1000, _wakeUpTime+7 * 60 * 1000);
							_getStartPollingStatus.execute();
						}
                        else 
                        {
	                            String errorLabel = remotestart.getString("errorLabel");
	                            String errorDescription = remotestart.getString("errorDescription");
	                            
	                            Log.d("RemoteEngineStartTask", "onPostExecute - errorLabel ["+errorLabel+"]");
	                            processRemoteServiceCommonErrors(errorLabel, errorDescription, remotestartobj.mButtonObj);
	                    }
					}
					else
					{
						alertbox(getResources().getString(R.string.RemoteUnavailableTitle), getResources().getString(R.string.RemoteFnsNotCommunicatingDialog));
						remotestartobj.mButtonObj.enableButton();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				alertbox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessage));
			}
		}
	}

	/**
	 * Same request-then-poll sequence for remote stop.
	 */
	private class RemoteEngineStopTask extends AsyncTask<Void, Void, JSONObject> 
	{
		RemoteStop remotestopobj;
		public boolean mActive = true;
		long _wakeUpTime;
		
		public RemoteEngineStopTask(RemoteStop remotestopobj, long wakeUpTime)
		{
			this.remotestopobj = remotestopobj;
			_wakeUpTime = wakeUpTime;
		}
		@Override
		protected JSONObject doInBackground(Void... arg0) {		
			JSONObject remotestop = remotestopobj.initiateConnection(LayoutGenerator.this);
			return remotestop;
		}

		@Override
		protected void onPostExecute(JSONObject remotestop) 
		{
			try {
				if(mActive)
				{
					if (remotestop != null)
					{
                        if (!remotestop.has("errorDescription")) {
                            String customerServiceId = remotestop.getString("customerServiceId");
                            String status = remotestop.getString("status");
                            if (status.equalsIgnoreCase("Started")) {
                                status = getResources().getString(R.string.Sent);
                            }
                            StatusPoll statobj = new StatusPoll("Remote Stop ", remotestopobj._vin, customerServiceId, remotestopobj._statusbar, getApplicationContext(), remotestopobj.mButtonObj);
                            alertbox("", "Remote Stop " + getResources().getString(R.string.remoteOperationRequestSentSuffix));
                            remotestopobj._statusbar.setText("Remote Stop " + status);
                            _getStopPollingStatus = new GetPollingStatus(statobj, 10 * 1000, _wakeUpTime + 7 * 60 * 1000);
                            _getStopPollingStatus.execute();
                        }
                        else 
                        {
	                            String errorLabel = remotestop.getString("errorLabel");
	                            String errorDescription = remotestop.getString("errorDescription");
	                            
	                            Log.d("RemoteEngineStopTask", "onPostExecute - errorLabel ["+errorLabel+"]");
	                            processRemoteServiceCommonErrors(errorLabel, errorDescription, remotestopobj.mButtonObj);
	                    }
					}
					else
					{
						alertbox(getResources().getString(R.string.RemoteUnavailableTitle), getResources().getString(R.string.RemoteFnsNotCommunicatingDialog));
						remotestopobj.mButtonObj.enableButton();
					}
				}
			} catch (JSONException e) {
			e.printStackTrace();
			}
		}
	}

	/**
	 * Same request-then-poll sequence for horn and lights.
	 */
	private class RemoteHornsAndLightTask extends AsyncTask<Void, Void, JSONObject>
	{
		RemoteHornAndLights remotehornobj;
		public boolean mActive = true;
		long _wakeUpTime;
		
		public RemoteHornsAndLightTask(RemoteHornAndLights remotehornobj, long wakeUpTime)
		{
			this.remotehornobj = remotehornobj;
			_wakeUpTime = wakeUpTime;
		}
		@Override
		protected JSONObject doInBackground(Void... arg0) {		
			JSONObject remotehornsandlights = remotehornobj.initiateConnection(LayoutGenerator.this);
			return remotehornsandlights;
		}

		@Override
		protected void onPostExecute(JSONObject remotehornsandlights) 
		{
			try {
				if(mActive)
				{
					if (remotehornsandlights != null)
					{
                        if (!remotehornsandlights.has("errorDescription")) {
                            String customerServiceId = remotehornsandlights.getString("customerServiceId");
                            String status = remotehornsandlights.getString("status");
                            if (status.equalsIgnoreCase("Started")) {
                                status = getResources().getString(R.string.Sent);
                            }
                            StatusPoll statobj = new StatusPoll("Remote Horns and Lights ", remotehornobj._vin, customerServiceId, remotehornobj._statusbar, getApplicationContext(), remotehornobj.mButtonObj);
                            alertbox("", "Remote Horns and Lights " + getResources().getString(R.string.remoteOperationRequestSentSuffix));
                            remotehornobj._statusbar.setText("Remote Horns and Lights " + status);

                            _getHornPollingStatus = new GetPollingStatus(statobj, 10 * 1000, _wakeUpTime + 7 * 60 * 1000);
                            _getHornPollingStatus.execute();
                        }
                        else 
                        {
	                            String errorLabel = remotehornsandlights.getString("errorLabel");
	                            String errorDescription = remotehornsandlights.getString("errorDescription");
	                            
	                            Log.d("RemoteHornsAndLightTask", "onPostExecute - errorLabel ["+errorLabel+"]");
	                            processRemoteServiceCommonErrors(errorLabel, errorDescription, remotehornobj.mButtonObj);
	                    }
					}
					else
					{
						remotehornobj.mButtonObj.enableButton();
						alertbox(getResources().getString(R.string.RemoteUnavailableTitle), getResources().getString(R.string.RemoteFnsNotCommunicatingDialog));
					}
				} 
			}  catch (JSONException e) {
			e.printStackTrace();
			}
		}
	}

	/**
	 * Polls StatusPoll on a worker thread until success, failure or the deadline, publishing
	 * intermediate statuses to the status bar. It returns the localized success text, "Failure",
	 * "TIMEOUT", or null when interrupted by cancel(true).
	 */
	private class GetPollingStatus extends AsyncTask<Void, String, String> 
	{
		private StatusPoll pollingObj;
		private long mPollInterval;
		private long mTimeout;
		private int mPollCount;

		public GetPollingStatus(StatusPoll pollingobj, long pollInterval, long timeout) {
			pollingObj = pollingobj;
			mPollInterval = pollInterval;
			mTimeout = timeout;
			mPollCount = 0;
		}
		@Override
		protected String doInBackground(Void... arg0) 
		{	
			String s = null;
			
			long now = System.currentTimeMillis();
			long expires = now + mTimeout;
			String status = null;
			// With a 10000 ms interval and an 840000 ms timeout the loop runs about 84 times,
			// fewer if each request takes time.
			while(now <= expires)
			{
				++mPollCount;
				Log.d("GetPollingStatus", "doInBackground - start of polling loop - attempt:"+mPollCount);
				status = pollingObj.getPollingStatus(LayoutGenerator.this);
				Log.d("GetPollingStatus", "doInBackground - attempt:"+mPollCount+" status:"+status);
				
				String remoteop = pollingObj.getRemoteServiceReqType();
				
				if("Successful".equalsIgnoreCase(status))
				{
				  // Lock and unlock report Successful, while start, stop and horn report
				  // Successfully_Sent; the check relies on the exact type strings with a trailing
				  // space, such as "Remote Lock ".
				  s = (("Remote Lock ".equalsIgnoreCase(remoteop)) || ("Remote Unlock ".equalsIgnoreCase(remoteop))) ?  getResources().getString(R.string.Successful) : getResources().getString(R.string.Successfully_Sent);
					break;
				}
				else if("failed".equalsIgnoreCase(status))
				{
					s = "Failure";
					break;
				}
				else
				{
                    publishProgress(status);
                    
					try {
						Thread.sleep(mPollInterval);
					} catch (InterruptedException e) {
						break;
					}	
				}
				now = System.currentTimeMillis();
			} // end while loop
			// Only the deadline sets TIMEOUT; a break for success or failure leaves now unchanged
			// and no later than expires.
			if (now > expires)
			{
				s = "TIMEOUT";
			}
			
			return s;
		}
		
        @Override
        protected void onProgressUpdate(String ... progress) {
           // Runs on the main thread; only MessageDelivered and Started change the status bar,
           // other intermediate values are just logged.
           String status = progress[0];
           
           Log.d("GetPollingStatus", "onProgressUpdate - "+mPollCount+". status ["+status+"] - po req type ["+pollingObj.getRemoteServiceReqType()+"]");
           if (status != null) {
               if ("MessageDelivered".equalsIgnoreCase(status)) {
                   status = "Delivered";
                   pollingObj.getStatusBar().setText(pollingObj.getRemoteServiceReqType()+status);
               }
              
               if ("Started".equalsIgnoreCase(status)) {
                   status = getResources().getString(R.string.Sent);
                   pollingObj.getStatusBar().setText(pollingObj.getRemoteServiceReqType()+status);
               }
       
           }
        }

        @Override
        protected void onPostExecute(String status)
        {
					Log.d("GetPollingStatus", "onPostExecute() status:"+status);
	        // An interrupted poll returns null and leaves the button and status bar as they are.
	        if (status != null)
	        {
                String vin = pollingObj.getVin();
                Log.d("GetPollingStatus", "onPostExecute() vin:"+vin);
	            	
								String reason = pollingObj.getFailureReason(vin);
								String messagetodisplay; 
		     		
								// A failure reason of TimeFramePassed or StartTimeout takes
								// precedence and shows the unreachable message instead of the
								// generic failure.
								if ("TimeFramePassed".equalsIgnoreCase(reason) || "StartTimeout".equalsIgnoreCase(reason) )
								{
									alertbox("",getResources().getString(R.string.VehicleUnreachable));
								} 
								else if (status.equalsIgnoreCase("Failure")){
									messagetodisplay = getResources().getString(R.string.remoteOperationFailedMessage);
									alertbox("", messagetodisplay);
								}
								
								// TIMEOUT clears the status bar; any other result is shown after
								// the request-type prefix, such as "Remote Lock " followed by the
								// Successful text.
								if ("TIMEOUT".equalsIgnoreCase(status) )
								{								
									pollingObj.getStatusBar().setText("");
								} else {            	
								pollingObj.getStatusBar().setText(pollingObj.getRemoteServiceReqType()+status);
		     		} 
	             // The button is re-enabled for every non-null result.
	             pollingObj.getButtonObj().enableButton();
	          } // end if status != null
       } // end onPostExecute()
	}

	/**
	 * Sends the PIN held by the RemoteServicesAuthenticate and acts on validateResponse: 0 means
	 * accepted, 1 rejected, anything else a service error.
	 */
	private class PinAuthenticationTask extends AsyncTask<Void, Void, JSONObject> 
	{
		RemoteServicesAuthenticate _rsa;
		public boolean mActive = true;
		private DialogInterface.OnClickListener _remoteAction;
		private DialogInterface.OnClickListener _cancelAction;
		private long _wakeUpTime;
		private boolean _deepSleepMode;
		
		public PinAuthenticationTask(RemoteServicesAuthenticate rsa, final DialogInterface.OnClickListener remoteAction, final DialogInterface.OnClickListener cancelAction, final boolean deepSleepMode, final long wakeUpTime)
		{
			_rsa = rsa;
			_remoteAction = remoteAction;
			_cancelAction = cancelAction;
			_wakeUpTime = wakeUpTime;
			_deepSleepMode = deepSleepMode;
		}
		
		@Override
		protected JSONObject doInBackground(Void... arg0) {	
			JSONObject rsTokenObj = _rsa.authenticateRemoteServices(LayoutGenerator.this);
			return rsTokenObj;
		}

		@Override
		protected void onPostExecute(JSONObject rsTokenObj) 
		{		
			if (mActive)
			{
				if(rsTokenObj != null)
				{
					try 
					{
						int authStatus = _rsa.validateResponse(rsTokenObj);
						
						switch (authStatus){
							// On acceptance the token is stored, the command is launched through
							// launchRemoteTask with the wake-up time, and both counters return to
							// 1; in deep-sleep mode the launch also needs a network connection.
							case 0: // PIN accepted
								setPinAuthToken(_rsa.getToken());
								if (_deepSleepMode) // then time for waking up.
								{									
									Log.d("LayoutGenerator", "PinAuthenticateTask() - in deep sleep");
									if (LoginUtil.isOnline(_context))
									{
										final Runnable lauchRemoteTaskRunnable = new Runnable () 
										{
											@Override
											public void run()
											{
												Log.d("LayoutGenerator", "PinAuthenticateTask() - in deep sleep - launching remotetask");
												launchRemoteTask(_rsa.getServiceType(),_rsa.getRemoteObject(), _rsa.getStatusBar(), _wakeUpTime);
											}
										};
										
										Log.d("LayoutGenerator", "PinAuthenticateTask() - in deep sleep - wakeup: "+_wakeUpTime);
										launchRemoteTask(_rsa.getServiceType(),_rsa.getRemoteObject(), _rsa.getStatusBar(), _wakeUpTime);
										
										setPinAuthAttemptCount(1);
										setErrorPinCount(1);
									}
									else
									{
										alertbox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessage));
                                        _rsa.getButtonObj().enableButton();
									}
								}
								else
								{
									launchRemoteTask(_rsa.getServiceType(),_rsa.getRemoteObject(), _rsa.getStatusBar(), _wakeUpTime);
									setPinAuthAttemptCount(1);
									setErrorPinCount(1);
								}
								break;
								
							// Rejected, so both counters advance. From attempt 1: the first wrong
							// PIN gives 2 and the invalid-PIN prompt, the second gives 3 and the
							// last-attempt warning, the third gives 4, shows the lockout box whose
							// OK logs out, and clears the logged-in flag.
							case 1: // PIN rejected
								bumpPinAuthAttemptCount();
								bumpErrorPinCount();
								
								if(LoginUtil.isOnline(_context))
								{	
									if(_pinAuthAttemptCount <= PIN_AUTH_ATTEMPT_MAX)
									{									
										setPinAuthToken(null);
										
									if  (_pinAuthAttemptCount == PIN_AUTH_ATTEMPT_MAX ) // 3
									{
										showPinAuthenticateAlert(getResources().getString(R.string.LastPinAttemptWarn), _rsa, _remoteAction, _cancelAction, _deepSleepMode, _wakeUpTime);
									}		
									else 
									{
										showPinAuthenticateAlert(getResources().getString(R.string.pinEnteredInvalid), _rsa, _remoteAction, _cancelAction, _deepSleepMode, _wakeUpTime);									
									}
									
								}
									else // > 3
									{											
										alertPinBox(getResources().getString(R.string.AcctLocked), getResources().getString(R.string.remoteUnavailableMessage));	
									  logged_in=false;
									  LoginUtil.editPref(LayoutGenerator.this, "isUserLogin", logged_in);
								}
								}
								else
								{
									alertbox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessage));
                                    _rsa.getButtonObj().enableButton();
								}
								
								break;
								
							// Other statuses: at attempt 3 the lockout box is shown; otherwise the
							// counters reset and the unavailable alert appears.
							default:
									if (_pinAuthAttemptCount == PIN_AUTH_ATTEMPT_MAX ) // 3
									{
										alertPinBox(getResources().getString(R.string.AcctLocked), getResources().getString(R.string.remoteUnavailableMessage));
									}
									else
									{
										setPinAuthAttemptCount(1);
										setErrorPinCount(1);
										alertbox(getResources().getString(R.string.RemoteUnavailableTitle), getResources().getString(R.string.RemoteFnsNotCommunicatingDialog));
										_rsa.getButtonObj().enableButton();
									}									
								
								if(LoginUtil.isOnline(_context))
								{
									alertbox(getResources().getString(R.string.RemoteUnavailableTitle), getResources().getString(R.string.RemoteFnsNotCommunicatingDialog));
									_rsa.getButtonObj().enableButton();
								}
								else
								{
									alertbox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessage));
									_rsa.getButtonObj().enableButton();
								}								
								
								break;
						} // end switch validate_response()
					}  // end try
					catch (Exception e) 
					{
						e.printStackTrace();
					}					
				}  // end if RS Token != null
				else
				{            	
					// No response at all: the alert depends on connectivity and the button is
					// re-enabled.
					if(LoginUtil.isOnline(_context))
					{
						alertbox(getResources().getString(R.string.RemoteUnavailableTitle), getResources().getString(R.string.RemoteFnsNotCommunicatingDialog));
						_rsa.getButtonObj().enableButton();
					}
					else
					{
						alertbox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessage));
						_rsa.getButtonObj().enableButton();
					}
				}
			} // end if mActive
		} // end onPostExecute()
	} // end class PinAuthenticationTask()
	
	/**
	 * Refreshes the OAuth access token and, on success, resumes the deferred wake-up task,
	 * directly or after mobile-client registration when wcEnabled is set. A 400 is reported as
	 * wrong credentials; other failures fall back to a full relogin with OauthReloginTask, or a
	 * no-network alert when offline. onResume passes null for both the task and the button.
	 */
	private class OauthRefreshTokenTask extends AsyncTask<Void, Void, JSONObject>
	{
		public JSONObject oauthresponse;
		public boolean mActive = true;
		private GetWakeUpTimeTask task;
		private ButtonEnabling mButton;
		
		public OauthRefreshTokenTask(GetWakeUpTimeTask task, ButtonEnabling buttonobj) 
		{
			this.task = task;
                        mButton = buttonobj;
		}
		
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			Log.d(TAG, "OauthRefreshTokenTask()");
			Oauth oauthobj = new Oauth(LayoutGenerator.this);
			oauthresponse = oauthobj.oauthRefreshingTokenConnection(LayoutGenerator.this);
			return oauthresponse;
		}
		
		@Override
		protected void onPostExecute(JSONObject obj)
		{ 
			if (mActive)
			{            	
				if(obj!=null)
				{
					// The status code comes from preferences through LoginUtil, not from the
					// returned JSON.
					int responsecodevalue = LoginUtil.getOauthResponseCode(LayoutGenerator.this);
					if(responsecodevalue == 200)
					{
						@SuppressWarnings("unused")
						long experiescredentials = LoginUtil.getOauthAccessExpiryTime(LayoutGenerator.this);							
						// Stores the current time along with the new token.
						LoginUtil.setSystemOauthExpiryTime(LayoutGenerator.this,System.currentTimeMillis());
						
						LoginUtil.setOauthToken(LayoutGenerator.this, obj);
						if  (LoginUtil.getPreferenceValuBool(LayoutGenerator.this, "wcEnabled", false)) { 
							RegisterMobileClient regmobobj = new RegisterMobileClient(LoginUtil.getAccountDNorFullUserName(_context),	_context );        		
							_asyncRegisterMobileClient = new AsyncRegisterMobileClient(regmobobj, this.task);
							_asyncRegisterMobileClient.execute();
						}
						else if (this.task != null) {
							this.task.execute();
						}
						if(Config.isTweedleEnable){
	        				Log.d(TAG, "Resetting Telmevo Access Token");
							AsyncTelmevoResetAccessToken mResetAccessToken = new AsyncTelmevoResetAccessToken();
							mResetAccessToken.execute();
						}
						dismissProgressDialog();

					}
					else
					{			
						dismissProgressDialog();
						if(LoginUtil.isOnline(_context))
						{
							if (responsecodevalue == 400)
							{    
								alertbox(getResources().getString(R.string.ErrorTitleAuth), getResources().getString(R.string.incorrectUserPwMessage));		
							}
							else
							{
                                Oauth oauthobj = new Oauth(getApplicationContext());
                                mOauthReloginTaskObj = new OauthReloginTask(oauthobj);
                                mOauthReloginTaskObj.execute();
                            }
						}
						else
						{
							alertbox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessage));
						}
						dismissProgressDialog();                    		
					}
				}
				else
				{            		
					if(LoginUtil.isOnline(_context))
					{
                        Oauth oauthobj = new Oauth(getApplicationContext());
                        mOauthReloginTaskObj = new OauthReloginTask(oauthobj);
                        mOauthReloginTaskObj.execute();
					}
					else
					{
						alertbox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessage));
					}
					
					if(mButton!=null)
						mButton.enableButton();
					
					dismissProgressDialog();
				}
			}
			// App upgrade check
			if ( updateUtility != null && !UpdateUtil.updateChecked){
				forceUpdateTask = updateUtility.new ForceUpdateCheck();
				forceUpdateTask.execute();
			}
         }    
     } // end OauthRefreshTokenTask()
     
	/**
	 * Logs in again against Config.getOauthServerAddress() after a failed refresh. Success stores
	 * the token and starts registration without a follow-up task plus the token reset; a null body
	 * maps 400, 403 and other codes to their alerts, or shows the network alert when offline. A
	 * non-null body with a code other than 200 shows no alert.
	 */
	private class OauthReloginTask extends AsyncTask<Void, Void, JSONObject>
	{
		public boolean mActive = true;
		public JSONObject jObjectResult;
        private Oauth mOauthObj;
        
        public OauthReloginTask(Oauth oauthobj)
        {
            mOauthObj = oauthobj;
        }
		@Override
		protected JSONObject doInBackground(Void... arg0) {		
			Log.d(TAG, "OauthReloginTask()");
			jObjectResult = mOauthObj.oauthInitiateConnection(LayoutGenerator.this, Config.getOauthServerAddress());	
			return jObjectResult;
		}
		
		@Override
		protected void onPostExecute(JSONObject jSONobj) 
		{        	
			if (mActive)
			{        		
				int responsecode = LoginUtil.getOauthResponseCode(LayoutGenerator.this);
				if (jSONobj!=null)
				{                
					if(responsecode == 200)
					{                    	
						Log.d(TAG, "Oauth result received");
						
						LoginUtil.setOauthToken(LayoutGenerator.this, jSONobj);
						
						LoginUtil.setSystemOauthExpiryTime(LayoutGenerator.this, System.currentTimeMillis());
						
						if  (LoginUtil.getPreferenceValuBool(LayoutGenerator.this, "wcEnabled", false)) { 
							RegisterMobileClient regmobobj = new RegisterMobileClient(LoginUtil.getAccountDNorFullUserName(_context),	_context );        		
							_asyncRegisterMobileClient = new AsyncRegisterMobileClient(regmobobj, null);
							_asyncRegisterMobileClient.execute();
						}

						if(Config.isTweedleEnable){
	        				Log.d(TAG, "Resetting Telmevo Access Token");
							AsyncTelmevoResetAccessToken mResetAccessToken = new AsyncTelmevoResetAccessToken();
							mResetAccessToken.execute();
						}
					}
				}
				else
				{ 
					// Drops any managed dialog with id 0 that showDialog created.
					removeDialog(0);
					if(LoginUtil.isOnline(_context))
					{
						if (responsecode == 400)
						{ 
							alertbox("Login Error", getResources().getString(R.string.reloginValidationError));
						}
						else if (responsecode == 403) 
						{
							alertbox(getResources().getString(R.string.AcctLockout), getResources().getString(R.string.accountLockoutForHourMessage));
						}
						else
						{
							alertbox(getResources().getString(R.string.ErrorTitleServer), getResources().getString(R.string.ErrorAttemptingOauthMessage));
						}
					}
					else
					{
						alertbox(getResources().getString(R.string.ErrorTitleNetwork), getResources().getString(R.string.NoInternetMessage));
					}                    
				}				
			} // end mActive
		}
	} // end OauthReloginTask
	
    /**
     * Revokes the token passed as the first argument; only a 200 clears the stored token, other
     * results are logged.
     */
    private class OauthRevokeApiTask extends AsyncTask<String, Void, ResponseObject>
    {

        @Override
        protected ResponseObject doInBackground(String... arg0)
        {        
            Log.d("AuthLogin", "OauthRevokeApiTask.doInBackground() context:"+LayoutGenerator.this.toString());
            
            String token = arg0[0];
            Oauth oauth = new Oauth(LayoutGenerator.this);
            ResponseObject responseObject = oauth.oauthRevokeApiConnection(token);
            
            return responseObject;
        }
        
        @Override
        protected void onPostExecute(ResponseObject responseObject)
        {      
            if (responseObject != null)
            {
                int responsecode = responseObject.responsecode;
                if (responsecode == 200) 
                {                  
                    LoginUtil.resetOauthToken(LayoutGenerator.this); // keep user settings                                    
                } // end if response status is 200
                else
                {
                    try
                    {
                        Log.e("OauthRevokeApiTask", "response code:"+responsecode);
                    }
                    catch (Exception e)
                    {
                        Log.e("OauthRevokeApiTask", "response code:"+responsecode+", response objectinvalid ");
                    }
                }
            }
            else
            {
                Log.d("OauthRevokeApiTask", "onPostExecute - error - response object was null");
            }
        } // end onPostExecute()
    }

	/**
	 * Connect-timeout timer from connectMQTT, cancelled by ChangeListener.
	 */
	Timer t = null;
	
	/**
	 * Sleeps 2000 ms on whatever thread runs it, then calls connectMQTT on that same thread.
	 */
	private Runnable delayedConnectThread = new Runnable()
	{
		@Override
		public void run() {
			
			 try {
	                Log.d(TAG, "Delaying IMA connect");

					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			
			
			connectMQTT();
			
		}

	};
	

	/**
	 * Receives all events from the MQTT connection and callback handler and dispatches on the
	 * property name: connectionStatus sets up subscriptions, loginStatus parses metadata and
	 * rebuilds the pages, reconnectStatus checks for a newer reconnect, and vehicleStatus and
	 * locationStatus update the per-VIN maps. New values are cast to String.
	 */
	private  class ChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
    			 Log.d(this.getClass().getCanonicalName(),"propertyChange()"+ event.getPropertyName());

					 Log.v(this.getClass().getCanonicalName(),"ChangeListener event: " + event.getPropertyName() + " msg: " + (String) event.getNewValue());
			if(event.getPropertyName().equals("connectionStatus")){
				// Acts only once connected and with preferences that pass sanityCheckPref;
				// disconnects and errors are only logged below.
				if(connection.isConnected() && LoginUtil.sanityCheckPref(LayoutGenerator.this)) {
					 
					 Log.d(this.getClass().getCanonicalName(),"Connected to IMA");
					// first time 
					if(!LoginUtil.getPreferenceValuBool(LayoutGenerator.this, "isUserLogin", false)){
						// Not yet logged in: a VSB account subscribes to its registration response
						// topic before publishing its lower-cased account name on the registration
						// topic, so the reply cannot arrive before the subscription exists; a
						// non-VSB account only listens for reconnects.
						if(MDBDetails.hasMDBCategory(_context, "VSB")){
							String uname = LoginUtil.getAccountDNorFullUserName(LayoutGenerator.this);
							String oldValue = (String) event.getOldValue();
							String newValue = (String) event.getNewValue();
	  	
							Log.d(this.getClass().getCanonicalName(),"Doing clientregistration sub and pub");
							String loginConfigTopic = "/cvp/clientregistrationresponse/" + uname.toLowerCase();
					
							subscribeToTopic(loginConfigTopic, 0);
							String message = "{\"accountDN\":\"" + uname.toLowerCase() + "\"}";
							String topic = "/cvp/clientregistration/" + uname.toLowerCase();
					
							int qos = 0;
							boolean retained = false;						
							String[] args = new String[2];				
							args[0] = message;
							args[1] = topic;  
							try {
								Connections.getInstance().getConnection(clientHandle).getClient().publish(topic, message.getBytes(), qos, retained, null,
									new ActionListener(_context, ActionListener.Action.PUBLISH, clientHandle, args));							
					    	} catch (MqttSecurityException e) {
								Log.e(this.getClass().getCanonicalName(),
									"Failed to publish a messged from the client with the handle " + clientHandle, e);							
					    	} catch (MqttException e) {								
								Log.e(this.getClass().getCanonicalName(),
									"Failed to publish a messged from the client with the handle " + clientHandle, e);
					    	}
		       						
						}
						else{// reconnect only
							subReconnectOnly();
						}
					}
					else {  // subscribe for status change topic

				Log.d(this.getClass().getCanonicalName(),"Remember Me login clientdhandle: "+clientHandle);
				 // Remember-me path: the user is already logged in, so the connect-timeout timer
				 // is cancelled and each stored VSB status topic is subscribed again with QoS 2,
				 // since the clean session dropped earlier subscriptions.
				 if (t != null) { // remember me and autoconnect IMA
								t.cancel();
					}

					if(MDBDetails.hasMDBCategory(_context, "VSB"))
					{ 
						for (String statusTopic : OpUtil.getVSBStatusTopics(_context)){ 							
							subscribeToTopic(statusTopic, 2);						
						}
					}
					else {    //subscribe to reconnect topic only 
							subReconnectOnly();	
					     }
				        } 
				 } else { 
					String msg = (String) event.getNewValue();
					 
					 if (msg != null && msg.equals("Connection Lost")){	
						 Log.d(this.getClass().getCanonicalName(),"Status changed to Connection Lost");
														
					} else if (connection.isError()) { 
					Log.d(this.getClass().getCanonicalName(),"Connection Error other than lost: "+ (msg == null ? "empty" : msg) );
										
					} 
				 }				
			}
			else if(event.getPropertyName().equals("loginStatus")){
				String msg = (String) event.getNewValue();
				// The registration reply has arrived, so the connect timeout is cancelled and the
				// response topic unsubscribed before the metadata is parsed and the pages rebuilt.
				if(t != null) t.cancel();
				Log.d(this.getClass().getCanonicalName(), "Got loginStatusProperty Processing Login");
				 // UAA login stuff 
							
				try {
					client.unsubscribe("/cvp/clientregistrationresponse/"+LoginUtil.getAccountDNorFullUserName(LayoutGenerator.this).toLowerCase());
				} catch (MqttException e) {
					e.printStackTrace();
				}
								
				parseVSBMetadata(msg);
				
				setupVehicleHome();

				dismissProgressDialog();

			} 
			else if(event.getPropertyName().equals("reconnectStatus")){
				String msg = (String) event.getNewValue(); //and reconnect

									
				vsbReconnect(msg);
									
			} else if(event.getPropertyName().equals("vehicleStatus"))
			 {

				// Parse Status Information
				String status = (String) event.getNewValue();
				try {
					JSONObject response = new JSONObject(status);
					
					// Pretty formatted
					Log.v("Layout Vehicle Status Listener", "Vehicle Status: " + response.toString(2));
					// Each status message replaces the previous one for its VIN; messages without
					// a vin are logged and dropped.
					if(response.has("vin")){
					    vehicleStatusMap.put(response.getString("vin"), response);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			else if(event.getPropertyName().equals("locationStatus"))
			 {
				// Parse Status Information
				String status = (String) event.getNewValue();
				
				try {
					JSONObject response = new JSONObject(status);
					// Pretty formatted
					Log.v("Layout Vehicle Status Listener", "Location Status: " + response.toString(2));
					if(response.has("vin"))
						vehicleFinderMap.put(response.getString("vin"), response);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	// Posts the given runnable on the window after the wakeup delay
	private class DeepYesAction implements DialogInterface.OnClickListener
	{
		private long mWakeupTime;
		private Runnable mRunnable;

		public DeepYesAction(long wakeupTime, Runnable runnable)
		{
			mWakeupTime = wakeupTime;
			mRunnable = runnable;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			getWindow().getDecorView().postDelayed(mRunnable, mWakeupTime);
		}
	}

	public static class VehicleFragment extends Fragment
	{
		public static final String VEHICLE_INDEX = "VEHICLE_INDEX";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Holds only the index; the view comes from the activity's getVehicleView, so it is
			// rebuilt whenever the pager recreates the fragment.
			int position = getArguments().getInt(VEHICLE_INDEX);
			return LayoutGenerator._selfInstance.getVehicleView(position);
		}
	}

	public class ViewsAdapter extends FragmentPagerAdapter
	{
		private ArrayList<Fragment> fragments;

		public ViewsAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Each position gets a new VehicleFragment carrying only its index.
			Fragment fragment = new VehicleFragment();
			Bundle args = new Bundle();
			args.putInt(VehicleFragment.VEHICLE_INDEX, position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount()
		{
			// NUM_PAGES is static and set by loadVINToBundle before setupViewPager creates this
			// adapter.
			return NUM_PAGES;
		}
	}
	
}
