/*
 * Inflates the map-list search layout and keeps references to its list view, auto-complete text
 * box and image button; no data or listeners are attached.
 */
package com.obdaren.UconnectAccess;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;

public class ResultsListFragment extends Fragment {
	private ImageButton imgbutton;
	private ListView listview;
	View convertview;
	private AutoCompleteTextView autocomplete;
	
	private static final String TAG = "ResultsListFragment";
	
	Context context;
	
	/**
	 * Factory that attaches an empty argument bundle, so the fragment can be recreated by the
	 * framework with its arguments intact.
	 */
	static ResultsListFragment newInstatnce() {
		ResultsListFragment resultslistfragment = new ResultsListFragment();
		Bundle args = new Bundle();
		resultslistfragment.setArguments(args);
		return resultslistfragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		convertview = inflater.inflate(R.layout.maplistsearchfragment,container,false);
		listview = (ListView) convertview.findViewById(R.id.lsview);
		autocomplete = (AutoCompleteTextView) convertview.findViewById(R.id.autocompletetx);
		imgbutton = (ImageButton) convertview.findViewById(R.id.imgbutton);
	
		return convertview;
		
	}
}
