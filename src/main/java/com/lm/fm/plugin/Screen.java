/*
 * MidpScreen returns itself, so there the view and the screen are one object.
 */
package com.lm.fm.plugin;

import android.view.View;

/**
 * The device's screen: the Android view that shows the current displayable.
 */
public interface Screen {
	public abstract View getView();
}
