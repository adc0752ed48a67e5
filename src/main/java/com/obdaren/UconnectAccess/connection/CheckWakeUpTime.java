/*
 * Supplies ConnectionManager with the wakeup-time endpoint for one vehicle by appending the VIN to
 * the server address path; a null VIN makes getURI throw NullPointerException from concat.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;

public class CheckWakeUpTime extends ConnectionManager {

	protected String _vin = null;

	public CheckWakeUpTime(String vin) {
		_vin = vin;
	}

	@Override
	public String getURI(Context context) {
		String URI = Config.getServerAddress()
				.concat("/ext/if9/v1.0/ccvp/vehicles/").concat(_vin)
				.concat("/wakeuptime");

		return URI;
	}

	@Override
	public int getConnectionType() {
		return 1;
	}

}
