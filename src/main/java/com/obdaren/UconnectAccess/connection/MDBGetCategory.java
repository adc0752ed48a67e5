package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;

import org.json.JSONObject;

/**
 * Fetches a vehicle's record in the vehicle database (MDB): its "category" (VSB or NON-VSB) and
 * its "vehicleInfo" (make, modelDescription).
 */
public class MDBGetCategory extends ConnectionManager {

	private String _vin;

	public MDBGetCategory(String vin) {
		_vin = vin;
	}

	/** @return the record, or null on failure */
	public JSONObject getVinDetailsForUser(String vin, Context ctx) {
		JSONObject reply = initiateConnection(ctx);
		return responsecode == 200 ? reply : null;
	}

	@Override
	public String getURI(Context ctx) {
		return Config.getMDBServerAddress().concat("/vsb/vehicles/").concat(_vin);
	}

	@Override
	public int getConnectionType() {
		return HTTPGET;
	}
}
