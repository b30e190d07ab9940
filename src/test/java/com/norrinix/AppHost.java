/*
 * Each test builds one AppHost, calls start, drives the app through tap, drag, key and the
 * lifecycle methods, and calls stop from @After. start installs an ExitTrap, so a System.exit from
 * the app sets ExitTrap.status instead of ending the JVM, and stop puts back the earlier security
 * manager. Every input method follows its events with runFor. runFor idles the paused main looper
 * in short real-time slices and moves its clock forward to match, so posted work and delayed
 * messages run while the game's own thread keeps going. Touches are scaled from game coordinates
 * to the size and position of the view that gameView finds.
 */
package com.norrinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import com.lm.fm.core.DeviceManager;
import com.lm.fm.core.XActivity;

import javax.microedition.rms.RecordStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of a run, shared by Play and the tests: starts MainActivity as Android does, keeps
 * the main looper running while the game's own thread runs, and delivers touches (in the game's
 * 480x800 coordinates), keys and lifecycle changes the way the window would. It creates none of the
 * app's classes and sets no game state.
 */
public final class AppHost {

	/**
	 * The game's coordinate space: touch and touch2 divide by these sizes to scale input to the
	 * view's real size.
	 */
	private static final int GAME_W = 480;
	private static final int GAME_H = 800;
	/** Real-time slice in which the main looper is idled while the game thread runs. */
	private static final long SLICE_MS = 5;

	private ActivityController<MainActivity> controller;
	/**
	 * The nanosecond time up to which the main looper's clock has been moved; until advances it
	 * only in whole milliseconds, so any leftover carries into the next slice.
	 */
	private long clockNanos;
	@SuppressWarnings("removal")
	private SecurityManager before;

	/** Starts MainActivity; System.exit from the app is turned into ExitCalled until stop(). */
	@SuppressWarnings("removal")
	public MainActivity start() {
		// The host's part: media the app opens gets a length, or MediaPlayer refuses the source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The earlier manager is kept for stop, which each test calls from @After so that a failed
		// test still restores it.
		before = System.getSecurityManager();
		System.setSecurityManager(new ExitTrap());
		// From this point on, until moves the looper forward by the real time that has passed
		// since now.
		clockNanos = System.nanoTime();
		// setup takes the activity through create, start, postCreate, resume and visible, as
		// Android would.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	@SuppressWarnings("removal")
	public void stop() {
		System.setSecurityManager(before);
	}

	public ActivityController<MainActivity> controller() {
		return controller;
	}

	/**
	 * For tests that read the app's assets and records without starting it: binds the runtime's
	 * device and record stores to a plain activity, as XActivity.onCreate does for MainActivity.
	 * Not in a JVM that also starts the app (onCreate would find a host already set).
	 */
	public static void attachDevice() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XActivity.hostActivity = activity;
		RecordStore.initRecordStore(activity);
		DeviceManager.loadDevice(activity);
	}

	/** The status the app passed to System.exit, or null while it runs. */
	public Integer exitStatus() {
		return ExitTrap.status;
	}

	/** Lets the app run for ms of real time, idling the main looper in small slices. */
	public void runFor(long ms) throws InterruptedException {
		// A condition that never holds makes until run for the full time, or until the app exits.
		until(() -> false, ms);
	}

	/** Runs the app until the condition holds or ms have passed; tells whether it held. */
	public boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.nanoTime() + ms * 1000000L;
		// Once the app has called System.exit the loop stops, and the condition is read one last
		// time after it.
		while (ExitTrap.status == null) {
			long now = System.nanoTime();
			// Android's clock follows real time, so delayed messages fall due as on a device.
			long due = (now - clockNanos) / 1000000L;
			try {
				if (due > 0) {
					clockNanos += due * 1000000L;
					looper.idleFor(Duration.ofMillis(due));
				} else {
					// Under a millisecond has passed, so only what is already due runs and the
					// clock is not moved.
					looper.idle();
				}
			} catch (RuntimeException e) {
				// System.exit inside a posted task comes out of the looper here, maybe wrapped
				if (ExitTrap.status == null) {
					// Any failure other than a trapped exit fails the test.
					throw e;
				}
			}
			// The condition is checked before the deadline, so work done in the last slice still
			// counts.
			if (condition.getAsBoolean()) {
				return true;
			}
			if (now >= end) {
				return false;
			}
			// Lets the game thread run between slices.
			Thread.sleep(SLICE_MS);
		}
		return condition.getAsBoolean();
	}

	public void tap(float x, float y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Each event is followed by a run, so the app handles it before the next event arrives.
		runFor(50);
		touch(MotionEvent.ACTION_UP, x, y);
		runFor(50);
	}

	public void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
		// Each move lands a tenth nearer the end point. For example, y going from 500 to 300 steps
		// through 480, 460 and so on, with move 10 landing exactly on 300.
		int moves = 10;
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		runFor(30);
		for (int i = 1; i <= moves; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves);
			runFor(30);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		runFor(50);
	}

	/** A key down, then up, through the activity's dispatchKeyEvent. */
	public void key(String name) throws InterruptedException {
		int code = keyCode(name);
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with a repeat count of 0.
		controller.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
		runFor(80);
		now = SystemClock.uptimeMillis();
		controller.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
		runFor(50);
	}

	/** As when the user leaves for the home screen. */
	public void pause() {
		// Stops the activity after pausing it, so it is no longer started; resume undoes this in
		// the reverse order.
		controller.pause().stop();
	}

	public void resume() {
		// restart is needed before resume, because the activity was stopped and must be started
		// again.
		controller.restart().resume();
	}

	/** What the activity's window shows. */
	public Bitmap screen() throws InterruptedException {
		// Lets pending drawing work run before the capture.
		runFor(20);
		View decor = controller.get().getWindow().getDecorView();
		// The decor must already have been laid out, as createBitmap needs a positive width and
		// height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour at (x, y) of what the activity's window shows. */
	public int pixel(int x, int y) {
		try {
			return screen().getPixel(x, y);
		} catch (InterruptedException e) {
			// Wrapped so that pixel can be called without a throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** Saves what the activity's window shows as target/screens/NAME.png. */
	public File shot(String name) throws Exception {
		Bitmap bitmap = screen();
		// Resolved against the working directory and made absolute, so the returned File names the
		// real location.
		File file = new File("target/screens", name + ".png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The view the app shows: the focused one, else the innermost topmost child of the content. */
	public View gameView() {
		View decor = controller.get().getWindow().getDecorView();
		View focused = decor.findFocus();
		// The decor itself is never returned as the game view; its content is searched instead.
		if (focused != null && focused != decor) {
			return focused;
		}
		View v = decor.findViewById(android.R.id.content);
		while (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
			ViewGroup g = (ViewGroup) v;
			// The last child is the one drawn on top, and the descent stops at a leaf or at an
			// empty group.
			v = g.getChildAt(g.getChildCount() - 1);
		}
		return v;
	}

	/** Sends a touch at game coordinates through the decor view, as the window would. */
	public void touch(int action, float x, float y) {
		View view = gameView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The coordinate is scaled, then offset by the view's position. For example, in a 960 px
		// wide view at window x 0, game x 240 becomes 480.
		float wx = at[0] + x * view.getWidth() / GAME_W;
		float wy = at[1] + y * view.getHeight() / GAME_H;
		long now = SystemClock.uptimeMillis();
		// A pooled event with metaState 0; it is recycled once dispatch returns.
		MotionEvent e = MotionEvent.obtain(now, now, action, wx, wy, 0);
		// Marked as coming from a touchscreen, for views that check the event's source.
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		// Dispatched through the decor, so the whole tree's dispatch and interception take part,
		// not just the game view.
		controller.get().getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * A second finger taps (x2, y2) while the first is held at (x1, y1): DOWN, POINTER_DOWN,
	 * POINTER_UP, UP, as the window sends them.
	 */
	public void tap2(float x1, float y1, float x2, float y2) throws InterruptedException {
		// Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
		// to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		runFor(50);
		touch2(MotionEvent.ACTION_POINTER_DOWN | second, x1, y1, x2, y2);
		runFor(50);
		touch2(MotionEvent.ACTION_POINTER_UP | second, x1, y1, x2, y2);
		runFor(50);
		touch(MotionEvent.ACTION_UP, x1, y1);
		runFor(50);
	}

	/** Sends a two-finger touch event at game coordinates through the decor view. */
	private void touch2(int action, float x1, float y1, float x2, float y2) {
		View view = gameView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float[] xs = { x1, x2 };
		float[] ys = { y1, y2 };
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The same scaling as touch, applied to each pointer.
			coords[i].x = at[0] + xs[i] * view.getWidth() / GAME_W;
			coords[i].y = at[1] + ys[i] * view.getHeight() / GAME_H;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Two pointers, with metaState and buttonState 0, precision 1, deviceId and edgeFlags 0, a
		// touchscreen source and flags 0.
		MotionEvent e = MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		controller.get().getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	static int keyCode(String name) {
		// Locale.ROOT keeps the case folding independent of the default locale.
		switch (name.toLowerCase(Locale.ROOT)) {
		case "back": return KeyEvent.KEYCODE_BACK;
		case "menu": return KeyEvent.KEYCODE_MENU;
		case "up": return KeyEvent.KEYCODE_DPAD_UP;
		case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "fire": case "center": return KeyEvent.KEYCODE_DPAD_CENTER;
		case "enter": return KeyEvent.KEYCODE_ENTER;
		case "softleft": case "soft1": return KeyEvent.KEYCODE_SOFT_LEFT;
		case "softright": case "soft2": return KeyEvent.KEYCODE_SOFT_RIGHT;
		case "star": return KeyEvent.KEYCODE_STAR;
		case "pound": return KeyEvent.KEYCODE_POUND;
		default:
			if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
				// For example, "7" gives KEYCODE_0 + 7, since the digit key codes are consecutive.
				return KeyEvent.KEYCODE_0 + (name.charAt(0) - '0');
			}
			// Any other name is upper-cased and looked up by KeyEvent; one it does not know fails
			// the call.
			int code = KeyEvent.keyCodeFromString(name.toUpperCase(Locale.ROOT));
			if (code == KeyEvent.KEYCODE_UNKNOWN) {
				throw new IllegalArgumentException("unknown key: " + name);
			}
			return code;
		}
	}

	/** Raised where the app calls System.exit, so the run ends there and reports it. */
	static final class ExitCalled extends SecurityException {
		ExitCalled(int status) {
			super("System.exit(" + status + ")");
		}
	}

	/** Turns System.exit into ExitCalled and allows everything else. */
	@SuppressWarnings("removal")
	static final class ExitTrap extends SecurityManager {
		/**
		 * volatile because System.exit may be called on the game's thread while until reads the
		 * status on the test thread.
		 */
		static volatile Integer status;

		@Override
		public void checkExit(int status) {
			// Recorded before the throw, so until sees the status even when the exception is
			// caught or wrapped on its way out.
			ExitTrap.status = status;
			throw new ExitCalled(status);
		}

		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkPermission(java.security.Permission perm, Object context) {
		}
	}
}
