/*
 * Closes an alert when its button is pressed by cancelling the dialog; OnRamp.showAlert uses it
 * for the OK button of every alert.
 */
package com.garlelor.OnRamp;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
	final OnRamp activity;

	DialogCancelListener(OnRamp a) {
		activity = a;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
