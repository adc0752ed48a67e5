package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.ViaMobileSetupActivity;
import com.obdaren.UconnectAccess.config.Config;
import com.evdaro.vsb.common.util.OpUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the account service (MOC) on the MDB server, made before any login: a JSON POST
 * with Basic authentication, like the email check of CreateAccountEmail, whose body it shares:
 * {"ldapValRequest": {"requestData": {"consumerAppID", "dataSizeKey"}, "email", "flag", ...}}.
 * The reply, {"ldapValResponse": {"status", "errors": {"errorDesc"}}}, counts only with status 200.
 */
abstract class MOCRequest extends ConnectionManager {

	private static final String CONSUMER_APP_ID = "SDPUS";

	private String _path;
	private JSONObject _request;

	protected MOCRequest(String path) {
		_path = path;
	}

	/** Sends the request holding email, flag and the extra fields; the reply on 200, else null. */
	protected JSONObject post(Context ctx, String email, String flag, JSONObject fields) {
		try {
			JSONObject requestData = new JSONObject();
			requestData.put("consumerAppID", CONSUMER_APP_ID);
			requestData.put("dataSizeKey", sha1Hex(CONSUMER_APP_ID + email + flag));
			fields.put("requestData", requestData);
			fields.put("email", email);
			fields.put("flag", flag);
			_request = new JSONObject().put("ldapValRequest", fields);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		JSONObject reply = initiateConnection(ctx);
		return responsecode == 200 ? reply : null;
	}

	private static String sha1Hex(String text) {
		try {
			return ViaMobileSetupActivity.byteArrayToHexString(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getURI(Context ctx) {
		return Config.getMDBServerAddress().concat(_path);
	}

	@Override
	public JSONObject getHttpBody(Context ctx) {
		return _request;
	}

	@Override
	public void getHttpHeaders(HttpRequestBase httpRequest, Context ctx) {
		httpRequest.addHeader("Authorization", "Basic " + OpUtil.encodeString("API_USER:API_PASSWORD"));
		httpRequest.addHeader("Content-Type", "application/json; charset=UTF-8");
		httpRequest.addHeader("Connection", "Keep-Alive");
		httpRequest.addHeader("User-Agent", "UAA");
	}

	@Override
	public int getConnectionType() {
		return HTTPPOST;
	}
}
