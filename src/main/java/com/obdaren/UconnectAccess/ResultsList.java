/*
 * Lists search results in a ListFragment whose rows show name, distance, address and a star
 * rating. The rows come from a static list shared by every instance; updateList refills it in
 * place from VehicleFinder and notifies the adapter. A row click first tells the host activity,
 * which must implement OnItemSelectedListener, and then opens ResultDetailSDV with that row's
 * fields as Intent extras. A custom ViewBinder turns the rating string into stars.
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
import android.widget.RatingBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * listfragment class showing search results to select from
 */
public class ResultsList extends ListFragment {
	
	//retreived data
	static List<HashMap<String, String>> resultsList = new ArrayList<HashMap<String,String>>();
	
	//interface for list fragment
	private OnItemSelectedListener listener;
	
	//listview and adapter
	static SimpleAdapter adapter;
	static SimpleAdapter adapterA;
	static Context _context;
	
	//constants
	private static final String TAG = "ResultsList";
	
	public interface OnItemSelectedListener {
		public void onResultSelected(HashMap<String,String> results);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The context is stored statically and both adapters are rebuilt on every view creation
		// over the same shared list.
		_context = inflater.getContext();
		
		String[] from = new String[] {"name", "distance","address", "rating"};	
		String[] fromA = new String[]{"name","distance","address"};
		//populate
		adapter = new SimpleAdapter(_context, resultsList, R.layout.results_list_item,from, 
				new int[] {R.id.name, R.id.distance, R.id.address, R.id.ratingBar1});
		
		adapterA = new SimpleAdapter(_context, resultsList, R.layout.address_results_item_row,fromA, 
				new int[] {R.id.name, R.id.distance, R.id.address});
		
		// Only the main adapter gets the binder and is set on the list; the rating column needs it
		// because SimpleAdapter cannot bind a string to a RatingBar.
		adapter.setViewBinder(new MyBinder());
		setListAdapter(adapter);
		
		// ListFragment's own onCreateView supplies the default list view; only the adapter set-up
		// above is added.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	//click to detail pages including action bar with map and detail description.
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {		
		super.onListItemClick(l, v, position, id); 
		// The host is told before the detail screen starts; listener is non-null only between
		// onAttach and onDetach.
		listener.onResultSelected(resultsList.get(position));
		// pass restaurant details to detail page
		Intent intent = new Intent(getActivity(), ResultDetailSDV.class);
		// Every row needs a "name", since toString on a missing value throws; the other extras may
		// be null, but ResultDetailSDV later parses rating, lat and long.
		intent.putExtra("name", resultsList.get(position).get("name").toString());
		intent.putExtra("address", resultsList.get(position).get("address"));
		intent.putExtra("rating", resultsList.get(position).get("rating"));
		intent.putExtra("distance", resultsList.get(position).get("distance"));
		intent.putExtra("lat",resultsList.get(position).get("lat"));
		intent.putExtra("long", resultsList.get(position).get("long"));
		intent.putExtra("phone",resultsList.get(position).get("phone"));
		startActivity(intent);
	}

	
	//interface listeners
	@Override	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
			// Attaching to a host that lacks the callback interface fails right away instead of at
			// the first click.
			if(activity instanceof OnItemSelectedListener) {
			listener = (OnItemSelectedListener) activity;
			} else {
					throw new ClassCastException(activity.toString()
							+ " must implemenet resultList.OnItemSelectedListener");
			}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	//update
	public static void updateList() {
		 // Clears and copies instead of swapping the list so both adapters see the new rows;
		 // onCreateView must have run first, or the static adapter is still null.
		 resultsList.clear();
		 List<HashMap<String,String>> newResultsList = VehicleFinder.getResultsList();
		 for(int i = 0; i<newResultsList.size(); i++) {
			 resultsList.add(newResultsList.get(i));
		 }
		 adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns true only for the rating bar, after parsing e.g. "4.0" into four stars; for all
	 * other views false lets SimpleAdapter set the text itself.
	 */
	class MyBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean bound = false;
			if(view.getId() == R.id.ratingBar1) {
					String stringval = (String) data;
					float ratingValue = Float.parseFloat(stringval);
					RatingBar RatingBar = (android.widget.RatingBar) view;
					RatingBar.setRating(ratingValue);
					bound = true;
			 } 	
			return bound;
		}
	}
	 
}
