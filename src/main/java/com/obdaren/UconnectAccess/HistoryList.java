/*
 * Lists history entries from SD2VHistory in reverse of the map's iteration order, picks each row's
 * icon from the entry's category, and forwards taps to the host activity. Entries live in static
 * key and value lists that the adapter reads. updateHistoryList refills those same lists and
 * notifies the adapter, so it works only after onCreateView has run. onAttach checks that the host
 * implements OnItemSelectedListener.
 */
package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaren.UconnectAccess.connection.SD2VHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class HistoryList extends ListFragment {
	private OnItemSelectedListener listener;
	public static final String TAG="HistoryList";
	static MySimpleArrayAdapter myadapter;

	/**
	 * Static fields let updateHistoryList reach the data without an instance; they hold the data
	 * and context of the most recently created view.
	 */
	static LinkedHashMap<String, String> historyListN;

	static ArrayList<String> keyList;

	static ArrayList<String> valueList;

	static Context _context;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_context = inflater.getContext();

		historyListN = SD2VHistory.getN(_context);
		// Keys are the row texts and values are their categories; both lists are reversed so each
		// pair stays at the same index.
		keyList = new ArrayList<String>(historyListN.keySet());
		valueList = new ArrayList<String>(historyListN.values());
		Collections.reverse(keyList);
		Collections.reverse(valueList);
		myadapter = new MySimpleArrayAdapter(_context, keyList, valueList);
		setListAdapter(myadapter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Only an exact value of 'InterestSelected' routes the key to onInterestSelectedN; any
		// other value sends it to onAddressSearch. The row icon uses startsWith instead.
		if (valueList.get(position).equals("InterestSelected")) {

			listener.onInterestSelectedN(keyList.get(position));
		}

		else {
			listener.onAddressSearch((keyList.get(position)));
		}
	}

	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private  Context context;
		private  ArrayList<String> values;
		private  ArrayList<String> category;

		public MySimpleArrayAdapter(Context context, ArrayList<String> values,
				ArrayList<String> category) {
			super(context, R.layout.history_list_row, values);
			this.context = context;
			this.values = values;

			this.category = category;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.history_list_row, parent,
					false);
			TextView textView = (TextView) rowView
					.findViewById(R.id.textView1);
			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.imageView1);

			// values and category are the shared key and value lists, reversed together, so one
			// position gives the text and its category.
			textView.setText(values.get(position));
			// pick the icon by the entry's category
			if ((category.get(position)).startsWith("InterestSelected")) {
				imageView.setImageResource(R.drawable.sd2c_address_search_white);
			} else {
				imageView.setImageResource(R.drawable.sd2c_address_icon);
			}
			return rowView;
		}

	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at once with ClassCastException when the host cannot receive the callbacks.
		if (!(activity instanceof OnItemSelectedListener))
			throw new ClassCastException(activity.toString()
					+ " must implemenet historyList.OnItemSelectedListener");
		listener = (OnItemSelectedListener) activity;
	}

	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to a detached activity.
		listener = null;
	}

	public interface OnItemSelectedListener {

		public void onHistorySelected(String name);

		public void onInterestSelectedN(String name);

		public void onAddressSearch(String address);

	}

	public static void updateHistoryList() {
		keyList.clear();
		valueList.clear();
		LinkedHashMap<String, String> hashmapN;
		SD2VHistory.get(_context);
		hashmapN = SD2VHistory.getN(_context);
		ArrayList<String> tempA = new ArrayList<String>(hashmapN.keySet());
		ArrayList<String> tempB = new ArrayList<String>(hashmapN.values());
		Collections.reverse(tempA);
		Collections.reverse(tempB);
		// Refills the existing lists instead of replacing them, because the adapter holds those
		// same list objects.
		for (int i = 0; i < hashmapN.size(); i++) {
			keyList.add(tempA.get(i));
			valueList.add(tempB.get(i));
		}
		myadapter.notifyDataSetChanged();
	}

}
