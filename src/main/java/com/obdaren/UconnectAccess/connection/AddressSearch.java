package com.obdaren.UconnectAccess.connection;

import android.content.Context;
import android.os.AsyncTask;

import com.obdaren.UconnectAccess.AsyncResponse;
import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Looks up an address or place by its text in the background (place text search) and hands the
 * JSON reply ("{}" on failure) to the delegate's sendInfo on the UI thread.
 */
public class AddressSearch extends AsyncTask<String, Void, String> {
	private static final String TAG = "AddressSearch";
	private static final String PLACE_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/textsearch/json?";
	private static final String API_KEY = "YOUR_GOOGLE_API_KEY";
	private AsyncResponse delegate;

	public AddressSearch(Context ctx, AsyncResponse delegate) {
		this.delegate = delegate;
	}

	/**
	 * The key of the map web services (place search and geocoding).
	 */
	public static String getAPIkey() {
		return API_KEY;
	}

	@Override
	protected String doInBackground(String... terms) {
		try {
			return YelpSearch.getJSON(Config.local(PLACE_SEARCH_URL) + "query=" + URLEncoder.encode(terms[0], "UTF-8")
					+ "&sensor=false&key=" + getAPIkey(), null);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "doInBackground() could not encode the term", e);
			return "{}";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		delegate.sendInfo(result);
	}
}
