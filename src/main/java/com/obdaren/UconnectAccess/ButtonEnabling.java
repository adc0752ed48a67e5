/*
 * Switches two ImageButtons on or off together, clearing their selected state both ways and
 * swapping their icons when icon ids were given.
 */
package com.obdaren.UconnectAccess;

import android.widget.ImageButton;

public class ButtonEnabling {

	/**
	 * Marks an icon id as not given; the two-button constructor leaves all four ids at this value,
	 * so icons never change.
	 */
	public static final int UNSET = -1;
	int _enabledIconId1 = UNSET;
	int _disabledIconId1 = UNSET;
	int _enabledIconId2 = UNSET;
	int _disabledIconId2 = UNSET;
	ImageButton _button1;
	ImageButton _button2;
	
	ButtonEnabling(ImageButton button1, int enabledIconId1, int disabledIconId1, ImageButton button2, int enabledIconId2, int disabledIconId2) {
		_button1 = button1;
		_enabledIconId1 = enabledIconId1;
		_disabledIconId1 = disabledIconId1;
		_button2 = button2;
		_enabledIconId2 = enabledIconId2;
		_disabledIconId2 = disabledIconId2;
	}

	ButtonEnabling(ImageButton button1, ImageButton button2) {
		_button1 = button1;
		_button2 = button2;
		
	}
	
	public void disableButton(){
		_button1.setSelected(false);
		_button1.setClickable(false);
		_button1.setEnabled(false);
		_button2.setSelected(false);
		_button2.setClickable(false);
		_button2.setEnabled(false);
		// Both disabled ids must be set; if only one is, neither image changes.
		if (_disabledIconId1 != UNSET && _disabledIconId2 != UNSET )
		{
			_button1.setImageResource(_disabledIconId1);
			_button2.setImageResource(_disabledIconId2);
		}
	}
	
	public void enableButton(){
		_button1.setSelected(false);
		_button1.setClickable(true);
		_button1.setEnabled(true);
		_button2.setSelected(false);
		_button2.setClickable(true);
		_button2.setEnabled(true);
		// The same both-or-neither rule holds for the enabled icons.
		if (_enabledIconId1 != UNSET && _enabledIconId2 != UNSET )
		{
			_button1.setImageResource(_enabledIconId1);
			_button2.setImageResource(_enabledIconId2);
		}
	}
}
