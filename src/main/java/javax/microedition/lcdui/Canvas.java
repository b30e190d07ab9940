/*
 * Paints the MIDlet's canvas into one offscreen bitmap and hands that bitmap to the screen view.
 * repaint only marks a paint as pending. serviceRepaints runs the paint on the caller's thread
 * into the bitmap, then asks the view to redraw, and the view's drawTo copies the bitmap scaled.
 * The device drives setShown, dispatchPointer and dispatchKey, and every one of these takes the
 * same lock as painting, so a callback never sees a half-painted frame and drawTo never copies
 * one.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

/**
 * A full-screen displayable the MIDlet paints itself. repaint and serviceRepaints paint into a
 * 480x800 frame on the calling thread; the screen view then draws that frame. Painting, the
 * show/hide notifications and the key and pointer callbacks all run under one lock, so they never
 * overlap, as on a MIDP event thread; an exception thrown by one of them is logged, not passed on.
 * While the canvas is not shown, repaint and serviceRepaints do nothing.
 */
public abstract class Canvas extends Displayable {
	
	/**
	 * Guards frame, shown and repaintPending, and keeps painting, the callbacks and drawTo from
	 * running at the same time.
	 */
	private final Object lock = new Object();
	/**
	 * Filters the bitmap when drawTo scales the 480x800 frame to the view's size.
	 */
	private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Created on the first paint and then kept, so each paint draws over the previous frame; it
	 * starts out black.
	 */
	private Bitmap frame;
	private boolean shown = false;
	private boolean repaintPending = false;
	
	protected Canvas() {
	}
	
	/**
	 * The host window is already full screen and a canvas always covers the whole screen.
	 */
	public void setFullScreenMode(boolean mode) {
	}
	
	public final void repaint() {
		synchronized (lock) {
			if (shown) {
				repaintPending = true;
			}
		}
	}
	
	/**
	 * Returns once a pending repaint has been painted; returns at once when there is none or the
	 * canvas is not shown.
	 */
	public final void serviceRepaints() {
		synchronized (lock) {
			if (!shown || !repaintPending) {
				return;
			}
			repaintPending = false;
			if (frame == null) {
				frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				frame.setDensity(Bitmap.DENSITY_NONE);
				frame.eraseColor(Color.BLACK);
			}
			try {
				paint(new Graphics(frame));
			} catch (RuntimeException e) {
				Log.w("Canvas", "paint", e);
			}
		}
		// Called outside the lock so the UI thread can take the lock in drawTo; the view redraws
		// later, on that thread.
		getView().postInvalidate();
	}
	
	protected abstract void paint(Graphics g);
	
	protected void keyPressed(int keyCode) {
	}
	
	protected void keyReleased(int keyCode) {
	}
	
	protected void pointerPressed(int x, int y) {
	}
	
	protected void pointerDragged(int x, int y) {
	}
	
	protected void pointerReleased(int x, int y) {
	}
	
	/**
	 * A second finger going down.
	 */
	protected void pointer2Pressed(int x, int y) {
	}
	
	/**
	 * A second finger going up.
	 */
	protected void pointer2Released(int x, int y) {
	}
	
	protected void showNotify() {
	}
	
	protected void hideNotify() {
	}
	
	public final void setShown(boolean show) {
		synchronized (lock) {
			if (shown == show) {
				return;
			}
			shown = show;
			// A repaint asked for before a change of visibility is dropped, so after showing, the
			// next repaint has to be asked for again.
			repaintPending = false;
			try {
				if (show) {
					showNotify();
				} else {
					hideNotify();
				}
			} catch (RuntimeException e) {
				Log.w("Canvas", "showNotify/hideNotify", e);
			}
		}
	}
	
	public final void drawTo(android.graphics.Canvas canvas, Rect rect) {
		synchronized (lock) {
			if (frame != null) {
				canvas.drawBitmap(frame, null, rect, framePaint);
			}
		}
	}
	
	public final void dispatchPointer(int action, int x, int y) {
		synchronized (lock) {
			if (!shown) {
				return;
			}
			try {
				// Actions not listed here fall through the switch and are ignored.
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					pointerPressed(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					pointerDragged(x, y);
					break;
				case MotionEvent.ACTION_UP:
				// A cancelled gesture ends the same way as a lifted finger, so the MIDlet sees a
				// release in either case.
				case MotionEvent.ACTION_CANCEL:
					pointerReleased(x, y);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					pointer2Pressed(x, y);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					pointer2Released(x, y);
					break;
				}
			} catch (RuntimeException e) {
				Log.w("Canvas", "pointer event", e);
			}
		}
	}
	
	public final void dispatchKey(int keyCode, boolean pressed) {
		synchronized (lock) {
			if (!shown) {
				return;
			}
			try {
				if (pressed) {
					keyPressed(keyCode);
				} else {
					keyReleased(keyCode);
				}
			} catch (RuntimeException e) {
				Log.w("Canvas", "key event", e);
			}
		}
	}
}
