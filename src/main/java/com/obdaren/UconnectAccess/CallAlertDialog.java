package com.obdaren.UconnectAccess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obdaren.UconnectAccess.config.Log;

/**
 * Asks whether to call a place. YES calls its phone number; NO only closes the dialog.
 */
public class CallAlertDialog extends DialogFragment implements DialogInterface.OnClickListener {
	private static final String TAG = "CallAlertDialog";
	private String name;
	private String phone;

	/**
	 * Used when the system rebuilds the dialog, for example after a rotation; name and phone come
	 * back from the arguments.
	 */
	public CallAlertDialog() {
	}

	CallAlertDialog(String name, String phone) {
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putString("phone", phone);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		name = getArguments().getString("name");
		phone = getArguments().getString("phone");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert_title)
			.setMessage("Do you wish to call \" " + name + " \" at " + phone + " ?")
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
		try {
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(ContactUs.TEL_URI_PREFIX + phone)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no activity can place the call", e);
		}
		dialog.dismiss();
	}
}
