/*
 * Overrides nothing, and the constructor's byte argument is never read.
 */
package com.lm.fm.core;

import android.view.GestureDetector;

/**
 * Gesture callbacks of the screen view. No gesture is acted on, so every callback keeps the
 * default of not consuming the event.
 */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {
	
	GestureListener(byte unused) {
	}
}
