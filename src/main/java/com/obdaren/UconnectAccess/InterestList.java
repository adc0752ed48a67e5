package com.obdaren.UconnectAccess;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the place categories; a tap searches for the tapped category. The host activity must
 * implement OnItemSelectedListener.
 */
public class InterestList extends ListFragment {
	private OnItemSelectedListener listener;
	static final String[] interests = { "Restaurants", "Bars", "Coffee/Tea", "Gas", "Drugstores",
			"Shopping", "Arts and Entertainment", "Sports", "Pets", "Religious Organizations" };

	public interface OnItemSelectedListener {
		/** Searches on the calling thread. */
		public void onInterestSelected(String term);

		/** Searches in the background, after the network, GPS and term checks, and keeps the term in the history. */
		public void onInterestSelectedN(String term);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(new ArrayAdapter<String>(inflater.getContext(),
				android.R.layout.simple_list_item_1, interests));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		listener.onInterestSelectedN(interests[position]);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof OnItemSelectedListener))
			throw new ClassCastException(activity.toString()
					+ " must implement InterestList.OnItemSelectedListener");
		listener = (OnItemSelectedListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
}
