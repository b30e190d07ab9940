/*
 * The services a MIDlet runtime needs from its Android host: toasts, system service managers,
 * swapping the displayed view, the message handler, the activity and its current view, a shutdown
 * path, and registering edit fields. XActivity implements it, and MidletManager keeps it as its
 * host after setHost.
 */
package com.lm.fm.api;

import android.app.Activity;
import android.app.NotificationManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

public interface HostServices {
	public abstract void makeToast(String message, int length);
	public abstract TelephonyManager getTelephonyManager();
	public abstract AudioManager getAudioManager();
	public abstract LocationManager getLocationManager();
	public abstract ConnectivityManager getConnectivityManager();
	public abstract NotificationManager getNotificationManager();
	
	/**
	 * XActivity builds its root frame on the first call and posts the actual swap to its handler,
	 * so the new view appears after this call returns.
	 */
	public abstract void changeContentView(View view);
	public abstract Handler getHandler();
	public abstract Activity getActivity();
	public abstract View getCurrentView();
	
	
	public abstract void safeExit();
	
	public abstract void registerEditText(EditText editText);
}
