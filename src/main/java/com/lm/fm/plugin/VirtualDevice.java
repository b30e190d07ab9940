/*
 * init may fail with IOException; dispose is the matching call at the end of use.
 */
package com.lm.fm.plugin;

import java.io.IOException;

/**
 * Extras drawn and handled around the device screen (skins, on-screen keys).
 */
public interface VirtualDevice {
	public abstract void init() throws IOException;
	public abstract void dispose();
}
