/*
 * Returns the same Graphics object cast to the interface, so no new object is made.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	
	/**
	 * Graphics implements DirectGraphics, so the result draws on the same surface with the same
	 * clip.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return g;
	}
}
