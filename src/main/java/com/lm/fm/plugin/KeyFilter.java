/*
 * Returning false lets the event go on to its usual handling.
 */
package com.lm.fm.plugin;

import android.view.KeyEvent;

/**
 * Returns true to consume a key event before it reaches the displayable.
 */
public interface KeyFilter {
	public abstract boolean filter(KeyEvent event);
}
