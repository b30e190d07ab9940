package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.data.LevelData;
import com.norrinix.data.SaveManager;
import com.norrinix.data.TileFlags;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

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

	@Test
	public void resultsUnlockAndSaveThenTheLastMissionPasses() throws Exception {
		StoryRun.bindRecords();
		TileFlags.counter = 5;
		SaveManager.save("PRMS_LEVEL");
		TileFlags.counter = 0;
		AppHost host = new AppHost();
		host.start();
		try {
			StoryRun.toMissionSelect(host);
			assertEquals(5, TileFlags.counter);
			StoryRun.startMission(host, 5);
			StoryRun.answerChoice(host, 0);
			assertTrue(StoryRun.playUntil(host, () -> GameCanvas.gameState == 4, 40000));
			assertEquals(6, TileFlags.counter);
			assertEquals(6, savedCounter());
			assertTrue(TileFlags.flags[5][1]);
			assertTrue(host.until(() -> GameCanvas.stageOver, 10000));
			assertEquals(GameCanvas.currentEnergy, GameCanvas.roundScoreA);
			assertEquals(GameCanvas.bonusCount, GameCanvas.roundScoreB);

			StoryRun.tapUntil(host, 240, 590, () -> StoryRun.page() == 14);
			if (StoryRun.difficultyOpen()) {
				// the dialog is still open from the way in; its BACK closes it
				StoryRun.tapUntil(host, 315, 570, () -> !StoryRun.difficultyOpen());
			}
			StoryRun.startMission(host, 6);
			StoryRun.answerChoice(host, 0);
			assertTrue(StoryRun.playUntil(host, () -> GameCanvas.gameState == 6, 40000));
			assertEquals(1, LevelData.levelUnlocks[2]);
			assertEquals(6, TileFlags.counter);
			assertTrue(TileFlags.heights[6] > 0);
			host.tap(240, 400);
			assertTrue(host.until(() -> GameCanvas.gameState == 1, 3000));
		} finally {
			host.stop();
		}
	}

	private static int savedCounter() throws Exception {
		RecordStore store = RecordStore.openRecordStore("PRMS_LEVEL", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(record)).readInt();
	}
}
