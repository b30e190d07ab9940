/*
 * Android activity that hosts the MIDlet runtime and implements the host services and
 * platform-request callbacks. onCreate binds itself to MidletManager, tunes the window and heap,
 * loads the device and virtual device, then parses the manifest if no MIDlet is loaded yet. The
 * activity lifecycle is forwarded as MIDlet pause and resume. Another activity may host it through
 * setActivity, in which case hostActivity and the library resources supply system services and
 * assets. safeExit tears everything down and ends the process.
 */
package com.lm.fm.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lm.fm.api.HostServices;
import com.lm.fm.api.PlatformRequestHandler;

import dalvik.system.VMRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

public class XActivity extends Activity implements Handler.Callback, HostServices, PlatformRequestHandler {
	
    public final static String LOG_TAG = "XActivity";
	public static final int RUNNING_NOTIFICATION_ID = 255;
	FrameLayout frameLayout;
	/**
	 * The shared runtime singleton, so every instance of this activity drives the same MIDlet
	 * state.
	 */
	MidletManager jam = MidletManager.getInstance();

	/**
	 * Set when the exit dialog is shown so that repeated back presses do not stack several
	 * dialogs.
	 */
	boolean isShownExit = false;
	/**
	 * Created on the thread that constructs the activity and bound to its looper; handleMessage
	 * below is its callback.
	 */
	private final Handler handler = new Handler(this);
	View currentView;
	ArrayList editTexts = new ArrayList();
	
	private static final int MIN_HEAP_SIZE = 12*1024*1024;
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	
    /**
     * Points at the most recently created instance, updated in every onCreate.
     */
    public static XActivity curJoyAct;
    /**
     * The view ID of the root frame layout.
     */
    private final static int ROOT_VIEW_ID = 792998026;

    /**
     * Either the external activity passed to setActivity or this activity itself, set in onCreate.
     * All system services and window changes go through it.
     */
    public static Activity hostActivity;
    
    /**
     * Base directory for files read from disk, such as the virtual device properties. It is taken
     * from the saved state in onCreate.
     */
    public static String RES_PATH;
    
    /**
     * Set only by setActivity. While non-null, DeviceManager reads its data file from these
     * resources instead of the activity's assets.
     */
    private static Resources libResource;
    
    public static XActivity getHostActivity() {
        return curJoyAct;
    }
    
    public static Resources getLibResource() {
        return libResource;
    }
    
	private void killBackgroundProcess() {
		// In ActivityManager, a larger importance value means a less important process. Only other
		// processes with an importance above IMPORTANCE_SERVICE are killed, never this one.
		ActivityManager activityManager = (ActivityManager) hostActivity.getSystemService(Context.ACTIVITY_SERVICE);
		// Called from onLowMemory to free memory.
		List appList = activityManager.getRunningAppProcesses();
        int mypid = android.os.Process.myPid();
		for (Iterator i = appList.iterator(); i.hasNext();) {
			ActivityManager.RunningAppProcessInfo process =
				(ActivityManager.RunningAppProcessInfo) i.next();
            if (process.pid != mypid && process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                android.os.Process.killProcess(process.pid);
                Log.d(LOG_TAG, "Kill background process:"+process.processName+" pid:"+process.pid);
            }
		}
	}
	
	/**
	 * The root frame is built once, on the first call, as a black full-size layout with a fixed
	 * id. Later calls reuse it.
	 */
	public void changeContentView(final View nextView) {
		if (frameLayout == null) {
			frameLayout = new FrameLayout(hostActivity);
			frameLayout.setBackgroundColor(Color.BLACK);
			frameLayout.setId(ROOT_VIEW_ID);
			
			android.view.ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
			frameLayout.setLayoutParams(lp);
		}
		
		// The swap itself runs later on the handler's looper through ContentViewRunnable, not
		// within this call.
		handler.post(new ContentViewRunnable(this, nextView));
	}
	
	/**
	 * postInvalidate may be called from any thread, but the frame exists only after
	 * changeContentView has run once.
	 */
	public void forceRefreshWindow() {
		frameLayout.postInvalidate();
	}
	
	/**
	 * Falls back to this activity when no host has been set yet, for example before onCreate
	 * assigns it.
	 */
	public Activity getActivity() {
		return hostActivity != null ? hostActivity : this;
	}

	public AudioManager getAudioManager() {
		return (AudioManager) hostActivity.getSystemService(AUDIO_SERVICE);
	}

	public ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) hostActivity.getSystemService(CONNECTIVITY_SERVICE);
	}
	
	public View getCurrentView() {
		return currentView;
	}

	public Handler getHandler() {
		return handler;
	}
	
	public LocationManager getLocationManager() {
		return (LocationManager) hostActivity.getSystemService(LOCATION_SERVICE);
	}
	
	public int getManifestMetaIntValue(String key) {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
				getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getInt gives 0 for a missing key, and the lookup failure also returns 0, so
			// the caller cannot tell an absent key from a stored 0.
			return appInfo.metaData.getInt(key);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("XActivity", e.getMessage());
		}
		return 0;
	}
	
	public String getManifestMetaValue(String key) {
		try {
			ApplicationInfo appInfo = hostActivity.getPackageManager().getApplicationInfo(
				getPackageName(), PackageManager.GET_META_DATA);
			// Returns null on a lookup failure, and Bundle.getString also returns null for a
			// missing key.
			return appInfo.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("XActivity", e.getMessage());
		}
		return null;
	}
	
	public NotificationManager getNotificationManager() {
		return (NotificationManager) hostActivity.getSystemService(NOTIFICATION_SERVICE);
	}
	
	public TelephonyManager getTelephonyManager()
	{
		return (TelephonyManager) hostActivity.getSystemService(TELEPHONY_SERVICE);
	}
	
	/**
	 * Returning false lets the Handler pass each message on to its own handleMessage.
	 */
	public boolean handleMessage(Message msg)
	{
		return false;
	}
	
	public void initActivity() {
		// The minimum heap is 12 * 1024 * 1024 = 12582912 bytes, and the target utilization is
		// 0.75, both set through the VM runtime.
		VMRuntime.getRuntime().setMinimumHeapSize(MIN_HEAP_SIZE);
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
		
		hostActivity.getWindow().setBackgroundDrawable(null);
		// Set fullscreen, keep screen on flag
		hostActivity.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		hostActivity.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Compatibility hooks are installed only when the layer reports itself enabled; safeExit
		// uninstalls them.
		if (CompatLayer.isEnabled()) {
			CompatLayer.install(new CompatInstaller(this));
			CompatLayer.install(new CompatObserver(this));
		}
	}
	
	/**
	 * Must run before parseManifest, which uses the host set here for assets and toasts.
	 */
	public void initJAM() {
		// Bind with this Activity
		jam.setHost(this);
		Log.d(LOG_TAG, "Bind Activity success.");
		
        jam.setPlatformRequester(this);
        
        jam.initRecordStore(hostActivity);
        Log.d(LOG_TAG, "RMS initilized complete.");
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tracker.track();
		Log.d(LOG_TAG, "onActivityResult:" + requestCode + "|" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			break;
		case 1:
			if (data != null) {
				Bundle extras = data.getExtras();
				Object result = extras.get("ChargeResult");
				try {
					int status = Integer.parseInt(result.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 2:
			Log.d("JoyLibActivity", "" + resultCode);
			break;
		}
	}
	
	public void makeToast(String message, int length) {
		Toast.makeText(this, message, length).show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(LOG_TAG, "Configuration changed.");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When setActivity has already supplied a host, the framework onCreate is skipped and the
		// existing host stays in use.
		if (hostActivity == null) {
			super.onCreate(savedInstanceState);
			hostActivity = this;
		}
		
		curJoyAct = this;
		Log.d(LOG_TAG, "OnCreate.");
		try
		{
			// On a fresh launch the bundle is null, so the exception is caught and RES_PATH keeps
			// its earlier value.
			RES_PATH =savedInstanceState.getString("RES_BASE");
		}
		catch(Exception e)
		{
			System.out.print(e.getMessage());
		}
		
		// The order matters: the host is bound first, the device is loaded before the virtual
		// device that reads its screen, and the manifest is parsed last.
		initJAM();
		initActivity();
		DeviceManager.loadDevice(hostActivity);
		Log.d(LOG_TAG, "DeviceManager.loadDevice(this);");
		VirtualDeviceManager.initVirtualDevice(hostActivity);
		// A MIDlet already held by the shared MidletManager is not restarted; only an empty
		// manager triggers manifest parsing.
		if (jam.getMidlet() == null) {
            Log.d(LOG_TAG, "No current MIDlet load. Start to request MIDlet Launcher.");
            jam.parseManifest();
        }
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A later instance in this process hosts itself again.
		if (hostActivity == this) {
			hostActivity = null;
		}
		Log.d(LOG_TAG, "OnDestroy.");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first back event shows the exit dialog and is consumed; repeated events
			// from a held key go to the default handling.
			if (event.getRepeatCount() == 0) {
				showExit();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onLowMemory() {
		killBackgroundProcess();
		super.onLowMemory();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the MIDlet after the framework pause keeps the MidletManager paused flag in step
		// with the activity lifecycle.
		jam.pauseApp();
		Log.d(LOG_TAG, "OnPause.");
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(LOG_TAG, "OnRestart.");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The frame is redrawn after resuming, but only if changeContentView has created it.
		jam.resumeApp();
		if (frameLayout != null) {
			frameLayout.invalidate();
		}
		Log.d(LOG_TAG, "OnResume.");
	}
	
	@Override
	protected void onStart() {
		Log.d(LOG_TAG, "OnStart.");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "OnStop.");
	}
			
	public boolean platformRequest(String url) throws ConnectionNotFoundException {
		if (url.startsWith("http://")) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (url.startsWith("tel:")) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
		} else {
			Log.w("XActivity", "Not supported " + url);
			throw new ConnectionNotFoundException(url);
		}
		return true;
	}

	public void registerEditText(EditText et) {
		// Duplicates are detected with equals, so a view registered twice is stored once.
		if (!editTexts.contains(et)) {
			editTexts.add(et);
		}
	}
	
	public void safeExit() {
		// Cancels notification 254 and the running notification with id 255 before tearing down
		// the runtime.
		getNotificationManager().cancel(254);
        getNotificationManager().cancel(RUNNING_NOTIFICATION_ID);
		
		// Depends on onCreate having loaded both devices, since the device and the virtual device
		// are used without null checks.
		Tracker.release();
		DeviceManager.device.destroy();
		VirtualDeviceManager.virtualDevice.dispose();
		
		CompatLayer.uninstall();

		System.gc();

		// finish is requested and then the process ends through System.exit.
		finish();
        System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Lets another activity host this one. It must be called before onCreate for onCreate to skip
	 * its own framework setup and keep this host.
	 */
	public void setActivity(final Activity activity, final Resources resources) {
		hostActivity = activity;
		libResource = resources;
	}
	
    /**
     * 显示程序关于信息
     */
    public void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About");
        
        builder.setMessage("Acme,Inc");
        builder.create().show();
    }
    
    public void showExit() {
		if (!isShownExit) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("退出");
			dialog.setMessage("您确定要退出吗?");
			dialog.setPositiveButton("是", new ExitConfirmListener(this));
			dialog.setNegativeButton("否", new ExitCancelListener(this));
			// Not cancelable, so the dialog closes only through one of its two buttons.
			dialog.setCancelable(false);
			dialog.create().show();
			
			isShownExit = true;
		}
	}
	
    private void buildNotification() {
    }
    
}
