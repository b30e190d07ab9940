package com.norrinix;

import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app on Robolectric as Android would and plays the steps given in -Dsteps, separated
 * by ';': "wait MS", "tap X Y", "drag X1 Y1 X2 Y2" (game coordinates, 480x800), "key NAME",
 * "pause", "resume", "shot NAME". Run with: mvn -q test -Dtest=Play -Dsteps="wait 3000; shot menu"
 */
@RunWith(MidpTestRunner.class)
public class Play {

	private static final int GAME_W = 480;
	private static final int GAME_H = 800;
	/** Real-time slice in which the main looper is idled while the game thread runs. */
	private static final long SLICE_MS = 5;

	private ActivityController<MainActivity> controller;
	private long clockNanos;

	@Test
	@SuppressWarnings("removal")
	public void play() throws Exception {
		String steps = System.getProperty("steps", "wait 2000; shot start");
		// The host's part: media the app opens gets a length, or MediaPlayer refuses the source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new ExitTrap());
		try {
			System.out.println("play: start MainActivity");
			clockNanos = System.nanoTime();
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			for (String step : steps.split(";")) {
				step = step.trim();
				if (step.isEmpty()) {
					continue;
				}
				if (ExitTrap.status != null) {
					break;
				}
				System.out.println("play: " + step);
				run(step.split("\\s+"));
			}
		} catch (RuntimeException e) {
			// System.exit inside a posted task comes out of the looper here, maybe wrapped
			if (ExitTrap.status == null) {
				throw e;
			}
		} finally {
			System.setSecurityManager(before);
		}
		if (ExitTrap.status != null) {
			System.out.println("play: the app called System.exit(" + ExitTrap.status + ")");
		}
	}

	private void run(String[] a) throws Exception {
		switch (a[0].toLowerCase(Locale.ROOT)) {
		case "wait":
			runFor(Long.parseLong(a[1]));
			break;
		case "tap":
			touch(MotionEvent.ACTION_DOWN, num(a[1]), num(a[2]));
			runFor(50);
			touch(MotionEvent.ACTION_UP, num(a[1]), num(a[2]));
			runFor(50);
			break;
		case "drag": {
			float x1 = num(a[1]), y1 = num(a[2]), x2 = num(a[3]), y2 = num(a[4]);
			int moves = 10;
			touch(MotionEvent.ACTION_DOWN, x1, y1);
			runFor(30);
			for (int i = 1; i <= moves; i++) {
				touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves);
				runFor(30);
			}
			touch(MotionEvent.ACTION_UP, x2, y2);
			runFor(50);
			break;
		}
		case "key": {
			int code = keyCode(a[1]);
			long now = SystemClock.uptimeMillis();
			controller.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
			runFor(80);
			now = SystemClock.uptimeMillis();
			controller.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
			runFor(50);
			break;
		}
		case "pause":
			// as when the user leaves for the home screen
			controller.pause().stop();
			break;
		case "resume":
			controller.restart().resume();
			break;
		case "shot":
			shot(a[1]);
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + String.join(" ", a));
		}
	}

	/** Lets the app run for ms of real time, idling the main looper in small slices. */
	private void runFor(long ms) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.nanoTime() + ms * 1000000L;
		while (ExitTrap.status == null) {
			long now = System.nanoTime();
			// Android's clock follows real time, so delayed messages fall due as on a device.
			long due = (now - clockNanos) / 1000000L;
			if (due > 0) {
				clockNanos += due * 1000000L;
				looper.idleFor(Duration.ofMillis(due));
			} else {
				looper.idle();
			}
			if (now >= end) {
				break;
			}
			Thread.sleep(SLICE_MS);
		}
	}

	private static float num(String s) {
		return Float.parseFloat(s);
	}

	/** The view the app shows: the focused one, else the innermost topmost child of the content. */
	private View gameView() {
		View decor = controller.get().getWindow().getDecorView();
		View focused = decor.findFocus();
		if (focused != null && focused != decor) {
			return focused;
		}
		View v = decor.findViewById(android.R.id.content);
		while (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
			ViewGroup g = (ViewGroup) v;
			v = g.getChildAt(g.getChildCount() - 1);
		}
		return v;
	}

	/** Sends a touch at game coordinates through the decor view, as the window would. */
	private void touch(int action, float x, float y) {
		View view = gameView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float wx = at[0] + x * view.getWidth() / GAME_W;
		float wy = at[1] + y * view.getHeight() / GAME_H;
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, wx, wy, 0);
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		controller.get().getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	private static int keyCode(String name) {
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
				return KeyEvent.KEYCODE_0 + (name.charAt(0) - '0');
			}
			int code = KeyEvent.keyCodeFromString(name.toUpperCase(Locale.ROOT));
			if (code == KeyEvent.KEYCODE_UNKNOWN) {
				throw new IllegalArgumentException("unknown key: " + name);
			}
			return code;
		}
	}

	/** Saves what the activity's window shows as target/screens/NAME.png. */
	private void shot(String name) throws Exception {
		runFor(20);
		View decor = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("play: saved " + file);
	}

	/** Raised where the app calls System.exit, so the run ends here and reports it. */
	static final class ExitCalled extends SecurityException {
		ExitCalled(int status) {
			super("System.exit(" + status + ")");
		}
	}

	/** Turns System.exit into ExitCalled and allows everything else. */
	@SuppressWarnings("removal")
	static final class ExitTrap extends SecurityManager {
		static volatile Integer status;

		@Override
		public void checkExit(int status) {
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
