/*
 * Tests how MidletManager reads a suite manifest from the assets of the host activity that an
 * XActivity is bound to. embed writes the manifest into a temporary zip as assets/data/x.dat and
 * loads it through a new AssetManager, which the Host activity then returns from getAssets. It
 * binds a new XActivity to that host and registers it with the manager. The Probe subclasses
 * record in the static started which class the manager launched. freshManager clears that record
 * and the manager's singleton before each test, so parsed state never carries from one test to the
 * next.
 */
package com.lm.fm.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;

import com.norrinix.MidpTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * MidletManager.parseManifest on suites other than the shipped one: the runtime is embedded in a
 * host activity (XActivity.setActivity) whose assets hold the suite's data/x.dat.
 */
@RunWith(MidpTestRunner.class)
public class MidletManifestTest {

	/**
	 * Written by whichever Probe subclass the manager starts, since the test never holds the
	 * MIDlet instances itself; null means nothing has started yet.
	 */
	static String started;

	public static class First extends Probe {
	}

	public static class Second extends Probe {
	}

	/** Records which MIDlet the manager started. */
	public abstract static class Probe extends MIDlet {
		protected void startApp() {
			started = getClass().getSimpleName();
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/** The activity that embeds the runtime; its assets are the suite's. */
	public static class Host extends Activity {
		AssetManager suite;

		@Override
		public AssetManager getAssets() {
			// suite stays null until embed sets it, so until then the activity's own assets are
			// used.
			return suite != null ? suite : super.getAssets();
		}
	}

	@Before
	public void freshManager() throws Exception {
		// Clearing the private static instance through reflection makes getInstance build a new
		// manager, so the midlets and attributes from one test are not seen by the next.
		Field instance = MidletManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		started = null;
	}

	@Test
	public void severalMidletsArePickedFromADialog() throws Exception {
		XActivity runtime = embed("MIDlet-1: First, /1.png, " + First.class.getName() + "\n"
				+ "MIDlet-2: Second, /2.png, " + Second.class.getName() + "\n");
		// With two MIDlet-N lines, onCreate shows a chooser instead of starting one, so nothing
		// has started until an item is clicked.
		runtime.onCreate(null);

		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(pick.isShowing());
		assertEquals("Start", shadowOf(pick).getTitle().toString());
		assertArrayEquals(new CharSequence[] { "First", "Second" }, shadowOf(pick).getItems());
		assertNull(started);
		// Item index 1 is the second entry, so Second's startApp runs and the manager is no longer
		// idle.
		shadowOf(pick).clickOnItem(1);
		assertEquals("Second", started);
		assertTrue(MidletManager.getInstance().getMidlet().app instanceof Second);
		assertFalse(MidletManager.getInstance().isIdle());
	}

	@Test
	public void manifestLinesSplitIntoMidletsAndAttributes() throws Exception {
		// The lines exercise the splitting rules: a value keeps any colons after the first one,
		// and a line with no colon must not disturb the rest. The comma inside the icon path must
		// not shift the class name, and the name and class come out trimmed.
		embed("MIDlet-Name: Rules\n"
				+ "MIDlet-Info-URL: http://example.com:8080/info\n"
				+ "a line without a colon\n"
				+ "MIDlet-1:  Only One , /icons/a,b.png ,  " + First.class.getName() + " \n");
		MidletManager jam = MidletManager.getInstance();
		jam.parseManifest();

		assertEquals("Rules", jam.getManifestAttribute("MIDlet-Name"));
		assertEquals("http://example.com:8080/info", jam.getManifestAttribute("MIDlet-Info-URL"));
		// A MIDlet-N line goes into midlets, keyed by its trimmed name, and not into the attribute
		// map.
		assertNull(jam.getManifestAttribute("MIDlet-1"));
		assertEquals(Collections.singletonMap("Only One", First.class.getName()), jam.midlets);
		// one MIDlet: started at once, no dialog
		assertEquals("First", started);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A runtime bound to a host activity whose assets hold the given manifest (and f.dat). */
	private static XActivity embed(String manifest) throws Exception {
		// The zip serves as a package whose assets folder the AssetManager reads, and it is
		// removed when the JVM exits.
		File apk = File.createTempFile("suite", ".zip");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/data/x.dat"));
			zip.write(manifest.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("assets/data/f.dat"));
			zip.closeEntry();
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// The Host is fully set up before suite is set, so its own start-up still reads its normal
		// assets.
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		host.suite = assets;

		XActivity runtime = new XActivity();
		runtime.setActivity(host, null);
		// The manager is given the runtime only after the runtime is bound to the host that holds
		// the suite.
		MidletManager.getInstance().setHost(runtime);
		return runtime;
	}
}
