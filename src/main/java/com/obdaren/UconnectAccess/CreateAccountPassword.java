/*
 * Collects a password, its confirmation and a first and last name for an email address handed in
 * by the calling screen, checks them locally, then creates the account in a background task. The
 * button handler validates the input, shows the progress dialog and starts CreateAccountTask. When
 * the task finishes it dismisses that dialog and shows either success or an error. A task still
 * running across a configuration change is passed to the new instance, which repoints the task's
 * activity field and shows the dialog again. On success the email and password go back to the
 * caller as the activity result.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.widget.TextView;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.MOCCreateAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountPassword extends Activity {

	static final int CLOSE_DIALOG = 1;

	EditText passwordEditText, passwordEditText1, firstNameEditText, lastNameEditText;
	TextView emailTextView, emailChangeView;
	/**
	 * Created lazily by getProgressDialog and then reused, so showProgressDialog and
	 * dismissProgressDialog both work on this one instance.
	 */
	ProgressDialog _progDialog;
	Button createAccBtn;
	Context mContext;
    ImageView helpInfoBtn;
	private String email;

	AlertDialog mDialog;
	Builder builder;
	/**
	 * The task most recently started; kept so onRetainNonConfigurationInstance can hand an
	 * unfinished one to the next instance.
	 */
	CreateAccountTask caTask;

	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_acc_page2);

		emailTextView = (TextView) (findViewById(R.id.userEmail));
		passwordEditText = (EditText) findViewById(R.id.createPassword);
		passwordEditText1 = (EditText) findViewById(R.id.reenterPassword);
		firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);

		createAccBtn = (Button) findViewById(R.id.createAccBtn);
		emailChangeView = (TextView) findViewById(R.id.UserEmailChange);

		// pick up email from create acct page 1 intent
		Bundle userEmail = getIntent().getBundleExtra("userEmail");
		// getBundleExtra returns null when the launching intent has no such bundle, so this screen
		// needs that extra; the inner key has the same name as the outer one.
		email = userEmail.getString("userEmail");
		emailTextView.setText(email);

		// Non-null only when the previous instance returned an unfinished task. The task then
		// reports to this instance, and the dialog is shown again because the old one belonged to
		// the destroyed instance.
		caTask = (CreateAccountTask) getLastNonConfigurationInstance();
		if (caTask != null) {
			caTask.activity = this;
			showProgressDialog(-1);
		}

		createAccBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validAccountInfo()) {
					// The id argument is ignored by showProgressDialog.
					showProgressDialog(-1);
					caTask = new CreateAccountTask();
					caTask.execute();
				}
			}
		});

		emailChangeView.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result code 0 is the value of RESULT_CANCELED; finishing returns to the caller
				// with no credentials.
				setResult(0);
				finish();
			}
		});
        helpInfoBtn =(ImageView) findViewById(R.id.infoImgBtn);
        helpInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog d = new AlertDialog.Builder(mContext)
                        .setPositiveButton(android.R.string.ok, null)
                        .setTitle("Create Account Help")
                        .setMessage(getResources().getString(R.string.infoCreateAccountPass))
                        .create();
                d.show();
            }
        });

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// A finished task is not retained, so a recreated instance does not show the progress
		// dialog again for work that is already done.
		if (caTask != null && caTask.getStatus() != AsyncTask.Status.FINISHED) {
			return caTask;
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a showing dialog from outliving its window when the activity is
		// destroyed or recreated.
		dismissProgressDialog();
		super.onDestroy();
	}

	/**
	 * Checks run in a fixed order and only the first failure is shown: an empty field, then
	 * mismatched passwords, then a password shorter than 8. Example: 'abc12345' typed twice has
	 * length 8 > 7 and passes, while 'abc1234' typed twice gives 'Password Too Short'. Text is not
	 * trimmed, so spaces count toward length.
	 */
	private boolean validAccountInfo() {
		boolean validInfo = false;

		if (passwordEditText.getText().toString().length() > 0 && passwordEditText1.getText().toString().length() > 0 && firstNameEditText.getText().toString().length() > 0
				&& lastNameEditText.getText().toString().length() > 0) {
			if (passwordEditText.getText().toString().equals(passwordEditText1.getText().toString())) {
				if (passwordEditText.getText().toString().length() > 7) {
					validInfo = true;
				} else {
					alertbox("Password Too Short", "Passwords must be 8 characters.  Please try again.");
				}
			} else {
				alertbox("Password Mismatch", "Passwords do not match.  Please try again.");
			}
		} else {
			alertbox("Input Incomplete", "All four values are required.  Please try again.");
		}
		return validInfo;
	}

	private void createAccount() {
	}

	/**
	 * Returns a non-cancelable builder instead of a shown dialog so the caller can add buttons; it
	 * returns null if construction throws, and callers must deal with that.
	 */
	public Builder showAlertBox(String title, String messagedisplay) {
		Builder alert_box = null;

		try {
			alert_box = new AlertDialog.Builder(CreateAccountPassword.this).setMessage(messagedisplay).setTitle(title).setCancelable(false); // If
																																				// someone
																																				// hits
																																				// the
																																				// backbutton
																																				// this
																																				// will
																																				// make
																																				// sure
																																				// the
																																				// dialog
																																				// wont
																																				// go
																																				// away
		} catch (Exception e) {
			Log.d("Exception", "No context");
		}
		return alert_box; // return null if above is no context... folowers need
							// to deal.
	}

	/**
	 * Configures and shows the indeterminate, non-cancelable dialog only if it is not already
	 * showing, so repeated calls don't stack; it returns the dialog either way.
	 */
	public Dialog showProgressDialog(int id) {

		_progDialog = this.getProgressDialog();

		if ((_progDialog != null) && (!_progDialog.isShowing())) {
			_progDialog.setIndeterminate(true);
			_progDialog.setCancelable(false);
			_progDialog.setMessage("Creating Account.");
			_progDialog.show();
		}

		return _progDialog;
	}

	public ProgressDialog getProgressDialog() {
		if (_progDialog == null) {
			_progDialog = new ProgressDialog(this);
		}
		return _progDialog;
	}

	public void dismissProgressDialog() {
		if ((_progDialog != null) && (_progDialog.isShowing())) {
			_progDialog.dismiss();
		}
	}

	/**
	 * Shows a cancelable alert whose OK button only closes it.
	 */
	public void alertbox(String title, String messagedisplay) {
		new AlertDialog.Builder(this).setMessage(messagedisplay).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	// This class creates the account in the background.
	public class CreateAccountTask extends AsyncTask<Void, Void, JSONObject> {

		// The activity currently showing this task's result; updated when the activity is recreated.
		CreateAccountPassword activity = CreateAccountPassword.this;

		/**
		 * Runs off the UI thread and passes the email, both password entries and both names to the
		 * post call. The fields, context and email come from the instance that created the task,
		 * not from activity.
		 */
		@Override
		protected JSONObject doInBackground(Void... args) {
			// Create Account API methods on MOC side.
			MOCCreateAccount mca = new MOCCreateAccount();

			return (mca.post(mContext, email, passwordEditText.getText().toString(), passwordEditText1.getText().toString(), firstNameEditText.getText().toString(), lastNameEditText.getText().toString()));
		}

		/**
		 * Success needs the nested object's status to be the string true, which leads to an OK
		 * dialog. A different status together with an errors object shows that object's errorDesc.
		 * A null reply, a reply without the nested object, a JSON failure or, say, a status of
		 * 'false' with no errors all reach the generic message at the end.
		 */
		@Override
		protected void onPostExecute(JSONObject response) {
			activity.dismissProgressDialog();

			if (response != null && response.has("ldapValResponse")) {
				try {
					JSONObject lvr = response.getJSONObject("ldapValResponse");
					if (lvr.has("status")) {
						if ((lvr.getString("status")).equals("true")) {
							builder = activity.showAlertBox("Account Created", "Your Account has been created.");
							builder.setTitle("Account Created");
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// return the created account's credentials
									// to the caller
									Bundle b = new Bundle();
									// Read from activity, the instance current when OK is pressed,
									// so the values survive recreation; they travel in a bundle
									// under the key userCredentials.
									b.putString("userEmail", activity.email);
									b.putString("userPwd", activity.passwordEditText.getText().toString());
									Intent resultIntent = new Intent();
									resultIntent.putExtra("userCredentials", b);
									activity.setResult(Activity.RESULT_OK, resultIntent);
									activity.finish();
								}
							});
							mDialog = builder.create();
							mDialog.show();
							return;
						} else if (lvr.has("errors")) {
							JSONObject jerr = lvr.getJSONObject("errors");
							activity.alertbox("Could Not Create Account", jerr.getString("errorDesc"));
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
			}
			activity.alertbox("Could Not Create Account", "Please try again later.");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 from a child activity is passed up unchanged and this screen closes; every
		// other code is ignored.
		switch (resultCode) {
		case 2:
			setResult(2);
			finish();
			break;
		default:
			break;
		}
	}
}
