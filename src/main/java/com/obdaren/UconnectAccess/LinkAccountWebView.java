/*
 * Shows an account-linking page in a WebView, loading the REGISTER_URL passed in the ACCOUNT_INFO
 * bundle and keeping all navigation inside the view. For app 108, a redirect that carries
 * access_token is parsed and URL-decoded, then handed to a background task that stores the linked
 * credentials, marks the app linked in the shared list holder and closes with a result code. For
 * app 102, intent: links open another app instead of loading. When the tweedle flag is set, a
 * broadcast receiver reports connection changes that toggle a screen wake lock and the speed-lock
 * splash, while SpeedLock is paused and resumed with the activity lifecycle.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class LinkAccountWebView extends Activity implements TelmevoResponseReceiverInterface{

	private static final int		Logout				= Menu.FIRST;
    private static final String 	TAG 				= LinkAccountWebView.class.getSimpleName();
	TelmevoResponseReceiverClient	_twMsgReceiver;
	ViaMobileAppsListHolder 		appsHolder;

	String 							mMake				= "";
	String 							mVin 				= "";
	Map<String, String> 			headersMap 			= new HashMap<String, String>();
	WebView 						webview;
	Button 							closeWebviewBtn;
	ViewGroup 						webviewParent;
	ProgressDialogInterface 		progressDialog;
	Context 						mContext;
	/**
	 * Read from the APP_ID extra; it selects the URL handling in AppWebViewClient and is sent with
	 * the linking call.
	 */
	int								appId;
	/**
	 * Screen-dim wake lock, acquired when the connection is reported, and released when it is lost
	 * or the activity is destroyed.
	 */
	PowerManager.WakeLock 			wl;
	SpeedLock						speedLock;

	/* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.vmapps_link_webview);
        
        mContext = this;
        
        // WakeLock to prevent screen going to sleep
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Power Lock Tag");
        
        /* setup the icon for speed lock */
        speedLock = new SpeedLock(this);
        speedLock.setupSpeedLock();

        // Sets the splash from the current summary status at start; later changes arrive through
        // the receiver registered further down.
        if (Config.isTweedleEnable) {
            int status = TelmevoStatus.getPcfSummaryStatus(this);
            
            // 4 = connected
            if (status == 4) {
            	speedLock.showPCFConnectedSplash();
            } else {
            	speedLock.removePCFConnectedSplash();
            }
        }
        
        progressDialog = new ProgressDialogUtil(mContext);
        appsHolder = ViaMobileAppsListHolder.getInstance();

        webviewParent = (ViewGroup) findViewById(R.id.webviewParent);
        closeWebviewBtn = (Button) findViewById(R.id.closeWebviewBtn);

        webview = (WebView) findViewById(R.id.vmapp_webview);
        // JavaScript is on for the linking page, and caching is off so each load fetches the page
        // again.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.setWebViewClient(new AppWebViewClient());

        // The launching intent must carry the ACCOUNT_INFO bundle with a REGISTER_URL string; if
        // either is missing, the calls below throw a NullPointerException.
        Bundle b = getIntent().getBundleExtra("ACCOUNT_INFO");
        String url = b.getString("REGISTER_URL");
        Log.i(TAG, "loading url : "+url);
        appId = b.getInt("APP_ID");
        // A blank or whitespace-only URL is replaced with a placeholder string, so loadUrl is
        // still called.
        if(url.trim().equals(""))
        	url = "no url set";
        Log.i(TAG, "URL : " + url);
        webview.loadUrl(url);
        if (Config.isTweedleEnable) {
        	startReceiver();
	    }
        closeWebviewBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The close button reports a login-complete result, not the result set by the
				// linking task.
				setResult(Constants.RESULT_IHEART_LOGIN_COMPLETE);
				finish();
			}
        });
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		
		speedLock.pauseSpeedLock();
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		
		speedLock.resumeSpeedLock();
	}

	@Override
    public void onDestroy(){
        super.onDestroy();
        if (Config.isTweedleEnable) {
        	stopReceiver();
        }
        // Releasing a wake lock that is not held throws, hence the isHeld check.
        if (wl.isHeld()) {
        	wl.release();
        }
	    
        //set the speedlock to null
        speedLock.pauseSpeedLock();
        // Paused before the reference is cleared, so it does not keep running after the activity
        // is gone.
        speedLock = null;
    }

	public void stopReceiver() {

		// Unregisters only when a receiver is registered; if unregisterReceiver throws, the
		// exception is printed and the field stays set.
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

		// The null check stops a second call from registering a second receiver; the filter
		// matches the TelmevoStatus action with the default category.
		if (_twMsgReceiver == null) {
			_twMsgReceiver = new TelmevoResponseReceiverClient(this);
			IntentFilter filternew = new IntentFilter("TelmevoStatus");
			filternew.addCategory(Intent.CATEGORY_DEFAULT);
			registerReceiver(_twMsgReceiver, filternew);
		}

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    //The Method called only one time when it creates Options Menu using MenuItem or Menu Inflater class. 
  	public boolean onCreateOptionsMenu(Menu menu){
  		// The Logout item uses Menu.FIRST as its id and 2 as its order.
  		menu.add(0, Logout, 2, "Logout");
  	
  		return super.onCreateOptionsMenu(menu);

  	}
  	  
  	//The method is called for every item that we click on.
  	// onOptionsItemSelected is the method using which you can identify which menuitem is selected by the user from the menu bar
  	public boolean onOptionsItemSelected(MenuItem item){
  		
  	 	boolean b = true;
  	 	// Returns false for ids it does not handle, so the default menu handling can process them.
  	 	switch(item.getItemId()) {
  	 		case Logout: {
  	 			Log.i("via mobile setup", "logging out?");
  	 			showLogoutAlertBox(getResources().getString(R.string.logoutMessage));
  	 			break;
  	 		}
  	 		default:
  	 			b=false;
  	 	}
  	 	return b;
  	}

    public void showLogoutAlertBox(String msg)
    {
    	AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
    	alert_box.setTitle(R.string.logoutTitle);
    	alert_box.setIcon(android.R.drawable.ic_dialog_alert);
    	alert_box.setMessage(msg);

        // Only OK logs out; Cancel just closes the dialog.
        alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
       			logout();
        	}
        });

        alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int which) {
       		} 
        });

        alert_box.show();
    }

    public void logout()
    {
    	// Pauses the speed lock before finishing, then reports RESULT_LOGOUT to the calling
    	// activity.
    	speedLock.pauseSpeedLock();
    	setResult(Constants.RESULT_LOGOUT);
    	finish();
    }

	/**
	 * Runs the linking call off the main thread, with the service token as the first argument; the
	 * returned status string is handled back on the main thread, where "0" means success.
	 */
	public class ViaMobileAppEditTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute () {
			progressDialog.showProgressDialog(-1);
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismissProgressDialog();
			Log.d(TAG, "linking fetched result in post exec : "+result);
			// On "0" the entry for appId in the shared apps list is marked linked, so others
			// reading the holder see it, and the activity closes with RESULT_VM_ACTIVITY_FINISHED;
			// any other value leaves the page open.
			if(result.equals("0")){
				Toast.makeText(LinkAccountWebView.this, "Account Linked", Toast.LENGTH_SHORT).show();
				appsHolder.getViaMobileAppsList().get(appId).setLinked(true);
				setResult(Constants.RESULT_VM_ACTIVITY_FINISHED);
				finish();
			}else{
				Toast.makeText(LinkAccountWebView.this, "Error linking account.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... data) {
			String serviceToken = data[0];
			
			ViaMobileAppSetLinkedCredentials vmObj;
			String statusCode;
			
			// Only the service token is sent; the two other credential fields are empty strings.
			vmObj = new ViaMobileAppSetLinkedCredentials(appId,"","",serviceToken);
			Log.d("LinkAccountWebView", "ViaMobileAppUnlink.doInBackground() context:" + LinkAccountWebView.this.toString());
			statusCode = vmObj.initiateConnection(LinkAccountWebView.this);
			// A tracking post for this app is sent only after a successful link, still on the
			// background thread.
			if(statusCode.equals("0")) {
	        	MTSServiceTrack mst = new MTSServiceTrack();
	        	mst.post(mContext, appId, "C");
	        }
			return statusCode;
		}
	}

	private class AppWebViewClient extends WebViewClient {
    	
    	/**
    	 * Always returns true after loading the URL itself, so every navigation stays in this
    	 * WebView and the per-app rules below run on each one.
    	 */
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		
    		/* For app 108 the service token is taken from the 'access_token'
    		 * parameter of the redirect URL and used to link the account. */

    		if(appId == 108){
    			if(url.contains("access_token=")) {
    				int tokenStart = url.indexOf("access_token=") + "access_token=".length();
    				int tokenEnd = url.indexOf('&', tokenStart);
    				String token = url.substring(tokenStart, tokenEnd < 0 ? url.length() : tokenEnd); 
    				Log.d(TAG, "token received");
    				// The redirect page still loads while the token is linked in the background.
    				view.loadUrl(url);
    				ViaMobileAppEditTask linkTask = new ViaMobileAppEditTask();
    				String decodedToken = "";
    				try {
    					// Decoding turns "ab%2Bc" into "ab+c"; if decoding throws, decodedToken
    					// stays empty and the task still runs with it.
    					decodedToken = URLDecoder.decode(token, "UTF-8");
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    				}
    				Log.d(TAG, "token decoded");
    				linkTask.execute(new String[]{decodedToken});	
    			}else{
    				view.loadUrl(url);
    			}

    		}else if(appId == 102){
    			// Intent links open the Pandora app (or its store page) instead of loading in the webview.
    			if(url.startsWith("intent:")) {
    				PackageManager pm = getPackageManager();
    				// If launching the installed app throws, the store page opens through a
    				// market: link, and if no app handles that, through the web store URL.
    				try {
    					String packageName = "com.pandora.android";
    					Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
    					startActivity(launchIntent);
    				} catch (Exception e) {
    					try {
    						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.pandora.android")));
    					} catch (ActivityNotFoundException anfe) {
    						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.pandora.android")));
    					}
    				}
    			}else {
    				view.loadUrl(url);
    			}
             }else{
    			view.loadUrl(url);
    		 }

    		return true;
    	}

    	@Override
    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    		// Any SSL error cancels the load, so a page with certificate errors is not shown.
    		handler.cancel();
    	}
    }
    
	/**
	 * Revokes a token off the main thread; a 200 response resets the saved OAuth token, and any
	 * other code or a null response is only logged.
	 */
	private class OauthRevokeApiTask extends AsyncTask<String, Void, ResponseObject> {

		@Override
		protected ResponseObject doInBackground(String... arg0) {
			ResponseObject responseObject;
			Log.d("LinkAccountWebView", "OauthRevokeApiTask.doInBackground() context:" + LinkAccountWebView.this.toString());
			String token = arg0[0];
			Oauth oauth = new Oauth(LinkAccountWebView.this);
			responseObject = oauth.oauthRevokeApiConnection(token);
			return responseObject;
		}

		@Override
		protected void onPostExecute(ResponseObject responseObject) {
			if(responseObject != null) {
				int responsecode = responseObject.responsecode;
				if(responsecode == 200) {
            		LoginUtil.resetOauthToken(LinkAccountWebView.this);
				} else {
					try {
						Log.e("OauthRevokeApiTask","response code:"+responsecode);
					} catch(Exception e) {
						Log.e("OauthRevokeApiTask","response code:"+responsecode+", response objectinvalid ");						
					}
				}				
			} else {
				Log.d("OauthRevokeApiTask", "onPostExecute - error - response object was null");
			}
		}
	}

	/**
	 * Icon levels are not used on this screen; only the connection callbacks below act.
	 */
	@Override
	public void setTelmevoIconLevels(int level) {
		// Not needed 
	}

	@Override
	public void updateTelmevoStatusIcon() {
	}

	@Override
	public void telmevoConnected() {
		// The isHeld checks here and below let repeated connected or disconnected reports arrive
		// without acquiring twice or releasing a lock that is not held.
		if (!wl.isHeld()) {
            wl.acquire();
        }
		speedLock.showPCFConnectedSplash();
	}

	@Override
	public void telmevoNotConnected() {
		if (wl.isHeld()) {
	        wl.release();
	    }
		speedLock.removePCFConnectedSplash();
	}
}
