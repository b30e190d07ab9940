/*
 * Handler bound to MainActivity that turns the MSG_* ad messages into AdManager calls, running
 * them on the looper of the thread that constructed it. Unknown message codes are ignored.
 */
package com.norrinix;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.ads.AdManager;
import com.norrinix.data.GameCanvas;

final class ActivityHandler extends Handler {

	final MainActivity activity;

    ActivityHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

	@Override
	public final void handleMessage(Message msg) {
		// Banner messages first store their gravity in GameCanvas.bannerGravity. For example,
		// MSG_BOTTOM_BANNER stores BOTTOM | CENTER_HORIZONTAL and passes it to showBanner.
		switch (msg.what) {
		// The stored gravity lets MainActivity.onResume put the banner back at the same edge after
		// a pause.
		case MainActivity.MSG_TOP_BANNER:
			GameCanvas.bannerGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			AdManager.showBanner(MainActivity.mActivity, GameCanvas.bannerGravity);
			break;
		case MainActivity.MSG_BOTTOM_BANNER:
			GameCanvas.bannerGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			AdManager.showBanner(MainActivity.mActivity, GameCanvas.bannerGravity);
			break;
		case MainActivity.MSG_FULL_SCREEN_AD:
			AdManager.showInterstitial(MainActivity.mActivity);
			break;
		default:
			break;
		}
	}
}
