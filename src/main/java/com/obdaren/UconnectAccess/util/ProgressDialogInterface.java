package com.obdaren.UconnectAccess.util;

import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * A class for progress dialog workflow info
 * USAGE: Every progress dialog opened up in the app 
 *      - will be assigned with a integer reference id which will be used to 
 *      - show or dismiss all the active dialog at the current time
 */
public interface ProgressDialogInterface{
	
	  public static final int PROGRESS_UNLOCK_SENT_DIALOG = 0;
	  public static final int PROGRESS_LOCK_SENT_DIALOG = 1;
	  public static final int PROGRESS_REMOTE_START_SENT_DIALOG = 2;
	  public static final int PROGRESS_REMOTE_STOP_SENT_DIALOG = 3;
	  public static final int PROGRESS_HORNS_AND_LIGHTS_SENT_DIALOG = 4;
	  public static final int PROGRESS_SESSION_TIMED_OUT_DIALOG = 5;
	  public static final int PROGRESS_LOADING_VEHICLE_PAGE_DIALOG = 6;
	  public static final int PROGRESS_LOADING_VEHICLE_INFO_DIALOG = 7;
	
	public Dialog showProgressDialog(int componentId);
	
	public void dismissProgressDialog();
	
	public ProgressDialog getProgressDialog();
	
    public void setProgressDialog(ProgressDialog progressDialog);
	


}
