package com.obdaren.UconnectAccess.connection;

import android.content.Context;
import android.os.AsyncTask;

import com.obdaren.UconnectAccess.AsyncResponse;

/**
 * Runs the business search in the background and hands the JSON reply ("{}" on failure) to the
 * delegate's processFinish on the UI thread.
 */
public class YelpSearchN extends AsyncTask<YelpTaskParam, Void, String> {
	private AsyncResponse delegate;

	public YelpSearchN(Context ctx, AsyncResponse delegate) {
		this.delegate = delegate;
	}

	@Override
	protected String doInBackground(YelpTaskParam... params) {
		return YelpSearch.search(params[0].term, params[0].latitude, params[0].longitude);
	}

	@Override
	protected void onPostExecute(String result) {
		delegate.processFinish(result);
	}
}
