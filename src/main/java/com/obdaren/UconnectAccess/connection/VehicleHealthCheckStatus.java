/*
 * Points the inherited connection at the status endpoint of one vehicle. Health-check results for
 * a VIN are read from a static map shared by all instances.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;

import java.util.HashMap;

import org.json.JSONObject;

public class VehicleHealthCheckStatus extends ConnectionManager {
	// API to get various status keys for a particular vehicle.
	public  String _vin;
	public VehicleHealthCheckStatus(String vin) {
		_vin = vin;
	}

	public String getURI(Context context) {

		String URI = Config.getServerAddress().concat("/ext/if9/v1.0/ccvp/vehicles/").concat(_vin).concat("/status");
		return URI;
	}
	
	public JSONObject getVehicleHealthCheckStatus(String vin) {
		// Looks up the VIN argument, not _vin, and returns null when that VIN has no entry.
		return vhc.get(vin);
	}
	
	public static HashMap<String, JSONObject>  vhc = new HashMap<String, JSONObject>();

	@Override
	public int getConnectionType() {
		return 1;
	}
	

}
