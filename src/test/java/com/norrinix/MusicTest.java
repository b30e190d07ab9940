/*
 * Follows the music from the title into mission 1 and back to the menu. At each point it checks
 * both the track Route reports and that this track's MediaPlayer is playing while the other one is
 * not. During the mission it waits for an explosion sound, then opens the pause page, which must
 * add exactly one button click. It then taps through to the main menu and expects the menu track
 * to come back.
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
 * Job 23: the menu plays track 0 and mission 1 its own track (its scene's background row names
 * track 1), and the menu's track comes back with the menu; a tap on a button clicks, an explosion
 * booms (the effect r.dat gives the explosion sprite).
 */
@RunWith(MidpTestRunner.class)
@Config(shadows = ShadowEffectPool.class)
public class MusicTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void musicPerStageAndEffects() throws Exception {
		host.start();
		Route.toTitle(host);
		assertPlaying(0);

		Route.toMission1(host);
		assertEquals(1, GameCanvas.stage.musicTrack);
		assertPlaying(1);
		assertFalse(Route.player(0).isPlaying());

		assertTrue(host.until(() -> plays("boom.ogg") > 0, 20000));
		int clicks = plays("cursor03.ogg");
		Route.pause(host);
		assertEquals(clicks + 1, plays("cursor03.ogg"));
		for (int i = 0; i < 2; i++) {
			host.tap(240, 458);
			host.tap(240, 458);
		}
		host.tap(150, 608);
		assertTrue(host.until(() -> GameCanvas.gameState == 1, 3000));
		assertPlaying(0);
		assertFalse(Route.player(1).isPlaying());
	}

	private static void assertPlaying(int track) {
		assertEquals(track, Route.track());
		assertTrue(Route.player(track).isPlaying());
	}

	/**
	 * Turns any exception into an unchecked one, so the helper can be called inside the lambda
	 * given to host.until.
	 */
	private static int plays(String name) {
		try {
			return ShadowEffectPool.current.plays(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
