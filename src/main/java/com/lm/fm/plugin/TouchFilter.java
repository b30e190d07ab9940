/*
 * Returning false lets the touch go on to the displayable.
 */
package com.lm.fm.plugin;

import android.view.MotionEvent;

/**
 * Returns true to consume a touch event before it reaches the displayable.
 */
public interface TouchFilter {
	public abstract boolean filter(MotionEvent event);
}
