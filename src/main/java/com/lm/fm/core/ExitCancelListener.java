/*
 * Clearing isShownExit before dismissing lets the dialog open again; the button index and which
 * dialog it was are not checked.
 */
package com.lm.fm.core;

import android.content.DialogInterface;

/**
 * "No" in the exit dialog: the dialog closes and the next BACK press may open it again.
 */
final class ExitCancelListener implements DialogInterface.OnClickListener {
	
	final XActivity activity;
	
	ExitCancelListener(XActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		activity.isShownExit = false;
		dialog.dismiss();
	}
}
