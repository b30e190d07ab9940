/*
 * The void return gives it no say in whether the event is delivered.
 */
package com.lm.fm.plugin;

import android.view.MotionEvent;

/**
 * Observes the touch events on the screen; it cannot consume them.
 */
public interface TouchListener {
	public abstract void onTouch(MotionEvent event);
}
