/*
 * Gives one shared, lazily created SparseArray of ViaMobileApp keyed by int, plus four app id
 * constants.
 */
package com.obdaren.UconnectAccess.pojo;

import android.util.SparseArray;

public class ViaMobileAppsListHolder {

	public static final int PANDORA = 102;
	public static final int IHEARTRADIO = 104;
	public static final int SLACKER = 107;
	public static final int AHA = 108;

	/**
	 * Static, so every caller shares one array; created on the first getViaMobileAppsList call
	 * with room for 4 entries.
	 */
	private static SparseArray<ViaMobileApp> appsList;

	private ViaMobileAppsListHolder(){
	}
	
	private static class InstanceProvider {
		private static final ViaMobileAppsListHolder HOLDER =  new ViaMobileAppsListHolder();
	}
	
	public static ViaMobileAppsListHolder getInstance(){
			return InstanceProvider.HOLDER;
	}

	public SparseArray<ViaMobileApp> getViaMobileAppsList(){
		if (appsList == null) {
			appsList = new SparseArray<ViaMobileApp>(4);
		}
		return appsList;
	}
}
