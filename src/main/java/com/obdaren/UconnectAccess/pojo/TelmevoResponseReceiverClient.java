/*
 * Receives Telmevo status broadcasts and turns the integer under the Status extra into calls on
 * the callback given to the constructor. Most codes set an icon level and report connected or not
 * connected; network-available only asks for an icon refresh. The callback is kept for the
 * receiver's life and used on every broadcast.
 */
package com.obdaren.UconnectAccess.pojo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdaren.UconnectAccess.config.Log;

public class TelmevoResponseReceiverClient extends BroadcastReceiver {
	
	/**
	 * Set once by the constructor; onReceive calls it on every broadcast, so it must not be null.
	 */
	TelmevoResponseReceiverInterface mContext;
	
	public TelmevoResponseReceiverClient(TelmevoResponseReceiverInterface context){
		mContext = context;
		
	}
	public static final String ACTION_RESP = "TelmevoStatus";
	public static final String ACTION_CODE = "Status";
	
	public static final int notlistening =0;
    public static final int listening  = 1;
    public static final int connected = 2;
    public static final int disconnected = 3;
    public static final int notsignedin =4;
    public static final int nodevice  = 5;
    public static final int networkunavailable  = 6;
    public static final int networkavailable  = 7;
    
    private static final String TAG = TelmevoResponseReceiverClient.class.getSimpleName();
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "telmevo status receiving in POJO client..........");
		// A missing Status extra reads as 0, which is notlistening, so it takes the not-listening
		// branch.
		int twStatus = intent.getIntExtra(ACTION_CODE, 0);
		// Icon levels used below: listening 0, nodevice 1, notlistening or notsignedin 2,
		// disconnected or no network 3, connected 4; codes outside 0 to 7 match no case and do
		// nothing.
		switch (twStatus) {
		case (notsignedin):
		case (notlistening): 
			Log.d("LayoutGenerator", "ResponseReceiver - not listening/signed in");
			mContext.setTelmevoIconLevels(2);
			mContext.telmevoNotConnected();
			break;
		case (listening):
			Log.d("LayoutGenerator", "ResponseReceiver - listening");
			mContext.setTelmevoIconLevels(0);
			mContext.telmevoNotConnected();
			break;
		case (connected): {
			Log.d("LayoutGenerator", "ResponseReceiver - connected");
			mContext.setTelmevoIconLevels(4);
			mContext.telmevoConnected();
			break;
		}
		case (disconnected):
			Log.d("LayoutGenerator", "ResponseReceiver - disconnected");
			mContext.setTelmevoIconLevels(3);
			mContext.telmevoNotConnected();
			break;
		case (nodevice):
			Log.d("LayoutGenerator", "ResponseReceiver - nodevice");

			mContext.setTelmevoIconLevels(1);
			mContext.telmevoNotConnected();
			break;
		case (networkunavailable):
			Log.d("LayoutGenerator", "ResponseReceiver - no network");

			mContext.setTelmevoIconLevels(3);
			mContext.telmevoNotConnected();
			break;
		case (networkavailable):
			Log.d("LayoutGenerator", "ResponseReceiver - network available");
			
			mContext.updateTelmevoStatusIcon();
			break;
		}
	}
}
