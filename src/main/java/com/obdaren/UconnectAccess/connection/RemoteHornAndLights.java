package com.obdaren.UconnectAccess.connection;

import android.widget.TextView;

import com.obdaren.UconnectAccess.ButtonEnabling;
import com.obdaren.UconnectAccess.config.Constants;

/** Sounds the horn and flashes the lights of a vehicle (service HBLF). */
public class RemoteHornAndLights extends RemoteService {

	public RemoteHornAndLights(String vin, TextView statusBar, ButtonEnabling button) {
		super(vin, Constants.REMOTE_HORN_LIGHT_FLASH, statusBar, button);
	}
}
