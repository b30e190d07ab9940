/*
 * Starts mission 1 through Route.play and works every HUD button in order, each step depending on
 * the one before. The bomb and shield are spent first, so that buying them in the shop then shows
 * a change in their counts. The buy helper opens the shop, optionally picks an item and taps BUY.
 * The pause section uses twice for page items, turns the sound off, continues, and then leaves for
 * the menu after cancelling once. Open panels are read from private fields by reflection.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.scene.GameScreen;
import com.norrinix.sprite.Fighter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 17: the HUD's BOMB, SHIELD and SHOP buttons in mission 1 (the shop sells power, bombs and a
 * shield), and the PAUSE page: help, sound off, continue, main menu (cancel, then to the menu).
 */
@RunWith(MidpTestRunner.class)
public class PlayButtonsTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void buttonsBombShieldShopAndPause() throws Exception {
		Route.play(host);
		Fighter player = GameCanvas.player;
		host.tap(240, 600);

		// BOMB: spends the one bomb on a ring of eight shots
		assertEquals(1, Fighter.getRage());
		host.tap(420, 750);
		assertTrue(host.until(() -> GameCanvas.rageActive, 2000));
		assertEquals(0, Fighter.getRage());

		// SHIELD: spends the one shield on the guard time
		host.tap(60, 750);
		assertEquals(0, Fighter.lives);
		assertTrue(player.timer > 0);

		// SHOP: power (chosen when it opens), then a bomb, then a shield
		assertEquals(0, player.hitPoints[2]);
		buy(-1, -1);
		assertEquals(1, player.hitPoints[2]);
		// With the bomb already spent, one purchase takes rage from 0 straight to 10.
		buy(240, 390);
		assertEquals(10, Fighter.getRage());
		buy(240, 470);
		assertEquals(1, Fighter.lives);
		assertEquals(1800, Fighter.pendingDuration);

		// PAUSE: help, sound off, continue
		Route.pause(host);
		twice(240, 318);
		assertTrue(volumeMenuOpen());
		host.tap(240, 400);
		assertTrue(host.until(() -> !volumeMenuOpen(), 2000));
		twice(240, 388);
		host.tap(330, 538);
		assertFalse(GameCanvas.musicOn);
		twice(240, 248);
		assertTrue(host.until(() -> GameCanvas.gameState == 3, 2000));

		// PAUSE: main menu, cancel, then main menu, to the menu
		Route.pause(host);
		twice(240, 458);
		// The right-hand answer cancels, so the game stays in state 11 instead of going to the
		// menu.
		host.tap(330, 608);
		host.runFor(300);
		assertEquals(11, GameCanvas.gameState);
		twice(240, 458);
		host.tap(150, 608);
		assertTrue(host.until(() -> GameCanvas.gameState == 1, 3000));
	}

	/** Opens the shop, picks the item at (x, y) (none: keep POWER) and taps BUY. */
	private void buy(int x, int y) throws Exception {
		host.tap(50, 82);
		assertTrue(shopOpen());
		// A negative x skips the pick and buys the item the shop focuses when it opens.
		if (x >= 0) {
			host.tap(x, y);
		}
		host.tap(150, 570);
		assertFalse(shopOpen());
	}

	/** A page item: the first tap focuses it, the second chooses it. */
	private void twice(int x, int y) throws InterruptedException {
		host.tap(x, y);
		host.tap(x, y);
		// Gives the page 200 ms to act on the choice before the next assertion.
		host.runFor(200);
	}

	private static boolean shopOpen() {
		return (Boolean) Route.field(GameCanvas.class, "shopOpen");
	}

	private static boolean volumeMenuOpen() {
		return (Boolean) Route.field(GameScreen.class, "volumeMenuOpen");
	}
}
