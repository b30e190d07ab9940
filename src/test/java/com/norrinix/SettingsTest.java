/*
 * Opens the menu's settings dialog, taps NO and then YES, and checks musicOn and that menuAction
 * returns to 0. It confirms the effects follow by counting plays of cursor03.ogg, which is why
 * ShadowEffectPool is installed. It then moves the key cursor to item 2 and turns sound off from
 * the settings page. The current track's MediaPlayer must stay stopped across a pause and resume.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Job 11: the menu's settings dialog turns music and effects off (left, NO) and on (right, YES).
 * Its buttons are the rects of u.dat layer 12's cells 2 and 3. The settings page of item 2 does
 * the same with the keys.
 */
@RunWith(MidpTestRunner.class)
@Config(shadows = ShadowEffectPool.class)
public class SettingsTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void settingsTurnSoundOffAndOn() throws Exception {
		host.start();
		Route.toMenu(host);
		openSettings();
		host.tap(155, 510);
		assertFalse(GameCanvas.musicOn);
		assertEquals(0, GameCanvas.menuAction);
		// effects are off: the cursor sound no longer plays
		int clicks = ShadowEffectPool.current.plays("cursor03.ogg");
		// This tap makes the cursor sound when effects are on; after sound is back on the count
		// rises by exactly one.
		host.tap(240, 630);
		assertEquals(clicks, ShadowEffectPool.current.plays("cursor03.ogg"));

		openSettings();
		host.tap(325, 510);
		assertTrue(GameCanvas.musicOn);
		assertEquals(0, GameCanvas.menuAction);
		host.tap(240, 630);
		assertEquals(clicks + 1, ShadowEffectPool.current.plays("cursor03.ogg"));

		// with the keys: item 2 opens the settings page, soft right turns sound off; the music
		// stays off when the app comes back
		for (int i = 0; i < 6 && GameCanvas.menuCursorSub != 2; i++) {
			host.key("down");
		}
		host.key("center");
		assertTrue(host.until(() -> Route.shows(12), 5000));
		host.key("softright");
		assertTrue(host.until(() -> GameCanvas.gameState == 1, 5000));
		assertFalse(Route.player(Route.track()).isPlaying());
		host.pause();
		host.resume();
		// runFor gives the resumed app time to restart its music if it were going to.
		host.runFor(500);
		assertFalse(Route.player(Route.track()).isPlaying());
	}

	private void openSettings() throws InterruptedException {
		host.tap(240, 570);
		host.tap(240, 570);
		// Two taps on the same point; menuAction 4 shows the dialog is open.
		assertEquals(4, GameCanvas.menuAction);
	}
}
