/*
 * Holds app-wide constants: request codes for startActivityForResult, result codes returned from
 * activities, durations in milliseconds, status text, and short service codes used for vehicle and
 * call services.
 */
package com.obdaren.UconnectAccess.config;

import java.io.Serializable;

public class Constants implements Serializable
{
	/**
	 * Request codes identify which child activity a result came from; they are compared with
	 * requestCode, not resultCode.
	 */
	public static final int LOGIN_ACTIVITY                  = 0;
	public static final int SETTINGS_ACTIVITY               = 1;
	public static final int CONTACTUS_ACTIVITY        		= 2;
	public static final int HELP_ACTIVITY        		    = 3;
	
	
	public static final String SERVICE_NAME_TAG = "serviceName";
	public static final String TOKEN_TAG = "token";

	public static final int VIAMOBILE_SETUP_ACTIVITY        = 4;
	public static final int VIAMOBILE_LINKACCOUNT_WEBVIEW   = 6;
	public static final int VIAMOBILE_LINKACCOUNT           = 7;
	public static final int VIAMOBILE_LINKEDACCOUNT         = 8;
	public static final int IHEART_LOGIN_STEP               = 9;
	
	/**
	 * Result codes are compared with resultCode in onActivityResult, so sharing the number 2 with
	 * CONTACTUS_ACTIVITY does not clash.
	 */
	public static final int RESULT_LOGOUT                     = 2;
	public static final int RESULT_VM_ACTIVITY_FINISHED       = 5;
	public static final int RESULT_IHEART_LOGIN_COMPLETE      = 10;
	
	public static final String COLON_SPACER				  = " : ";
	/**
	 * Durations are in milliseconds; for example, STATUSPOLL_MINUTES is 7 × 60000 = 420000 ms.
	 */
	public static final long ONE_SECOND                     = 1000;
	public static final long FIVE_SECONDS                   = ONE_SECOND * 5;
	public static final long TEN_SECONDS                   = ONE_SECOND * 10;
	public static final long ONE_MINUTE                     = ONE_SECOND * 60;
	public static final long STATUSPOLL_MINUTES                     = ONE_MINUTE * 7;
	public static final long FIVE_MINUTES                   = ONE_MINUTE * 5;

	public static final String STATUS_TIMEOUT  = "Timeout";
	public static final String STATUS_SUCCESSFULLY_SENT = "Successfully Sent";
	public static final String STATUS_SUCCESSFUL = "Successful";
	public static final String STATUS_ACCOUNT_LOCKED = "Account Locked";

	// Vehicle Services
	public static final String VEHICLE_HEALTH_CHECK = "VHC";
	public static final String DTC_SCAN = "DTC";
	public static final String QUICK_SCAN = "QCK";
	public static final String REMOTE_DOOR_LOCK = "RDL";
	public static final String REMOTE_DOOR_UNLOCK = "RDU";
	public static final String REMOTE_HORN_LIGHT_FLASH = "HBLF";
	public static final String REMOTE_ENGINE_ON = "REON";
	public static final String REMOTE_ENGINE_OFF = "REOFF";
	public static final String VEHICLE_HEALTH_STATUS = "VHS";
	public static final String VEHICLE_REPORT_CARD = "VRC";

	/**
	 * Names for the same remote operations as the short codes above, in a different naming form.
	 */
	public static final String VSB_SDV = "sdv";
	public static final String VSB_RDL = "doorLock";
	public static final String VSB_RDU = "doorUnlock";
	public static final String VSB_HBLF = "hornLights";
	public static final String VSB_REON = "engineOn";
	public static final String VSB_REOFF = "engineOff";

	/**
	 * These labels end with a space so that text can be appended directly after them.
	 */
	public static final String RS_REQ_TYPE_REMOTE_START = "Remote Start ";
	public static final String RS_REQ_TYPE_REMOTE_STOP = "Remote Stop ";
	public static final String RS_REQ_TYPE_LOCK = "Remote Lock ";
	public static final String RS_REQ_TYPE_UNLOCK = "Remote Unlock ";	
	public static final String RS_REQ_TYPE_REMOTE_HORN_LIGHTS = "Remote Horns and Lights ";	

	// Vehicle Services
	public static final String CUSTOMER_RELATIONS_CALL_TELE = "CRTSP";
	public static final String CUSTOMER_RELATIONS_CALL_MFR = "CROEM";
	public static final String BREAKDOWN_CALL = "BCALL";
	public static final String INFORMATION_CONCIERGE_CALL = "ICALL";
	public static final String AUTOMATIC_CRASH_NOTIFICATION = "ACN";
	public static final String THEFT_ALARM_NOTIFICATION = "TA";
	public static final String STOLEN_VEHICLE_TRACKING = "SVT";
	public static final String GSKILL_PERFORMANCE_REPORT = "GSKILL";

	public static final String PARTNER_ID = "YOUR_PARTNER_ID";

	public static final String PIN_TAG = "pin";
	
}
