/*
 * Broadcast receiver registered by MainActivity that tracks in MainActivity.isLock whether the
 * screen is off. On unlock it resumes music only when the activity is not paused and music is on,
 * the same gate MainActivity.onResume uses.
 */
package com.norrinix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrinix.data.GameCanvas;
import com.norrinix.engine.SoundManager;

final class ScreenReceiver extends BroadcastReceiver {

	final MainActivity activity;
	
	ScreenReceiver(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			MainActivity.isLock = true;
			System.out.println("isLock");
		}
		else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			MainActivity.isLock = false;
			System.out.println("unlock");
			if ((!MainActivity.isPause) && (GameCanvas.musicOn) ) {
				SoundManager.getInstance().resumeMusic();
			}
		}
	}
}
