/*
 * Only keeps the activity it was made for; it has no behaviour.
 */
package com.lm.fm.core;

/**
 * Compatibility part that is installed into the activity.
 */
final class CompatInstaller {
	
	final XActivity activity;
	
	CompatInstaller(XActivity activity) {
		this.activity = activity;
	}
}
