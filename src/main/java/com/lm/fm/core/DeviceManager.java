/*
 * Creates the MIDP device object and loads its configuration properties from the data/f.dat asset.
 * The result is also kept in the static device field, which MidletManager, VirtualDeviceManager
 * and XActivity read later. XActivity.onCreate calls loadDevice before
 * VirtualDeviceManager.initVirtualDevice, because that method reads this device's screen.
 */
package com.lm.fm.core;

import android.app.Activity;
import android.util.Log;

import com.lm.fm.plugin.Device;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class DeviceManager {

	private static String deviceName;
	public static Device device;
	
	public static final Device loadDevice(Activity activity) {
		if (deviceName == null) {
			deviceName = "MIDPDevice";
		}
		try {
			device = com.lm.fm.plugin.midp.MidpDevice.class.newInstance();
		} catch (IllegalAccessException e) {
			Log.w("DeviceManager", e.toString());
			e.printStackTrace();
		} catch (InstantiationException e) {
			Log.w("DeviceManager", e.toString());
			e.printStackTrace();
		}
		// --- load properties
		InputStream propertyInputStream = null;
		
		Properties device_properties = new Properties();
		try {
			// Library resources set through XActivity.setActivity take precedence over the calling
			// activity's own assets. If the file is missing, the IOException is logged and the
			// device gets an empty Properties object.
			if (XActivity.getLibResource() != null) {
				propertyInputStream = XActivity.getLibResource().getAssets().open("data/f.dat");     
			} else {
				propertyInputStream = activity.getAssets().open("data/f.dat");   
			}
			if (propertyInputStream != null) {
				device_properties.load(propertyInputStream);
				propertyInputStream.close();
			}
		} catch (IOException e) {
			Log.w("DeviceManager", e.toString());
			e.printStackTrace();
		}
		// Called even when the read failed, so the device always receives a Properties object,
		// possibly empty.
		device.loadProperties(device_properties);
		return device;
	}
}
