/*
 * Routes key, touch and draw events from the device screen's view to plugin filters and listeners
 * kept in static lists. initVirtualDevice creates the virtual device, reads optional device
 * properties, and binds this singleton as the screen view's key and touch listener. It needs
 * DeviceManager.device loaded first. Filters form a chain in which the first one returning true
 * consumes the event; touch and draw listeners are all notified. recycle empties every list and
 * unbinds the view.
 */
package com.lm.fm.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public final class VirtualDeviceManager implements View.OnKeyListener, View.OnTouchListener {
	/**
	 * Stays null until initVirtualDevice succeeds; the dispatch methods and onKey do nothing while
	 * it is null.
	 */
	public static com.lm.fm.plugin.VirtualDevice virtualDevice;
	private static final VirtualDeviceManager instance = new VirtualDeviceManager();
	public static String defaultDeviceName = "DefaultVirtualDevice";
	
	private GestureDetector gestureDetector;
	private GestureListener gestureListener;
	
	/**
	 * Filter and listener lists added with index 0 run newest first: adding filter A and then B
	 * gives the order B, A, so B sees each event first.
	 */
	private static final ArrayList keyFilters = new ArrayList();
	private static final ArrayList touchFilters = new ArrayList();
	private static final ArrayList touchListeners = new ArrayList();
	static final ArrayList eventListeners = new ArrayList();
	private static final ArrayList drawListeners = new ArrayList();
	private SensorManager sensorManager;
	private View view;
	
	/**
	 * Returns the created virtual device, or null if creation failed. View binding still runs,
	 * because it depends only on the screen view.
	 */
	public static com.lm.fm.plugin.VirtualDevice initVirtualDevice(Activity activity) {
		// --- load device properties
		InputStream propertyInputStream = null;
		Properties virtualDeviceProperties = new Properties();

		// The properties file is read from the RES_PATH directory set by XActivity. A missing or
		// unreadable file leaves the properties empty.
		if (activity != null) {
			try {
				propertyInputStream = new FileInputStream(XActivity.RES_PATH+"/res/raw/device.properties");
				virtualDeviceProperties.load(propertyInputStream);
				propertyInputStream.close();
			} catch (IOException exception) {
				// a missing properties file is ignored
			}
		} else {
			Log.w("VDManager", "Activity is null.");
		}

		try {
			String deviceName;
			// Both branches create the same default class; the configured virtualdevice.class
			// value is used only in the log message.
			if (virtualDeviceProperties.isEmpty() || !virtualDeviceProperties.containsKey("virtualdevice.class")) {
				virtualDevice = com.lm.fm.plugin.virtualdevice.DefaultVirtualDevice.class.newInstance();
				Log.d("VDManager", "Default VirtualDevice created.");
			} else {
				deviceName = virtualDeviceProperties.getProperty("virtualdevice.class");
				virtualDevice = com.lm.fm.plugin.virtualdevice.DefaultVirtualDevice.class.newInstance();
				Log.d("VDManager", "VirtualDevice "+deviceName+" created.");
			}
			virtualDevice.init();
			Log.d("VDManager", "VirtualDevice initilized complete .");
		} catch (Resources.NotFoundException exception) {
			Log.w("VDManager", exception.toString());
			exception.printStackTrace();
		} catch (IllegalAccessException exception) {
			Log.w("VDManager", exception.toString());
			exception.printStackTrace();
		} catch (InstantiationException exception) {
			Log.w("VDManager", exception.toString());
			exception.printStackTrace();
		} catch (IOException exception) {
			Log.w("VDManager", exception.toString());
			exception.printStackTrace();
		}
		
		// Requires DeviceManager.loadDevice to have run, since the device's screen supplies the
		// view. With no view, no listeners, gesture detector or sensor manager are set up.
		instance.view = DeviceManager.device.getScreen().getView();
		if (instance.view != null) {
			instance.view.setOnKeyListener(instance);
			Log.d("VDManager", "OnKeyListener is binded .");
			instance.view.setOnTouchListener(instance);
			Log.d("VDManager", "OnTouchListener is binded .");
			
			// create GestureDetector
			instance.gestureListener = new GestureListener((byte) 0);
			instance.gestureDetector = new GestureDetector(activity, instance.gestureListener);
			// With long press turned off, the gesture listener never receives long-press callbacks
			// from this detector.
			instance.gestureDetector.setIsLongpressEnabled(false);
			Log.d("VDManager", "GestureDetector is binded .");
			
			// get the sensor manager
			instance.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		}
		
		
		return virtualDevice;
	}

	/**
	 * Only the lists and the view bindings are reset; the virtual device, gesture detector and
	 * sensor manager fields keep their values.
	 */
	public static final void recycle() {
		drawListeners.clear();
		eventListeners.clear();
		touchFilters.clear();
		touchListeners.clear();
		keyFilters.clear();
		
		if (instance.view != null) {
			instance.view.setOnKeyListener(null);
			instance.view.setOnTouchListener(null);
		}
		Log.d("VDManager", "VD Manager is recycled.");
	}

	/**
	 * Draw listeners are called in the order they were added, since addDrawListener appends rather
	 * than inserting at the front.
	 */
	public static void dispatchDraw(android.graphics.Canvas canvas, Rect rect) {
		if (drawListeners.isEmpty()) {
			return;
		}
		if (virtualDevice == null) {
			return;
		}
		Iterator iterator = drawListeners.iterator();
		while (iterator.hasNext()) {
			com.lm.fm.plugin.DrawListener listener = (com.lm.fm.plugin.DrawListener) iterator.next();
			listener.onDraw(canvas, rect);
		}
	}
	
	public static final void addKeyFilter(com.lm.fm.plugin.KeyFilter filter) {
		keyFilters.add(0, filter);
	}
	
	public static final void addDrawListener(com.lm.fm.plugin.DrawListener listener) {
		drawListeners.add(listener);
	}
	
	public static final void addTouchFilter(com.lm.fm.plugin.TouchFilter filter) {
		touchFilters.add(0, filter);
	}
	
	public static final void addEventListener(com.lm.fm.plugin.EventListener eventListener) {
		eventListeners.add(0, eventListener);
	}
	
	public static final void addTouchListener(com.lm.fm.plugin.TouchListener listener) {
		touchListeners.add(0, listener);
	}
	
	/**
	 * Every touch listener is called, newest first, and none can stop the loop; the result is
	 * false on every path.
	 */
	public static boolean dispatchTouch(MotionEvent event) {
		if (touchListeners.isEmpty()) {
			return false;
		}
		if (virtualDevice == null) {
			return false;
		}
		
		Iterator iterator = touchListeners.iterator();
		while (iterator.hasNext()) {
			com.lm.fm.plugin.TouchListener touchListener = (com.lm.fm.plugin.TouchListener) iterator.next();
			touchListener.onTouch(event);
		}
		return false;
	}
	
	/**
	 * Returns false, so the view handles the key as usual, when there are no filters or no virtual
	 * device. Null entries in the list are skipped.
	 */
	public final boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
		if (keyFilters.isEmpty()) return false;
		if (virtualDevice == null) return false;
		
		boolean consumed = false;
		Iterator iterator = keyFilters.iterator();
		while (iterator.hasNext()) {
			com.lm.fm.plugin.KeyFilter filter = (com.lm.fm.plugin.KeyFilter) iterator.next();
			if (filter == null) {
				continue;
			}
			// The first filter returning true stops the loop and makes the key consumed. If every
			// filter returns false, the key passes on to the view.
			consumed = filter.filter(keyEvent);
			if (consumed) {
				break;
			}
			else {
				continue;
			}
		}
		
		return consumed;
	}
	
	public final boolean onTouch(View v, MotionEvent event) {
		// The gesture detector sees every touch, before the filters and even when no filter is
		// registered. This works because initVirtualDevice creates it at the same time it binds
		// this touch listener.
		gestureDetector.onTouchEvent(event);
		
		if (touchFilters.isEmpty()) return false;
		
		boolean consumed = false;
		Iterator iterator = touchFilters.iterator();
		while (iterator.hasNext()) {
			com.lm.fm.plugin.TouchFilter touchFilter = (com.lm.fm.plugin.TouchFilter) iterator.next();
			// Unlike onKey, this loop neither skips null entries nor checks for a virtual device.
			consumed = touchFilter.filter(event);
			if (consumed) {
				break;
			}
			else {
				continue;
			}
		}
		return consumed;
	}
}
