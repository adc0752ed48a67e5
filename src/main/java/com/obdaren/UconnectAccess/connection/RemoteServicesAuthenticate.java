package com.obdaren.UconnectAccess.connection;

import android.content.Context;
import android.widget.TextView;

import com.obdaren.UconnectAccess.ButtonEnabling;
import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the PIN for one remote service of a vehicle: a POST of {"pin", "serviceName"}. An
 * accepted PIN is answered with a "token", which the remote command then carries; a wrong PIN
 * with errorLabel "InvalidPin". It also keeps the command to launch once the PIN is accepted.
 */
public class RemoteServicesAuthenticate extends ConnectionManager {

	private static final String INVALID_PIN_LABEL = "InvalidPin";

	private String _vin;
	private String _serviceType;
	private ConnectionManager _remoteObj;
	private TextView _statusBar;
	private ButtonEnabling _buttonObj;
	private String _pin;
	private String _token;

	public RemoteServicesAuthenticate(String vin, String serviceType, ConnectionManager remoteObj, TextView statusBar, ButtonEnabling button) {
		_vin = vin;
		_serviceType = serviceType;
		_remoteObj = remoteObj;
		_statusBar = statusBar;
		_buttonObj = button;
	}

	public void setPin(String pin) {
		_pin = pin;
	}

	public JSONObject authenticateRemoteServices(Context ctx) {
		return initiateConnection(ctx);
	}

	/**
	 * @return 0 when the PIN is accepted (the reply has a token), 1 when it is rejected, 2 for any
	 *         other reply
	 */
	public int validateResponse(JSONObject response) throws JSONException {
		if (response.has(Constants.TOKEN_TAG)) {
			_token = response.getString(Constants.TOKEN_TAG);
			return 0;
		}
		return INVALID_PIN_LABEL.equals(response.optString("errorLabel")) ? 1 : 2;
	}

	public String getToken() {
		return _token;
	}

	public String getServiceType() {
		return _serviceType;
	}

	public ConnectionManager getRemoteObject() {
		return _remoteObj;
	}

	public TextView getStatusBar() {
		return _statusBar;
	}

	public ButtonEnabling getButtonObj() {
		return _buttonObj;
	}

	@Override
	public String getURI(Context ctx) {
		return Config.getServerAddress().concat("/ext/if9/v1.0/ccvp/vehicles/").concat(_vin).concat("/pin");
	}

	@Override
	public JSONObject getHttpBody(Context ctx) {
		JSONObject body = new JSONObject();
		try {
			body.put(Constants.PIN_TAG, _pin);
			body.put(Constants.SERVICE_NAME_TAG, _serviceType);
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
