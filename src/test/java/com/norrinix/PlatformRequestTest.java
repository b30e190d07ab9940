/*
 * Calls requestPlatform on the MidletManager of a started app with three URIs and inspects,
 * through Robolectric's shadow, what the activity started. An http URI must start an ACTION_VIEW
 * intent and a tel URI an ACTION_DIAL intent, each carrying the URI unchanged, and both calls must
 * return true. Any other scheme must throw ConnectionNotFoundException with the URI as its message
 * and start nothing.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lm.fm.core.MidletManager;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A MIDlet's platform request, as the started app's MidletManager hands it to the activity:
 * http: opens a browser, tel: the dialler, anything else is refused.
 */
@RunWith(MidpTestRunner.class)
public class PlatformRequestTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void httpViewsTelDialsOtherwiseConnectionNotFound() throws Exception {
		MainActivity activity = host.start();
		MidletManager jam = MidletManager.getInstance();

		assertTrue(jam.requestPlatform("http://example.com/a?b=1"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.com/a?b=1"), view.getData());

		assertTrue(jam.requestPlatform("tel:5551234"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:5551234"), dial.getData());

		try {
			jam.requestPlatform("sms:5551234");
			fail();
		} catch (ConnectionNotFoundException e) {
			assertEquals("sms:5551234", e.getMessage());
		}
		// getNextStartedActivity takes intents off the queue, so null here means the refused
		// request added none.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
