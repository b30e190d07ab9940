/*
 * Forwards measuring, and plain single-colour drawing, to BitmapFont through one shared params
 * array.
 */
package com.norrinix.font;

import javax.microedition.lcdui.Graphics;

public final class TextDrawer {
	private static int[] params;

	public static final short measureText(String text) {
		return BitmapFont.measureText(text);
	}

	public static final void init() {
		BitmapFont.load();
		params = new int[6];
	}

	/**
	 * Needs init first to create params; only the plain-mode slots are set here, since render
	 * rewrites X, Y and colour.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
		params[BitmapFont.PARAM_INDEX_FLAG] = 0;
		params[BitmapFont.PARAM_INDEX_X] = x;
		params[BitmapFont.PARAM_INDEX_Y] = y;
		params[BitmapFont.PARAM_INDEX_ANCHOR] = anchor;
		params[BitmapFont.PARAM_INDEX_FIRST_COLOR] = color;
		BitmapFont.render(g, s, params);
	}
}
