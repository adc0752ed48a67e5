package com.obdaren.UconnectAccess.config;

/**
 * Provides environment configuration parameters.  This changes based on the target environment.
 */
public class Config {
	public static boolean isDebug=false;

	/** OEM path prefix. */
	public static final String OEM_PREFIX = "/cvp";

	public static final boolean FORCE_UPDATE_PRESENT = true;
	
	/** File name for the stored preference values. */
	public static final String PREFS_FILE_NAME = "CVPPreference";

	/** Preference key for the value that stores the OAuth token */
	public static final String PREFS_OAUTH_TOKEN = "oAuthToken";

	/** Preference key for the value that stores the OAuth response code string */
	public static final String PREFS_OAUTH_RESPONSE_CODE = "oAuthResponseCode";

	/** Preference key for the account DN */
	public static final String PREFS_ACCOUNTDN = "accountDN";

	/** Preference key for the Shared Preference flag that records if a user has successfully logged in to the application */
	public static final String PREFS_IS_LOGIN = "isUserLogin";

	/** Preference key for the User Name */
	public static final String PREFS_USER_NAME = "userName";

	/** Preference key for the User ID */
	public static final String PREFS_USER_ID = "userID";

	/** Preference key for the User Type */
	public static final String PREFS_USER_TYPE = "userType";
	
	/**
	 * Stored values are looked up by these key strings and by the file name, not by the constant
	 * names. Changing a string orphans whatever was saved under the old one.
	 */
	public static final String PREFS_DEVICE_ID = "deviceID";

	/** Preference key for the User Password */
	public static final String PREFS_PASS = "prefsPassword";	
	/** Preference key for the OAuth token expiration time */
	public static final String PREFS_EXPIRED_TIME = "tokenExpiredTime";

	/** Version code in Shared Preferences. */
	public static final String PREFS_VERSION_CODE = "versionCode";
	/**
	 * Preference key for storing a timestamp for the time when the user
	 * last read the user agreement.
	 */
	public static final String PREFS_IS_READ_AGREEMENT = "isReadAgreement";
	/**
	 * Preference key for storing the Json String for the Vehicles and its details
	 */
	public static final String PREFS_VIN = "vins";

	/**
	 * Preference key for the value that stores the service available
	 * for logged in user
	 */
	public static final String PREFS_AVAILABLE_SERVICE = "availableService";

	public static final String PREFS_VIN_OPERATIONS = "vinOperations";
	
	/**
	 * The stored key is "enabledAutoConnect", which differs from the constant's name.
	 */
	public static final String PREF_IS_ENABLE_TWEEDLE="enabledAutoConnect";
	
	public static final String PREFS_MDB_VEHICLE_INFO = "mdbVehicleInfo";
    public static final boolean isVerboseEnabled=false;
    
    public static final String PREFS_MQTT_CLIENTHANDLE = "clientHandle";
	
	/**
	 * Not final, so it can change at runtime. The help screen reads it in both onCreate and
	 * onDestroy, and the receiver is only unregistered if the flag has not changed in between.
	 */
	public static boolean isTweedleEnable=true;
	
	public static final boolean REGISTRATION_2_0_1 = true;


	public static final String PREFS_VSB_METADATA = "vsbMetadata";
	public static final String PREFS_VSB_LASTMETA = "lastMeta";
	public static final String PREFS_VSBENABLED = "vsbEnabled";
	public static final String PREFS_WCENABLED = "wcEnabled";

	/**
	 * 7 * 60 = 420 seconds.
	 */
	public static final int VSB_RO_TIMEOUT_SECS = 7 * 60;
	public static final int VSB_LOGIN_TIMEOUT_SECS = 60;

	public static final String PREFS_SD2V_VL_INFO = "sd2vinfo";
	public static final String PREFS_SD2V_VL_LAT = "sd2vvllat";
	public static final String PREFS_SD2V_VL_LNG = "sd2vvllng";
	public static final String PREFS_SD2V_DEST_INFO = "sd2vdestinfo";
	public static final String PREFS_HISTROY_INITIAL_VALUE = "sd2vhistoryinit";
	public static final String PREFS_SD2V_HISTORY = "sd2vHistory";
	public static final String PREFS_SD2V_HISTORYN = "sd2vHistoryN";
	public static final String PREFS_SD2V_USER_HISTORY_SEARCH = "sd2vusrhistory";

	
	public static final String PREFS_CAR_DETAIL_BY_VIN ="carDetailbyVin";
	
	
	/** Selects the backend environment (1, 2 or 3). */
	public static int SERVER_MODE = 1;
	public static boolean isSD2VVF = false;

	
	public static boolean isVSBEnabled = true;
	
	
	public static String OAUTH_RESPONSE = "oauthResponse";

	/** System property holding a local base (e.g. http://127.0.0.1:8080) that replaces scheme, host and port of every server address. */
	public static final String LOCAL_BASE = "uconnect.local";
	/** System property holding the port of a local MQTT broker; its host is the one of LOCAL_BASE. */
	public static final String LOCAL_MQTT_PORT = "uconnect.local.mqtt";

	/** Returns url on the LOCAL_BASE server when that property is set, else url unchanged. */
	public static String local(String url) {
		String base = System.getProperty(LOCAL_BASE);
		return base == null || url == null ? url : base + url.replaceFirst("^[a-zA-Z]+://[^/]*", "");
	}
	
	/**
	 * SERVER_MODE 1, 2 or 3 selects the host; any other value returns an empty string. The other
	 * address getters follow the same rule.
	 */
	public static String getVSBHost() {
		String URL = "";
		if (SERVER_MODE == 1)
		{  
			URL = "vsb.prod.example";
		}
		else if (SERVER_MODE == 2)
			URL = "vsb.staging.example";
		else if (SERVER_MODE == 3)
			URL = "203.0.113.10";
		return System.getProperty(LOCAL_BASE) == null ? URL : java.net.URI.create(System.getProperty(LOCAL_BASE)).getHost();
	}

	/**
	 * All three modes use 8443; any other mode returns 0.
	 */
	public static int getVSBPort() {
		int port = 0;
		if (SERVER_MODE == 1)  {
			port = 8443;
		}else if (SERVER_MODE == 2)
			port = 8443;
		else if (SERVER_MODE == 3)
			port = 8443;
		
		return Integer.getInteger(LOCAL_MQTT_PORT, port);
	}

	public static String getServerAddress() {
		String URL = "";
		if (SERVER_MODE == 1) {
			URL = "https://auth.prod.example";
		}
		else if (SERVER_MODE == 2) {
			URL = "https://api.preprod.example";
		}
		 else if (SERVER_MODE == 3)
			URL = "https://203.0.113.20/";
		
		return local(URL);
	}

	public static String getMDBServerAddress() {
		String URL = "";
		if (SERVER_MODE == 1)
			URL = "https://vsb.prod.example:8080";
		else if (SERVER_MODE == 2)
			URL = "https://vsb.staging.example:8080";
		else if (SERVER_MODE == 3)		 
			URL = "http://mdb.dev.example:8080";
		return local(URL);
	}

	 
	 
	public static String getOauthServerBase() {
		String URL = "";
		if (SERVER_MODE == 1)
			URL = "https://oauth.prod.example:8093/cvp-as/v1";
		else if (SERVER_MODE == 2)
			URL = "https://oauth.staging.example:8093/cvp-as/v1";
		else if (SERVER_MODE == 3)
			URL = "https://oauth.dev.example:8093/cvp-as/v1";
		return local(URL);
	}

	
	/**
	 * Modes 1 and 2 use literal IP hosts. Mode 3 gives the same result as getOauthServerBase() +
	 * "/tokens".
	 */
	public static String getOauthIPAddress() {
		String URL = "";
		if (SERVER_MODE == 1)
			URL = "https://203.0.113.30:8093/cvp-as/v1/tokens";
		else if (SERVER_MODE == 2)
			URL = "https://203.0.113.40:8093/cvp-as/v1/tokens";
		else if (SERVER_MODE == 3)
		
			URL = "https://oauth.dev.example:8093/cvp-as/v1/tokens";
		
		return local(URL);
	}
	
	public static String getTelmevoServer() {
		String URL = "";
		if (SERVER_MODE == 1) {
			URL = "https://gateway.prod.example/gateway/1.0/setAccessToken";
		} else if (SERVER_MODE == 2) {
			URL = "https://gateway.staging.example/gateway/1.0/setAccessToken";
		}
		else if (SERVER_MODE == 3) {
			URL = "https://gateway.dev.example/gateway/1.0/setAccessToken";
		}
		return local(URL);
	}


	/**
	 * Mode 3 returns null instead of an empty string, so callers must handle both.
	 */
	public static String getAppUpdateCheckServer() {
		String URL = "";
		if (SERVER_MODE == 1){
			URL = "http://updates.prod.example:8083/superapp-api/appdistro/v1/group/SUPERAPP/versionCheck";
		}
		else if (SERVER_MODE == 2){
			URL = "http://updates.staging.example/superapp-api/appdistro/v1/group/SUPERAPP/versionCheck";
		}
		else if(SERVER_MODE == 3){
			URL = null;
		}
		
		return local(URL);
	}

	public static String getTelmevoBaseServer() {
		String URL = "";
		if (SERVER_MODE == 1) {
			URL = "https://gateway.prod.example/gateway/1.0";
		} else if (SERVER_MODE == 2) {
			URL = "https://gateway.staging.example/gateway/1.0";
		}
		else if (SERVER_MODE == 3) {
			URL = "https://gateway.dev.example/gateway/1.0";
		}
		return local(URL);
	}


	/**
	 * Returns the server address for the OAuth token API calls.
	 *
	 * @return server address or network location for the OAuth API calls
	 */
	public static String getOauthServerAddress() {
	 
		// Appends to the mode-selected base, so an unknown mode yields just "/tokens".
		String URL = getOauthServerBase()+"/tokens";
		return URL;
	}

	/**
	 * Returns the server address for the OAuth revoke API calls.
	 */
	public static String getOauthRevokeAddress() {
		String URL = getOauthServerBase()+"/revoke";
		return URL;
	}

}
