/*
 * Gives every MIDlet the same Display instance, and through setCurrent hands a displayable to the
 * device and puts the device's screen view on the host activity.
 */
package javax.microedition.lcdui;

import com.lm.fm.core.DeviceManager;
import com.lm.fm.core.MidletManager;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's access to the device screen. One MIDlet runs at a time, so one Display serves it.
 */
public class Display {
	
	private static final Display display = new Display();
	
	private Display() {
	}
	
	public static Display getDisplay(MIDlet midlet) {
		// The midlet argument is not used, so every caller gets the one instance.
		return display;
	}
	
	/**
	 * Makes next the device's current displayable (hiding the previous one and showing next) and
	 * puts the screen view on the host activity. A null next changes nothing.
	 */
	public void setCurrent(Displayable next) {
		if (next == null) {
			return;
		}
		DeviceManager.device.setDisplayable(next);
		MidletManager.getInstance().getHost().changeContentView(next.getView());
	}
}
