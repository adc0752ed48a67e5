package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.util.LoginUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the VINs the vehicle database (MDB) holds for a user. The user is named by the server
 * user id, or by the login name while no id is known yet (first login).
 */
public class MDBVehiclesAssociatedWithUser extends ConnectionManager {

	private String _userID;

	/** @return the VINs (empty when the user has none), or null when the MDB gave no list */
	public ArrayList<String> getAllVinForUser(String userID, Context ctx) {
		_userID = userID;
		JSONObject reply = initiateConnection(ctx);
		if (reply == null || responsecode != 200) {
			return null;
		}
		ArrayList<String> vins = new ArrayList<String>();
		JSONArray vehicles = reply.optJSONArray("vehicles");
		for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
			JSONObject vehicle = vehicles.optJSONObject(i);
			if (vehicle != null && vehicle.has("vin")) {
				vins.add(vehicle.optString("vin"));
			}
		}
		return vins;
	}

	@Override
	public String getURI(Context ctx) {
		String user = (_userID != null) ? _userID : LoginUtil.getAccountDNorFullUserName(ctx);
		return Config.getMDBServerAddress().concat("/vsb/users/").concat(user.replace(" ", "%20")).concat("/vehicles");
	}

	@Override
	public int getConnectionType() {
		return HTTPGET;
	}
}
