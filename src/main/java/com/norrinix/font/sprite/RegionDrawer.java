/*
 * Draws an image region by its top-left corner after mapping a 0 to 7 transform index through
 * transforms.
 */
package com.norrinix.font.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionDrawer {
	
	/**
	 * Index 4 maps to 2, the MIDP mirror transform.
	 */
	public static final int[] transforms = { 0, 6, 3, 5, 2, 1, 7, 4 };
	
	public static final void drawRegion(Graphics g, Image img, int src_x, int src_y,
			int width, int height, int x, int y, int transform) {
		g.drawRegion(img, src_x, src_y, width, height, transforms[transform], x, y,
				Graphics.LEFT | Graphics.TOP);
	}
}
