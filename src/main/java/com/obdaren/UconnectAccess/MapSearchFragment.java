/*
 * Map fragment that places an inflated search layout above its map view inside a FrameLayout. Once
 * the activity exists, it looks up the autocomplete field, the image button and the map.
 */
package com.obdaren.UconnectAccess;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

public class MapSearchFragment extends SupportMapFragment {

    private static final String TAG = "SupportMapFragment";

    private AutoCompleteTextView autocomplete;
    private ImageButton imgbutton;
    

	View view;
	GoogleMap mapView;

	/**
	 * Attaches an empty arguments bundle to the new fragment.
	 */
	static MapSearchFragment newInstatnce(){

		MapSearchFragment mapsearchfragment = new MapSearchFragment();
		Bundle args = new Bundle();

		mapsearchfragment.setArguments(args);
		return mapsearchfragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		// Adds this layout on top of the map fragment's default view.
		FrameLayout mapLayout = new FrameLayout(getActivity());
		mapLayout.addView(super.onCreateView(inflater, container, savedInstanceState));
		// Passing mapLayout with attachToRoot false gives the overlay FrameLayout layout params,
		// and addView then attaches it after the map so it draws above.
		mapLayout.addView(inflater.inflate(R.layout.maplistsearchfragment, mapLayout, false));
		return mapLayout;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getView() returns the FrameLayout built in onCreateView, so ids from the overlay layout
		// resolve here.
		autocomplete = (AutoCompleteTextView)getView().findViewById(R.id.autocompletetx);
		imgbutton = (ImageButton)getView().findViewById(R.id.imgbutton);
		mapView = getMap();
	}

}
