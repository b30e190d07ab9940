/*
 * An implementation owns the current displayable and decides when it is shown, following the pause
 * and resume calls; destroy ends its use.
 */
package com.lm.fm.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.microedition.lcdui.Displayable;

/**
 * The phone the MIDlet runs on: its screen, its current displayable and its jar resources.
 * DeviceManager creates it before the virtual device and the MIDlet.
 */
public interface Device {
	public abstract void loadProperties(Properties properties);
	public abstract Screen getScreen();
	
	public abstract Displayable getDisplayable();
	/**
	 * Makes the displayable current; Display.setCurrent calls it.
	 */
	public abstract void setDisplayable(Displayable displayable);
	/**
	 * In MidpDevice, a displayable set between pauseDisplay and resumeDisplay is shown only on
	 * resume.
	 */
	public abstract void pauseDisplay();
	public abstract void resumeDisplay();
	
	/**
	 * Opens a resource of the MIDlet suite, such as "/data/w.dat".
	 */
	public abstract InputStream openStream(String path) throws IOException;
	/**
	 * MidpDevice hides and drops its current displayable here.
	 */
	public abstract void destroy();
}
