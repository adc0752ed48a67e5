/*
 * Shows the terms text, rendered from HTML, with two text patterns turned into tappable http
 * links. Agree adds the current user, by lowercased name, to a JSON object kept in the
 * "isReadAgreement" preference. Disagree goes through LayoutGenerator's logout. Back sends the
 * whole task to the background instead of closing this screen.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terms screen. Agree records acceptance for the current user and closes; Disagree signs out and
 * goes back to the login screen.
 */
public class TermsAndConditions extends Activity {

	public static final String PREFS_USER_ACCEPTANCE = "NO";
	
	public boolean AGREE = true;
	public boolean DISAGREE = false;
	
	public static Pattern linkForPrivacy = Pattern.compile("carportal.example/privacy");
	public static Pattern linkForTerms = Pattern.compile("carportal.example/terms");


	SharedPreferences pref;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.termsandconditions);
		Log.d("TermsAndConditions.onCreate()", "Showing terms and conditions screen...");

		
		// views
		TextView tncText = (TextView) findViewById(R.id.tncText);
		tncText.setText(Html.fromHtml(getString(R.string.termsData)));
		
		Linkify.addLinks(tncText, linkForPrivacy, "http://");
		Linkify.addLinks(tncText, linkForTerms, "http://");
		// Without a LinkMovementMethod the links would show but taps would not open them.
		tncText.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button btnAgree = (Button) findViewById(R.id.agree);
		btnAgree.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	SavePreferences(1);
		          LoginUtil.getPreferenceValuString(TermsAndConditions.this, "userType", "Primary").equalsIgnoreCase("Primary");
		          finish();
		      }
		    });

		Button btnDisagree = (Button) findViewById(R.id.disagree);
		btnDisagree.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  
		          LayoutGenerator.getInstance().logout();
		          TermsAndConditions.this.finish();
		      }
		    });

	}
	
	/**
	 * acceptedValue does not change what is stored; every call marks the current user as accepted.
	 */
	private void SavePreferences(int acceptedValue) {
		// The "{}" default makes the first acceptance start from an empty object.
		String isRead = LoginUtil.getPreferenceValuString(this,"isReadAgreement", "{}");
		JSONObject isReadJSON;
		try 
		{
			isReadJSON = new JSONObject(isRead);
			// Other users' entries are kept; for example {"usera":true} plus user "UserB" becomes
			// {"usera":true,"userb":true}.
			isReadJSON.put(LoginUtil.getUserName(this).toLowerCase(), true);
			LoginUtil.editPref(TermsAndConditions.this, "isReadAgreement",isReadJSON.toString());
		} catch (JSONException e) 
		{
			// A stored value that isn't valid JSON ends here, and nothing is saved.
			e.printStackTrace();
		}		
	}
	
	/**
	 * The activity is not finished, so this screen is still on top when the task comes back.
	 */
	@Override
	public void onBackPressed() {
	    Log.d("MoveTaskToBack", "BackPressed");
	    moveTaskToBack(true);
	}    

	

}
