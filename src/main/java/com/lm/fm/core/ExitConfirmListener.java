/*
 * Calls the MIDlet's destroyApp through jam first and exit second; the dialog is not dismissed
 * here and the button index is ignored.
 */
package com.lm.fm.core;

import android.content.DialogInterface;

/**
 * "Yes" in the exit dialog: the MIDlet is destroyed, then the activity exits.
 */
final class ExitConfirmListener implements DialogInterface.OnClickListener {
	
	final XActivity activity;
	
	ExitConfirmListener(XActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		activity.jam.destroyApp();
		activity.jam.exit();
	}
}
