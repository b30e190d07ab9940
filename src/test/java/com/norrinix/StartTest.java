/*
 * Starts the app under Robolectric and checks four things: the MIDlet runtime reads the manifest
 * attributes, runs the named MIDlet, puts its canvas view on screen with focus, and keeps
 * repainting it. It then destroys the activity and builds a new one in the same process.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.CMIDlet;
import com.lm.fm.core.MidletManager;
import com.lm.fm.core.XActivity;
import com.norrinix.data.GameCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start: the manifest names com.CMIDlet, which is started; its GameCanvas is the view on
 * screen and its loop paints the title, frame after frame.
 */
@RunWith(MidpTestRunner.class)
public class StartTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void theManifestsMidletShowsItsTitle() throws Exception {
		MainActivity activity = host.start();
		MidletManager jam = MidletManager.getInstance();
		// The value comes from the manifest text that MakeAssets writes to x.dat.
		assertEquals("Norrinix", jam.getManifestAttribute("MIDlet-Name"));
		assertTrue(jam.getMidlet().app instanceof CMIDlet);
		assertFalse(jam.isIdle());

		assertTrue(host.until(() -> activity.getCurrentView() != null, 3000));
		assertSame(CMIDlet.game.getView(), activity.getCurrentView());
		assertTrue(activity.getCurrentView().isAttachedToWindow());
		assertTrue(activity.getCurrentView().hasFocus());
		assertSame(XActivity.hostActivity, activity);

		// Waits for the game loop to report that it is running and on the title state before any
		// pixels are sampled.
		assertTrue(host.until(() -> GameCanvas.running && GameCanvas.gameState == 1, 10000));
		host.runFor(1000);
		Bitmap first = host.screen();
		// the title banner, drawn into the black frame
		assertNotEquals(Color.BLACK, first.getPixel(240, 130));
		host.runFor(300);
		// Two frames taken 300 ms apart must differ, which only holds while the loop keeps
		// drawing.
		assertFalse(first.sameAs(host.screen()));

		// destroyed and created again in the same process: the new activity hosts the runtime
		host.controller().pause().stop().destroy();
		// setup() runs create, start and resume, while the runtime statics set up for the first
		// activity are still in place.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(again, XActivity.hostActivity);
	}
}
