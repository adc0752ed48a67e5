/*
 * Shows help topics as an expandable list, with one group per topic and one description child, and
 * filters them as the user types. Titles and descriptions come from HelpContent and are rebuilt
 * into fresh maps on every filter change. The shown lists are cleared and refilled in place
 * because the adapter holds references to those same list objects. Filtering shifts shown
 * positions, so clicks and child rendering map a shown position back to its full-list index before
 * choosing behavior. The header logo follows the make passed in the intent, and the options menu
 * offers settings and logout, with logout passed up as the activity result.
 */
package com.obdaren.UconnectAccess;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;
import com.obdaren.UconnectAccess.connection.Car;
import com.obdaren.UconnectAccess.connection.CarFactory;
import com.obdaren.UconnectAccess.pojo.HelpContent;
import com.obdaren.UconnectAccess.util.HelpTagHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpActivity extends ExpandableListActivity {
	/**
	 * The two lists share indices: entry i of _childList holds the description list for group i,
	 * and both are the objects the adapter was built with.
	 */
	List<HashMap<String, String>> _groupList;
	List<ArrayList<HashMap<String, String>>> _childList;
	SimpleExpandableListAdapter _expListAdapter;
	ExpandableListView _expList;
	DisplayMetrics _metrics;
	int _width;
	private final static int SETTINGS_ITEM = 0;
	private final static int LOGOUT_ITEM = 1;
	SpeedLock speedLock;
	/**
	 * Holds only the make and is forwarded to the settings screen.
	 */
	Bundle temp;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helplayout);
		// getExtras returns null when the intent has no extras, so the caller must supply them.
		Bundle bundle1 = getIntent().getExtras();
		String make = bundle1.getString("make");
		temp=new Bundle();
		temp.putString("make", make);

		// A null make shows the default logo; 'no' in any case hides the logo but keeps its space;
		// any other value asks CarFactory for that make's image.
		if (make != null) {
			if (make.equalsIgnoreCase("no")) {
				ImageView logo = (ImageView) findViewById(R.id.logo);
				logo.setVisibility(4);	// invisible
			} else {
				Car cobj = CarFactory.getCarObject(make);
				ImageView logo = (ImageView) findViewById(R.id.logo);
				logo.setBackgroundResource(cobj.getMakeImageSrc());
			}
		} else {
			ImageView logo = (ImageView) findViewById(R.id.logo);
			logo.setBackgroundResource(R.drawable.logo_chrysler);
		}
		_groupList = createGroupList();
		_childList = createChildList();
		
		EditText filterText = (EditText) findViewById(R.id.helpFilter);
		filterText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				// Fresh copies are built because the shown lists are about to be cleared, so each
				// filter matches against the full content, not the previous filtered result.
				List<HashMap<String, String>> holdGroupList = createGroupList();
				List<ArrayList<HashMap<String, String>>> holdChildList = createChildList();
				_groupList.clear();
				_childList.clear();
				_expList = getExpandableListView();
				String searchValue = editable.toString();

				for (int i = 0; i < holdGroupList.size(); i++) {
					HashMap<String, String> groupEntry = holdGroupList.get(i);
					ArrayList<HashMap<String, String>> childEntry = holdChildList.get(i);

					// Titles match as case-insensitive substrings, while containsValue needs a
					// description exactly equal to the search text. Example: typing 'acc' keeps a
					// group titled 'Account Help'. An empty search keeps every group, since every
					// string contains the empty string.
					if (groupEntry.get("groupName").toLowerCase().contains(searchValue.toLowerCase()) || containsValue(childEntry, searchValue)) {
						_groupList.add(groupEntry);
						_childList.add(childEntry);
						_expList.invalidateViews();
					}
				}
				// Refreshes the list from the lists refilled in place above.
				_expListAdapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});

		_expList = getExpandableListView();
		_metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(_metrics);
		_width = _metrics.widthPixels;
		// The adapter keeps references to _groupList and _childList, so the in-place updates in
		// the filter listener reach it.
		_expListAdapter = new HelpExpandableListAdapter(this, _groupList, // Creating
																			// the
																			// adapter
																			// for
																			// _expandable
																			// list
																			// view
				R.layout.helpgroup, new String[] { "groupName" }, new int[] { R.id.helpGroup }, _childList, R.layout.helprow, new String[] { "groupDescription" }, new int[] { R.id.helpDescription });
		this.setListAdapter(_expListAdapter);
		// Set up once here; onResume and onPause forward to it afterward.
		speedLock = new SpeedLock(this);
		speedLock.setupSpeedLock();
		
		if (Config.isTweedleEnable) {
			// Only a status of 4 shows the splash; any other value removes it.
			int pcfStatus =TelmevoStatus.getPcfSummaryStatus(this);
			if(pcfStatus==4)
				speedLock.showPCFConnectedSplash();
			else
				 speedLock.removePCFConnectedSplash();			
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView expandableListView, View view, int shownPosition, int childPosition, long id) 
	{
		Intent browserIntent;
		// Translated first because shown positions shift when the filter hides groups; without
		// this a click would act on the wrong group.
		int groupPosition = fullListPosition(shownPosition);
		// Positions are indices in the full help group order, whatever the filter shows. Groups
		// not listed here open nothing. Always returns true, so the click is consumed.
		if (groupPosition == 0) {
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.driveconnect.com/terms"));
			startActivity(browserIntent);
		}
		if (groupPosition == 1) {
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.driveconnect.com/privacy"));
			startActivity(browserIntent);
		}
		if (groupPosition == 4 || groupPosition == 5 || groupPosition == 6
				|| groupPosition == 9 || groupPosition == 10
				|| groupPosition == 11) {
			browserIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://www.MoparOwnerConnect.com"));
			startActivity(browserIntent);
		}
		return true;
	}

	//Menu items are setup and redirected accordingly.
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Both items are in group 0, and order values 1 and 2 put Settings first.
		menu.add(0, SETTINGS_ITEM, 1, "Settings");
		menu.add(0, LOGOUT_ITEM, 2, "Logout");
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean bReturnValue = true;
		switch (item.getItemId()) 
		{
		case SETTINGS_ITEM:
			Intent i= new Intent(this,
					SettingsPage.class);
			i.putExtras(temp);
			// Request code 1 is not checked in onActivityResult, which looks only at the result
			// code.
			startActivityForResult(i, 1);
			break;
		case LOGOUT_ITEM:
			
			showLogoutAlertBox(getResources().getString(R.string.logoutMessage));
			break;
		default:
			bReturnValue = false;
			break;
		}
		return bReturnValue;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A logout result from a child screen is passed on unchanged and this screen closes.
		if (resultCode == Constants.RESULT_LOGOUT) {
			setResult(Constants.RESULT_LOGOUT);
			finish();
		}

	}
	/**
	 * Multiplies by the display density and rounds half up, so it turns dips into pixels. Example:
	 * 10 at density 1.5 gives 15 + 0.5 = 15.5, which the cast makes 15.
	 */
	public int getDipsFromPixel(float pixels)
	{
	    // Get the screen's density scale
	    final float scale = getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (pixels * scale + 0.5f);
	}
	
/**
 * One map per title, keyed 'groupName' to match the adapter's group binding.
 */
private List<HashMap<String, String>> createGroupList() 
{
		String[] groups = HelpContent.getGroupList(this);
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < groups.length; i++) {
			String s = groups[i];
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("groupName", s);
			result.add(m);
		}
		return result;
	}

	/**
	 * Builds a one-entry list per title, mapping 'groupDescription' to the description at the same
	 * index, so indices line up with createGroupList.
	 */
	private List<ArrayList<HashMap<String, String>>> createChildList() {
		String[] groups = HelpContent.getGroupList(this);
		ArrayList<ArrayList<HashMap<String, String>>> result = new ArrayList<ArrayList<HashMap<String, String>>>();
		for (int i = 0; i < groups.length; i++) {
			String s = groups[i];
			String descriptions= HelpContent.getGroupDescription(i,this);
			ArrayList<HashMap<String, String>> descList = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> child = new HashMap<String, String>();
			child.put("groupDescription", descriptions);
			descList.add(child);
			result.add(descList);
		}
		return result;
	}

/** The position in the full group list of the group shown at the given position. */
private int fullListPosition(int shownPosition) {
	// Looks the shown title up in the full title list. indexOf returns the first match, so two
	// identical titles both map to the first; a title that is not found gives -1, which matches no
	// branch in either caller.
	return java.util.Arrays.asList(HelpContent.getGroupList(this)).indexOf(_groupList.get(shownPosition).get("groupName"));
}

/**
 * Compares each entry's values for exact, case-sensitive equality with the search text, and the
 * result comes from the last entry checked. A null list, an empty list or a null search gives
 * false.
 */
public boolean containsValue(ArrayList<HashMap<String, String>> descriptionList, String searchValue){
	
	 boolean containsValue = false;

	 if(descriptionList != null && descriptionList.size() >0 && searchValue != null) {
		 for(HashMap<String, String> entry: descriptionList) {
			 if(entry != null && entry.containsValue(searchValue))
				 containsValue = true;
			 else
				 containsValue = false;
		 }
		 
	 }
	 return containsValue;
}
	/**
	 * Renders each description as HTML with clickable links, choosing the treatment by the group's
	 * full-list index.
	 */
	public class HelpExpandableListAdapter extends SimpleExpandableListAdapter implements
			Filterable {
		List<? extends List<? extends Map<String, ?>>> _childList;

		public HelpExpandableListAdapter(Context context,
				List<? extends Map<String, ?>> groupData,
				int expandedGroupLayout, String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, groupData, expandedGroupLayout, groupFrom, groupTo,
					childData, childLayout, childFrom, childTo);

			// The same list object the activity filters in place, so indexing it by shown position
			// stays in step with the groups shown.
			this._childList = childData;
		}

		@Override
		public View getChildView(int shownPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// The superclass binds "groupDescription" first; each branch then replaces or
			// linkifies the text. Group 0 of the full list uses a string resource instead of the child data.
			View itemRenderer = super.getChildView(shownPosition, childPosition,
					isLastChild, convertView, parent);
			int groupPosition = fullListPosition(shownPosition);
			TextView description = (TextView) itemRenderer
					.findViewById(R.id.helpDescription);

			if (groupPosition == 0) {// TAC

				description.setText(Html
						.fromHtml(getString(R.string.T_C_Desc)));
				Pattern linkForTerms = Pattern
						.compile("http://www.DriveUconnect.com/terms");
				// With an empty scheme the matched text itself becomes the link target.
				Linkify.addLinks(description, linkForTerms, "");
				description.setMovementMethod(LinkMovementMethod
						.getInstance());

			}
			// Keeps the description text bound by the superclass and only makes the matching
			// address clickable.
			if (groupPosition == 1) {// Privacy
				Pattern linkForPrivacy = Pattern
						.compile("http://www.DriveUconnect.com/privacy");
				Linkify.addLinks(description, linkForPrivacy, "");
				description.setMovementMethod(LinkMovementMethod
						.getInstance());

			}
			if (groupPosition == 2) {// Coverage
				// The transform returns an empty string, so the link target is only the coverage
				// address passed as the scheme, which is prepended to the transformed text.
				Linkify.TransformFilter coverageTransformFilter = new Linkify.TransformFilter() {
					@Override
					public String transformUrl(Matcher match, String url) {

						return "";
					}
				};

				// Tags the HTML parser does not know go to HelpTagHandler.
				description.setText(Html
						.fromHtml((_childList.get(shownPosition).get(0).get(
								"groupDescription")).toString(), null,
								new HelpTagHandler()));
				String coverageURL = "http://www.driveuconnect.com/coverage/";
				// The parentheses form one group matching the phrase, and each dot in it matches
				// any character.
				Pattern coverageMatcher = Pattern
						.compile("(see coverage map for details.)");
				Linkify.addLinks(description, coverageMatcher,
						coverageURL, null, coverageTransformFilter);
				description.setMovementMethod(LinkMovementMethod
						.getInstance());

			}
			// Every later group gets HTML parsing and then automatic linking of web addresses,
			// email addresses, phone numbers and map addresses.
			if (groupPosition > 2) {
				description.setText(Html
						.fromHtml((_childList.get(shownPosition).get(0).get(
								"groupDescription")).toString(), null,
								new HelpTagHandler()));
				Linkify.addLinks(description, Linkify.ALL);

				description.setMovementMethod(LinkMovementMethod
						.getInstance());

			}
			return itemRenderer;
		}

		@Override
		public Filter getFilter() {
			return null;
		}
	}

	/**
	 * OK returns the logout result code and closes this screen; Cancel only closes the dialog.
	 */
	public void showLogoutAlertBox(String msg)
	{
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		alert_box.setTitle(R.string.logoutTitle);
		alert_box.setIcon(android.R.drawable.ic_dialog_alert);
		alert_box.setMessage(msg);
		alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
				{
					setResult(Constants.RESULT_LOGOUT);
					finish();
				}
			});
		alert_box.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which) 
			{
			}
		});

		alert_box.show();
	}
	
	public static class GroupHolder {
		TextView title;

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The speed lock is resumed and paused in step with this activity's lifecycle.
		speedLock.resumeSpeedLock();
	}
	@Override
	public void onPause() {
		super.onPause();
		speedLock.pauseSpeedLock();
	}
}
