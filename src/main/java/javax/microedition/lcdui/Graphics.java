/*
 * Carries out MIDP drawing calls on an Android canvas wrapped around one bitmap. Anchors become
 * top-left positions through anchorX and anchorY, and MIDP's pixel rules are turned into Android
 * calls. Shapes use paint, text uses textPaint and images use imagePaint, and setColor updates the
 * first two together. The clip lives in a saved canvas layer: the constructor saves once, and
 * setClip restores to that save and clips again, so each clip replaces the last one. drawRegion
 * keeps its own save and restore balanced so that the clip survives it.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.nokia.mid.ui.DirectGraphics;

/**
 * MIDP drawing on an Android Bitmap. Colours are 0xRRGGBB and drawn opaque, whatever the top
 * byte; anchor 0 means TOP | LEFT; setClip replaces the clip. Only text is antialiased (new
 * Paint() would antialias everything), so shapes and images land on exact pixels. It is also the Nokia DirectGraphics of itself.
 */
public class Graphics implements DirectGraphics {
	
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	
	private final android.graphics.Canvas canvas;
	private final Paint paint = new Paint(0);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint imagePaint = new Paint(0);
	private int color = 0;
	/**
	 * The save count of the clip layer that setClip restores to.
	 */
	private int clipSave;
	
	/**
	 * Black, the default font and the whole bitmap as clip.
	 */
	Graphics(Bitmap bitmap) {
		canvas = new android.graphics.Canvas(bitmap);
		clipSave = canvas.save();
		paint.setStyle(Paint.Style.FILL);
		setColor(0);
		setFont(Font.getFont(0, 0, 0));
	}
	
	public void setColor(int rgb) {
		// The top byte is dropped, so 0x80FF0000 is stored as 0xFF0000 and drawn as opaque red.
		color = rgb & 0xFFFFFF;
		paint.setColor(0xFF000000 | color);
		textPaint.setColor(0xFF000000 | color);
	}
	
	public int getColor() {
		return color;
	}
	
	public void setFont(Font font) {
		if (font == null) {
			font = Font.getFont(0, 0, 0);
		}
		textPaint.setTypeface(font.typeface);
		textPaint.setTextSize(font.pixelSize);
		textPaint.setUnderlineText(font.underlined);
	}
	
	public void setClip(int x, int y, int width, int height) {
		// Restoring first removes the old clip, so a second setClip can widen the clip instead of
		// only narrowing it.
		canvas.restoreToCount(clipSave);
		clipSave = canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
	}
	
	public void fillRect(int x, int y, int width, int height) {
		// Zero or negative sizes draw nothing.
		if (width <= 0 || height <= 0) {
			return;
		}
		canvas.drawRect(x, y, x + width, y + height, paint);
	}
	
	/**
	 * The outline covers width + 1 by height + 1 pixels, as in MIDP.
	 */
	public void drawRect(int x, int y, int width, int height) {
		if (width < 0 || height < 0) {
			return;
		}
		// Draws four 1-pixel strips; with width 10 at x = 0, the top and bottom strips cover x 0
		// to 10, which is eleven pixels.
		fillRect(x, y, width + 1, 1);
		fillRect(x, y + height, width + 1, 1);
		fillRect(x, y, 1, height + 1);
		fillRect(x + width, y, 1, height + 1);
	}
	
	/**
	 * Both end points are drawn; Android's line leaves out the one further along.
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1, y1, x2, y2, paint);
		// A 1x1 square at each end makes sure both end points are lit.
		canvas.drawRect(x1, y1, x1 + 1, y1 + 1, paint);
		canvas.drawRect(x2, y2, x2 + 1, y2 + 1, paint);
	}
	
	public void drawImage(Image img, int x, int y, int anchor) {
		Bitmap bitmap = img.bitmap;
		// With HCENTER, a 50-pixel-wide image at x = 100 starts at x = 75.
		canvas.drawBitmap(bitmap,
			anchorX(x, bitmap.getWidth(), anchor),
			anchorY(y, bitmap.getHeight(), anchor),
			imagePaint);
	}
	
	/**
	 * Draws the width x height region at xSrc, ySrc of src, turned by transform (the MIDP
	 * Sprite.TRANS_* values 0-7), with the anchor applied to the turned region. A region with no
	 * width or height draws nothing.
	 */
	public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform,
			int xDst, int yDst, int anchor) {
		if (width <= 0 || height <= 0) {
			return;
		}
		// Maps the region's own coordinates u, v to the turned region's: X = a*u + b*v + c,
		// Y = d*u + e*v + f.
		float[] m;
		switch (transform) {
		case 0: // TRANS_NONE
			m = new float[] { 1, 0, 0, 0, 1, 0 };
			break;
		case 1: // TRANS_MIRROR_ROT180
			m = new float[] { 1, 0, 0, 0, -1, height };
			break;
		case 2: // TRANS_MIRROR
			m = new float[] { -1, 0, width, 0, 1, 0 };
			break;
		case 3: // TRANS_ROT180
			m = new float[] { -1, 0, width, 0, -1, height };
			break;
		case 4: // TRANS_MIRROR_ROT270
			m = new float[] { 0, 1, 0, 1, 0, 0 };
			break;
		case 5: // TRANS_ROT90
			// X = height - v and Y = u, so for a 30x20 region the source's top-left corner (0, 0)
			// lands at (20, 0), the turned region's top-right: a quarter turn clockwise.
			m = new float[] { 0, -1, height, 1, 0, 0 };
			break;
		case 6: // TRANS_ROT270
			m = new float[] { 0, 1, 0, -1, 0, width };
			break;
		case 7: // TRANS_MIRROR_ROT90
			m = new float[] { 0, -1, height, -1, 0, width };
			break;
		default:
			throw new IllegalArgumentException("transform " + transform);
		}
		// Transforms 4 to 7 swap the axes, so a 30x20 region is anchored as 20x30.
		int turnedWidth = transform >= 4 ? height : width;
		int turnedHeight = transform >= 4 ? width : height;
		Matrix matrix = new Matrix();
		matrix.setValues(new float[] { m[0], m[1], m[2], m[3], m[4], m[5], 0, 0, 1 });
		
		canvas.save();
		// The canvas is moved to the anchored top-left first, and then the matrix turns the region
		// into the box that starts there.
		canvas.translate(anchorX(xDst, turnedWidth, anchor), anchorY(yDst, turnedHeight, anchor));
		canvas.concat(matrix);
		// The source rectangle is drawn at 0, 0 in the region's own coordinates, which is where
		// the matrix applies.
		canvas.drawBitmap(src.bitmap, new Rect(xSrc, ySrc, xSrc + width, ySrc + height),
			new Rect(0, 0, width, height), imagePaint);
		// Undoes the translation and the matrix, leaving the clip layer from setClip in place.
		canvas.restore();
	}
	
	/**
	 * Anchor 3 (HCENTER | VCENTER) centres the text's box on x, y.
	 */
	public void drawString(String str, int x, int y, int anchor) {
		Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
		float left = x;
		// HCENTER is tested before RIGHT, so when both are set the text is centred.
		if ((anchor & HCENTER) != 0) {
			left = x - textPaint.measureText(str) / 2;
		} else if ((anchor & RIGHT) != 0) {
			left = x - textPaint.measureText(str);
		}
		int baseline;
		if ((anchor & VCENTER) != 0) {
			// Android's ascent is negative: with ascent -22 and descent 6, VCENTER puts the
			// baseline at y + 8, which centres the text's box on y.
			baseline = y - (metrics.ascent + metrics.descent) / 2;
		} else if ((anchor & BOTTOM) != 0) {
			baseline = y - metrics.descent;
		} else {
			// TOP, or no vertical bit at all, puts the top of the ascent at y.
			baseline = y - metrics.ascent;
		}
		canvas.drawText(str, left, baseline, textPaint);
	}
	
	/**
	 * Draws width x height ARGB pixels read from rgbData at offset, scanlength apart per row.
	 * With processAlpha the alpha is blended; without it every pixel is opaque.
	 */
	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
			boolean processAlpha) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] pixels = new int[width * height];
		for (int row = 0; row < height; row++) {
			// Rows are scanlength apart in rgbData but packed width apart in pixels, so scanlength
			// may be larger than width.
			System.arraycopy(rgbData, offset + row * scanlength, pixels, row * width, width);
		}
		if (!processAlpha) {
			for (int i = 0; i < pixels.length; i++) {
				// Setting the top byte to 0xFF makes every pixel opaque.
				pixels[i] |= 0xFF000000;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		// A new bitmap is made on each call, and it is drawn at x, y with no anchor applied.
		canvas.drawBitmap(bitmap, x, y, imagePaint);
	}
	
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		if (nPoints <= 0) {
			return;
		}
		Path path = new Path();
		path.moveTo(xPoints[xOffset], yPoints[yOffset]);
		for (int i = 1; i < nPoints; i++) {
			path.lineTo(xPoints[xOffset + i], yPoints[yOffset + i]);
		}
		path.close();
		Paint polygonPaint = new Paint(0);
		polygonPaint.setStyle(Paint.Style.FILL);
		// Uses argbColor as given, alpha included, rather than the colour from setColor.
		polygonPaint.setColor(argbColor);
		canvas.drawPath(path, polygonPaint);
	}
	
	private static int anchorX(int x, int width, int anchor) {
		if ((anchor & HCENTER) != 0) {
			// Halving rounds down as integer division: width 5 at x = 10 gives 8.
			return x - width / 2;
		}
		if ((anchor & RIGHT) != 0) {
			return x - width;
		}
		return x;
	}
	
	private static int anchorY(int y, int height, int anchor) {
		if ((anchor & VCENTER) != 0) {
			return y - height / 2;
		}
		if ((anchor & BOTTOM) != 0) {
			return y - height;
		}
		return y;
	}
}
