package com.obdaren.UconnectAccess.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The forced-update check: asks the update server for the latest version code and, when it is
 * newer than the installed one and Config.FORCE_UPDATE_PRESENT is set, shows a dialog that only
 * leads to the update and closes the activity. The reply is {"versionCode": n, "updateUrl": url}.
 */
public class UpdateUtil {

	private static final String TAG = "UpdateUtil";

	/** Set once the server has answered (or no server is configured), so the check runs once. */
	public static boolean updateChecked = false;

	private Activity _activity;

	public UpdateUtil(Activity activity) {
		_activity = activity;
	}

	public class ForceUpdateCheck extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			String server = Config.getAppUpdateCheckServer();
			if (server == null || server.length() == 0) {
				updateChecked = true;
				return null;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(server).openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				try {
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					StringBuilder body = new StringBuilder();
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						body.append(line);
					}
					updateChecked = true;
					return new JSONObject(body.toString());
				} finally {
					conn.disconnect();
				}
			} catch (Exception e) {
				Log.e(TAG, "update check failed", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject reply) {
			if (reply == null || !Config.FORCE_UPDATE_PRESENT) {
				return;
			}
			int installed;
			try {
				installed = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				return;
			}
			int latest = reply.optInt("versionCode", 0);
			Log.d(TAG, "installed version " + installed + ", latest " + latest);
			if (latest > installed) {
				final String updateUrl = reply.optString("updateUrl");
				new AlertDialog.Builder(_activity).setTitle("Update Required")
						.setMessage("A new version of this app is available. Please update to continue.")
						.setCancelable(false)
						.setPositiveButton("Update", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
								} catch (ActivityNotFoundException e) {
									Log.e(TAG, "no activity for " + updateUrl, e);
								}
								_activity.finish();
							}
						}).show();
			}
		}
	}
}
