/*
 * Shows the login layout, reads the stored user name and password from the CVPPreference store
 * through LoginUtil, and on the login button opens VehicleHealthCheck. When the checkbox is
 * checked it first saves the typed name and password under userName and prefsPassword; otherwise
 * it moves on without saving.
 */
package com.obdaren.UconnectAccess.sharedpreferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obdaren.UconnectAccess.R;
import com.obdaren.UconnectAccess.VehicleHealthCheck;
import com.obdaren.UconnectAccess.util.LoginUtil;

public class LoginDetailsSharedPreference extends Activity {

	EditText username, pwdfield;
	Button loginbtn;
	public static final String PREFS_PASS = "prefsPassword";
	CheckBox checkbox;
	String uname, upass;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		username = (EditText) findViewById(R.id.username);
		pwdfield = (EditText) findViewById(R.id.pwdfield);
		loginbtn = (Button) findViewById(R.id.loginbtn);
	
		// Both values are null when nothing is stored yet, since null is passed as the default.
		uname = LoginUtil.getPreferenceValuString(this, "userName", null);
		upass = LoginUtil.getPreferenceValuString(this, PREFS_PASS, null);
		
		loginbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (checkbox != null && checkbox.isChecked()) {
					uname = username.getText().toString();
					upass = pwdfield.getText().toString();
					// editPref commits each value with commit() before the next activity starts,
					// so VehicleHealthCheck can read them.
					LoginUtil.editPref(LoginDetailsSharedPreference.this,"userName", uname);
					LoginUtil.editPref(LoginDetailsSharedPreference.this, PREFS_PASS, upass);
					Intent intent = new Intent(LoginDetailsSharedPreference.this,
							VehicleHealthCheck.class);
					startActivity(intent);
					}
				else { //continue with the next activity
					Intent intent = new Intent(LoginDetailsSharedPreference.this,
							VehicleHealthCheck.class);
					startActivity(intent);
				}
				
			}
		});
		
	 // Tapping the password field reloads the stored password from preferences into the field,
	 // replacing what was typed.
	 pwdfield.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View arg0) {
			 upass = LoginUtil.getPreferenceValuString(LoginDetailsSharedPreference.this, PREFS_PASS, null);
			 pwdfield.setText(upass);
		 }
	 });
	}
}
