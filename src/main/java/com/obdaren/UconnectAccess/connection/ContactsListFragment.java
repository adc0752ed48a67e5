/*
 * Reads every postal address of the phone's contacts into a list of maps with the keys uri, name
 * and address. The list is rebuilt whenever the fragment is shown. The same list backs the adapter
 * and the click handler, so a row position indexes it directly. The listener is only held between
 * onAttach and onDetach.
 */
package com.obdaren.UconnectAccess.connection;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.obdaren.UconnectAccess.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the phone's contacts that have a postal address, one row per address, by name. A tap
 * hands the contact, its name and the formatted address to the host activity, which must
 * implement OnContactsInteractionListener.
 */
public class ContactsListFragment extends ListFragment {
	private OnContactsInteractionListener listener;
	private List<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();

	public interface OnContactsInteractionListener {
		public void onContactSelected(Uri contactUri, String name, String address);

		public void onSelectionCleared();
	}

	/**
	 * The host shows and hides this list; the contacts are read each time it is shown.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			loadContacts();
		}
	}

	private void loadContacts() {
		// Clearing first stops rows from piling up, since this runs on every show.
		contacts.clear();
		// Each row is one address, so a contact with two addresses appears twice. The rows are
		// sorted by display name.
		Cursor cursor = getActivity().getContentResolver().query(StructuredPostal.CONTENT_URI,
				new String[] { StructuredPostal.CONTACT_ID, StructuredPostal.LOOKUP_KEY,
						StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS },
				null, null, StructuredPostal.DISPLAY_NAME + " ASC");
		// With a null cursor the list stays empty, but an adapter is still set.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, String> hm = new HashMap<String, String>();
				// Columns 0 and 1 are the contact id and lookup key from the projection. Together
				// they build a lookup URI that survives contact re-aggregation.
				hm.put("uri", Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1)).toString());
				hm.put("name", cursor.getString(2));
				hm.put("address", cursor.getString(3));
				contacts.add(hm);
			}
			cursor.close();
		}
		setListAdapter(new SimpleAdapter(getActivity(), contacts, R.layout.address_results_item_row,
				new String[] { "name", "address" }, new int[] { R.id.name, R.id.address }));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HashMap<String, String> contact = contacts.get(position);
		listener.onContactSelected(Uri.parse(contact.get("uri")), contact.get("name"), contact.get("address"));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof OnContactsInteractionListener))
			throw new ClassCastException(activity.toString()
					+ " must implement ContactsListFragment.OnContactsInteractionListener");
		listener = (OnContactsInteractionListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
}
