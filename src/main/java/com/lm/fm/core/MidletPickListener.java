/*
 * The dialog's which indexes items; the name found there is looked up in manager.midlets, and the
 * String stored for it goes to startMidletClass.
 */
package com.lm.fm.core;

import android.content.DialogInterface;

/**
 * Starts the MIDlet picked in the start dialog; items holds the MIDlet names in dialog order.
 */
final class MidletPickListener implements DialogInterface.OnClickListener {
	
	final MidletManager manager;
	final String[] items;
	
	MidletPickListener(MidletManager manager, String[] items) {
		this.manager = manager;
		this.items = items;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		manager.startMidletClass((String) manager.midlets.get(items[which]));
	}
}
