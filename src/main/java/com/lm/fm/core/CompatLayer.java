/*
 * Keeps installed parts in one static list shared by every caller in the process.
 */
package com.lm.fm.core;

import java.util.ArrayList;

/**
 * Compatibility parts installed into the host activity for platforms that need them. This
 * platform needs none, so the layer is disabled; uninstall drops whatever was installed.
 */
final class CompatLayer {
	
	/**
	 * Grows with each install, duplicates included, until uninstall empties it.
	 */
	private static final ArrayList parts = new ArrayList();
	
	static boolean isEnabled() {
		return false;
	}
	
	static void install(Object part) {
		parts.add(part);
	}
	
	static void uninstall() {
		parts.clear();
	}
}
