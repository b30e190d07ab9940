/*
 * Exercises each input path in one run from the menu into play. Arrow keys move the menu cursor, a
 * tap chooses an item, and a two-finger tap reaches the mission list through its second pointer
 * only. A drag moves the fighter, and Back is pressed twice, each press checked by the state it
 * leads to.
 */
package com.norrinix;

import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Input reaches the game as on a phone: first-finger taps and drags, a second finger, keys, and
 * Back, which MainActivity hands to the game as pressBack.
 */
@RunWith(MidpTestRunner.class)
public class InputTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void tapsDragsKeysAndBackReachTheGame() throws Exception {
		host.start();
		Route.toMenu(host);
		// without a save the cursor skips item 1 going down
		host.key("down");
		assertTrue(host.until(() -> GameCanvas.menuCursorSub == 2, 3000));
		host.key("up");
		assertTrue(host.until(() -> GameCanvas.menuCursorSub == 0, 3000));
		host.tap(240, 450);
		assertTrue(host.until(() -> Route.shows(14), 8000));
		// first finger on nothing, second on MISSION 1 (focused): the difficulty choice opens
		host.tap2(240, 790, 145, 135);
		assertTrue(host.until(Route::difficultyOpen, 3000));
		Route.toUpgrades(host);
		Route.toPlay(host);

		short x = GameCanvas.player.velX;
		host.drag(240, 600, 300, 600);
		// A 60-pixel drag to the right must move the fighter more than 30 units right of where it
		// started.
		assertTrue(GameCanvas.player.velX > x + 30);
		host.key("back");
		assertTrue(host.until(() -> Route.shows(0), 5000));
		host.key("back");
		assertTrue(host.until(() -> GameCanvas.gameState == 3, 3000));
	}
}
