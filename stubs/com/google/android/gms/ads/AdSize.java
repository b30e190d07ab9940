// Stand-in for the AdMob ad size (Google Mobile Ads SDK), which no registry here serves.
package com.google.android.gms.ads;

public final class AdSize {

	/** The standard banner, 320x50 dp. */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
