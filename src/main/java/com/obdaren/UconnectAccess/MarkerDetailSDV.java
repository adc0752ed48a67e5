/*
 * Shows one stored destination on a detail screen with its name, address, distance, rating and a
 * map marker, and can send it to a vehicle. onCreate reads two serialized maps from the
 * CVPPreference store: vehicle info under sd2vinfo and destination info under sd2vdestinfo. It
 * fills the views, wires the send and call buttons to dialogs, and centers the map on the
 * destination. onDialogDone packs the destination fields kept in instance fields into a JSON
 * payload and hands it, with the VIN, to VSBRemoteOp through the MQTT handler from
 * LayoutGenerator, so it relies on onCreate having run first.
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

public class MarkerDetailSDV extends ActionBarActivity {

	//Google Map
	private GoogleMap mMap;
	private static final LatLng US = new LatLng(38.8833, 77.0167);
	public static final String TAG = "MarkerDetailSDV";
	/**
	 * Static and public, so it is shared by every instance; onDialogDone replaces it with
	 * LayoutGenerator's handler on each call.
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

		HashMap<String,String> carInfo = new HashMap<String, String>();
		//retrieve VehicleInfo from SharedPreferences
		SharedPreferences carinfo = getSharedPreferences("CVPPreference", 0);
		carInfo = (HashMap<String,String>) SerializeUtil.getSerializePref("sd2vinfo",carinfo);
		// A missing vehicle map becomes empty, so make, model and VIN come out null instead of
		// failing here; onDialogDone then skips sending because the VIN is null.
		if (carInfo == null) carInfo = new HashMap<String, String>();

		Log.d(TAG, "carInfo: " + carInfo.toString());
		VehicleModel = carInfo.get("model");
		VehicleMake = carInfo.get("make");
		VehicleVin = carInfo.get("vin");

		//retrieve destination info
		HashMap<String,String> destInfo = new HashMap<String, String>();
		getSharedPreferences("CVPPreference", 0);
		// The destination map gets no null fallback, so it must exist and hold rating, lat and
		// long as numeric strings, because they are parsed further down.
		destInfo = (HashMap<String,String>) SerializeUtil.getSerializePref("sd2vdestinfo",carinfo);

		Log.d(TAG, "dest: " + destInfo.toString());
		//set restaurantName
		dname = destInfo.get("name");
		NameTV = (TextView) findViewById(R.id.name);
		NameTV.setText(dname);
		//set restaurantAddress
		daddress = destInfo.get("address");
		AddressTV = (TextView) findViewById(R.id.address);
		AddressTV.setText(daddress);
		//set distance
		String ddistance = destInfo.get("distance");
		DistanceTV = (TextView) findViewById(R.id.distance);
		DistanceTV.setText(ddistance);
		//set rating
		float ratingValue = Float.parseFloat(destInfo.get("rating"));
		RatingBar = (RatingBar) findViewById(R.id.ratingBar1);
		RatingBar.setRating(ratingValue);
		//click buttonSend
		ButtonSend = (Button) findViewById(R.id.button1);
		//dialog 1
		ButtonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets make, model, destination name and this activity's name as a
				// plain string; a new dialog is built on every click.
				dl = new SDVAlertDialog(VehicleMake,VehicleModel,dname,"MarkerDetailSDV");
				dl.show(getSupportFragmentManager(), "");
			}
		});
		//click buttonCall
		ButtonCall = (Button) findViewById(R.id.button2);
		//get dphone from destination info
		dphone = destInfo.get("phone");
		ButtonCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dphone is read after this listener is created but before any click can run, so
				// the dialog always sees the stored phone value.
				cl = new CallAlertDialog(dname, dphone);
				cl.show(getSupportFragmentManager(), "");
			}
		});

		// settting up marker
		latitude = Double.parseDouble(destInfo.get("lat"));
		// The stored key is "long", and the value is kept as a Double so onDialogDone can put it
		// into the JSON payload as a number.
		longtitude = Double.parseDouble(destInfo.get("long"));
		//Google Map
		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapfragment)).getMap();
		mMap.stopAnimation();
		mMap.addMarker(new MarkerOptions()
		.position(new LatLng(latitude, longtitude))
		.title(dname));
		LatLng userDes = new LatLng(latitude, longtitude);
		// Starts a 2000 ms zoom to level 10 with no completion callback, right before moveCamera
		// jumps straight to the final zoom-12 view.
		mMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(userDes)      // Sets the center of the map to the destination
				.zoom(12)                // Sets the zoom
				.bearing(0)                // Sets the orientation of the camera to north
				.tilt(25)                   // Sets the tilt of the camera to 25 degrees
				.build();                   // Creates a CameraPosition from the builder
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		// Turning on the my-location layer needs a location permission granted to the app, or the
		// Maps API throws a SecurityException.
		mMap.setMyLocationEnabled(true);
	}

	// dialog 2
	void onDialogDone(){
		// Reads only the fields onCreate filled in, so it sends the destination that was shown,
		// not a fresh read from preferences.
		Log.d(TAG,"back to dialogdone");
		Log.d(TAG, "VehicleVin:" + VehicleVin + "Restaurant: " + dname);

		Date date = new Date();    
		long time = date.getTime();
		// The timestamp is the current time as epoch milliseconds, sent as a decimal string, not a
		// number.
		String ts = String.valueOf(time);

		JSONObject dest = new JSONObject();
		try {
			// org.json drops a key whose value is null, so a missing name or address is left out
			// of the payload instead of being sent as null.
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
		// The one destination is wrapped in an array under "dest", giving
		// {"dest":[{"nm":..,"addr":..,"long":..,"lat":..,"tp":"business","ts":..}]}.
		destjsonArray.put(dest);
		JSONObject destObj = new JSONObject();
		try {
			destObj.put("dest", destjsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"destObj: " + destObj.toString());
		mqcbh = LayoutGenerator.getMQTTHandler();
		// Sending needs both a live MQTT handler and a VIN; if either is missing the payload is
		// only logged and nothing is sent.
		if(mqcbh!= null && VehicleVin!=null){
			//Send data to VSB
			VSBRemoteOp opObj = new VSBRemoteOp(this, mqcbh, VehicleVin, ButtonSend, "sdv" ,"send destination");
			opObj.initiateSDV(destObj);

		}else{
			Log.d(TAG, "Connection error!");
		}
	}

}
