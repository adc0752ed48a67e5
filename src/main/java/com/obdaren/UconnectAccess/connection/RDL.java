package com.obdaren.UconnectAccess.connection;

import android.widget.TextView;

import com.obdaren.UconnectAccess.ButtonEnabling;
import com.obdaren.UconnectAccess.config.Constants;

/** Locks the doors of a vehicle (service RDL). */
public class RDL extends RemoteService {

	public RDL(String vin, TextView statusBar, ButtonEnabling button) {
		super(vin, Constants.REMOTE_DOOR_LOCK, statusBar, button);
	}
}
