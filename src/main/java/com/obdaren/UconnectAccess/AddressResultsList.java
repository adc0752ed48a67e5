/*
 * Lists address search results held in a static list shared by every instance, bound to the row
 * fields name, distance and address through a static SimpleAdapter. updateListA refills that list
 * from VehicleFinder and refreshes the adapter, so it needs onCreateView to have run first, since
 * adapterA is only assigned there. A row click informs the host activity and opens
 * AddressDetailSDV with that row's values.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment displays the list of address search results
 */
public class AddressResultsList extends ListFragment {

	private static final String TAG = "AddressResultsList";
	static Context _context;
	private OnItemSelectedListener listener;
	static SimpleAdapter adapterA;
	static List<HashMap<String,String>> resultsList = 
			new ArrayList<HashMap<String,String>>();

	public interface OnItemSelectedListener{
		public void onResultSelected(HashMap<String,String> result);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		_context = inflater.getContext();
		String[] fromA = {"name","distance","address"};
		adapterA = new SimpleAdapter(_context,resultsList,
				R.layout.address_results_item_row, fromA,
				new int[]{R.id.name, R.id.distance,R.id.address});
		setListAdapter(adapterA);

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Click on address search result item row and open AddressDetailSDV to display info
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Uses the host set in onAttach; listener is null again after onDetach.
		listener.onResultSelected(resultsList.get(position));
		
		Intent intent = new Intent(getActivity(), AddressDetailSDV.class);
		// The flag tells AddressDetailSDV that lat and long arrive as strings, which matches the
		// string values in each row map.
		intent.putExtra("flag", "addresslist");
		intent.putExtra("name", resultsList.get(position).get("name").toString());
		intent.putExtra("address", resultsList.get(position).get("address"));
		intent.putExtra("distance", resultsList.get(position).get("distance"));
		intent.putExtra("lat", resultsList.get(position).get("lat"));
		intent.putExtra("long", resultsList.get(position).get("long"));
		startActivity(intent);

	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Attachment fails at once when the host activity does not implement the callback.
		if(!(activity instanceof OnItemSelectedListener)){
			throw new ClassCastException(activity.toString()
					+ " must implemenet resultList.OnItemSelectedListener");
		}
		listener = (OnItemSelectedListener) activity;
	}

	@Override
	public void onDetach(){
		super.onDetach();
		listener = null;
	}
	
	/**
	 * Update list view with most recent search output
	 */
	public static void updateListA(){

		// The list is cleared and refilled in place rather than replaced, because the adapter
		// holds a reference to this same list object.
		resultsList.clear();
		List<HashMap<String,String>> newResultsList = VehicleFinder.getResultsListA();
		for(int i=0;i<newResultsList.size();i++)
			resultsList.add(newResultsList.get(i));

		adapterA.notifyDataSetChanged();
	}

}
