package com.obdaren.UconnectAccess.connection;

import com.obdaren.UconnectAccess.config.Constants;

/** Asks the vehicle for a new health report (service VHC). */
public class HealthCheck extends RemoteService {

	public HealthCheck(String vin) {
		super(vin, Constants.VEHICLE_HEALTH_CHECK, null, null);
	}
}
