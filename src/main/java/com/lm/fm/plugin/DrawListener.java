/*
 * In MidpScreen the rect passed covers the whole view from 0,0.
 */
package com.lm.fm.plugin;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws over the screen after the displayable, into the screen view's area rect.
 */
public interface DrawListener {
	public abstract void onDraw(Canvas canvas, Rect rect);
}
