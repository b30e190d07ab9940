package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.util.SparseArray;

import com.norrinix.data.GameCanvas;
import com.norrinix.engine.SoundManager;

import java.lang.reflect.Field;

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
		assertTrue(host.until(() -> GameCanvas.gameState == 1 && GameCanvas.menuSubState == 0, 15000));
		assertPlaying(0);

		Mission1.fly(host);
		assertEquals(1, GameCanvas.stage.scrollX);
		assertPlaying(1);
		assertFalse(player(0).isPlaying());

		assertTrue(host.until(() -> plays("boom.ogg") > 0, 20000));
		int clicks = plays("cursor03.ogg");
		host.tap(435, 33);
		assertEquals(clicks + 1, plays("cursor03.ogg"));
		assertTrue(host.until(() -> GameCanvas.gameState == 11 && Mission1.page() == 0
				&& com.norrinix.scene.GameScreen.pages[0].done, 3000));
		for (int i = 0; i < 2; i++) {
			host.tap(240, 458);
			host.tap(240, 458);
		}
		host.tap(150, 608);
		assertTrue(host.until(() -> GameCanvas.gameState == 1, 3000));
		assertPlaying(0);
		assertFalse(player(1).isPlaying());
	}

	private static void assertPlaying(int track) throws Exception {
		Field f = SoundManager.class.getDeclaredField("currentMusic");
		f.setAccessible(true);
		assertEquals(track, f.getInt(SoundManager.getInstance()));
		assertTrue(player(track).isPlaying());
	}

	private static MediaPlayer player(int track) throws Exception {
		Field f = SoundManager.class.getDeclaredField("mediaPlayers");
		f.setAccessible(true);
		return (MediaPlayer) ((SparseArray<?>) f.get(SoundManager.getInstance())).get(track);
	}

	private static int plays(String name) {
		try {
			return ShadowEffectPool.current.plays(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
