package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account with the account service (flag "3").
 */
public class MOCCreateAccount extends MOCRequest {

	public MOCCreateAccount() {
		super("/lnrws/createAccount");
	}

	/** @return the ldapValResponse reply, or null on failure */
	public JSONObject post(Context ctx, String email, String password, String passwordConfirm, String firstName, String lastName) {
		JSONObject fields = new JSONObject();
		try {
			fields.put("password", password);
			fields.put("passwordConfirm", passwordConfirm);
			fields.put("firstName", firstName);
			fields.put("lastName", lastName);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return post(ctx, email, "3", fields);
	}
}
