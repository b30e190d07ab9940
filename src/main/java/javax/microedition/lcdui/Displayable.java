/*
 * Base of everything the device can show. It fixes the logical screen at 480x800 and returns the
 * device's single screen view, while subclasses take the show, draw, pointer and key calls the
 * device makes. The constructor has package access, so only classes in this package can extend it
 * directly.
 */
package javax.microedition.lcdui;

import android.graphics.Rect;
import android.view.View;

import com.lm.fm.core.DeviceManager;

/**
 * Something that can be shown on the device screen. Besides the MIDP side, it has the hooks the
 * device uses to show, draw and feed it: setShown, drawTo, dispatchPointer and dispatchKey.
 */
public abstract class Displayable {
	
	Displayable() {
	}
	
	/**
	 * The device's screen view, which shows whichever displayable is current.
	 */
	public View getView() {
		// Every displayable returns the same view, so switching displayables does not replace the
		// view itself.
		return DeviceManager.device.getScreen().getView();
	}
	
	/**
	 * The MIDlet draws a fixed 480x800 screen; the screen view scales it to its own size.
	 */
	public int getWidth() {
		return 480;
	}
	
	public int getHeight() {
		return 800;
	}
	
	/**
	 * Called by the device when this displayable becomes visible or stops being visible.
	 */
	public abstract void setShown(boolean shown);
	
	/**
	 * Draws the last painted frame scaled into rect of the screen view's canvas.
	 */
	public abstract void drawTo(android.graphics.Canvas canvas, Rect rect);
	
	/**
	 * A touch at x, y in this displayable's coordinates; action is a MotionEvent action
	 * (ACTION_DOWN, ACTION_MOVE, ACTION_UP, ACTION_CANCEL, ACTION_POINTER_DOWN, ACTION_POINTER_UP).
	 */
	public abstract void dispatchPointer(int action, int x, int y);
	
	/**
	 * A phone key code going down or up.
	 */
	public abstract void dispatchKey(int keyCode, boolean pressed);
}
