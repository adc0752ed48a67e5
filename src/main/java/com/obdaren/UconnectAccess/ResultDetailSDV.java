/*
 * Detail screen for one search result, filled from the Intent extras that
 * ResultsList.onListItemClick sets instead of from stored destination info. onCreate reads vehicle
 * make, model and VIN from the serialized sd2vinfo map in CVPPreference, shows the result's name,
 * address, distance and rating, wires the send and call buttons to dialogs, and places a marker
 * with the camera on the result. onDialogDone builds the same JSON destination payload from fields
 * set in onCreate and passes it, with the VIN, to VSBRemoteOp when an MQTT handler is available.
 */
package com.obdaren.UconnectAccess;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obdaren.UconnectAccess.connection.VSBRemoteOp;
import com.obdaren.UconnectAccess.util.SerializeUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ibm.msg.android.MqttCallbackHandler;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultDetailSDV extends ActionBarActivity {

	//Google Map
	private GoogleMap mMap;
	private static final LatLng US = new LatLng(38.8833, 77.0167);
	public static final String TAG = "ResultDetailSDV";
	/**
	 * Static and public, shared across instances, and replaced by LayoutGenerator's handler on
	 * every onDialogDone call.
	 */
	public static MqttCallbackHandler mqcbh = null;
	private CallAlertDialog cl;
	private SDVAlertDialog dl;
	private TextView NameTV;
	private TextView AddressTV;
	private TextView DistanceTV;
	private RatingBar RatingBar;
	private Button ButtonCall;
	private Button ButtonSend;
	// dialoge info
	private String VehicleMake;
	private String VehicleModel;
	private String VehicleVin;
	//vehicle info
	HashMap<String,String> carInfo = new HashMap<String, String>();
	//destination info
	private Double latitude;
	private Double longtitude;
	private String dname;
	private String daddress;
	private String dphone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results_list_items_detail);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.customactionbar);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		SharedPreferences sharedPref = getSharedPreferences(
				"CVPPreference", MODE_PRIVATE);
		carInfo = (HashMap<String, String>) SerializeUtil.getSerializePref("sd2vinfo", sharedPref);
		// With no stored vehicle map, make, model and VIN stay null; the screen still opens, but
		// onDialogDone will not send.
		if (carInfo == null) carInfo = new HashMap<String, String>();
		Log.d(TAG, "carInfo: " + carInfo.toString());
		VehicleModel = carInfo.get("model");
		VehicleMake = carInfo.get("make");
		VehicleVin = carInfo.get("vin");
		
		//set restaurantName
		dname = getIntent().getStringExtra("name");
		NameTV = (TextView) findViewById(R.id.name);
		NameTV.setText(dname);
		//set restaurantAddress
		daddress = getIntent().getStringExtra("address");
		AddressTV = (TextView) findViewById(R.id.address);
		AddressTV.setText(daddress);
		//set distance
		String ddistance = getIntent().getStringExtra("distance");
		DistanceTV = (TextView) findViewById(R.id.distance);
		DistanceTV.setText(ddistance);
		//set rating
		float ratingValue = Float.parseFloat(getIntent().getStringExtra("rating"));
		RatingBar = (RatingBar) findViewById(R.id.ratingBar1);
		RatingBar.setRating(ratingValue);
		//click buttonSend
		ButtonSend = (Button) findViewById(R.id.button1);
		//dialog 1
		ButtonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets make, model, name and this activity's name as a string, and is
				// recreated on every click.
				dl = new SDVAlertDialog(VehicleMake,VehicleModel,dname,"ResultDetailSDV");
				dl.show(getSupportFragmentManager(), "");
			}
		});
		//click buttonCall
		ButtonCall = (Button) findViewById(R.id.button2);
		//get dphone from intent
		dphone = getIntent().getStringExtra("phone");
		ButtonCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					cl = new CallAlertDialog(dname, dphone);
					cl.show(getSupportFragmentManager(), "");
			}
		});
		// settting up marker
		String dlat = getIntent().getStringExtra("lat");
		String dlng = getIntent().getStringExtra("long");
		// Both extras are required: ResultsList copies "lat" and "long" from the result map, and a
		// null or non-numeric value throws here.
		latitude = Double.parseDouble(dlat);
		longtitude = Double.parseDouble(dlng);
		//Google Map
		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapfragment)).getMap();
		mMap.stopAnimation();
		mMap.addMarker(new MarkerOptions()
		.position(new LatLng(latitude, longtitude))
		.title(dname));
		LatLng userDes = new LatLng(latitude, longtitude);
		// Unlike the marker screen, the camera jumps straight to zoom 12 with a 25-degree tilt
		// facing north, with no zoom animation first.
		CameraPosition cameraPosition = new CameraPosition.Builder()
		.target(userDes)      // Sets the center of the map to the destination
		.zoom(12)                // Sets the zoom
		.bearing(0)                // Sets the orientation of the camera to north
		.tilt(25)                   // Sets the tilt of the camera to 25 degrees
		.build();                   // Creates a CameraPosition from the builder
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		// Needs a granted location permission, otherwise the Maps API throws a SecurityException.
		mMap.setMyLocationEnabled(true);
	}

	// dialog 2
	void onDialogDone(){
		Log.d(TAG,"back to dialogdone");
		Log.d(TAG, "VehicleVin:" + VehicleVin + "Restaurant: " + dname);

		Date date = new Date();    
        long time = date.getTime();
        // Epoch milliseconds from the current clock, sent as a string in the "ts" field.
        String ts = String.valueOf(time);

		JSONObject dest = new JSONObject();
		try {
			// A null value removes the key in org.json, so a result with no name or address sends
			// the object without that field.
			dest.put("nm", dname);
			dest.put("addr", daddress);
			dest.put("long", longtitude);
			dest.put("lat", latitude);
			dest.put("tp", "business");
			dest.put("ts", ts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray destjsonArray = new JSONArray();
		destjsonArray.put(dest);
		JSONObject destObj = new JSONObject();
		try {
			// The payload shape is {"dest":[ one destination object ]}, a single-element array.
			destObj.put("dest", destjsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"destObj: " + destObj.toString());
		mqcbh = LayoutGenerator.getMQTTHandler();
		// Both the handler and the VIN are required; otherwise the send is skipped and only a log
		// line records it.
		if(mqcbh!= null && VehicleVin!=null){
			//Send data to VSB
			VSBRemoteOp opObj = new VSBRemoteOp(this, mqcbh, VehicleVin, ButtonSend,"sdv", "send destination");
			opObj.initiateSDV(destObj);

		}else{
			Log.d(TAG, "Connection error!");
		}
	}

}
