/*
 * A background task that takes string parameters; its work step returns null.
 */
package com.obdaren.UconnectAccess;

import android.os.AsyncTask;

public class InterestSelected extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}

	protected void onProgressUpdate(Integer... progress) {
	}

	protected void onPostExecute(Long result) {

	}

}
