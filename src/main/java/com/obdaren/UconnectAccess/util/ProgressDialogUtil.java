/*
 * Shows and hides one progress dialog per instance, built lazily from the given context on first
 * use and reused after that. showProgressDialog and dismissProgressDialog both act on that same
 * instance, and setProgressDialog replaces it, so a later show works on the dialog that was set.
 */
package com.obdaren.UconnectAccess.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * One reusable, non-cancelable progress dialog for a screen, as LayoutGenerator keeps its own.
 * Its callers show the general "Please wait..." dialog (id -1).
 */
public class ProgressDialogUtil implements ProgressDialogInterface {

	private Context _context;
	private ProgressDialog _progDialog;

	public ProgressDialogUtil(Context context) {
		_context = context;
	}

	@Override
	public Dialog showProgressDialog(int componentId) {
		_progDialog = getProgressDialog();
		// Only a dialog that is not yet on screen is set up and shown, so a second call while it
		// shows returns the same dialog untouched.
		if (!_progDialog.isShowing()) {
			_progDialog.setIndeterminate(true);
			_progDialog.setCancelable(false);
			_progDialog.setMessage("Please wait...");
			_progDialog.show();
		}
		return _progDialog;
	}

	@Override
	public void dismissProgressDialog() {
		// The null check lets dismiss be called before any show without failing.
		if ((_progDialog != null) && (_progDialog.isShowing())) {
			_progDialog.dismiss();
		}
	}

	@Override
	public ProgressDialog getProgressDialog() {
		if (_progDialog == null) {
			_progDialog = new ProgressDialog(_context);
		}
		return _progDialog;
	}

	@Override
	public void setProgressDialog(ProgressDialog progressDialog) {
		_progDialog = progressDialog;
	}
}
