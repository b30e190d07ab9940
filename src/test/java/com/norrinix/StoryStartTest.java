/*
 * Walks the story start through the menus by tapping at fixed screen points. It waits on page,
 * banner and dialog flags, and checks the chosen level, difficulty, fighter and chips at each step
 * before the level loads and play begins.
 */
package com.norrinix;

import static com.norrinix.Route.page;
import static com.norrinix.Route.tapUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.engine.MessageBanner;
import com.norrinix.engine.PlayerData;
import com.norrinix.scene.GameScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 15: mission select (a locked mission refuses), difficulty, fighter select (a locked fighter
 * offers the chips purchase, refused with the 10000 chips of a new game), upgrade page, wingman,
 * loading screen, play.
 */
@RunWith(MidpTestRunner.class)
public class StoryStartTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void storyStartsMissionOne() throws Exception {
		host.start();
		Route.toMissionSelect(host);
		// 145,217 falls in the second mission row (y 182-252), so two taps there must leave
		// mission 1 selected, with focus still on its cell 23.
		host.tap(145, 217);
		host.tap(145, 217);
		host.runFor(300);
		assertEquals(0, GameCanvas.levelIndex);
		assertEquals(23, GameScreen.pages[14].focusIndex);

		// 145,135 is inside mission 1's button, which spans y 100-170.
		tapUntil(host, 145, 135, Route::difficultyOpen);
		// This point hits HARD (y 370-430); the later tap at 240,320 hits NORMAL (y 290-350).
		host.tap(240, 400);
		assertTrue(host.until(() -> MessageBanner.visible, 1000));
		assertTrue(MessageBanner.message.startsWith("HARD MODE IS LOCKED"));
		tapUntil(host, 240, 320, () -> page() == 1);
		assertEquals(0, GameCanvas.branchChoice);

		// 240,580 hits TYPE 2, cell 5 of the fighter page; the next line taps it again until the
		// purchase dialog shows.
		tapUntil(host, 240, 580, () -> GameScreen.selectedIndex == 5);
		tapUntil(host, 240, 580, () -> GameScreen.purchaseDialog);
		assertTrue(host.until(() -> !MessageBanner.visible, 3000));
		// BUY of the fighter unlock dialog spans 80-230 across and 460-520 down; the unlock costs
		// 15000 chips, more than the 10000 held.
		host.tap(155, 490);
		assertTrue(host.until(() -> !GameScreen.purchaseDialog, 1000));
		assertEquals("YOU DO NOT HAVE ENOUGH CHIPS", MessageBanner.message);
		assertEquals(10000, PlayerData.getInstance().chips);
		assertFalse(PlayerData.getInstance().unlockedSlots[1]);

		// 95,580 lies on TYPE 1, cell 4 of the fighter page.
		tapUntil(host, 95, 580, () -> page() == 16);
		assertEquals(0, GameCanvas.playerType);
		Route.toLoading(host);
		assertTrue(host.until(() -> GameCanvas.gameState != 2, 15000));
		assertEquals(0, GameCanvas.levelNo);
		assertEquals(9, GameCanvas.player.animId);
		assertTrue(host.until(() -> GameCanvas.gameState == 9, 10000));
	}
}
