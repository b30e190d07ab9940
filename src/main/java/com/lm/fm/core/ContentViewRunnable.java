/*
 * Changes the activity's frameLayout and currentView, so it must run on the thread that owns those
 * views.
 */
package com.lm.fm.core;

import android.view.View;
import android.view.ViewGroup;

/**
 * Runs on the UI thread: puts the root frame on the host activity the first time, swaps the
 * next view into it in place of the current one, and gives it the focus.
 */
final class ContentViewRunnable implements Runnable {
	
	final XActivity activity;
	final View nextView;
	
	ContentViewRunnable(XActivity activity, View nextView) {
		this.activity = activity;
		this.nextView = nextView;
	}
	
	public final void run() {
		// The frame is attached only while it has no parent, so later runs reuse it.
		if (activity.frameLayout.getParent() == null) {
			XActivity.hostActivity.setContentView(activity.frameLayout);
		}
		// Running with the view already current skips the swap but still requests focus.
		if (activity.currentView != nextView) {
			if (activity.currentView != null) {
				activity.frameLayout.removeView(activity.currentView);
			}
			// Fill-parent sizing makes the view cover the whole frame.
			activity.frameLayout.addView(nextView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
			activity.currentView = nextView;
		}
		nextView.requestFocus();
	}
}
