/*
 * Supplies pages to a view pager: getCount reports four pages and getItem returns a new
 * SupportMapFragment for every position, so each page holds a separate map. The state pager
 * adapter may destroy and recreate these fragments as the user swipes.
 */
package com.obdaren.UconnectAccess;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * This adapter manages the swipe of map fragment tabs
 */
public class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {
	 
	public AppSectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		SupportMapFragment supportFrag;
		
		// All branches return the same kind of fragment; positions 4 and above fall to the last
		// branch.
		if(i==0){
			MapSearchFragment mp0 = new MapSearchFragment();
			supportFrag = SupportMapFragment.newInstance();
			return supportFrag;
		}
		else if(i==1){
			MapSearchFragment mp1 = new MapSearchFragment();
			supportFrag = SupportMapFragment.newInstance();
			return supportFrag;
		}
		else if(i==2){
			MapSearchFragment mp2 = new MapSearchFragment();
			supportFrag = SupportMapFragment.newInstance();
			return supportFrag;
		}
		else if(i==3){
			MapSearchFragment mp3 = new MapSearchFragment();
			supportFrag = SupportMapFragment.newInstance();
			return supportFrag;
		}
		else{
			MapSearchFragment mp4 = new MapSearchFragment();
			supportFrag = SupportMapFragment.newInstance();
			return supportFrag;
		}
		
	}

	@Override	
	public int getCount() {
		return 4;
	}
	 
}
