/*
 * Base class that a MIDlet extends. The host never calls the protected lifecycle methods directly,
 * only through the MidletAccess returned here, whose start and destroy forward to startApp and
 * destroyApp(true).
 */
package javax.microedition.midlet;

import com.lm.fm.api.MidletAccess;
import com.lm.fm.core.MidletManager;

/**
 * Base class of a MIDlet. MidletManager creates the subclass named in the manifest and drives its
 * lifecycle through getMidletAccess.
 */
public abstract class MIDlet {
	
	protected MIDlet() {
	}
	
	protected abstract void startApp() throws MIDletStateChangeException;
	
	protected abstract void pauseApp();
	
	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;
	
	public MidletAccess getMidletAccess() {
		return new MidletAccess(this) {
			public void start() throws MIDletStateChangeException {
				startApp();
			}
			
			public void destroy() throws MIDletStateChangeException {
				destroyApp(true);
			}
		};
	}
	
	/**
	 * The MIDlet says it is done, usually from its own thread: the UI thread then destroys it and
	 * ends the host activity.
	 */
	public final void notifyDestroyed() {
		// Posted to the host's handler, so destroyApp and then exit run on that handler's thread,
		// in that order, not on the caller's thread.
		MidletManager.getInstance().getHost().getHandler().post(new Runnable() {
			public void run() {
				MidletManager.getInstance().destroyApp();
				MidletManager.getInstance().exit();
			}
		});
	}
}
