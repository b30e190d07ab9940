/*
 * Plays two whole missions through the running app, driving it only with taps and waits from
 * AppHost and Route, and checks the static game state after each stage end. The record store is
 * seeded before the app starts, so the first checks also show that the save was loaded and then
 * written again.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.data.LevelData;
import com.norrinix.data.SaveManager;
import com.norrinix.data.TileFlags;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 19, from a save with missions 1-6 open: mission 6 ends in the results (state 4), which count
 * up, unlock and save mission 7; NEXT leads back to the mission select, where mission 7 is now
 * open; it ends in the pass screen (state 6) with the game-cleared switch set and no mission past
 * the last; a tap leads to the menu.
 */
@RunWith(MidpTestRunner.class)
public class StageEndTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void resultsUnlockAndSaveThenTheLastMissionPasses() throws Exception {
		Records.init();
		// The save is written with 5 and the field is then set to 0, so the 5 seen at mission
		// select can only have come from loading the record.
		TileFlags.unlockedLevel = 5;
		SaveManager.save("PRMS_LEVEL");
		TileFlags.unlockedLevel = 0;
		host.start();
		Route.toMissionSelect(host);
		assertEquals(5, TileFlags.unlockedLevel);
		Route.startMission(host, 5);
		Route.answerChoice(host, 0);
		assertTrue(Route.playUntil(host, () -> GameCanvas.gameState == 4, 40000));
		assertEquals(6, TileFlags.unlockedLevel);
		// Reads the record's first int straight from the stored bytes, so this check does not
		// depend on SaveManager's loading.
		assertEquals(6, new DataInputStream(new ByteArrayInputStream(Records.get("PRMS_LEVEL"))).readInt());
		assertTrue(TileFlags.flags[5][1]);
		assertTrue(host.until(() -> GameCanvas.stageOver, 10000));
		assertEquals(GameCanvas.currentEnergy, GameCanvas.roundScoreA);
		assertEquals(GameCanvas.bonusCount, GameCanvas.roundScoreB);

		// 240,590 lies inside the results page's NEXT button, which spans 160-320 across and
		// 560-620 down.
		Route.tapUntil(host, 240, 590, () -> Route.page() == 14);
		if (Route.difficultyOpen()) {
			// the dialog is still open from the way in; its BACK closes it
			Route.tapUntil(host, 315, 570, () -> !Route.difficultyOpen());
		}
		// Index 6, one past the mission just played, is the seventh mission, which the results
		// opened.
		Route.startMission(host, 6);
		Route.answerChoice(host, 0);
		assertTrue(Route.playUntil(host, () -> GameCanvas.gameState == 6, 40000));
		assertEquals(1, LevelData.switches[2]);
		assertEquals(6, TileFlags.unlockedLevel);
		assertTrue(TileFlags.bestGrades[6] > 0);
		host.tap(240, 400);
		assertTrue(host.until(() -> GameCanvas.gameState == 1, 3000));
	}
}
