/*
 * Runs the MIDlet suite as a process-wide singleton. It reads the suite manifest into a
 * name-to-class map plus an attribute map, then either starts the single MIDlet or shows a picker.
 * It maps the activity lifecycle onto MIDlet start, pause, resume and destroy. setHost must be
 * called before parseManifest or startMidletClass, because both use the host for the activity and
 * for toasts. The midlet, paused and idle fields carry the state shared across these calls.
 */
package com.lm.fm.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class MidletManager {
	
	/**
	 * Created lazily by the first getInstance call and then shared by every caller in the process.
	 */
	private static MidletManager instance;
	
	private com.lm.fm.api.MidletAccess midlet;
	private com.lm.fm.api.HostServices host;
	private com.lm.fm.api.PlatformRequestHandler platformRequester;
	
	private com.lm.fm.plugin.gcf.util.GcfInputHelper inputHelper;
	
	String midletClassName;
	private boolean autoStart = true; // Manual select or running any one directly
	private boolean paused = false;
	/**
	 * Starts true and becomes false only after startMidletClass instantiates a MIDlet; destroyApp
	 * destroys only while this is false.
	 */
	private boolean idle = true;
	
    /**
     * Maps MIDlet display name to main class name. Insertion order is kept, so the picker lists
     * entries in manifest order, and a repeated name replaces the class but keeps the earlier
     * position.
     */
    Map midlets = new LinkedHashMap();
    private Map manifestAttributes = new LinkedHashMap();
    private static final int slots[] = new int[100];
    
    private MidletManager() {
    }
    
	public static final MidletManager getInstance() {
		if (instance == null) {
			instance = new MidletManager();
		}
		return instance;
	}
	
    public static void initRecordStore(Activity activity) {
        RecordStore.initRecordStore(activity);
    }

	/**
	 * Records the MIDlet as current before starting it. It returns false when the MIDlet is null
	 * or start throws MIDletStateChangeException, and true after a successful start.
	 */
	private boolean startApp(com.lm.fm.api.MidletAccess midlet) {
		try {
			if (midlet != null) {
				this.midlet = midlet;
				midlet.start();
				Tracker.track();
			} else {
				Log.w("JAM", "Start Null MIDlet.");
				return false;
			}
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
			Log.w("JAM", "StartApp exception!" + e.toString());
			return false;
		}
		Log.d("JAM", "StartApp " + midlet.app.getClass().getName());
		return true;
	}
	
	/**
	 * Loads the class by name through reflection and obtains its access wrapper. Any failure is
	 * logged and shown as a toast, and startApp then runs with whatever midlet is current.
	 */
	final void startMidletClass(String midletClass) {
		try {
			MIDlet meMIDlet = (MIDlet) Class.forName(midletClass).newInstance();
			this.midlet = meMIDlet.getMidletAccess();
			Tracker.track();
			idle = false;
		} catch (Exception e) {
			Log.w("JAM", e.toString());
			host.makeToast("No avaliable MIDLET", Toast.LENGTH_SHORT);
		}
		startApp(midlet);
	}
	
	public final String getManifestAttribute(String key) {
		return (String)manifestAttributes.get(key);
	}
	
	public final void setPlatformRequester(com.lm.fm.api.PlatformRequestHandler platformRequester) {
		this.platformRequester = platformRequester;
	}
	
	/**
	 * Declared with XActivity but stored as HostServices, so the rest of this class uses only the
	 * interface.
	 */
	public final void setHost(final XActivity activityProxy) {
		host = activityProxy;
	}
	
	public final void setInputHelper(com.lm.fm.plugin.gcf.util.GcfInputHelper inputHelper) {
		this.inputHelper = inputHelper;
	}
	
	/**
	 * Parse the MIDlet suite's manifest (data/x.dat).
	 * MIDlet-n entries are collected as MIDlets, all other entries
	 * as attributes. A single MIDlet is started directly when auto
	 * start is on; several are offered for selection in a dialog.
	 */
	public final void parseManifest() {
		try {
			InputStream inputStream = host.getActivity().getAssets().open("data/x.dat");
            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            
            Log.d("JAM", "Start to analyze META-INF/MANIFEST.MF.");
            
            // 解析Manifest
            while (true) {
                line = input.readLine();
                if (line == null) {
                    break;
                }
                line.trim();
                
                int colonAt;
                String name, value;
                
                // Lines without a colon are skipped; the name and value are split at the first
                // colon, so a value such as a URL may contain further colons.
                colonAt = line.indexOf(':');
                if (colonAt >= 0) {
                    name = line.substring(0, colonAt).trim();
                    value = line.substring(colonAt + 1).trim();
                } else {
                    continue;
                }
                // The pattern is searched in the whole line and needs a digit after the hyphen.
                // Thus "MIDlet-1: ..." counts as a MIDlet entry, while "MIDlet-Name: ..." or
                // "MIDlet-Version: ..." fall through to the attribute map.
                Pattern p = Pattern.compile("\\bMIDlet-\\d");
		        Matcher m = p.matcher(line);
		        boolean isMidletEntry = m.find();
                if (isMidletEntry) {        // Milet-1 - Sudoku, SudokuMenu, SudokuMenu
                                // Milet-1 - name,icon,mainClass
                    int p1, p2;
                    // The first and last commas mark the three parts. For the value "Game, /g.png,
                    // com.x.Main" the name is "Game" and the class is "com.x.Main". With only one
                    // comma p1 equals p2, so the icon is empty and the name and class still split.
                    p1 = value.indexOf(',');
                    p2 = value.lastIndexOf(',');
                    if (p1 >= 0 && p2 >= 0) {
                        String midletName, midletClassName;
                        midletName = value.substring(0, p1).trim();
                        String midletIcon = value.substring(p1+1, p2).trim();
                        midletClassName = value.substring(p2+1).trim();
                        
                        // The icon part is parsed but not stored; only the name-to-class mapping
                        // is kept.
                        midlets.put(midletName, midletClassName);
                        Log.d("JAM", "The midlet " + line + " has added.");
                    } else {
                    	Log.w("JAM", "The midlet "+name+":"+value+" where p1="+p1+" p2="+p2);
                    }
                } else {
                    // Stored under the trimmed key and read back through getManifestAttribute. A
                    // repeated key keeps the last value.
                    manifestAttributes.put(name, value);
                } 
            }
            input.close();
            
            if (midlets.isEmpty()) {
                Log.w("JAM", "No midlets found in MANIFEST.MF.");
                Toast.makeText(host.getActivity(), "No avaliable MIDLET", Toast.LENGTH_LONG).show();
                return;
            }
            
            // Even when auto start is off, the single class is remembered in midletClassName.
            if (midlets.size() == 1) {
                midletClassName = (String) midlets.values().toArray()[0];
            	if (autoStart) {
            		startMidletClass(midletClassName);
            	}
            	return;
            }
        
            // The picker items are the MIDlet names in manifest order. MidletPickListener receives
            // the same array, so a chosen index can be mapped back to a name.
            String[] items = new String[midlets.keySet().size()];
            midlets.keySet().toArray(items);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host.getActivity());
            dialogBuilder.setTitle("Start");
            dialogBuilder.setItems(items, new MidletPickListener(this, items));
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();

		} catch (IOException e) {
			Log.w("JAM", "MANIFEST.MF may not exist or invalid.");
			host.makeToast("No avaliable MIDLET", 2000);
		}
	}
	
	/**
	 * Returns false without trying when no requester has been set; otherwise the requester's
	 * result or exception passes through.
	 */
	public final boolean requestPlatform(String platformRequest) throws ConnectionNotFoundException {
		if (platformRequester != null) {
			return platformRequester.platformRequest(platformRequest);
		}
		return false;
	}

	/**
	 * The maps are cleared even when no MIDlet was running, so a later parseManifest starts from
	 * empty.
	 */
	public final void destroyApp() {
		try {
			if (midlet != null && !idle) {
				// Marked idle before destroy is called, so a second destroyApp does not destroy
				// the same MIDlet again.
				idle = true;
				midlet.destroy();
				Tracker.track();
				Log.d("JAM", "DestroyApp " + midlet.app.getClass().getName());
			}
			manifestAttributes.clear();
			midlets.clear();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
			Log.w("JAM", e.toString());
		}
	}
	
	public final void exit() {
		host.safeExit();
	}
	
	/**
	 * The paused flag makes a repeated pause a no-op until resumeApp clears it. The display is
	 * paused only when a displayable is set on the device.
	 */
	public final void pauseApp() {
		if (midlet != null && !paused) {
			paused = true;
			Tracker.track();
			if (DeviceManager.device.getDisplayable() != null) {
				DeviceManager.device.pauseDisplay();
			}
			Log.d("JAM", "PauseApp " + midlet.app.getClass().getName());
		}
	}
	
	/**
	 * Acts only after a matching pause. The display resumes only when the current displayable has
	 * a view, and that view regains focus first.
	 */
	public final void resumeApp() {
		if (midlet != null && paused) {
			paused = false;
			Tracker.track();
			Displayable displayable = DeviceManager.device.getDisplayable();
			if (displayable != null && displayable.getView() != null) {
				displayable.getView().requestFocus();
				DeviceManager.device.resumeDisplay();
			}
			Log.d("JAM", "ResumeApp " + midlet.app.getClass().getName());
		}
	}

	public final com.lm.fm.api.MidletAccess getMidlet() {
		return midlet;
	}

	public final boolean isAutoStart() {
		return autoStart;
	}

	public final com.lm.fm.api.HostServices getHost() {
		return host;
	}

	public final com.lm.fm.plugin.gcf.util.GcfInputHelper getInputHelper() {
		return inputHelper;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final boolean isIdle() {
		return idle;
	}

}
