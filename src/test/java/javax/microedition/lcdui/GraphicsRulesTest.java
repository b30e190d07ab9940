/*
 * Checks the MIDP Graphics implementation by drawing into small mutable images and reading their
 * pixels back. covered and redArea turn the red pixels into a "WxH at x,y" text, so a misplaced or
 * ragged result shows up in the assertion message.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;

import com.norrinix.MidpTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The MIDP drawing rules the game relies on, checked on the pixels (NATIVE graphics): anchors,
 * the eight drawRegion transforms, setClip replacing the clip, and colours drawn opaque.
 */
@RunWith(MidpTestRunner.class)
public class GraphicsRulesTest {

	/**
	 * Opaque white, the colour a new mutable image starts with, and opaque red.
	 */
	private static final int W = 0xFFFFFFFF;
	private static final int R = 0xFFFF0000;

	@Test
	public void anchorsPlaceImagesAndTurnedRegions() {
		// A 2x3 red image, drawn at 5,5 into a white 12x12 image.
		Image red = Image.createRGBImage(new int[] { R, R, R, R, R, R }, 2, 3, false);
		assertEquals(spans(5, 5, 2, 3), covered(red, 5, 5, 0));
		assertEquals(spans(5, 5, 2, 3), covered(red, 5, 5, Graphics.TOP | Graphics.LEFT));
		// Centring subtracts half the size, rounded down: 5 - 2/2 = 4 across and 5 - 3/2 = 4 down.
		assertEquals(spans(4, 4, 2, 3), covered(red, 5, 5, Graphics.HCENTER | Graphics.VCENTER));
		// Right and bottom subtract the whole size: 5 - 2 = 3 across and 5 - 3 = 2 down.
		assertEquals(spans(3, 2, 2, 3), covered(red, 5, 5, Graphics.RIGHT | Graphics.BOTTOM));

		// the 2x3 region turned by ROT90 is 3x2, and the anchor goes by that
		Image target = Image.createImage(12, 12);
		// Transform 5 is TRANS_ROT90, so the turned region is 3 wide and 2 high; the right-bottom
		// anchor at 5,5 therefore puts its top-left corner at 2,3.
		target.getGraphics().drawRegion(red, 0, 0, 2, 3, 5, 5, 5, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(spans(2, 3, 3, 2), redArea(target));
	}

	@Test
	public void drawRegionTurnsByTheEightTransforms() {
		// a 5x4 source whose region at (1, 1) is  A B C / D E F
		int o = 0xFF000000;
		// The blue byte of each region pixel, AA to FF, stands for a letter; the black frame lies
		// outside the region and must not be drawn.
		int[] src = {
			o, o, o, o, o,
			o, 0xFF0000AA, 0xFF0000BB, 0xFF0000CC, o,
			o, 0xFF0000DD, 0xFF0000EE, 0xFF0000FF, o,
			o, o, o, o, o,
		};
		Image image = Image.createRGBImage(src, 5, 4, false);
		String[][] expected = {
			{ "ABC", "DEF" },        // TRANS_NONE
			{ "DEF", "ABC" },        // TRANS_MIRROR_ROT180
			{ "CBA", "FED" },        // TRANS_MIRROR
			{ "FED", "CBA" },        // TRANS_ROT180
			{ "AD", "BE", "CF" },    // TRANS_MIRROR_ROT270
			{ "DA", "EB", "FC" },    // TRANS_ROT90
			{ "CF", "BE", "AD" },    // TRANS_ROT270
			{ "FC", "EB", "DA" },    // TRANS_MIRROR_ROT90
		};
		for (int transform = 0; transform < 8; transform++) {
			Image target = Image.createImage(6, 6);
			// Draws the 3x2 region at 1,1 to 1,1 with anchor 0, which MIDP treats as TOP | LEFT.
			target.getGraphics().drawRegion(image, 1, 1, 3, 2, transform, 1, 1, 0);
			StringBuilder seen = new StringBuilder();
			for (int y = 0; y < 6; y++) {
				for (int x = 0; x < 6; x++) {
					int p = target.bitmap.getPixel(x, y);
					// Blue byte / 0x11 - 10 maps 0xAA to A and 0xFF to F; white pixels become '.'.
					seen.append(p == W ? '.' : (char) ('A' + ((p & 0xFF) / 0x11 - 10)));
				}
				seen.append('\n');
			}
			StringBuilder want = new StringBuilder();
			for (int y = 0; y < 6; y++) {
				for (int x = 0; x < 6; x++) {
					String[] rows = expected[transform];
					// The expected letters start at 1,1, as many rows as the transform's list and
					// as wide as its first string: 3x2 for the first four transforms, 2x3 for the
					// turned ones.
					boolean in = y >= 1 && y <= rows.length && x >= 1 && x <= rows[0].length();
					want.append(in ? rows[y - 1].charAt(x - 1) : '.');
				}
				want.append('\n');
			}
			assertEquals("transform " + transform, want.toString(), seen.toString());
		}
	}

	@Test
	public void setClipReplacesTheClip() {
		Image target = Image.createImage(8, 8);
		Graphics g = target.getGraphics();
		g.setColor(0xFF0000);
		g.setClip(0, 0, 2, 2);
		// The second clip must replace the first; had the two been intersected, 0-1 and 4-6 share
		// no pixel and nothing would be red.
		g.setClip(4, 4, 3, 2);
		g.fillRect(0, 0, 8, 8);
		assertEquals(spans(4, 4, 3, 2), redArea(target));
	}

	@Test
	public void setColorIgnoresTheTopByte() {
		Image target = Image.createImage(4, 4);
		Graphics g = target.getGraphics();
		g.setColor(0x00FF0000);
		// getColor drops the top byte of the value that was set.
		assertEquals(0xFF0000, g.getColor());
		g.fillRect(0, 0, 2, 4);
		// With 0x80 taken as alpha this half would blend with the white; the test requires exact
		// red across the whole 4x4.
		g.setColor(0x80FF0000);
		g.fillRect(2, 0, 2, 4);
		assertEquals(spans(0, 0, 4, 4), redArea(target));
	}

	/** Where a drawImage at x, y with the anchor lands in a white 12x12 image. */
	private static String covered(Image image, int x, int y, int anchor) {
		Image target = Image.createImage(12, 12);
		target.getGraphics().drawImage(image, x, y, anchor);
		return redArea(target);
	}

	/** The box of the fully red pixels, checking that every pixel in it is red. */
	private static String redArea(Image image) {
		// With no red pixel, the sentinels give w and h of -99, so a count of 0 differs from 9801
		// and the text starts with "not a box".
		int x0 = 99, y0 = 99, x1 = -1, y1 = -1, count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.bitmap.getPixel(x, y) == R) {
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
					count++;
				}
			}
		}
		int w = x1 - x0 + 1, h = y1 - y0 + 1;
		// A count equal to the box's area proves that every pixel inside the box is red.
		return count == w * h ? spans(x0, y0, w, h) : "not a box: " + count + " red in " + spans(x0, y0, w, h);
	}

	private static String spans(int x, int y, int w, int h) {
		// Gives, for example, "2x3 at 5,5".
		return w + "x" + h + " at " + x + "," + y;
	}
}
