package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.JSONObjectAuth;
import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.ResponseObject;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

/**
 * The OAuth calls: password grant, token refresh and revoke, each a JSON POST built by
 * JSONObjectAuth. Every call stores the HTTP status (0 when no reply came) as the int preference
 * oAuthResponseCode. The token is returned, not stored: callers store it. Shows no UI, so an
 * application context will do.
 */
public class Oauth extends ConnectionManager {

	private Context _context;
	private String _url;
	private JSONObject _body;

	public Oauth(Context context) {
		_context = context;
	}

	/** Password grant with the stored user name and password; the token JSON on 200, else null. */
	public JSONObject oauthInitiateConnection(Context ctx, String url) {
		return post(ctx, url, new JSONObjectAuth(ctx).createOauthBody());
	}

	/** Refresh grant with the stored refresh token; the token JSON on 200, else null. */
	public JSONObject oauthRefreshingTokenConnection(Context ctx) {
		return post(ctx, Config.getOauthServerAddress(), new JSONObjectAuth(ctx).createRefreshBody());
	}

	/** Revokes the token; the status of the reply, or null when none came. */
	public ResponseObject oauthRevokeApiConnection(String token) {
		post(_context, Config.getOauthRevokeAddress(), new JSONObjectAuth(_context).createRevokeBody(token));
		return responsecode == 0 ? null : new ResponseObject(responsecode);
	}

	private JSONObject post(Context ctx, String url, JSONObject body) {
		_url = url;
		_body = body;
		responsecode = 0;
		JSONObject reply = initiateConnection(ctx);
		LoginUtil.editPref(ctx, Config.PREFS_OAUTH_RESPONSE_CODE, responsecode);
		return responsecode == 200 ? reply : null;
	}

	@Override
	public String getURI(Context ctx) {
		return _url;
	}

	@Override
	public JSONObject getHttpBody(Context ctx) {
		return _body;
	}

	/** The tokens travel in the body, so only the content type is sent. */
	@Override
	public void getHttpHeaders(HttpRequestBase httpRequest, Context ctx) {
		httpRequest.addHeader("Content-Type", "application/json");
	}

	@Override
	public int getConnectionType() {
		return HTTPPOST;
	}
}
