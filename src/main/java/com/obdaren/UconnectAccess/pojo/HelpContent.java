/*
 * Supplies localized titles and descriptions of help sections from Android string resources,
 * choosing the set by the type of the Context passed in. A ViaMobileHelpInfoActivity gets seven
 * sections. Any other context gets thirteen: six other sections first, then the same seven.
 * getGroupList and getGroupDescription build their arrays in matching order, so title i belongs
 * with description i. Both methods rebuild their arrays on each call.
 */
package com.obdaren.UconnectAccess.pojo;

import android.content.Context;

import com.obdaren.UconnectAccess.R;
import com.obdaren.UconnectAccess.ViaMobileHelpInfoActivity;

import java.util.Hashtable;

public class HelpContent {
	
	/**
	 * One static table shared by all callers; getHelpContent hands out this same instance rather
	 * than a copy.
	 */
	private static Hashtable<String, String[]> _helpContent = new Hashtable<String, String[]>();
	
	public static Hashtable<String, String[]> getHelpContent() {
		return _helpContent;
	}
	
	/**
	 * context must be non-null: instanceof is false for null, and the else branch would then call
	 * getString on it.
	 */
	public static String[] getGroupList(Context context) {
		
		String[] _helpGroups = null;
		
		if(context instanceof ViaMobileHelpInfoActivity) {
			_helpGroups = new String[]{
				context.getString(R.string.HOW_VM_WORKS), 
				context.getString(R.string.VM_SETUP),
				context.getString(R.string.VM_PAIRING_SMARTPHONE),
				context.getString(R.string.VM_USING),
				context.getString(R.string.VM_CONNECTION_STATUS),
				context.getString(R.string.VM_VEHICLE_ENABLED),
				context.getString(R.string.VM_LEARN_MORE)
			};
		} else {
			_helpGroups = new String[]{
				context.getString(R.string.TandC), 
				context.getString(R.string.PRIVACY), 
			    context.getString(R.string.ABOUT_REMOTE_SERVICES),
			    context.getString(R.string.USING_REMOTE_SERVICES),
			    context.getString(R.string.MANAGING_NOTIFICATIONS),
			    context.getString(R.string.REMOTE_SERVICES_SENT_CONFIRMATION),
			    context.getString(R.string.HOW_VM_WORKS), 
				context.getString(R.string.VM_SETUP),
				context.getString(R.string.VM_PAIRING_SMARTPHONE),
				context.getString(R.string.VM_USING),
				context.getString(R.string.VM_CONNECTION_STATUS),
				context.getString(R.string.VM_VEHICLE_ENABLED),
				context.getString(R.string.VM_LEARN_MORE)
			};
		}
		
		return (_helpGroups);
	}

	/**
	 * Returns null when idx is out of range for the chosen list; idx 7 gives null for a
	 * ViaMobileHelpInfoActivity (indexes 0–6) but VM_SETUP_DESC for any other context.
	 */
	public static String getGroupDescription(int idx, Context context) {

		String groupDescription = null;
		
		if(context instanceof ViaMobileHelpInfoActivity) {
			// Order must match the ViaMobileHelpInfoActivity list in getGroupList, or a title and
			// the description at the same index would no longer belong together.
			String[] _helpDescriptions = new String[] {
					context.getString(R.string.HOW_VM_WORKS_DESC),
	    			context.getString(R.string.VM_SETUP_DESC),
	    			context.getString(R.string.VM_PAIRING_SMARTPHONE_DESC),
	    			context.getString(R.string.VM_USING_DESC),
	    			context.getString(R.string.VM_CONNECTION_STATUS_DESC),
	    			context.getString(R.string.VM_VEHICLE_ENABLED_DESC),
	    			context.getString(R.string.VM_LEARN_MORE_DESC)
					};
			int len = _helpDescriptions.length;
			// The bounds check turns a negative or too-large idx into null instead of an
			// ArrayIndexOutOfBoundsException.
			groupDescription = (len > 0) && ((idx >= 0) && (idx < len)) ? _helpDescriptions[idx] : null;
		} else {
			// Order must match the thirteen-entry list in getGroupList for the same reason.
			String[] _helpDescriptions = new String[] {
					context.getString(R.string.T_C_Desc),
					context.getString(R.string.PRIVACY_DESC),
					context.getString(R.string.ABOUT_REMOTE_SERVICES_DESC),
					context.getString(R.string.USING_REMOTE_SERVICES_DESC),
					context.getString(R.string.MANAGING_NOTIFICATIONS_DESC),
					context.getString(R.string.REMOTE_SERVICES_SENT_CONFIRMATION_DESC),
			    	context.getString(R.string.HOW_VM_WORKS_DESC),
			    	context.getString(R.string.VM_SETUP_DESC),
			    	context.getString(R.string.VM_PAIRING_SMARTPHONE_DESC),
			    	context.getString(R.string.VM_USING_DESC),
			    	context.getString(R.string.VM_CONNECTION_STATUS_DESC),
			    	context.getString(R.string.VM_VEHICLE_ENABLED_DESC),
			    	context.getString(R.string.VM_LEARN_MORE_DESC)
					};
			int len = _helpDescriptions.length;
			groupDescription = (len > 0) && ((idx >= 0) && (idx < len)) ? _helpDescriptions[idx] : null;
		}
		return groupDescription;
	}
		
}
