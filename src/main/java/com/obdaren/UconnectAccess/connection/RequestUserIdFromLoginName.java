package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.util.LoginUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Looks up the server's user id for the login name (the account DN, or the full user name) and
 * stores it as the preference userID, which the vehicle calls put in their paths.
 */
public class RequestUserIdFromLoginName extends ConnectionManager {

	/** @return the user id, or null when the server gave none */
	public String refreshUserid(Context ctx) {
		JSONObject reply = initiateConnection(ctx);
		String userId = (reply == null || responsecode != 200) ? null : reply.optString("userId", null);
		if (userId != null) {
			LoginUtil.editPref(ctx, Config.PREFS_USER_ID, userId);
		}
		return userId;
	}

	@Override
	public String getURI(Context ctx) {
		try {
			return Config.getServerAddress().concat("/ext/if9/v1.0/ccvp/users?loginName=")
					.concat(URLEncoder.encode(LoginUtil.getAccountDNorFullUserName(ctx), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getConnectionType() {
		return HTTPGET;
	}
}
