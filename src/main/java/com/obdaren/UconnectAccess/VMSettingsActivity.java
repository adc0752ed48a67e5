/*
 * Shows a settings screen as an expandable list of two fixed groups, each with one child row,
 * under a logo chosen from the launch intent's "make" extra. When the intent carries a "vin"
 * extra, a background task opens a connection for that VIN and the list is built and bound;
 * without one the list is never set. The options menu either opens the settings page with the same
 * extras or asks to confirm logout, which revokes the OAuth token in the background, logs out and
 * closes the screen. A speed lock object is set up in onCreate and paused and resumed with the
 * activity's pause and resume lifecycle.
 */
package com.obdaren.UconnectAccess;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.connection.Car;
import com.obdaren.UconnectAccess.connection.CarFactory;
import com.obdaren.UconnectAccess.connection.Oauth;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.LogoutUtil;
import com.obdaren.UconnectAccess.util.ResponseObject;
import com.evdaro.telmevo.UconnectAccess.PCFSyncConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMSettingsActivity extends ExpandableListActivity {

	private final static int SETTINGS_ITEM = 0;
	private final static int LOGOUT_ITEM = 1;
	List<HashMap<String, String>> _groupList;
	List<ArrayList<HashMap<String, String>>> _childList;
	DisplayMetrics _metrics;
	SimpleExpandableListAdapter _expListAdapter;
	ExpandableListView _expList;
	int _width;
	/**
	 * Holds the launch extras so the Settings menu item can forward them unchanged.
	 */
	Bundle temp;
	SpeedLock speedLock;
	/**
	 * Stays null when the intent has no VIN.
	 */
	private AsyncTelmevoGetAccounts mGetAccounts = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helplayout);

		// The launching intent must carry extras, since b is read with no null check.
		Bundle b = temp = getIntent().getExtras();

		String make = b.getString("make");

		// Three logo cases: no make shows the default drawable, "no" in any letter case hides the
		// logo, and any other value uses the image the car factory gives for that make.
		if (make != null) {
			if (make.equalsIgnoreCase("no")) {
				ImageView logo = (ImageView) findViewById(R.id.logo);
				// INVISIBLE keeps the logo's layout space, so the rest of the screen does not
				// shift.
				logo.setVisibility(View.INVISIBLE);
			}

			else {
				Car cobj = CarFactory.getCarObject(make);
				ImageView logo = (ImageView) findViewById(R.id.logo);
				logo.setBackgroundResource(cobj.getMakeImageSrc());

			}

		} else {
			ImageView logo = (ImageView) findViewById(R.id.logo);
			logo.setBackgroundResource(R.drawable.logo_chrysler);
		}

		String vin = b.getString("vin");
		if (vin == null) {
			Log.d("VMSettingsActivity", "no VIN for VM settings");
		} else {
			// The task starts before the list is built; the screen's content does not depend on
			// its result.
			mGetAccounts = new AsyncTelmevoGetAccounts(vin);
			mGetAccounts.execute();

			// Creating the Hashmap for the row


			_groupList = createGroupList();
			_childList = createChildList();


			_expList = getExpandableListView();

			_metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(_metrics);
			_width = _metrics.widthPixels;

			// Null removes the default expand arrow, leaving the group row's own icon.
			getExpandableListView().setGroupIndicator(null);

			// The "groupName" and "groupDescription" keys must match the keys put into the maps by
			// createGroupList and createChildList, or the rows bind empty text.
			_expListAdapter = new VMExpandableListAdapter(this, _groupList,
					R.layout.helpgroup, new String[] { "groupName" },
					new int[] { R.id.helpGroup }, _childList,
					R.layout.helprow, new String[] { "groupDescription" },
					new int[] { R.id.helpDescription });

			setListAdapter(_expListAdapter);

		}

		// Created whether or not a VIN was given, because onResume and onPause call it
		// unconditionally after onCreate.
		speedLock = new SpeedLock(this);
		speedLock.setupSpeedLock();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.FIRST and Menu.FIRST + 1 order Settings before Logout.
		menu.add(Menu.NONE, SETTINGS_ITEM, Menu.FIRST, "Settings");
		menu.add(Menu.NONE, LOGOUT_ITEM, Menu.FIRST + 1, "Logout");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SETTINGS_ITEM:
			// Request code 1 is not checked later; any RESULT_OK return closes this screen.
			Intent i = new Intent(this, SettingsPage.class);
			i.putExtras(temp);
			startActivityForResult(i, 1);
			break;
		case LOGOUT_ITEM:

			showLogoutAlertBox(getResources().getString(R.string.logoutMessage));
			break;
		default:
			// Returning false lets other handlers process unknown items.
			return false;
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Multiplies by the screen density and adds 0.5 so the int cast rounds; for example 11 at
	 * density 1.5 gives 16.5 + 0.5 = 17.
	 */
	public int getDipsFromPixel(float pixels) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);
	}

	/**
	 * List order sets group positions 0 and 1, which are paired by index with the child lists.
	 */
	private List<HashMap<String, String>> createGroupList() {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("groupName", "Slacker");

		HashMap<String, String> m2 = new HashMap<String, String>();
		m2.put("groupName", "Pandora");
		result.add(m);
		result.add(m2);
		return result;
	}

	/**
	 * Builds one child list per group in group order; because each map's second put uses the same
	 * key, only the later value remains, so the first group's row shows "Child1b" and the second
	 * shows "Chil21b".
	 */
	private List<ArrayList<HashMap<String, String>>> createChildList() {
		ArrayList<ArrayList<HashMap<String, String>>> result = new ArrayList<ArrayList<HashMap<String, String>>>();
		// Second-level lists
		ArrayList<HashMap<String, String>> descList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> child = new HashMap<String, String>();
		child.put("groupDescription", "Child1a");
		child.put("groupDescription", "Child1b");
		descList.add(child);
		result.add(descList);
		descList = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> child2 = new HashMap<String, String>();
		child2.put("groupDescription", "Child2a");
		child2.put("groupDescription", "Chil21b");
		descList.add(child2);

		result.add(descList);
		return result;
	}

	public static class GroupHolder {
		TextView title;
	}

	/**
	 * Binds text through the parent adapter and then adjusts the group row view it returns.
	 */
	public class VMExpandableListAdapter extends SimpleExpandableListAdapter implements Filterable {

		/**
		 * Keeps its own reference to the child data passed to the parent constructor.
		 */
		List<? extends List<? extends Map<String, ?>>> _childList;
		public VMExpandableListAdapter(Context context,
				List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> _childList, int childLayout,
				String[] childFrom, int[] childTo) {
			super(context, groupData, expandedGroupLayout, groupFrom, groupTo,
					_childList, childLayout, childFrom, childTo);
			this._childList = _childList;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// The parent inflates or reuses the row and binds the group name before the icon is
			// added.
			View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
			TextView view = (TextView) v.findViewById(R.id.helpGroup);

			// The same icon is set on every group, whatever its position.
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vm_ico_slacker_sml, 0, 0, 0) ;// left of text view

			return v;
		}


		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View itemRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

			TextView view = (TextView) itemRenderer.findViewById(R.id.helpDescription);

			return itemRenderer;
		}

		@Override
		public Filter getFilter() {
			return null;
		}
	}
	
	/**
	 * OK runs logout; Cancel only closes the dialog.
	 */
	public void showLogoutAlertBox(String msg) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		alert_box.setTitle(R.string.logoutTitle);
		alert_box.setIcon(android.R.drawable.ic_dialog_alert);
		alert_box.setMessage(msg);
		alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				logout();
			}
		});
		alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert_box.show();
	}
	
	/**
	 * The token is read and its revocation started before LogoutUtil.logout and finish, so the
	 * background task already holds the token string; it keeps running after the screen closes and
	 * uses this activity as context.
	 */
	private void logout(){
		speedLock.pauseSpeedLock();
		// revoke the OAuth token before logging out
		String token = LoginUtil.getOauthAccessToken(this);
		OauthRevokeApiTask oAuthRevokeApiTask = new OauthRevokeApiTask();
		oAuthRevokeApiTask.execute(token);
		LogoutUtil.logout(this);
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the speed lock runs only while the screen is in front.
		speedLock.resumeSpeedLock();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		speedLock.pauseSpeedLock();
	}

	private class OauthRevokeApiTask extends AsyncTask<String, Void, ResponseObject> {

		public OauthRevokeApiTask() {
			super();
		}

		@Override
		protected ResponseObject doInBackground(String... token) {
			Log.d("AuthLogin",
					"OauthRevokeApiTask.doInBackground() context:"
							+ VMSettingsActivity.this.toString());

			// Only the first argument is used; logout passes a single token.
			String oAuthToken = token[0];
			ResponseObject response;
			Oauth oauth = new Oauth(VMSettingsActivity.this);
			response = oauth.oauthRevokeApiConnection(oAuthToken);
			return response;
		}

		@Override
		protected void onPostExecute(ResponseObject response) {
			// A 200 code clears the stored token; any other code is only logged, and a null
			// response is logged as an error.
			if(response != null){
				int responsecode = response.responsecode;
				if (responsecode == 200) {
					LoginUtil
							.resetOauthToken(VMSettingsActivity.this);
				} else {
					try {
						Log.e("OauthRevokeApiTask", "response code:" + responsecode );
					} catch (Exception e) {
						Log.e("OauthRevokeApiTask", "response code:" + responsecode + ", response objectinvalid ");
					}
				}
			}else{
				Log.d("OauthRevokeApiTask", "onPostExecute - error - response object was null");
			}
		}
	}

	/**
	 * Calls initiateConnection off the main thread for one VIN, keeps the code in responsecode and
	 * returns it; onPostExecute does nothing with it.
	 */
	private class AsyncTelmevoGetAccounts extends AsyncTask<Void, Void, Integer> {

		public AsyncTelmevoGetAccounts(String vin) {
			super();
			_vin = vin;
			// The connection object is built in the constructor on the calling thread, before
			// execute runs.
			mPcfobj = new PCFSyncConnection(_vin);
		}

		private PCFSyncConnection mPcfobj;
		public int responsecode;
		public String _vin;

		@Override
		protected Integer doInBackground(Void... params) {
			Log.d("VMSettingsActivity", "AsyncTelmevoGetAccounts.doInBackground()");

			responsecode = mPcfobj.initiateConnection(VMSettingsActivity.this);

			return responsecode;
		}

		@Override
		protected void onPostExecute(Integer response) {
		}
	}

}
