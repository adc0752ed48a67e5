/*
 * Shows one destination's name, address and distance from intent extras, marks its coordinates on
 * a map, and reads the vehicle's make, model and VIN from a serialized map in shared preferences.
 * The send button opens an SDVAlertDialog. onDialogDone then wraps the destination in JSON of the
 * form {"dest":[{nm, addr, long, lat, tp, ts}]} and hands it to VSBRemoteOp over the MQTT handler
 * taken from LayoutGenerator. The fields filled in onCreate are the data onDialogDone later sends.
 */
package com.obdaren.UconnectAccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

/**
 * This activity shows the details of an address result and
 * sends it to the vehicle as a destination
 */
public class AddressDetailSDV extends ActionBarActivity {

	public static final String TAG = "AddressDetailSDV";
	
	/**
	 * Reassigned from LayoutGenerator on every onDialogDone call, and shared by all instances
	 * because it is static.
	 */
	public static MqttCallbackHandler mqcbh;
	
	private static final LatLng US = new LatLng(38.8833, 77.0167);
	
	private GoogleMap mMap;
	private TextView NameTV;
	private TextView AddressTV;
	private TextView DistanceTV;
	private Button ButtonSend;
	
	private String dname;
	private String daddress;
	private String flag;
	private Double longtitude;
	private Double latitude;
	private String VehicleVin;
	private String VehicleModel;
	private String VehicleMake;
	
	private SDVAlertDialog dl;
	HashMap<String, String> carInfo = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		// Initialize layout
		setContentView(R.layout.address_list_items_detail);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.customactionbar);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		flag = getIntent().getStringExtra("flag");
		
		// Retrieve vehicle information from SharedPref
		SharedPreferences carinfo = getSharedPreferences(
				"CVPPreference", Context.MODE_PRIVATE);
		carInfo = (HashMap<String, String>) SerializeUtil.getSerializePref(
				"sd2vinfo", carinfo);
		// When no map comes back, an empty one keeps the get calls below from failing; make, model
		// and VIN then stay null, and onDialogDone only logs a connection error.
		if (carInfo == null) carInfo = new HashMap<String, String>();
		Log.d(TAG, "carInfo: " + carInfo.toString());
		VehicleModel = carInfo.get("model");
		VehicleMake = carInfo.get("make");
		VehicleVin = carInfo.get("vin");
		
		// Setup info to display
		dname = getIntent().getStringExtra("name");
		NameTV = (TextView) findViewById(R.id.name);
		NameTV.setText(dname);
		daddress = getIntent().getStringExtra("address");
		AddressTV = (TextView) findViewById(R.id.address);
		AddressTV.setText(daddress);
		String ddistance = getIntent().getStringExtra("distance");
		DistanceTV = (TextView) findViewById(R.id.distance);
		DistanceTV.setText(ddistance);
		
		// Prompt dialog when send button is pressed
		ButtonSend = (Button) findViewById(R.id.button1);
		ButtonSend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dl = new SDVAlertDialog(VehicleMake, VehicleModel, dname, TAG);
				dl.show(getSupportFragmentManager(), "");
			}
			
		});
		
		if(flag.equals("addresslist")){
			// Coordinates from the address list arrive as strings; convert to double
			latitude = Double.parseDouble(getIntent().getStringExtra("lat"));
			// Missing or non-numeric text for either coordinate makes parseDouble throw.
			longtitude = Double.parseDouble(getIntent().getStringExtra("long"));
		}
		else{
			// Callers that pass doubles get 0 for a missing coordinate.
			latitude = getIntent().getDoubleExtra("lat",0);
			longtitude = getIntent().getDoubleExtra("long",0);
		}

	    mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapfragment)).getMap(); 
	    mMap.stopAnimation();
		// Mark the destination and center the camera on it
		mMap.addMarker(new MarkerOptions().position(new LatLng(latitude,longtitude))
				.title(dname));
		LatLng userDes = new LatLng(latitude,longtitude);
		mMap.animateCamera(CameraUpdateFactory.zoomIn());
		mMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000,null);
		// After the two animated zoom requests, this sets the final view: centered on the
		// destination at zoom 12, facing north and tilted 25 degrees.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(userDes).zoom(12).bearing(0).tilt(25).build();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		mMap.setMyLocationEnabled(true);

	}
	
	void onDialogDone() {
		Log.d(TAG,"back to dialogdone");
		Log.d(TAG,"VehicleVin:"+VehicleVin+"Restaurant: "+dname);
		
		// The timestamp is the current time in milliseconds since the epoch, sent as a string.
		Date d = new Date();
		long t = d.getTime();
		String ts = String.valueOf(t);
		JSONObject dest = new JSONObject();
		try {
			dest.put("nm", dname);
			dest.put("addr", daddress);
			dest.put("long", longtitude);
			dest.put("lat", latitude);
			dest.put("tp", "business");
			dest.put("ts",ts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray destjsonArray = new JSONArray();
		destjsonArray.put(dest);
		JSONObject destObj = new JSONObject();
		try {
			destObj.put("dest", destjsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"destObj: "+destObj.toString());
		mqcbh = LayoutGenerator.getMQTTHandler();
		// Sending needs both an MQTT handler and a VIN; otherwise only a log line is written and
		// nothing is sent.
		if(mqcbh!=null && VehicleVin!=null){
			VSBRemoteOp opObj = new VSBRemoteOp(AddressDetailSDV.this, mqcbh, VehicleVin, ButtonSend, "sdv", "send destination");
			opObj.initiateSDV(destObj);
		}
		else{
			Log.d(TAG,"Connection error!");
		}

	}
}
