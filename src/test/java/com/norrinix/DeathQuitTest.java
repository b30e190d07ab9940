/*
 * Plays into a mission through Route, records the chip count and lets the fighter die. It then
 * taps the game-over page's button and waits up to three seconds for game state 1, after which the
 * chip count must be exactly as it was.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.engine.PlayerData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 20: the game-over page's MENU leaves the mission for the main menu; no chips are spent. */
@RunWith(MidpTestRunner.class)
public class DeathQuitTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void menuQuitsTheMission() throws Exception {
		Route.play(host);
		int chips = PlayerData.getInstance().chips;
		Route.die(host);

		host.tap(325, 490);
		assertTrue(host.until(() -> GameCanvas.gameState == 1, 3000));
		assertEquals(chips, PlayerData.getInstance().chips);
	}
}
