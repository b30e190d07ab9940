/*
 * Both methods are empty, so init never throws even though the interface allows IOException.
 */
package com.lm.fm.plugin.virtualdevice;

import com.lm.fm.plugin.VirtualDevice;

/**
 * The virtual device with no skin and no on-screen keys: nothing to load and nothing to free.
 */
public class DefaultVirtualDevice implements VirtualDevice {

	public DefaultVirtualDevice() {
	}
	
	public void init() {
	}
	
	public void dispose() {
	}
}
