/*
 * Taps each of the six main menu items once, from the bottom up. For each tap it checks the cursor
 * position, that no action starts, the running count of cursor sounds, and that the item is drawn
 * from the selected half of zi.png. ShadowEffectPool counts effect plays by file name: the title
 * tap accounts for the single cursor09.ogg, and each item tap must add one cursor03.ogg.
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
import org.robolectric.annotation.Config;

/** Job 10: the title tap, then the six items of the main menu take the cursor, with its sounds. */
@RunWith(MidpTestRunner.class)
@Config(shadows = ShadowEffectPool.class)
public class MainMenuTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void tapsMoveTheCursorOverTheSixItems() throws Exception {
		host.start();
		Route.toMenu(host);
		assertEquals(1, ShadowEffectPool.current.plays("cursor09.ogg"));

		Bitmap zi = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("data/zi.png"));
		int w = zi.getWidth() / 2;
		int h = zi.getHeight() / 6;
		// item 0 starts focused, so go from the bottom up; each first tap only moves the cursor
		for (int i = 5; i >= 0; i--) {
			// Row y comes from the item height h, a 400-pixel top and a 10-pixel gap per row. For
			// example, with h = 40 and i = 2 it is 120 + 400 + 20 = 540.
			int y = h * (i + 1) + 400 + 10 * i;
			host.tap(240, y);
			assertEquals(i, GameCanvas.menuCursorSub);
			assertEquals(0, GameCanvas.menuAction);
			assertEquals(6 - i, ShadowEffectPool.current.plays("cursor03.ogg"));
			// drawn from the selected column of zi
			int selected = zi.getPixel(w + 4, h * i + h / 2);
			assertTrue("item " + i, host.until(() -> host.pixel(240 - w / 2 + 4, y) == selected, 5000));
		}
	}
}
