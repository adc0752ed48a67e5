/*
 * Background task typed to take ArrayList parameters and yield a String, run through Android's
 * AsyncTask.
 */
package com.obdaren.UconnectAccess.connection;

import android.os.AsyncTask;

import java.util.ArrayList;

public class GeocodingAddressSearch extends AsyncTask<ArrayList, Void,String> 
{

	@Override
	protected String doInBackground(ArrayList... params) {
		return null;
	}
}
