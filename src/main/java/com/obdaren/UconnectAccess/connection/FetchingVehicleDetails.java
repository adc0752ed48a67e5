/*
 * Fetches the attributes of one vehicle with a GET whose URL is built from its VIN, using the
 * initiateConnection flow inherited from ConnectionManager.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;

import java.util.ArrayList;

import org.json.JSONObject;

public class FetchingVehicleDetails extends ConnectionManager{
	public String _vin;

	ConnectionManager connectionManager;
	
	public FetchingVehicleDetails(String vin){
		_vin=vin;
	}
	@Override
	public int getConnectionType()
	{
		return HTTPGET;
	}
	
	public String getURI(Context ctx) {

		// For VIN "V" the URL is the configured server address followed by
		// "/ext/if9/v1.0/ccvp/vehicles/V/attributes".
		String URI = Config.getServerAddress().concat("/ext/if9/v1.0/ccvp/vehicles/").concat(_vin).concat("/attributes");
		return URI;
	}

	/**
	 * @Name    : getVinDetailsForUser
	 * @params  : _vaccessToken,ctx 
	 * @return  : JSONObject
	 */
	public JSONObject getVinDetailsForUser(String _vaccessToken,Context ctx){
		// Returns the parsed reply, or null on any failure; responsecode holds the HTTP status if
		// a response arrived.
		JSONObject jsonobjvindetails =  initiateConnection(ctx);
		return jsonobjvindetails;

	}
	/**
	 * @Name    : getVinDetails
	 * @params  : _make,_model,_Userid,_vin
	 * @return 	: ArrayList 
	 */
	public ArrayList<String> getVinDetails(String _make,String _model,String _Userid,String _vin){
		// The list order is vin, user id, model, make, the reverse of the parameter order, and
		// callers must read it in that order.
		ArrayList<String> vindetails = new ArrayList<String>();
		vindetails.add(_vin);
		vindetails.add(_Userid);
		vindetails.add(_model);
		vindetails.add(_make);			
		return vindetails;
	}

}
