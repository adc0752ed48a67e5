package com.obdaren.UconnectAccess.connection;

import android.content.Context;
import android.widget.TextView;

import com.obdaren.UconnectAccess.ButtonEnabling;
import com.obdaren.UconnectAccess.LayoutGenerator;
import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts one remote service on a vehicle: a POST of {"serviceType", "token"} to the vehicle's
 * services, where token is the PIN authentication token. The reply carries customerServiceId and
 * status, which StatusPoll then follows, or errorLabel and errorDescription.
 */
public abstract class RemoteService extends ConnectionManager {

	public String _vin;
	public TextView _statusbar;
	public ButtonEnabling mButtonObj;
	private String _serviceType;

	protected RemoteService(String vin, String serviceType, TextView statusBar, ButtonEnabling button) {
		_vin = vin;
		_serviceType = serviceType;
		_statusbar = statusBar;
		mButtonObj = button;
	}

	@Override
	public String getURI(Context ctx) {
		return Config.getServerAddress().concat("/ext/if9/v1.0/ccvp/vehicles/").concat(_vin).concat("/services");
	}

	@Override
	public JSONObject getHttpBody(Context ctx) {
		JSONObject body = new JSONObject();
		try {
			body.put("serviceType", _serviceType);
			body.put(Constants.TOKEN_TAG, LayoutGenerator.getPinAuthToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	@Override
	public int getConnectionType() {
		return HTTPPOST;
	}
}
