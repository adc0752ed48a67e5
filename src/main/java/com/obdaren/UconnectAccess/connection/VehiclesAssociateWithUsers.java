/*
 * Lists the VINs linked to the logged-in user. getURI builds the user's vehicles URL from the
 * "userID" preference. getAllVinForUser runs the inherited connection and collects the "vin" of
 * each entry in the response's "vehicles" array.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehiclesAssociateWithUsers extends  ConnectionManager {
	public VehiclesAssociateWithUsers(){
    }

    public String getURI(Context context) {

        String userID = LoginUtil.getPreferenceValuString(context,"userID", null);
        String URI = Config.getServerAddress().concat("/ext/if9/v1.0/ccvp/users/").concat(userID).concat("/vehicles");
        return URI;
    }


    public ArrayList<String> getAllVinForUser(String userID, Context context) {

        JSONArray vehicleArray = null;
        // Returned empty when there is no response, no "vehicles" array, or no readable entries.
        ArrayList<String> allVinForUser = new ArrayList<String>();

        JSONObject jsonObj = initiateConnection(context);
        if(jsonObj != null) {

            try {
                // toString(3) pretty-prints the response with a three-space indent.
                Log.d(getTag(), "getAllVinForUser - response JSONObject [" + jsonObj.toString(3) + "]" );

                if (!jsonObj.isNull("vehicles")) {
                    vehicleArray = jsonObj.getJSONArray("vehicles");

                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if(vehicleArray != null) {
                int sizeofuserarray = vehicleArray.length();
                for(int z = 0; z < sizeofuserarray; z++){
                    try {
                        // An entry without a readable "vin" is skipped, and the loop goes on with
                        // the rest.
                        String tempVin = vehicleArray.getJSONObject(z).getString("vin");
						allVinForUser.add(tempVin);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return  allVinForUser;
    }


	@Override
	public int getConnectionType() {
		
		return 1;
	}
}
