/*
 * Polls the server for the status of one remote-service request, identified by VIN and customer
 * service id. getURI builds the service URL from those two fields. getPollingStatus runs the
 * inherited connection, reads the "status" field and records any "failureReason" under the
 * response's "vehicleId". getFailureReason looks that reason up afterwards. The status bar, button
 * object and request type are only stored and handed back by their accessors here.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;
import android.widget.TextView;

import com.obdaren.UconnectAccess.ButtonEnabling;
import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusPoll extends ConnectionManager {

	/*
	 * This class is used to get the Remote service status from the server.
	 */

	private String _vin;
	private String _customerServiceId;
	private String _remoteServiceReqType = "";
	private ButtonEnabling _buttonObj;
	private TextView _statusBar;
	Context _context = null;
	HashMap<String, String> _failureReasonHashMap;

	public StatusPoll(String remoteServiceReqType, String vin,
			String customerServiceId, TextView statusBar,
			Context currentcontext, ButtonEnabling buttonObj) {
		_vin = vin;
		_customerServiceId = customerServiceId;
		_statusBar = statusBar;
		_remoteServiceReqType = remoteServiceReqType;
		_buttonObj = buttonObj;
		_context = currentcontext;
	}

	public void setVin(String Vin) {

		_vin = Vin;
	}

	public String getVin() {
		return _vin;
	}

	public void setCustomerServiceId(String customerServiceId) {

		_customerServiceId = customerServiceId;
	}

	public String getCustomerServiceId() {
		return _customerServiceId;
	}

	public void setRemoteServiceReqType(String remoteServiceReqType) {
		_remoteServiceReqType = remoteServiceReqType;
	}

	public String getRemoteServiceReqType() {
		return _remoteServiceReqType;
	}

	public void setStatusBar(TextView statusBar) {
		_statusBar = statusBar;
	}

	public TextView getStatusBar() {
		return _statusBar;
	}

	public void setButtonObj(ButtonEnabling buttonObj) {
		_buttonObj = buttonObj;
	}

	public ButtonEnabling getButtonObj() {
		return _buttonObj;
	}

	public String getURI(Context context) {

		// Example: VIN V1 and service id 9 give
		// "<server>/ext/if9/v1.0/ccvp/vehicles/V1/services/9".
		String URI = Config.getServerAddress().concat("/ext/if9/v1.0/ccvp/vehicles/").concat(_vin).concat("/services/").concat(_customerServiceId);

		return URI;
	}
	/*
	 * Called by the Polling Mechanism for specific time interval
	 */
	public String getPollingStatus(Context context) {
		JSONObject obj = initiateConnection(context);
		// Stays null when there is no response, or when the "status" field is missing or
		// unreadable.
		String status = null;
		Log.d("Polling Server", getURI(context));
		if (obj != null) {
			try {
				status = obj.getString("status");
				// Recreated on every successful poll, so only the latest poll's failure reason is
				// kept.
				_failureReasonHashMap = new HashMap<String, String>();
				if (obj.has("failureReason")) {
					String failureReason = obj.getString("failureReason");
					// If a response has "failureReason" but no "vehicleId", the exception is
					// caught and the reason is not recorded. The status is still returned.
					String vehicleId = obj.getString("vehicleId");
					setFailureReason(failureReason, vehicleId);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return status;
	}

	/**
	 * Returns null when the latest poll recorded no reason for this vehicle id.
	 */
	public String getFailureReason(String vehicleId) {
		String failureReason = null;
		if (_failureReasonHashMap.containsKey(vehicleId)) {

			failureReason = _failureReasonHashMap.get(vehicleId);
		}
		return failureReason;
	}

	public void setFailureReason(String failureReason, String vehicleId) {
		_failureReasonHashMap.put(vehicleId, failureReason);
	}

	@Override
	public int getConnectionType() {
		return 0;
	}
}
