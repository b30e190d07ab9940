/*
 * Plays into a mission, then notes the chips and Fighter.getRage before letting the fighter die
 * and tapping the page's other button. It waits for play to resume, checks the revive's effects on
 * chips, hits, rage, timer and the revive flag, and then waits for the fighter to rise into view.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.engine.PlayerData;
import com.norrinix.sprite.Fighter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 20: when the fighter's energy runs out, the game-over page offers REVIVE, which spends 5000
 * chips and puts the fighter back in play with full energy, a bomb more and a long guard time.
 */
@RunWith(MidpTestRunner.class)
public class DeathTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void reviveCostsChipsAndPlaysOn() throws Exception {
		Route.play(host);
		int chips = PlayerData.getInstance().chips;
		int bombs = Fighter.getRage();
		Route.die(host);

		host.tap(155, 490);
		assertTrue(host.until(() -> GameCanvas.gameState == 3, 3000));
		// Exactly 5000 fewer chips, so the revive is charged once.
		assertEquals(chips - 5000, PlayerData.getInstance().chips);
		assertEquals(2, GameCanvas.player.hitCount);
		assertEquals(bombs + 10, Fighter.getRage());
		assertTrue(GameCanvas.player.timer > 1700);
		assertTrue(Fighter.revive);
		// the fighter comes back from below and flies on
		assertTrue(host.until(() -> GameCanvas.player.state == 3 && Route.screenY() < 800, 5000));
	}
}
