/*
 * Shows help topics in an expandable list where each topic has exactly one child row: its
 * description, rendered as HTML with clickable links. Typing in the filter box rebuilds both lists
 * from HelpContent and refills the shared `_groupList` and `_childList` in place; the adapter
 * holds those same list objects, so notifying it is enough to redraw. When Config.isTweedleEnable
 * is set, a broadcast receiver calls telmevoConnected or telmevoNotConnected, which hold or
 * release a screen-dim wake lock and show or hide the SpeedLock splash. Logout is confirmed in a
 * dialog and reported to the caller as RESULT_LOGOUT.
 */
package com.obdaren.UconnectAccess;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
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
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.obdaren.UconnectAccess.config.Config;
import com.obdaren.UconnectAccess.config.Constants;
import com.obdaren.UconnectAccess.pojo.HelpContent;
import com.obdaren.UconnectAccess.pojo.TelmevoResponseReceiverClient;
import com.obdaren.UconnectAccess.pojo.TelmevoResponseReceiverInterface;
import com.obdaren.UconnectAccess.util.HelpTagHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViaMobileHelpInfoActivity extends ExpandableListActivity implements TelmevoResponseReceiverInterface{
	
	private static final int SETTINGS_ITEM = 0;
	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int LOGOUT_ITEM = 1;
	
	ExpandableListView _expList;
	SimpleExpandableListAdapter _expListAdapter;
	int _width;
	List<HashMap<String,String>> _groupList;
	List<ArrayList<HashMap<String,String>>> _childList;
	DisplayMetrics _metrics;
	TelmevoResponseReceiverClient _twMsgReceiver;
	SpeedLock speedLock;
	Bundle temp;
	
	PowerManager.WakeLock wl;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helplayout);
		// These list objects are handed to the adapter below, so later filtering must clear and
		// refill them rather than assign new lists.
		_groupList = createGroupList();
		_childList = createChildList();
		
		EditText helpFilter= (EditText) findViewById(R.id.helpFilter);
	     helpFilter.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}
				@Override
				public void afterTextChanged(Editable filterVal) {
					 // Fresh copies are built on every edit, so narrowing and widening the filter
					 // both start from the full topic set; an empty filter is contained in every
					 // name and restores all groups.
					 List<HashMap<String,String>> holdGroupList = createGroupList();
					 List<ArrayList<HashMap<String,String>>> holdChildList = createChildList();
					 _groupList.clear();
					 _childList.clear();
					 _expList =  getExpandableListView();   
					 String searchValue = filterVal.toString();
					 
					 // Keep only the groups whose name or description matches the filter text
					 for (int i=0;i<holdGroupList.size();i++){
				      	 HashMap<String,String> groupEntry = holdGroupList.get(i);
				    	 ArrayList<HashMap<String,String>> childEntry  = holdChildList.get(i);
				    	 // The name test is a case-insensitive substring match. The description
				    	 // test, through containsValue, is an exact, case-sensitive match of the
				    	 // whole description text.
				    	 if (groupEntry.get("groupName").toLowerCase().contains(searchValue.toLowerCase()) ||
				    		 containsValue(childEntry,searchValue)	 
				    		 ){
				    		_groupList.add(groupEntry);
				    		_childList.add(childEntry);
				    		_expList.invalidateViews(); 
				    		
				    	 }
				     } 
					 // Makes the adapter re-read the refilled lists.
					 _expListAdapter.notifyDataSetChanged();
					
				}
			});
		
		
		_expList = getExpandableListView();
		
		_metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(_metrics);
		_width = _metrics.widthPixels;
		
		// Groups bind "groupName" to helpGroup and children bind "groupDescription" to
		// helpDescription; getChildView then replaces the child text with the HTML rendering.
		_expListAdapter =
				new HelpExpandableListAdapter(
						this,
						_groupList,
						R.layout.helpgroup,
						new String[] { "groupName"},
						new int[] { R.id.helpGroup},
						_childList,
						R.layout.helprow,
						new String[] { "groupDescription"},
						new int[] { R.id.helpDescription}
						);  
		setListAdapter(_expListAdapter);
		PowerManager pm= (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This lock is acquired only in telmevoConnected and released in telmevoNotConnected and
		// onDestroy.
		wl=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Power Lock Tag");
		
		speedLock=new SpeedLock(this);
		speedLock.setupSpeedLock();
		// The initial splash state comes from the stored PCF summary status and is shown only when
		// it equals 4; later changes arrive through the receiver started below.
		if(Config.isTweedleEnable)
		{
			if(TelmevoStatus.getPcfSummaryStatus(ViaMobileHelpInfoActivity.this)==4)
			{
				speedLock.showPCFConnectedSplash();
			}
			else
			{
				speedLock.removePCFConnectedSplash();
			}
		startReceiver();
		}
	}
	
	
	/**
	 * The field is cleared only after a successful unregister; if unregistering throws, the trace
	 * is printed and the field keeps its value.
	 */
	public void stopReceiver(){
		if(_twMsgReceiver!=null)
		{
			try {
				unregisterReceiver(_twMsgReceiver);
				_twMsgReceiver = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void startReceiver(){
		// The null check stops a second registration of the same kind of receiver; it listens for
		// the "TelmevoStatus" action in the default category.
		if(_twMsgReceiver==null)
		{
			_twMsgReceiver = new TelmevoResponseReceiverClient(this);
			IntentFilter filternew = new IntentFilter("TelmevoStatus");
			filternew.addCategory(Intent.CATEGORY_DEFAULT);
		    registerReceiver(_twMsgReceiver, filternew);
		}
	}
	
	
		
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		// Topics are matched by name against the first three groups of the full list, whatever
		// the filter shows. Always returns true, consuming every child click.
		String[] allGroups = HelpContent.getGroupList(this);
		String groupName = _groupList.get(groupPosition).get("groupName");
		if (Arrays.asList(allGroups).subList(0, 3).contains(groupName)){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.owners.example")); 
			startActivity(browserIntent); 
		}
		
		return true;
	}
	
	 /**
	  * Logout is the only item added; its order value is 2.
	  */
	 @Override
     public boolean onCreateOptionsMenu(Menu menu)
     {
         menu.add(Menu.NONE, LOGOUT_ITEM, 2, "Logout");
         return super.onCreateOptionsMenu( menu );
     }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids other than LOGOUT_ITEM return false, leaving them unhandled.
		boolean returnValue = false;
		switch (item.getItemId()){
		
		case LOGOUT_ITEM:
			showLogoutAlertBox(getResources().getString(R.string.logoutMessage));
			returnValue = true;
			break;
		}
		return returnValue;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes a logout from a child activity on up to this activity's caller, so the whole
		// chain finishes.
		if (resultCode == Constants.RESULT_LOGOUT){
			this.setResult(Constants.RESULT_LOGOUT);
			finish();
		}
	}
	
	/**
	 * Multiplies by the screen density and adds 0.5 so the int cast rounds to the nearest value;
	 * for example, 10 at density 1.5 gives (int) 15.5 = 15.
	 */
	public int getDipsFromPixel(float pixels)
	{
	    // Get the screen's density scale
	    final float scale = getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (pixels * scale + 0.5f);
	}
	/**
	 * Builds one map per topic under the key "groupName", in HelpContent order.
	 */
	private List<HashMap<String,String>> createGroupList() {
		String[] groups = HelpContent.getGroupList(this);
		ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
		
		for( int i = 0  ; i < groups.length ; ++i ) {
			HashMap<String,String> m = new HashMap<String,String>();
			m.put("groupName", groups[i]);
			result.add(m);
		}
		
		return result;
	}

	/**
	 * Builds, for each group index i, a one-element list holding HelpContent's description i under
	 * "groupDescription". It stays index-aligned with createGroupList, which the filter relies on.
	 */
	private List<ArrayList<HashMap<String,String>>> createChildList() {
		
		String[] groups = HelpContent.getGroupList(this);
		ArrayList<ArrayList<HashMap<String,String>>> result = new ArrayList<ArrayList<HashMap<String,String>>>();
		
		for( int i = 0  ; i < groups.length ; ++i ) {
			String s = groups[i];
			String descriptions[] = new String[1];
			descriptions[0] = HelpContent.getGroupDescription(i,this);

			ArrayList<HashMap<String,String>> descList = new ArrayList<HashMap<String,String>>();
			
			for (int j=0;j<descriptions.length;j++){
				HashMap<String,String> child = new HashMap<String, String>();
				child.put("groupDescription", descriptions[j]);
				descList.add(child);
			}
		
			result.add(descList);
		}
		
		return result;
	}
	 /**
	  * Uses HashMap.containsValue, which is an equality test, so only an exact match of the whole
	  * text counts. Only the last entry decides the result, and a null or empty list or a null
	  * search value gives false.
	  */
	 public boolean containsValue(ArrayList<HashMap<String, String>> descriptionList,String searchValue)
	 {
		 boolean containsValue=false;
		 if(descriptionList!=null && descriptionList.size()>0 && searchValue!=null)
		 {
			 for (HashMap<String, String> entry : descriptionList)
			 {
				 if(entry!=null && entry.containsValue(searchValue))
					 containsValue=true;
				 else
				 	 containsValue = false;
			 }
		 }
		 return containsValue;
	 }
	 public void showLogoutAlertBox(String msg)
     {
		 AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		 alert_box.setTitle(R.string.logoutTitle);
		 alert_box.setIcon(android.R.drawable.ic_dialog_alert);
		 alert_box.setMessage(msg);
		 // OK ends the activity with RESULT_LOGOUT; Cancel just dismisses the dialog.
		 alert_box.setPositiveButton("OK",new DialogSelect());
		 alert_box.setNegativeButton("Cancel",new DialogCancel());
		 alert_box.show();
		 
		 
	 }
	 class DialogSelect implements DialogInterface.OnClickListener {
		 @Override
		 public void onClick(DialogInterface dialog, int which) {
			 // The result code lets the caller's onActivityResult carry the logout further up.
			 ViaMobileHelpInfoActivity.this.setResult(Constants.RESULT_LOGOUT);
			 ViaMobileHelpInfoActivity.this.finish();
		 }
	 }
	 
	 class DialogCancel implements DialogInterface.OnClickListener{
		 @Override
		 public void onClick(DialogInterface dialog, int which) {
		 }
		 }
	
	 public static class GroupHolder {
			TextView title;
		}
	 public void onDestroy(){ 
   		 super.onDestroy();
   		 // The receiver is only started when this flag is set, so it is only stopped under the
   		 // same condition.
   		 if(Config.isTweedleEnable)
   		stopReceiver();
   		 if(wl.isHeld())
   			 wl.release();
   		 // The speed lock is paused before its reference is dropped; onResume and onPause must not
   		 // run after this point.
   		 speedLock.pauseSpeedLock();
   		 speedLock=null;
   	 } 
		public void onResume(){
		   	 super.onResume(); 
		   	 // Speed lock monitoring follows visibility: it resumes here and pauses in onPause.
		   	 speedLock.resumeSpeedLock();
		    }
				
	 @Override
		public void onPause(){
	   	 super.onPause(); 
	   	 speedLock.pauseSpeedLock();
	    }
	
	
	
	 public class HelpExpandableListAdapter extends SimpleExpandableListAdapter implements Filterable{
			
			/**
			 * Holds the same child list the activity filters in place, so getChildView always
			 * reads the current rows.
			 */
			List<? extends List<? extends Map<String,?>>> _childList;

			public HelpExpandableListAdapter(
					Context context,
					List<? extends Map<String, ?>> groupData,
					int expandedGroupLayout,
					String[] groupFrom,
					int[] groupTo,
					List<? extends List<? extends Map<String, ?>>> childData,
					int childLayout,
					String[] childFrom,
					int[] childTo) {
				super(
					context,
					groupData,
					expandedGroupLayout,
					groupFrom,
					groupTo,
					childData,
					childLayout,
					childFrom,
					childTo);
				
				_childList = childData;
			}
			
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	                View convertView, ViewGroup parent) {
				
				View itemRenderer =  super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
				TextView tv = (TextView) itemRenderer.findViewById(R.id.helpDescription);
				// Always renders child 0 of the group, which is its only child, as HTML through
				// HelpTagHandler. Linkify and LinkMovementMethod then make URLs and other links in
				// it tappable.
				tv.setText(Html.fromHtml(_childList.get(groupPosition).get(0).get("groupDescription").toString(),null,new HelpTagHandler()));
				Linkify.addLinks(tv,Linkify.ALL);
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				return itemRenderer;
			
			}

			@Override
			public Filter getFilter() {
				return null;
			}
			
			
		}
	 	
	 @Override
		public void telmevoConnected() {
			// The isHeld check keeps repeated connect broadcasts from acquiring the lock more than
			// once.
			if(!wl.isHeld())
			wl.acquire();
			speedLock.showPCFConnectedSplash();
		}

		@Override
		public void telmevoNotConnected() {
			// Releasing only when held avoids an error when no lock is held.
			if(wl.isHeld())
				wl.release();
			speedLock.removePCFConnectedSplash();
		}
	@Override
	public void updateTelmevoStatusIcon() {
		
	}
	@Override
	public void setTelmevoIconLevels(int pcfSummaryStatus) {
		
	}
}
