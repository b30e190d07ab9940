/*
 * Keeps one current displayable and a paused flag that together decide whether it is shown.
 * setDisplayable, pauseDisplay, resumeDisplay and destroy each leave the shown state in line with
 * that flag. MidpScreen paints whatever getDisplayable returns. openStream reads from the
 * library's assets when they are set, otherwise from the host activity's.
 */
package com.lm.fm.plugin.midp;

import android.content.res.AssetManager;

import com.lm.fm.core.XActivity;
import com.lm.fm.plugin.Device;
import com.lm.fm.plugin.Screen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.microedition.lcdui.Displayable;

/**
 * A MIDP phone: one full-screen view showing the current displayable, and the MIDlet jar's
 * resources read from the app's assets.
 */
public class MidpDevice implements Device {
	
	private Properties properties;
	private final MidpScreen screen;
	private Displayable displayable;
	/**
	 * While true, a new displayable is stored but not shown; destroy leaves it true.
	 */
	private boolean paused = false;
	
	/**
	 * The screen is created here because VirtualDeviceManager binds its listeners to the screen
	 * view before any MIDlet runs. XActivity.onCreate sets hostActivity before loading the device.
	 */
	public MidpDevice() {
		screen = new MidpScreen(XActivity.hostActivity, this);
	}
	
	public void loadProperties(Properties properties) {
		this.properties = properties;
	}
	
	public Screen getScreen() {
		return screen;
	}
	
	public Displayable getDisplayable() {
		return displayable;
	}
	
	/**
	 * The previous displayable is hidden; the new one is shown at once unless the display is
	 * paused, in which case resumeDisplay shows it.
	 */
	public void setDisplayable(Displayable next) {
		// Setting the same displayable again skips the hide, so it is not hidden and reshown in
		// one call.
		if (displayable != null && displayable != next) {
			displayable.setShown(false);
		}
		displayable = next;
		if (!paused) {
			displayable.setShown(true);
		}
	}
	
	public void pauseDisplay() {
		paused = true;
		if (displayable != null) {
			displayable.setShown(false);
		}
	}
	
	public void resumeDisplay() {
		paused = false;
		if (displayable != null) {
			displayable.setShown(true);
		}
		// postInvalidate may be called from any thread and asks the view to repaint with the
		// resumed displayable.
		screen.postInvalidate();
	}
	
	/**
	 * "/data/w.dat" is the asset "data/w.dat". Library resources set through
	 * XActivity.setActivity take precedence over the activity's own assets, as in DeviceManager.
	 */
	public InputStream openStream(String path) throws IOException {
		if (path.startsWith("/")) {
			// Only one leading slash is dropped, since AssetManager paths are relative to the
			// assets root.
			path = path.substring(1);
		}
		AssetManager assets;
		if (XActivity.getLibResource() != null) {
			assets = XActivity.getLibResource().getAssets();
		} else {
			assets = XActivity.hostActivity.getAssets();
		}
		return assets.open(path);
	}
	
	/**
	 * The current displayable is hidden and dropped, so nothing paints after the device is gone.
	 */
	public void destroy() {
		// Leaving paused set means a displayable set after destroy is kept but not shown until
		// resumeDisplay.
		paused = true;
		if (displayable != null) {
			displayable.setShown(false);
			displayable = null;
		}
	}
}
