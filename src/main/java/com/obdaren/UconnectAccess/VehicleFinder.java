/*
 * Shows a map of the user and their vehicle, and lets the user search nearby businesses,
 * addresses, contacts and past searches from one screen. onCreate reads the vehicle's make, model
 * and vin from the intent, starts GPS updates and subscribes over MQTT to the vehicle's location
 * topic. Those location payloads reach LocationChangeListener and then markvehicleicon. The list
 * fragments and the map share one screen area, and showButtonOption shows at most one of them by
 * index and tints the matching toolbar button. Async searches call back into processFinish or
 * sendInfo, which fill the static resultsList and resultsListA that the list fragments read, with
 * map markers kept in markerList in the same order. User and vehicle coordinates are held in
 * static fields shared by all these paths.
 */
package com.obdaren.UconnectAccess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.AddressSearch;
import com.obdaren.UconnectAccess.connection.ContactsListFragment;
import com.obdaren.UconnectAccess.connection.SD2VHistory;
import com.obdaren.UconnectAccess.connection.YelpSearch;
import com.obdaren.UconnectAccess.connection.YelpSearchN;
import com.obdaren.UconnectAccess.connection.YelpTaskParam;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.SerializeUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ibm.msg.android.Connections;
import com.ibm.msg.android.MqttCallbackHandler;
import com.evdaro.vsb.common.util.OpUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for each list fragment, both async search tasks, the car button,
 * map info windows and the map-type spinner.
 */
public class VehicleFinder extends FragmentActivity implements
InterestList.OnItemSelectedListener, ContactsListFragment.OnContactsInteractionListener, HistoryList.OnItemSelectedListener, 
ResultsList.OnItemSelectedListener, AddressResultsList.OnItemSelectedListener, AsyncResponse, View.OnClickListener, GoogleMap.OnInfoWindowClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Registered with the MQTT handler in subLocationUpdates and removed in onDestroy, so the same
	 * instance must be kept for removal to match.
	 */
	private LocationChangeListener locationChangeListener = new LocationChangeListener();
	/**
	 * Static, so any code in the process sees the handler most recently taken from
	 * LayoutGenerator.
	 */
	public static MqttCallbackHandler _mqcbh;
	LocationManager locationManager;
	LocationListener locationListener;
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Set by the two toolbar buttons: true sends submitted text to onInterestSelectedN, false
	 * sends it to onAddressSearch.
	 */
	boolean functionchoice = false;
	/**
	 * Read once in onCreate; later GPS changes are not picked up, and onInterestSelectedN and the
	 * vehicle updates depend on it.
	 */
	boolean gpsenable = false;
	private AutoCompleteTextView tv;
	/**
	 * Each button constant is an index into both frags and buttons, so changing one value or
	 * either array order breaks the pairing; DEFAULT_BUTTON selects the map, and ADDRESS_BUTTON
	 * selects the null slot.
	 */
	private static final int INTEREST_BUTTON = 0;
	private static final int SEARCH_BUTTON = 1;
	private static final int CONTACTS_BUTTON = 2;
	private static final int HISTORY_BUTTON = 3;
	private static final int DEFAULT_BUTTON = 4;
	private static final int RESULTS_BUTTON = 5;
	private static final int ADDRESS_BUTTON = 6;
	private ImageButton carbutton;
	private Spinner maptypeSpinner;
	private ImageView lmb;
	/**
	 * Background drawables of the four toolbar buttons, padded with nulls to the same length as
	 * frags so button ids index both arrays.
	 */
	Drawable[] buttons;
	/**
	 * Built in setUpMapIfNeeded, and showButtonOption dereferences it, so that method must run
	 * before any button handling.
	 */
	Fragment[] frags;
	private static SupportMapFragment mapFragment;
	private static ListFragment interestListFragment;
	private static ListFragment contactListFragment;
	private static ListFragment historyFragment; 
	private static ListFragment resultsListFragment; 
	private static ListFragment addressListFragment; 
	private GoogleMap mMap;
	/**
	 * Shared transaction field, replaced each time a show or hide is committed.
	 */
	static FragmentTransaction ft;
	static String temp;
	static Context _context = null;
	/**
	 * User position (dulat, dulng) and last vehicle position from MQTT (dvlat, dvlng); they are
	 * null until known and, being static, keep earlier values when a new instance starts.
	 */
	private static Double dulat;
	private static Double dulng;
	private static Double dvlat;
	private static Double dvlng;
	private boolean VEHICLE_FROM_SERVER  = false;
	/**
	 * Created once in markvehicleicon and then moved or hidden, never added again.
	 */
	private Marker vehicleMarker = null;
	/**
	 * Stored vehicle position from SD2VHistory, read with index 0 as latitude and index 1 as
	 * longitude.
	 */
	private ArrayList<Double> tempList = new ArrayList<Double>();
	/**
	 * Search markers in the same order as resultsList, so a marker's index finds its result row in
	 * onInfoWindowClick.
	 */
	List<Marker> markerList = new ArrayList<Marker>();
	static List<HashMap<String, String>> resultsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Threshold in miles, compared with the metre distance times 0.00062137.
	 */
	static final Double MAX_USER_TO_VEHICLE = 5.0;  
	String make;
	String model;
	String vin;
	/**
	 * Suggestions shown in the search field's dropdown.
	 */
	final String[] poi = { "Restaurants", "Bars", "Coffee/Tea", "Gas", "Drugstores",
			"Shopping", "Arts and Entertainment", "Sports", "Pets", "Religious Organizations"};
	/**
	 * Saved to shared preferences so other screens can read the selected vehicle.
	 */
	HashMap<String, String> carInfo = new HashMap<String, String>(); 
	final public static String TAG="VehicleFinder";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vehiclefinder);
		Log.d(TAG, "entering onCreate");
		_context = this;
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, poi);
		// The launching intent must carry extras holding make, model and vin.
		Bundle b = this.getIntent().getExtras();
		make = b.getString("make");
		model = b.getString("model");
		vin = b.getString("vin");
		carInfo.put("make", make);
		carInfo.put("model", model);
		carInfo.put("vin", vin);
		SharedPreferences carinfo  = getSharedPreferences("CVPPreference", 0);
		SerializeUtil.saveObjectToPref(carInfo, "sd2vinfo", carinfo);
		locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		// The GPS fix is preferred over the network fix; when both are null the static user
		// position keeps whatever value it already had.
		Location lastGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastGPSLocation != null) {
			dulat = lastGPSLocation.getLatitude(); dulng = lastGPSLocation.getLongitude();
		} else if (lastNetworkLocation != null) {
			dulat = lastNetworkLocation.getLatitude(); dulng = lastNetworkLocation.getLongitude();	
		}
		// Get last known location and get the last vehicle location from shared preference
		locationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
				Toast.makeText(_context, "Please turn on GPS location! ", Toast.LENGTH_LONG).show();

			}
			@Override
			public void onLocationChanged(Location location) {
				// Each GPS fix updates the shared user position and recenters the map on it.
				dulat = location.getLatitude(); dulng = location.getLongitude();
				centerMap(dulat, dulng, false);
			}
		};
		tempList = SD2VHistory.getVehicleLocation(_context);
		// Requests GPS fixes every 3000 ms with no minimum distance.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
		gpsenable= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER );
		// When online and a full vehicle position is stored, the map is built early so the stored
		// vehicle can be marked; markvehicleicon returns at once if the user position is still
		// unknown.
		if (isOnline()&&(!tempList.contains(null))) {
			Log.d(TAG, "get the previous location status from sharedpreference ");
			setUpMapIfNeeded();
			if (gpsenable) {markvehicleicon();}
		}
		// Subscription happens before the toolbar views are bound, so an MQTT payload may arrive
		// while they are still being set up.
		subLocationUpdates();
		// Called again because the earlier call is conditional; when mMap is already set it only
		// logs.
		setUpMapIfNeeded();
		carbutton = (ImageButton)findViewById(R.id.select_car);
		carbutton.setOnClickListener(this);
		maptypeSpinner = (Spinner)findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> spinneradapter = ArrayAdapter.createFromResource(this, R.array.layers_array, android.R.layout.simple_spinner_item);
		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		maptypeSpinner.setAdapter(spinneradapter);
		maptypeSpinner.setOnItemSelectedListener(this);

		// These listeners read tv and lmb, which are assigned further down, so they must not fire
		// before onCreate ends.
		ImageView sb = (ImageView)findViewById(R.id.searchButton);
		sb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				functionchoice = true;
				tv.setHint(R.string.poi_search_hint);
				tv.setVisibility(View.VISIBLE);
				lmb.setVisibility(View.INVISIBLE);
				carbutton.setVisibility(View.INVISIBLE);
				maptypeSpinner.setVisibility(View.INVISIBLE);
				showButtonOption(INTEREST_BUTTON);
			}
		});

		ImageView ab = (ImageView)findViewById(R.id.addressButton);
		ab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				functionchoice = false;
				tv.setVisibility(View.VISIBLE);
				lmb.setVisibility(View.INVISIBLE);
				carbutton.setVisibility(View.INVISIBLE);
				maptypeSpinner.setVisibility(View.INVISIBLE);
				// Empties the address list on screen before a new address search.
				resultsListA.clear();
				AddressResultsList.updateListA();
				showButtonOption(SEARCH_BUTTON);
				tv.setHint(R.string.address_search_hint);
				// Showing the keyboard is deferred 50 ms, until after tv has been made visible
				// above.
				tv.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager keyboard = (InputMethodManager)
								getSystemService(Context.INPUT_METHOD_SERVICE);
						keyboard.showSoftInput(tv, 0);
					}
				}, 50);
			}
		});


		tv = (AutoCompleteTextView) findViewById(R.id.searchText);
		tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter key or editor action id 6 submits; any other action falls through and
				// returns false, leaving the event to the widget.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == 6) ) {
					String searchtext = tv.getText().toString(); 
					InputMethodManager keyboard = (InputMethodManager)
							getSystemService(Context.INPUT_METHOD_SERVICE);
					// Toggles the soft keyboard shown when the field was opened.
					keyboard.toggleSoftInput(0, 0);	
					if (searchtext != null) {
						Log.d(TAG, "searchtext:" + searchtext);
						// functionchoice decides the route: business search or address search.
						if (functionchoice) {onInterestSelectedN(searchtext);}
						else {onAddressSearch(searchtext);}
						// Clears the field after the search has been started.
						tv.setText("");
					} else {
						Log.d(TAG, " Where is the search text? ");
					}
				}
				return false;
			}});
		// AutoCompleteTextView.setThreshold(int)
		// Specifies the minimum number of characters the user has to type in the
		// edit box before the drop down list is shown.
		tv.setAdapter(adapter);
		// Suggestions appear after one typed character.
		tv.setThreshold(1);

		lmb = (ImageView)findViewById(R.id.listOrMapButton);
		lmb.setVisibility(View.INVISIBLE);
		lmb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between map and results list; the icon then shows the other view, and
				// the car button and spinner appear only with the map.
				if (mapFragment.isVisible()){
					ft = getSupportFragmentManager().beginTransaction();
					ft.hide(mapFragment);
					ft.show(resultsListFragment);
					lmb.setImageResource(R.drawable.sd2c_map_icon);
					Log.d(TAG, "show list button");
					ft.commit();
					carbutton.setVisibility(View.INVISIBLE);
					maptypeSpinner.setVisibility(View.INVISIBLE);
				} else if (resultsListFragment.isVisible()) {
					ft = getSupportFragmentManager().beginTransaction();
					ft.hide(resultsListFragment);
					lmb.setImageResource(R.drawable.sd2c_list_icon);
					Log.d(TAG, "show map button");
					ft.show(mapFragment);
					ft.commit();
					carbutton.setVisibility(View.VISIBLE);
					maptypeSpinner.setVisibility(View.VISIBLE);
				}		
			}
		});


		ImageView cb = (ImageView)findViewById(R.id.contactsButton);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv.setVisibility(View.INVISIBLE);
				lmb.setVisibility(View.INVISIBLE);
				carbutton.setVisibility(View.INVISIBLE);
				maptypeSpinner.setVisibility(View.INVISIBLE);
				showButtonOption(CONTACTS_BUTTON);
			}
		});

		ImageView hb = (ImageView)findViewById(R.id.historyButton);
		hb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv.setVisibility(View.INVISIBLE);
				lmb.setVisibility(View.INVISIBLE);
				carbutton.setVisibility(View.INVISIBLE);
				maptypeSpinner.setVisibility(View.INVISIBLE);
				showButtonOption(HISTORY_BUTTON);
			}
		});
	}

	/**
	 * False when there is no active network or it is not connected.
	 */
	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "invoke onResume()");
		super.onResume();
		// Retries map setup when getMap returned null earlier; otherwise it only logs.
		setUpMapIfNeeded();
		ResultsList.updateList();
		// Re-requests GPS with a 10 m minimum distance, unlike the 0 m request made in onCreate.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, locationListener);
	}

	/**
	 * Caches the map and the five list fragments once, builds frags in button-index order, then
	 * shows the map; setUpMap runs only when the map object exists.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mapFragment = 
					((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			mMap = mapFragment.getMap();
			interestListFragment = (ListFragment)getSupportFragmentManager()
					.findFragmentById(R.id.interest_fragment);
			contactListFragment = (ListFragment)getSupportFragmentManager()
					.findFragmentById(R.id.contact_fragment);
			historyFragment = (ListFragment)getSupportFragmentManager()
					.findFragmentById(R.id.history_fragment);
			resultsListFragment = (ListFragment)getSupportFragmentManager()
					.findFragmentById(R.id.resultlist_fragment);
			addressListFragment = (ListFragment)getSupportFragmentManager()
					.findFragmentById(R.id.addresslist_fragment);
			// Order must match the button constants: interest 0, address 1, contact 2, history 3,
			// map 4, results 5, and a null slot at 6.
			Fragment[] fragments = {interestListFragment, 
					addressListFragment, 
					contactListFragment,
					historyFragment, 
					mapFragment,
					resultsListFragment,
					null};
			frags = fragments;
			showButtonOption(DEFAULT_BUTTON);
			if (mMap != null) {
				setUpMap();
			}
		} else {
			Log.d(TAG, "the map != null");
		}
	}

	/**
	 * Enables the my-location layer, centres on the user and reapplies the default view.
	 */
	private void setUpMap() {
		mMap.setMyLocationEnabled(true);
		centerMap(dulat, dulng, true);
		showButtonOption(DEFAULT_BUTTON);	
	}

	/**
	 * Does nothing when either coordinate is null or the map is not ready; otherwise it jumps the
	 * camera without animation to zoom 11, tilt 25 and bearing 0.
	 */
	private void centerMap (Double dlat, Double dlng, Boolean zoom) {
		if ((dlat!=null)&&(dlng!=null)) {
			Log.d(TAG, "centerMap: " + dlat.toString() + ", " + dlng.toString());
			if (mMap != null) {
				Log.d(TAG, "centerMap is centering: ");
				LatLng userPos = new LatLng(dlat, dlng);
				CameraPosition carCamera = new CameraPosition.Builder()
				.target(userPos)
				.bearing(0)
				.zoom(11)
				.tilt(25)
				.build();
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(carCamera));
			}
		}
	}

	/**
	 * Turns "locationStatus" events from the MQTT handler into vehicle-marker updates; every other
	 * property is logged and ignored.
	 */
	private class LocationChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getPropertyName().equals("locationStatus")) {
				String statusPayload = (String) event.getNewValue();					
				try {
					JSONObject response = new JSONObject(statusPayload);
					Log.d(TAG, "Location Status: " + response.toString(2));
					// Malformed JSON is caught and logged, and no update happens while offline or
					// when GPS was off in onCreate.
					if (isOnline()&&gpsenable) {
						updateVehicleIcon(response);
					}
				} catch (JSONException e) {					
					e.printStackTrace();
				}				
			} else {
				Log.d(TAG, "not show vehicle: " + event.getPropertyName().equals("locationStatus"));
			}
		}
	}

	/**
	 * Acts only when vin, lat and long are all present; lat and long are read as strings and
	 * parsed to doubles.
	 */
	private void updateVehicleIcon(JSONObject response) {
		if (response.has("vin") && response.has("lat") && response.has("long")) {
			try {
				dvlat = Double.valueOf(response.getString("lat"));
				dvlng = Double.valueOf(response.getString("long"));
			} catch (NumberFormatException e) {
				// none double data
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "get vehicle location dvlat" + dvlat + "dvlng" + dvlng);
			// The position is stored first because markvehicleicon reads it back from storage, not
			// from dvlat and dvlng.
			SD2VHistory.addVehicleLocation(_context, dvlat, dvlng);
			markvehicleicon();
		}
	}

	/**
	 * Shows the stored vehicle position as a marker when it is within MAX_USER_TO_VEHICLE miles of
	 * the user. Otherwise it alerts and hides the marker. It does nothing until dulat and dulng are
	 * set, because distanceBetween takes primitive doubles.
	 */
	private void markvehicleicon(){
		if ((dulat==null)||(dulng==null)) {return;}
		// get the last vehicle location from shared preference
		tempList = SD2VHistory.getVehicleLocation(_context);
		Log.d(TAG, "get from sharedpreference tempList: " + 
				tempList.toString() );
		Double vlat;
		Double vlng;
		vlat = dulat;
		vlng = dulng;
		// Each coordinate falls back separately to the user's own position when none is stored.
		if (tempList.get(0)!=null) {vlat = tempList.get(0);}
		if (tempList.get(1)!=null) {vlng = tempList.get(1);}
		// calculation the distance between user and vehicle
		float[] dist=new float[1];
		Location.distanceBetween(dulat, dulng, vlat, vlng, dist); 
		// The reverse-geocode of the vehicle's position blocks, so it runs off the UI thread and
		// then sets the marker snippet, which stays null when it finds nothing.
		final Double glat = vlat, glng = vlng;
		new Thread(new Runnable() {
			public void run() {
				final String temp = addressquery (glat, glng);
				runOnUiThread(new Runnable() {
					public void run() {
						if (vehicleMarker != null) {vehicleMarker.setSnippet(temp);}
					}
				});
			}
		}).start();
		// Metres to miles, rounded to one decimal: 3000 m gives 1.86411 mi, round(18.6411) is 19,
		// so the title reads 1.9 mi.
		double distfromvehicle = dist[0]*0.00062137;
		double distN = Math.round(distfromvehicle*10.0)/10.0;
		if (dist[0]*0.00062137<MAX_USER_TO_VEHICLE) {
			Log.d(TAG, "put a marker ");
			LatLng carPos = new LatLng(vlat, vlng);
			if (vehicleMarker == null) {
				// The title, including the distance, is set only when the marker is created; later
				// calls just move it.
				vehicleMarker = mMap.addMarker(new MarkerOptions().position(carPos)
						.title(" " + make + " " + model + " ( " + distN +" mi away )")
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_marker)));
			} else {vehicleMarker.setPosition(carPos);}
			vehicleMarker.setVisible(true);		
		} else {
			// For example, 10000 m gives 6.2137 mi, which is past the 5.0 limit, so the user is
			// alerted and the marker is hidden.
			LoginUtil.alertbox("Vehicle Out of Range", "Vehicle is more than 5 miles away ", _context);
			Log.d(TAG, "Vehicle Out of Range");
			if (vehicleMarker != null) {vehicleMarker.setVisible(false);}
		}		
	}

	/**
	 * Takes the shared MQTT handler, registers for location events, and subscribes the client
	 * stored under "clientHandle" to this vin's location topic at QoS 2, the MQTT exactly-once
	 * level.
	 */
	private void subLocationUpdates() {
		int qos = 2;
		_mqcbh = LayoutGenerator.getMQTTHandler();
		Log.d(TAG, "update vehicle location");
		_mqcbh.registerChangeListener(locationChangeListener);
		/* Subcribe the clientHandle for this client to the topic for the vhe */
		String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");
		try {
			Connections.getInstance()
			.getConnection(clientHandle).getClient()
			.subscribe(OpUtil.getVSBLocationTopic(_context, vin), qos);

			Log.d(TAG, "Success to subscribe for status with the handle "
					);
		} catch (MqttSecurityException e) {
			Log.e(getClass().getCanonicalName(),
					"Failed to subscribe for status with the handle "
							+ clientHandle, e);
		} catch (MqttException e) {
			Log.e(getClass().getCanonicalName(),
					"Failed to subscribe for status with the handle "
							+ clientHandle, e);
		}
	}

	/**
	 * Undoes onCreate's registrations: the MQTT listener, the topic subscription and the GPS
	 * updates.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "vehicleFinder.onDestroy ");
		super.onDestroy();
		_mqcbh.removeChangeListener(locationChangeListener);
		String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");

		try {
			Connections.getInstance()
			.getConnection(clientHandle)
			.getClient()
			.unsubscribe(OpUtil.getVSBLocationTopic(_context, vin));
		} catch (MqttException e) {
			e.printStackTrace();
		}
		locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Hides every non-null fragment except the chosen index, shows the chosen one if non-null,
	 * then tints the matching button and clears the tint on the rest. For example, id 3 shows the
	 * history list and tints the history button. On the first call, while buttons is null, it only
	 * builds the drawable array and applies no tint.
	 */
	private void showButtonOption(int button_id) {
		ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < frags.length; i++) {
			if (frags[i] != null && i != button_id) {
				ft.hide(frags[i]);
			}
		}
		if (frags[button_id] != null) {
			ft.show(frags[button_id]);
		}
		ft.commit();
		if (buttons != null) {
			// Multiplying by black and adding white turns the button background fully white.
			ColorFilter filter = new LightingColorFilter(Color.BLACK, Color.WHITE);
			if (buttons[button_id] != null) {
				buttons[button_id].setColorFilter(filter);
			}
			Log.d(TAG, "button_id:" + button_id);
			for (int j = 0; j < buttons.length; j++) {
				if (buttons[j] != null && j != button_id) {
					buttons[j].clearColorFilter();
				}
			}
		} else {
			buttons = new Drawable[] {	findViewById(R.id.searchButton).getBackground(), 
					findViewById(R.id.addressButton).getBackground(),
					findViewById(R.id.contactsButton).getBackground(), 
					findViewById(R.id.historyButton).getBackground(),
					null, null, null};
		}
	}

	/**
	 * Clear existing markers
	 */
	public void clearMarkers() {
		// Removes only search markers; vehicleMarker is not in markerList, so it stays on the map.
		for (int i = 0; i < markerList.size(); i++) {
			markerList.get(i).remove();
		}
		markerList.clear();
		// Clears the static list the results fragment reads, keeping it aligned with markerList.
		resultsList.clear();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Builds the button drawables if showButtonOption has not built them yet, since both need
		// them in the same order.
		if (buttons == null) {
			buttons = new Drawable[] { 	findViewById(R.id.searchButton).getBackground(), 
					findViewById(R.id.addressButton).getBackground(),
					findViewById(R.id.contactsButton).getBackground(), 
					findViewById(R.id.historyButton).getBackground(),
					null, null, null};
		}
	}

	/**
	 * The checks run in order: network, GPS (as read in onCreate) with a known user position, then
	 * a non-empty term. Results arrive later in processFinish.
	 */
	@Override
	public void onInterestSelectedN(String term) {
		if (isOnline()) {
			if (gpsenable && (dulat!=null) && (dulng!=null)) {
				if ((term!=null) && (term.length()>0)) {
					// Old markers and rows are cleared before the async search, so processFinish
					// starts from empty parallel lists.
					clearMarkers();
					ResultsList.updateList();
					showButtonOption(DEFAULT_BUTTON);
					carbutton.setVisibility(View.VISIBLE);
					maptypeSpinner.setVisibility(View.VISIBLE);
					// The term is recorded in both history stores, tagged with its source, before
					// searching.
					SD2VHistory.add(_context, term);
					SD2VHistory.addN(_context, term, "InterestSelected");
					HistoryList.updateHistoryList();
					YelpTaskParam params = new YelpTaskParam(term, dulat, dulng);
					YelpSearchN yelpSearchN = new YelpSearchN(_context, this);
					// The task calls back processFinish with the raw JSON string.
					yelpSearchN.execute(params);
					lmb.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(_context, "Please enter the search term!", Toast.LENGTH_LONG).show();
				}
			} else{Toast.makeText(_context, "Please turn on your GPS service! ", Toast.LENGTH_LONG).show();;}
		} else{Toast.makeText(_context, "Network service is not Available! ", Toast.LENGTH_LONG).show();;}
	}

	@Override
	public void onAddressSearch(String term) {
		if (isOnline()) {
			if ((term!=null) && (term.length()>0)) {
				// Stale address rows are cleared and the address list is shown while AddressSearch
				// runs; its result comes back through sendInfo.
				resultsListA.clear();
				showButtonOption(SEARCH_BUTTON);
				SD2VHistory.add(_context, term);
				SD2VHistory.addN(_context, term, "AddressSearch");
				HistoryList.updateHistoryList();
				
				AddressSearch asearch = new AddressSearch(_context, this);
				asearch.execute(term);
			} else {
				Toast.makeText(_context, "Please enter the search term!", Toast.LENGTH_LONG).show();
			}
		} else{Toast.makeText(_context, "Network service is not Available! ", Toast.LENGTH_LONG).show();;}
		
	}
	
	@SuppressWarnings("static-access")
	@Override
	public void onInterestSelected(String term) {
		if ((term!=null) && (term.length()>0)) {
			clearMarkers();
			showButtonOption(DEFAULT_BUTTON);
			SD2VHistory.add(_context, term);
			HistoryList.updateHistoryList();
			YelpSearch yelp = new YelpSearch();
			String response = yelp.search(term, dulat, dulng);
			// Parse the response
			JSONObject yelpJSON;
			try {
				yelpJSON = new JSONObject(response);
				if (yelpJSON.has("businesses")) {
					JSONArray yelpBus = yelpJSON.getJSONArray("businesses");
					if (yelpBus != null) {
						int numBus = yelpBus.length();
						for (int i = 0; i < numBus; i++) {
							String name = yelpBus.getJSONObject(i).getString("name");
							Double distance = yelpBus.getJSONObject(i).getDouble("distance");
							Double rating = yelpBus.getJSONObject(i).getDouble("rating");
							if (yelpBus.getJSONObject(i).has("location")) {
								// get coordination from yelp result
								JSONObject loc = yelpBus.getJSONObject(i).getJSONObject("location");
								JSONArray da = loc.getJSONArray("display_address");		
								Log.d("mapdata", "da: " + da.toString(1));
								JSONObject coord = loc.getJSONObject("coordinate");
								Double dylat = coord.getDouble("latitude");
								Double dylng = coord.getDouble("longitude");
								LatLng busPos = new LatLng(dylat, dylng);
								// add a marker for each place found.
								String subTitle = 
										(da.length()>0 ? (String) da.get(0) : "") + 
										(da.length()>1 ? ", " + (String) da.get(1) : "");
								// A marker and a result row are added together, so both lists keep
								// the same index.
								markerList.add(mMap.addMarker(new MarkerOptions().position(busPos).title(name).snippet(subTitle)));
								HashMap<String, String> hm = new HashMap<String,String>();
								hm.put("name", name);
								hm.put("address", subTitle);
								// Distance is taken as metres and shown in miles: 1609 gives
								// 0.99978, formatted as "1.00 mi"; a rating of 4.5 becomes "4.50".
								hm.put("distance", String.format("%.2f", distance*0.00062137) + " mi");
								hm.put("rating", String.format("%.2f", rating));
								hm.put("lat", String.valueOf(dylat));
								hm.put("long", String.valueOf(dylng));
								resultsList.add(hm);
								// Refreshes the results fragment after each added row.
								ResultsList.updateList();
							}
						}						
					} 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}

	@Override
	public void onHistorySelected(String term) {
		clearMarkers();
		showButtonOption(DEFAULT_BUTTON);
		YelpSearch yelp = new YelpSearch();
		String response = yelp.search(term, dulat, dulng);
		// Parse the response
		JSONObject yelpJSON;
		try {
			yelpJSON = new JSONObject(response);
			if (yelpJSON.has("businesses")) {
				JSONArray yelpBus = yelpJSON.getJSONArray("businesses");
				if (yelpBus != null) {
					int numBus = yelpBus.length();
					for (int i = 0; i < numBus; i++) {
						String name = yelpBus.getJSONObject(i).getString("name");
						Double distance = yelpBus.getJSONObject(i).getDouble("distance");
						Double rating = yelpBus.getJSONObject(i).getDouble("rating");
						if (yelpBus.getJSONObject(i).has("location")) {
							JSONObject loc = yelpBus.getJSONObject(i).getJSONObject("location");
							JSONArray da = loc.getJSONArray("display_address");
							Log.d( TAG, "mapdata:  da: " + da.toString(1));
							JSONObject coord = loc.getJSONObject("coordinate");
							Double dylat = coord.getDouble("latitude");
							Double dylng = coord.getDouble("longitude");
							LatLng busPos = new LatLng(dylat, dylng);
							// add a marker for each place found.
							String subTitle = 
									(da.length()>0 ? (String) da.get(0) : "") + 
									(da.length()>1 ? ", " + (String) da.get(1) : "");
							markerList.add(mMap.addMarker(new MarkerOptions().position(busPos).title(name).snippet(subTitle)));
							HashMap<String, String> hm = new HashMap<String,String>();
							hm.put("name", name);
							hm.put("address", subTitle);
							hm.put("distance", String.format("%.2f", distance*0.00062137) + " mi");
							hm.put("rating", String.format("%.2f", rating));
							hm.put("lat", String.valueOf(dylat));
							hm.put("long", String.valueOf(dylng));
							resultsList.add(hm);
							ResultsList.updateList();
						}
					}					
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResultSelected(HashMap<String, String> item) {}
	/**
	 * Address-search rows, filled by sendInfo and read by AddressResultsList through
	 * getResultsListA.
	 */
	static List<HashMap<String, String>> resultsListA = new ArrayList<HashMap<String, String>>();

	/**
	 * Returns the live static list itself, so callers see later changes.
	 */
	public static List<HashMap<String, String>> getResultsList() {
		return resultsList;
	}

	public static List<HashMap<String, String>> getResultsListA() {
		return resultsListA;
	}

	/**
	 * Receives the business-search JSON, makes the field and list toggle visible, then adds one
	 * marker and one row per business that has a location. A business without name, distance,
	 * rating or phone throws, and the loop stops there; entries already added remain.
	 */
	@Override
	public void processFinish(String result) {		
		tv.setVisibility(View.VISIBLE);
		lmb.setVisibility(View.VISIBLE);
		try {
			JSONObject yelpJSON = new JSONObject(result);
			if (yelpJSON.has("businesses")) {
				JSONArray yelpBus = yelpJSON.getJSONArray("businesses");
				if (yelpBus != null) {
					int numBus = yelpBus.length();
					for (int i = 0; i < numBus; i++) {
						String name = yelpBus.getJSONObject(i).getString("name");
						Double distance = yelpBus.getJSONObject(i).getDouble("distance");
						Double rating = yelpBus.getJSONObject(i).getDouble("rating");
						String phone = yelpBus.getJSONObject(i).getString("phone");
						if (yelpBus.getJSONObject(i).has("location")) {
							// get coordination from yelp result
							JSONObject loc = yelpBus.getJSONObject(i).getJSONObject("location");
							JSONArray da = loc.getJSONArray("display_address");
							JSONObject coord = loc.getJSONObject("coordinate");
							Double dylat = coord.getDouble("latitude");
							Double dylng = coord.getDouble("longitude");
							LatLng busPos = new LatLng(dylat, dylng);
							// add a marker for each place found.
							String subTitle = 
									(da.length()>0 ? (String) da.get(0) : "") + 
									(da.length()>1 ? ", " + (String) da.get(1) : "");
							markerList.add(mMap.addMarker(new MarkerOptions().position(busPos).title(name).snippet(subTitle)));
							// Set on the first result, so info-window taps reach onInfoWindowClick
							// only once a search has placed a marker.
							mMap.setOnInfoWindowClickListener(this);
							HashMap<String, String> hm = new HashMap<String,String>();
							hm.put("name", name);
							hm.put("phone", phone);
							hm.put("address", subTitle);
							hm.put("distance", String.format("%.2f", distance*0.00062137) + " mi");
							hm.put("rating", String.format("%.2f", rating));
							hm.put("lat", String.valueOf(dylat));
							hm.put("long", String.valueOf(dylng));
							resultsList.add(hm);
							ResultsList.updateList();
						}
					}					
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

	@Override
	public void sendInfo(String result) {
		tv.setVisibility(View.VISIBLE);
		lmb.setVisibility(View.INVISIBLE);
		try {
			JSONObject placeAPIJSON = new JSONObject(result);
			if (placeAPIJSON.has("results")) {
				JSONArray placeBus = placeAPIJSON.getJSONArray("results");
				if (placeBus != null) {
					int numBus = placeBus.length();
					for (int i = 0; i < numBus; i++) {
						String name = placeBus.getJSONObject(i).getString("name");
						String address = placeBus.getJSONObject(i).getString("formatted_address");
						if (placeBus.getJSONObject(i).has("geometry")) {
							JSONObject loc = placeBus.getJSONObject(i).getJSONObject("geometry");
							JSONObject coord = loc.getJSONObject("location");
							Double dylat = coord.getDouble("lat");
							Double dylng = coord.getDouble("lng");
							LatLng busPos = new LatLng(dylat, dylng);
							HashMap<String, String> hm = new HashMap<String,String>();
							hm.put("name", name);
							hm.put("address", address);
							hm.put("lat", String.valueOf(dylat));
							hm.put("long", String.valueOf(dylng));
							resultsListA.add(hm);
							AddressResultsList.updateListA();
						}
					}					
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reverse-geocodes a position into a street address and blocks on the network, so callers must
	 * run it off the UI thread, as markvehicleicon does. For example, 42.5 and -83.1 become
	 * "latlng=42.5,-83.1". It returns null when the request or parse fails or the reply has no
	 * results.
	 */
	private String addressquery(Double dulat, Double dulng) {
		String address = null;
		InputStream is = null;
		StringBuilder builder = null; 
		String body = Config.local("https://maps.googleapis.com/maps/api/geocode/json?");
		String query = "latlng=" + dulat + "," + dulng + 
				"&sensor=false&result_type=street_address&key=" + AddressSearch.getAPIkey();
		try {
			builder = new StringBuilder(); 
			URL url = new URL(body + query);
			HttpURLConnection httprequest = (HttpURLConnection)url.openConnection();
			// Start the query
			httprequest.setReadTimeout(10000 /* milliseconds */);
			httprequest.setConnectTimeout(15000 /* milliseconds */);
			httprequest.setRequestMethod("GET");
			httprequest.setDoInput(true);
			httprequest.connect();
			int responsecode = httprequest.getResponseCode();
			Log.d(TAG, "The response is: " + responsecode);
			// Only an HTTP 200 reply is read; any other code leaves the body empty, and parsing
			// then fails.
			if (responsecode == 200) {
				is = httprequest.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = reader.readLine()) != null) builder.append(line);
			} else Log.e(TAG, "Failed to download file");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Create a JSON object from the result 
		try {
			JSONObject GeoAPIJSON = new JSONObject(builder.toString());
			if (GeoAPIJSON.has("results")) {
				JSONArray geoBus = GeoAPIJSON.getJSONArray("results");
				if (geoBus != null) {
					int numBus = geoBus.length();
					for (int i = 0; i < numBus; i++) {
						// Each pass overwrites address, so the last result's formatted_address is
						// returned.
						address = geoBus.getJSONObject(i).getString("formatted_address");
					}
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}return address;
	}

	@Override
	public void onClick(View v) {
		// Ensures mMap is set before the camera is moved.
		setUpMapIfNeeded();
        tempList = SD2VHistory.getVehicleLocation(_context);
        Log.d(TAG, "get from sharedpreference tempList: " + tempList.toString());
        Double vlat;
        Double vlng;
        vlat = dulat;
        vlng = dulng;
        if (tempList.get(0)!=null) {vlat = tempList.get(0);}
        if (tempList.get(1)!=null) {vlng = tempList.get(1);}
        if ((vlat != null)&&(vlng != null)) {
        	LatLng carPos = new LatLng(vlat, vlng);
        	mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(carPos, 12));
        } else {Toast.makeText(_context, "No Vehicle Location! ", Toast.LENGTH_LONG).show();;}
	}

	/**
	 * Opens the detail screen for a tapped search marker, the entry of resultsList at the marker's
	 * place in markerList, after saving that entry under "sd2vdestinfo".
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		int temp = markerList.indexOf(marker);
		Log.d(TAG, "temp:" +  temp + "resultsList: " + resultsList.size());
		// Markers that are not search results (the vehicle) are logged and ignored.
		if (temp >= 0 && temp < resultsList.size()) {
			HashMap<String, String> getmarkerinfo = resultsList.get(temp);
			Log.d( TAG, "number: " + temp + "getmarkerinfo: " +  getmarkerinfo.toString());
			SharedPreferences pref  = getSharedPreferences("CVPPreference", 0);
			SerializeUtil.saveObjectToPref(getmarkerinfo, "sd2vdestinfo", pref);
			Intent intent = new Intent(this, MarkerDetailSDV.class);
			startActivity(intent);
		} else {
			Log.d(TAG, "wrong index! ");
		}
	}

	/**
	 * Matches the spinner text against string resources; unmatched names are logged and leave the
	 * map type unchanged.
	 */
	private void setLayer(String layerName) {
		if (layerName.equals(getString(R.string.normal)))
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		else if (layerName.equals(getString(R.string.hybrid)))
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		else if (layerName.equals(getString(R.string.satellite)))
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		else {
			Log.i("LDA", "Error setting layer with name " + layerName);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		setLayer((String)parent.getItemAtPosition(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	@Override
	public boolean onSearchRequested() {	
		return false;
	}	
	@Override
	public void onSelectionCleared() {}
	/**
	 * Geocodes the contact's address to one match, measures it from the user, and opens
	 * AddressDetailSDV with name, address, distance and coordinates. It shows a toast when the
	 * geocoder or network is missing or nothing is found.
	 */
	@Override
	public void onContactSelected(Uri contactUri, String name, String address) {
		boolean isAvailable = Geocoder.isPresent();
		boolean isOnline = isOnline();
		Log.d(TAG, "contact clicked : " + name + " " + address + " Geocoder.isPresent() = " + isAvailable);
		Geocoder geocoder;
		if ( isAvailable && isOnline) {
			try {
				geocoder = new Geocoder(this);
				List<Address> foundGeocode = geocoder.getFromLocationName(address, 1);
				if (foundGeocode != null && !foundGeocode.isEmpty()
						&& foundGeocode.get(0).hasLatitude() && foundGeocode.get(0).hasLongitude()) {
					Double dclat = foundGeocode.get(0).getLatitude();
					Double dclng = foundGeocode.get(0).getLongitude();
					float[] dist=new float[1];
					// Without the user's position the distance is unknown, and the detail shows none.
					boolean located = (dulat!=null)&&(dulng!=null);
					if (located) {Location.distanceBetween(dulat, dulng, dclat, dclng, dist);}
					// Rounded to one decimal, then printed with two: 2414 m gives 1.49999 mi,
					// which rounds to 1.5 and appears as "1.50 mi".
					double distfromvehicle = dist[0]*0.00062137;
					double distN = Math.round(distfromvehicle*10.0)/10.0;
					Intent intent = new Intent(this, AddressDetailSDV.class);
					intent.putExtra("flag", "contactlist");
					intent.putExtra("name", name);
					intent.putExtra("address", address);
					intent.putExtra("distance", located ? String.format("%.2f", distN) + " mi" : null);
					intent.putExtra("lat", foundGeocode.get(0).getLatitude());
					intent.putExtra("long", foundGeocode.get(0).getLongitude());
					startActivity(intent);				
				} else {
					Toast.makeText(_context, "poor signal, no service available!", Toast.LENGTH_LONG).show();
				}
			} catch (IOException e) {
				Log.d(TAG, "poor signal, no service available!" );
				e.printStackTrace();
			}
		} else {
			Toast.makeText(_context, "poor signal, no service available!", Toast.LENGTH_LONG).show();								  			        
		}
	}

}
