package com.obdaren.UconnectAccess.connection;

import android.widget.TextView;

import com.obdaren.UconnectAccess.ButtonEnabling;
import com.obdaren.UconnectAccess.config.Constants;

/** Stops the engine of a vehicle (service REOFF). */
public class RemoteStop extends RemoteService {

	public RemoteStop(String vin, TextView statusBar, ButtonEnabling button) {
		super(vin, Constants.REMOTE_ENGINE_OFF, statusBar, button);
	}
}
