package com.obdaren.UconnectAccess.connection;

import android.widget.TextView;

import com.obdaren.UconnectAccess.ButtonEnabling;
import com.obdaren.UconnectAccess.config.Constants;

/** Unlocks the doors of a vehicle (service RDU). */
public class RDU extends RemoteService {

	public RDU(String vin, TextView statusBar, ButtonEnabling button) {
		super(vin, Constants.REMOTE_DOOR_UNLOCK, statusBar, button);
	}
}
