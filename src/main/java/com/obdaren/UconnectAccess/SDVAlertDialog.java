/*
 * Asks whether to send a place's location to a vehicle, using make, model and place name in the
 * message. The package-private constructor stores make, model, place name and a flag in the
 * arguments bundle, and onCreateDialog reads them back. YES hands control to the hosting
 * activity's onDialogDone, and NO only closes the dialog.
 */
package com.obdaren.UconnectAccess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SDVAlertDialog extends DialogFragment implements DialogInterface.OnClickListener {
	private static final String TAG = "SDVAlertDialog";
	private String VehicleMake;
	private String VehicleModel;
	private String RestaurantName;
	private String Flag;
	AsyncResponse callback; 
	
	/**
	 * Used when the system rebuilds the dialog, for example after a rotation; the values come back
	 * from the arguments.
	 */
	public SDVAlertDialog() {
	}

	/**
	 * The values go into the arguments, not fields, so a copy rebuilt through the no-argument
	 * constructor still finds them.
	 */
	SDVAlertDialog( String VehicleMake, String VehicleModel, String RestaurantName, String Flag ){
		Bundle args = new Bundle();
		args.putString("VehicleMake", VehicleMake);
		args.putString("VehicleModel", VehicleModel);
		args.putString("RestaurantName", RestaurantName);
		args.putString("Flag", Flag);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Flag is cached here because onClick reads it, so this must run before any button press.
		VehicleMake = getArguments().getString("VehicleMake");
		VehicleModel = getArguments().getString("VehicleModel");
		RestaurantName = getArguments().getString("RestaurantName");
		Flag = getArguments().getString("Flag");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert_title)
			.setMessage("Do you wish to send the location of  \" "+RestaurantName+" \" to "+VehicleMake+" "+VehicleModel+" ?")
			.setPositiveButton("YES", this)
			.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					
				public void onClick(DialogInterface dialog, int id) {
					getDialog().dismiss();
					}
			});
		return builder.create();
		}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The host activity must be of the type the flag names, or the cast throws
		// ClassCastException. Any flag other than the two listed is treated as MarkerDetailSDV.
		if(Flag.equals("AddressDetailSDV")){
			((AddressDetailSDV) getActivity()).onDialogDone();
		}
		else if(Flag.equals("ResultDetailSDV")){
			((ResultDetailSDV) getActivity()).onDialogDone();
		}
		else{
			((MarkerDetailSDV) getActivity()).onDialogDone();
		}
		dialog.dismiss();
	}
}
