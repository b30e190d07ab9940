/*
 * Only holds the activity it was created for and acts on nothing.
 */
package com.lm.fm.core;

/**
 * Compatibility part that watches the activity.
 */
final class CompatObserver {
	
	final XActivity activity;
	
	CompatObserver(XActivity activity) {
		this.activity = activity;
	}
}
