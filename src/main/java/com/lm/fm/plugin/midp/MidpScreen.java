/*
 * Reads the current displayable from the device at each draw, touch and key, so a swap through
 * setDisplayable takes effect at the next event. VirtualDeviceManager sees touches before the
 * displayable does and draws after it. Touch positions are scaled from view pixels to the
 * displayable's own size. Keys are mapped to phone codes, and unmapped keys are left to the
 * default View handling.
 */
package com.lm.fm.plugin.midp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lm.fm.core.VirtualDeviceManager;
import com.lm.fm.plugin.Screen;

import javax.microedition.lcdui.Displayable;

/**
 * The screen view. It stretches the current displayable over its whole area, maps touches back
 * to the displayable's size and turns hardware keys into the phone's key codes. Key and touch
 * events pass VirtualDeviceManager's listeners, bound to this view, first.
 */
final class MidpScreen extends View implements Screen {
	
	private final MidpDevice device;
	/**
	 * Reused on every draw so onDraw allocates nothing.
	 */
	private final Rect rect = new Rect();
	
	MidpScreen(Context context, MidpDevice device) {
		super(context);
		this.device = device;
		// Focusable in touch mode so it keeps the focus ContentViewRunnable requests and still
		// gets key events after touches.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	public View getView() {
		return this;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		Displayable displayable = device.getDisplayable();
		if (displayable != null) {
			displayable.drawTo(canvas, rect);
		}
		VirtualDeviceManager.dispatchDraw(canvas, rect);
	}
	
	/**
	 * The first finger gives pointerPressed, Dragged and Released; another finger going down or
	 * up gives pointer2Pressed or pointer2Released at that finger's position.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		VirtualDeviceManager.dispatchTouch(event);
		Displayable displayable = device.getDisplayable();
		// The event is consumed even when it can't be delivered; the size check keeps the scaling
		// below from dividing by a zero view size.
		if (displayable == null || getWidth() == 0 || getHeight() == 0) {
			return true;
		}
		int action = event.getActionMasked();
		int index = 0;
		// For a second finger going down or up, getActionIndex names the finger that changed; all
		// other actions use the first pointer.
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			index = event.getActionIndex();
		}
		// Example: x = 240 on a 480-pixel view over a 240-wide displayable gives 240 * 240 / 480 =
		// 120.
		int x = (int) (event.getX(index) * displayable.getWidth() / getWidth());
		int y = (int) (event.getY(index) * displayable.getHeight() / getHeight());
		displayable.dispatchPointer(action, x, y);
		return true;
	}
	
	/**
	 * Held keys repeat as further key-downs; only the first one is passed on. Keys with no phone
	 * code, BACK among them, go on to the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int code = toPhoneKey(keyCode);
		// Unmapped keys go to View's default handling and return its result, so the activity can
		// still act on them.
		if (code == 0) {
			return super.onKeyDown(keyCode, event);
		}
		Displayable displayable = device.getDisplayable();
		// Repeats still return true, so a held mapped key never reaches the activity.
		if (displayable != null && event.getRepeatCount() == 0) {
			displayable.dispatchKey(code, true);
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = toPhoneKey(keyCode);
		if (code == 0) {
			return super.onKeyUp(keyCode, event);
		}
		Displayable displayable = device.getDisplayable();
		if (displayable != null) {
			displayable.dispatchKey(code, false);
		}
		return true;
	}
	
	/**
	 * Nokia key codes: the navigation keys and soft keys are negative, the keypad keys are their
	 * characters. 0 means the key has no code.
	 */
	private static int toPhoneKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return -6;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return -7;
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		}
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_7 gives '0' + 7, the character
			// '7', value 55.
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		}
		return 0;
	}
}
