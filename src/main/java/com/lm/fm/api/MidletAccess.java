/*
 * Subclasses supply start and destroy for the MIDlet in app; both pass on
 * MIDletStateChangeException, which the caller must handle.
 */
package com.lm.fm.api;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The runtime's handle on a MIDlet: starts and destroys it through its protected lifecycle
 * methods. MIDlet.getMidletAccess returns one bound to the MIDlet as app.
 */
public abstract class MidletAccess {
	/**
	 * Public and not final, so any code can read or replace it after construction.
	 */
	public MIDlet app;
	
	protected MidletAccess(MIDlet app) {
		this.app = app;
	}
	
	/**
	 * Calls the MIDlet's startApp.
	 */
	public abstract void start() throws MIDletStateChangeException;
	
	/**
	 * Calls the MIDlet's destroyApp(true).
	 */
	public abstract void destroy() throws MIDletStateChangeException;
}
