/*
 * For HELP and then ABOUT, chooses the item with two taps and checks its menu action code. It then
 * waits until the screen matches the page image decoded from the app's assets, taps BACK, and
 * waits until the screen no longer matches. matches compares only five sample pixels in column 20,
 * at y 100, 250, 400, 550 and 700, so a page that agrees with the menu at those points would not
 * be told apart.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrinix.data.GameCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Job 12: HELP shows tech.png and ABOUT about.png, each over the menu; BACK (u.dat cell 1,7) returns. */
@RunWith(MidpTestRunner.class)
public class HelpAboutTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void helpAndAboutShowTheirPageAndGoBack() throws Exception {
		host.start();
		Route.toMenu(host);
		open(630, 7, "tech");
		open(690, 5, "about");
	}

	private void open(int itemY, int action, String image) throws Exception {
		host.tap(240, itemY);
		host.tap(240, itemY);
		assertEquals(action, GameCanvas.menuAction);
		Bitmap page = BitmapFactory.decodeStream(
				RuntimeEnvironment.getApplication().getAssets().open("data/" + image + ".png"));
		assertTrue(image, host.until(() -> matches(page), 5000));
		// BACK resets menuAction to 0 within the tap, while the screen is only expected to change
		// on a later frame, hence the polling that follows.
		host.tap(90, 730);
		assertEquals(0, GameCanvas.menuAction);
		assertTrue(host.until(() -> !matches(page), 5000));
	}

	/** The screen shows the page at a few points. */
	private boolean matches(Bitmap page) {
		try {
			Bitmap screen = host.screen();
			for (int y = 100; y < 800; y += 150) {
				if (screen.getPixel(20, y) != page.getPixel(20, y)) {
					return false;
				}
			}
			return true;
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
