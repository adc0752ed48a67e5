/*
 * Runs the first step of account creation: the user enters an email, and Next posts a JSON
 * validation request to the server from a background task. The task's three-way result decides the
 * next step. A new email opens CreateAccountPassword for a result. An existing email shows an
 * alert, then finishes with RESULT_CANCELED carrying the email. Any other outcome shows an error
 * alert. An unfinished task is carried across configuration changes through
 * onRetainNonConfigurationInstance and getLastNonConfigurationInstance, and is reattached by
 * pointing its activity field at the new instance. Results from the password screen are relayed
 * back to this screen's caller.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.evdaro.vsb.common.util.OpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountEmail extends Activity{
	private static final String TAG = CreateAccountEmail.class.getSimpleName();
	private Context mContext;
	AlertDialog.Builder builder;
	AlertDialog mDialog;
	/**
	 * Shared by every instance of the class and created once, lazily, inside the synchronized
	 * createHttpClient.
	 */
	private static ThreadSafeClientConnManager sConnectionManager = null;
	private static HttpParams sParams = null;
	private String emailId;
	EditText emailIdEditText;
	Button nextBtn;
	ImageView helpInfoBtn;
    static final int CLOSE_DIALOG = 1;

    ProgressDialog _progDialog;
	ValidateEmailTask validationTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView (R.layout.create_acc_page1);
		this.mContext = this;
		emailIdEditText = (EditText) findViewById (R.id.usernameEditText);
		nextBtn = (Button) findViewById (R.id.nextBtn);
		// Non-null only when the previous instance retained an unfinished task; the task is
		// pointed at this instance and its progress dialog is shown again.
		validationTask = (ValidateEmailTask) getLastNonConfigurationInstance();
		if (validationTask != null) {
			validationTask.activity = this;
			showProgressDialog(-1);
		}
		nextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showProgressDialog(-1);
				validationTask = new ValidateEmailTask ();
				// The request URL is the configured server address with the validation path
				// appended.
				validationTask.execute(Config.getMDBServerAddress() + "/lnrws/ldapValidation");
			}
		});
		helpInfoBtn = (ImageView) findViewById (R.id.infoImgBtn);
		helpInfoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  AlertDialog d = new AlertDialog.Builder(mContext)
                  .setPositiveButton(android.R.string.ok, null)
                  .setTitle("Create Account Help")
                  .setMessage(getResources().getString(R.string.infoCreateAccountEmail))
                  .create();
          	d.show();
				
			}
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only a task that is still running is retained; a finished one returns null, so the new
		// instance does not show a progress dialog that nothing would dismiss.
		if (validationTask != null && validationTask.getStatus() != AsyncTask.Status.FINISHED) {
			return validationTask;
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Dismissed before destruction so the dialog is not left attached to a window that is
		// going away.
		dismissProgressDialog();
		super.onDestroy();
	}
	public AlertDialog.Builder showAlertBox (String title, String messagedisplay)
	{
		
		// Stays null if building the dialog throws.
		AlertDialog.Builder builder = null;
		try
		{
			// Not cancelable, so the dialog closes only through a button the caller adds.
			builder  = new AlertDialog.Builder(this)
									.setMessage(messagedisplay)
									.setTitle(title)
									.setCancelable(false);

			
		}catch(Exception e)
		{
			Log.d("Exception", "No context");
		}
		return builder;
	}
	
	public void alertbox(String title, String messagedisplay)
    {

    	new AlertDialog.Builder(this)
        .setMessage(messagedisplay)
        .setTitle(title)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setCancelable(true)
        .setNeutralButton(android.R.string.ok,
           new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton){}
           })
    .show();

    }
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		
		// Only the result code is examined; the request code is ignored.
		switch (resultCode)
		{
			case Activity.RESULT_OK:
				Log.d("CreateAccountEmail", "onActivityResult() - OK");
				// The credentials bundle from the password screen is forwarded under the same key.
				if(data != null){
					Bundle b = data.getBundleExtra("userCredentials");
					Intent resIntent = new Intent();
					resIntent.putExtra("userCredentials", b);
					setResult(RESULT_OK, resIntent);
				}
				finish();				
				break;
		
			case Activity.RESULT_CANCELED:
	
				Log.d("CreateAccountEmail", "onActivityResult() - canceled");	
				break;
			// Result code 2 is passed through unchanged to this screen's caller.
			case 2:		
				setResult(2);
				finish();
				break;
				
			default:
				break;
			
		}

	}
	/**
	 * Synchronized, so concurrent tasks cannot each create their own connection manager.
	 */
	private static synchronized HttpClient createHttpClient () {
  		if (sConnectionManager == null) {
  		    //Register schemes
  		    SchemeRegistry schemeRegistry = new SchemeRegistry();
  		    // Plain sockets on port 80 for http and the default SSL socket factory on port 443 for
  		    // https.
  		    schemeRegistry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
  		    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

  		    //Set HTTP params
  		    sParams = new BasicHttpParams();
  		    // Up to 30 connections in total and 30 per route. Expect-continue is off, so the body
  		    // is sent without waiting for a 100 Continue reply.
  		    sParams.setParameter("http.conn-manager.max-total", 30);
  		    sParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
  		    sParams.setParameter("http.protocol.expect-continue", false);
  		    HttpProtocolParams.setVersion(sParams, HttpVersion.HTTP_1_1);

  		    //Create connection manager
  		    sConnectionManager = new ThreadSafeClientConnManager(sParams, schemeRegistry);
  		}

  		//Create HTTP Client
  		HttpClient httpclient = new DefaultHttpClient(sConnectionManager, sParams);
  		return httpclient;
  	}
	 private StringEntity getHttpBody () {
		 StringEntity strentity = null;
		 try {
			 // The email is escaped with JSONObject.quote, so quotes or backslashes in the input
			 // cannot break the JSON. The dataSizeKey is a hash over the same email text.
			 String body = "{ \"ldapValRequest\": {\"requestData\": {\"consumerAppID\": \"SDPUS\",\"dataSizeKey\": \"" + getDataSizeKey () + "\"},\"email\": " + JSONObject.quote(emailIdEditText.getText().toString ()) + ",\"flag\": \"1\"}}"; 
			 
			 Log.d(CreateAccountEmail.class.getSimpleName(), "body: " + body);
			strentity = new StringEntity (body);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return strentity;
	}
	 
	 private String getDataSizeKey () {
		  return stringToSha1Hash ("SDPUS" + emailIdEditText.getText().toString () + "1");
	  }
	  private String stringToSha1Hash (String str) {
	  		MessageDigest md = null;
	  		try {
	  			md = MessageDigest.getInstance("SHA-1");
	  		} catch (NoSuchAlgorithmException e) {
	  			e.printStackTrace();
	  		}
	  		// The string is turned into bytes with the platform default charset, and SHA-1 gives
	  		// 20 bytes, which become 40 hex characters.
	  		return byteArrayToHexString(md.digest(str.getBytes()));
	  	}

	/**
	 * doInBackground returns true when the email is new, false when an account already exists, and
	 * null for any other outcome, in which case errDesc may hold the server's description.
	 */
	public class ValidateEmailTask extends AsyncTask<String, Void, Boolean> {
		String errDesc = null;
		// The activity currently showing this task's result; updated when the activity is recreated.
		CreateAccountEmail activity = CreateAccountEmail.this;
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Boolean newEmail ) {
			activity.dismissProgressDialog();

			if (newEmail != null) {
				if (!newEmail) {
					// The OK listener reads mDialog when it is clicked, which is after create
					// assigns it below.
					mDialog = null;
					builder = activity.showAlertBox("","An Account already exists for this email.  Please log in.");
					
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
									mDialog.dismiss();
									Bundle b = new Bundle();
									b.putString("userEmail", activity.emailIdEditText.getText().toString());
									Intent intent = new Intent();
									intent.putExtra("userEmail", b);
									// RESULT_CANCELED carries the email, so the caller can go to
									// login with it.
									activity.setResult(RESULT_CANCELED, intent);
									activity.finish();
								}
							});
					mDialog = builder.create();
					mDialog.show();	
				} else {
					Bundle b = new Bundle();
					b.putString("userEmail", activity.emailIdEditText.getText().toString());
					Intent intent = new Intent (activity, CreateAccountPassword.class);
					intent.putExtra("userEmail", b);
					// Request code 1; the password screen's result comes back through
					// onActivityResult.
					activity.startActivityForResult (intent, 1);				
				}
			} else {
				// Uses the server's error description when there is one, and a generic retry
				// message otherwise.
				activity.alertbox ("Email Validation Error", errDesc == null ? "Could not determine status of email.  Please try again later." : errDesc);
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			String uri = args [0];
  			HttpClient httpClient = createHttpClient ();
  			InputStream inputstream = null;
  			Log.d(TAG, "Uri:" + uri);
  			HttpPost httppost = new HttpPost(uri);
  			 
  			
  			// Basic auth header
  			httppost.addHeader("Authorization", "Basic " + OpUtil.encodeString ("API_USER:API_PASSWORD"));
  			httppost.addHeader("Content-Type", "application/json; charset=UTF-8");
  			httppost.addHeader("Connection", "Keep-Alive");  
  			httppost.addHeader ("User-Agent", "UAA");
  			// Every header is logged except Authorization.
  			for (Header h : httppost.getAllHeaders ()) {
  				// Credentials are not logged
  				if (!"Authorization".equalsIgnoreCase(h.getName())) {
  					Log.d (TAG, "Header:" + h.toString());
  				}
  			}
			httppost.setEntity(getHttpBody ());	
  			// Stays empty when the status is not 200 or there is no entity, so the JSONObject
  			// constructor below throws JSONException and the task returns null.
  			String tempbuffer = "";
  			try {
  				// Make the request, get a response object
  				HttpResponse response = httpClient.execute(httppost);

  				int responsecode = response.getStatusLine().getStatusCode();

  				HttpEntity entity = response.getEntity();
  				 
  				Log.d (TAG, "responsecode: " + responsecode);
  				if (responsecode == 200) {
  					if (entity != null) {

  						// A Simple JSON Response Read
  						inputstream = entity.getContent();
 		   
  						try {
  							BufferedReader br = new BufferedReader(new InputStreamReader(inputstream));
 		   
  							// Lines are joined without separators, which leaves the JSON content
  							// intact.
  							String tempread = br.readLine();
  							while (tempread != null) {
  								tempbuffer = tempbuffer.concat(tempread);
  								tempread = br.readLine();
  							}

  							Log.d (TAG, " body: " + tempbuffer);
 		   
  						} catch (IOException e) {
  							e.printStackTrace();
  						} catch (Exception e) {
  							e.printStackTrace();
  						}
  					}
  				}
  				
				JSONObject jsonObj = new JSONObject (tempbuffer);
				Log.d (TAG, "input stream = " + tempbuffer);
				
				if (jsonObj.has ("ldapValResponse")) {
					JSONObject jObj = jsonObj.getJSONObject("ldapValResponse"); 

      				// Boolean.valueOf is true only for the text "true" in any letter case; every
      				// other value goes to the errors branch.
      				if (Boolean.valueOf (jObj.getString ("status"))) {
      					return true;
      				} else {
      					JSONObject eObj = jObj.getJSONObject ("errors");
      					final String ec = eObj.getString ("errorCode");
      					// Error code "1" returns false, which the caller shows as an existing
      					// account. Any other code stores errorDesc and falls through to return
      					// null.
      					if (ec.equals("1")) {
      						return false;
      					} else {
      						errDesc = eObj.getString ("errorDesc");
      					}
					}
  				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
  			// Reached on any exception, when ldapValResponse is missing, or for an error code
  			// other than "1".
  			return null;
		}
	}
			
   private static String byteArrayToHexString (byte[] b) {
			String result = "";
			for (int i=0; i < b.length; i++) {
				// Adding 0x100 and dropping the first digit keeps two hex digits per byte. For
				// example, 0x0A becomes 266, which is "10a" in hex, and that becomes "0a".
				result +=
					Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
			}
			return result;
		}
	 public Dialog showProgressDialog(int id) {

	        // Show communication progress dialog
			_progDialog =  getProgressDialog();
			// Configured and shown only when not already showing, so calls made while reattaching
			// do not stack dialogs.
			if (!_progDialog.isShowing()) {
				_progDialog.setIndeterminate(true);
				_progDialog.setCancelable(false);
				_progDialog.setMessage("Checking Email.  Please wait...");
				_progDialog.show();
			}

	        return _progDialog;
	    }


	 /** Get the progress dialog */
	    public ProgressDialog getProgressDialog() {

	        // Created lazily and tied to this activity instance.
	        if (_progDialog == null) {
	            _progDialog = new ProgressDialog(this);
	        }
	        return _progDialog;
	    }
	    
		/** Dismiss the progress dialog */
		public void dismissProgressDialog(){ 

			// Safe to call when no dialog was ever created or it is already hidden.
			if(_progDialog != null && _progDialog.isShowing())  {
				_progDialog.dismiss();
			}
		}

}
