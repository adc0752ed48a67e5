package com.obdaren.UconnectAccess.connection;

import android.widget.TextView;

import com.obdaren.UconnectAccess.ButtonEnabling;
import com.obdaren.UconnectAccess.config.Constants;

/** Starts the engine of a vehicle (service REON). */
public class RemoteStart extends RemoteService {

	public RemoteStart(String vin, TextView statusBar, ButtonEnabling button) {
		super(vin, Constants.REMOTE_ENGINE_ON, statusBar, button);
	}
}
