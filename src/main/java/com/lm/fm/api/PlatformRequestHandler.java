/*
 * Contract for passing a MIDlet platform-request URL to the host; XActivity implements it.
 */
package com.lm.fm.api;

import javax.microedition.io.ConnectionNotFoundException;

public interface PlatformRequestHandler {
	public boolean platformRequest(String url) throws ConnectionNotFoundException;
}
