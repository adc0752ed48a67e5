package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import org.json.JSONObject;

/**
 * Asks the account service to mail a password reset link (flag "2").
 */
public class MOCforgotPassword extends MOCRequest {

	public MOCforgotPassword() {
		super("/lnrws/forgotPassword");
	}

	/** @return the ldapValResponse reply, or null on failure */
	public JSONObject post(Context ctx, String email) {
		return post(ctx, email, "2", new JSONObject());
	}
}
