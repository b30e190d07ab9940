/*
 * Android activity hosting the game that also drives ads and music through the lifecycle. onCreate
 * stores the static mActivity used by other classes, registers ScreenReceiver for screen-off and
 * unlock, initialises AdManager and posts MSG_TOP_BANNER to ActivityHandler. isPause and isLock
 * are shared with ScreenReceiver, and together they decide when music resumes. onPause removes the
 * banner and onResume re-adds it at GameCanvas.bannerGravity. Back presses go to
 * GameCanvas.pressBack and the menu key is consumed.
 */
package com.norrinix;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.ads.AdManager;
import com.norrinix.data.GameCanvas;
import com.norrinix.engine.SoundManager;
import com.lm.fm.core.XActivity;
import com.zlib.roger.RogerMethod;

public class MainActivity extends XActivity {
	/**
	 * Message codes read by ActivityHandler.handleMessage.
	 */
	public final static int MSG_TOP_BANNER = 1;
	public final static int MSG_BOTTOM_BANNER = 2;
	public final static int MSG_FULL_SCREEN_AD = 3;
	public static boolean isLock = false;
	public static boolean isPause = false;
	private static final String TAG = "MainActivity";
	private final BroadcastReceiver screenReceiver = new ScreenReceiver(this);
	public static MainActivity mActivity;
	private static boolean exitHasOpen = false;

	public Handler handler = new ActivityHandler(this);

	/**
	 * The positive button runs ExitClickListener and the negative one only dismisses. This needs
	 * mActivity, so it works only after onCreate.
	 */
	public static void showDialog(String title, String message) {
		new AlertDialog.Builder(mActivity).setTitle(title)
				.setMessage(message)
				.setPositiveButton("确定", new ExitClickListener())
				.setNegativeButton("取消", null).show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent");
		// super is skipped for back, so the activity's default back handling never runs; the game
		// sees only the key-down through pressBack.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Log.d(TAG, "onBackPressed");
				GameCanvas.pressBack();
			}
			return false;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	public void onCancelExit() {
		GameCanvas.paused = false;
		exitHasOpen = false;

	}

	public void onConfirmExit() {
		GameCanvas.paused = false;
		exitHasOpen = false;
		System.exit(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mActivity = this;
		super.onCreate(savedInstanceState);
		System.out.println("onCreate");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(screenReceiver, intentFilter);

		// banner and interstitial ad unit ids
		AdManager.initAds(MainActivity.this,
				"ca-app-pub-0000000000000000/0000000001",
				"ca-app-pub-0000000000000000/0000000002");

		Message msg = new Message();
		msg.what = MainActivity.MSG_TOP_BANNER;
		handler.sendMessage(msg);

		RogerMethod.ShowOnStart(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(screenReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		AdManager.removeBanner();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("onPause");
		isPause = true;
		SoundManager.getInstance().pauseMusic();
		// Every pause stops the music and takes the floating banner off the screen until onResume.
		AdManager.removeBanner();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// ScreenReceiver sets isLock while the screen is off; music then waits for
		// ACTION_USER_PRESENT instead.
		if (!isLock) {
			SoundManager.getInstance().restartMusic();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The banner that onPause took away comes back where it was. The first start shows it
		// through MSG_TOP_BANNER.
		if (isPause) {
			AdManager.showBanner(this, GameCanvas.bannerGravity);
		}
		isPause = false;
		System.out.println("onResume");
		if (!isLock && GameCanvas.musicOn) {
			SoundManager.getInstance().resumeMusic();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("onStart");
	}
}
