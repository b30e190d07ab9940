/*
 * Turns a MIDP style and size into an Android typeface, an underline flag and a pixel size, which
 * Graphics.setFont copies into its text paint; each getFont call builds a new Font.
 */
package javax.microedition.lcdui;

import android.graphics.Typeface;

/**
 * A text font: Android's default typeface (it has CJK glyphs) in the requested style and size.
 * The face is not told apart. Sizes in pixels for the 480x800 screen: small 20, medium 24,
 * large 30.
 */
public final class Font {
	
	final Typeface typeface;
	final boolean underlined;
	final float pixelSize;
	
	private Font(int style, int size) {
		// STYLE_BOLD 1 and STYLE_ITALIC 2 have the values of Typeface.BOLD and Typeface.ITALIC.
		typeface = Typeface.create(Typeface.DEFAULT, style & 3);
		// Bit 4 is STYLE_UNDERLINED.
		underlined = (style & 4) != 0;
		// 8 is SIZE_SMALL and 16 is SIZE_LARGE; SIZE_MEDIUM (0) and any other value give 24.
		if (size == 8) {
			pixelSize = 20;
		} else if (size == 16) {
			pixelSize = 30;
		} else {
			pixelSize = 24;
		}
	}
	
	public static Font getFont(int face, int style, int size) {
		return new Font(style, size);
	}
}
