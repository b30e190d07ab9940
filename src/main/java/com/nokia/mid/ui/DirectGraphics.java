package com.nokia.mid.ui;

/**
 * Nokia's drawing extensions on a Graphics, with colours given as ARGB.
 */
public interface DirectGraphics {
	
	/**
	 * Fills the polygon of nPoints points, blending argbColor over what is beneath. The
	 * Graphics' own colour is left as it is.
	 */
	public abstract void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
