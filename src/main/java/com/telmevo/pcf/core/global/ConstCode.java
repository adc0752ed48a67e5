/*
 * Groups the shared integer codes and the build-setting key names into nested interfaces, so
 * implementers and callers use them as plain constants. The key strings have the same values as
 * the keys PcfConfig reads from buildSettings.
 */
package com.telmevo.pcf.core.global;

public interface ConstCode {

	/* build config key */
	static final String KEY_APP_NAME = "APP_NAME";
	static final String KEY_APP_VERSION = "APP_VERSION";
	static final String KEY_SERVER_URL = "TGT_SERVER_URL";
	static final String KEY_PARTNER_ID = "PARTNER_ID";

	/**
	 * Event types are spaced by hundreds, one each for link, user and device events.
	 */
	public static interface EventType {
		public static final int PCF_LINK = 100;
		public static final int USER = 200;
		public static final int DEVICE = 300;
	}
	
	
	/**
	 * Failures are negative, SUCCESS is 1 and STATE_UNCHANGED is 0, so a result below zero always
	 * signals a failure.
	 */
	public static interface ReturnCode {
		public static final int FAILED = -1;
		public static final int SUCCESS = 1;
		public static final int STATE_UNCHANGED = 0;

		public static final int BUSY = -2;
		public static final int AUTH_FAILED = -3;
		public static final int BAD_USERINFO = -4;
		public static final int NETWORK_ERROR = -5;
		public static final int RESOURCE_UNAVAILABLE = -6;
		public static final int OPERATION_INVALID = -8;
		public static final int STATE_INVALID = -9;
	}
	
	/**
	 * Every reason code except SUCCESS lies in the 900s, with device registration outcomes at 950
	 * to 952 and UNKNOWN at 999.
	 */
	public static interface ReasonCode {

		public static final int SUCCESS = 0;

		public static final int USER_OPERATION = 901;

		public static final int AVAILABLE = 902;
		public static final int UNAVAILABLE = 903;
		public static final int BAD_USERINFO = 904;
		public static final int NETWORK_ERROR = 905;
		public static final int EXCEPTION = 906;
		public static final int NO_NETWORK = 907;
		public static final int INVALID_REQUEST = 908;
		public static final int REQUEST_BLOCKED = 909;
		public static final int HANDLER_NOT_FOUND = 910;

		public static final int ACL_NOT_FOUND = 911;
		
		public static final int REGISTER_DEVICE_SUCCESS = 950;
		public static final int REGISTER_DEVICE_FAILED = 951;
		public static final int REGISTER_DEVICE_REQUIRED = 952;

		public static final int UNKNOWN = 999;
	}
	
	public static interface UserCode {
		public static final int SIGNIN_SUCCESS = 1;
		public static final int SIGNIN_FAILED = 2;
		public static final int SIGNIN_PROCESSING = 3;
		public static final int SIGNOUT = 4;
	}
	
	public static interface PcfLinkCode {
		public static final int LISTENING = 1;
		public static final int STOPPED = 2;
		public static final int CONNECTED = 3;
		public static final int DISCONNECTED = 4;
		public static final int START_FAILED = 5;
	}
	
	/**
	 * NO_DEVICE is 0, so a zero device code means none of the listed device kinds.
	 */
	public static interface DeviceCode {
		public static final int NO_DEVICE = 0;
		public static final int BLUETOOTH = 1;
		public static final int EXTERNAL_ACCESSORY = 2;
		public static final int SOCKET = 3;
	}

}
