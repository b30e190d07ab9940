/*
 * Wraps an Android bitmap as a MIDP image and records whether drawing into it is allowed. The
 * three factories differ only in where the pixels come from: a blank white bitmap, a decoded
 * stream or an int array. getGraphics hands out a fresh Graphics over the same bitmap, so drawing
 * into an image changes what every later drawImage of it shows.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image in a Bitmap, drawn pixel for pixel (no density scaling). Images made with
 * createImage(int, int) and createRGBImage are mutable and can be drawn into; decoded images are
 * not.
 */
public class Image {
	
	final Bitmap bitmap;
	private final boolean mutable;
	
	private Image(Bitmap bitmap, boolean mutable) {
		// Without this, Android would scale the bitmap by screen density when drawing it.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		this.bitmap = bitmap;
		this.mutable = mutable;
	}
	
	/**
	 * A mutable image filled with white.
	 */
	public static Image createImage(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		return new Image(bitmap, true);
	}
	
	/**
	 * Decodes a PNG (or any format Android reads); IOException when the data can't be decoded.
	 */
	public static Image createImage(InputStream stream) throws IOException {
		if (stream == null) {
			// A null stream fails at once with a NullPointerException.
			throw new NullPointerException();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		if (bitmap == null) {
			// decodeStream returns null for data it cannot decode, and that case becomes the
			// IOException callers expect.
			throw new IOException("Image can't be decoded");
		}
		return new Image(bitmap, false);
	}
	
	/**
	 * The image keeps the ARGB values (alpha only when processAlpha is set) and, unlike MIDP's,
	 * is mutable: the game draws into it.
	 */
	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		int[] pixels = rgb;
		if (!processAlpha) {
			// Only the first width * height entries of rgb are read, and their alpha is set to
			// 0xFF.
			pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = rgb[i] | 0xFF000000;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// setPixels copies the pixels, so later changes to rgb do not reach the image.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return new Image(bitmap, true);
	}
	
	/**
	 * A new Graphics on the image each call, with the whole image as its clip.
	 */
	public Graphics getGraphics() {
		if (!mutable) {
			// Decoded images refuse to be drawn into.
			throw new IllegalStateException();
		}
		return new Graphics(bitmap);
	}
	
	public int getWidth() {
		return bitmap.getWidth();
	}
	
	public int getHeight() {
		return bitmap.getHeight();
	}
}
