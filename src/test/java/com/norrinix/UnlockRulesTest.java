/*
 * Tests the unlock rules without playing. Each test sets the mission, difficulty and unlocked
 * level directly, calls GameCanvas.changeState with the results or pass state, and then reads
 * TileFlags and the saved record.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.data.SaveManager;
import com.norrinix.data.TileFlags;
import com.norrinix.engine.GraphicsUtil;
import com.norrinix.font.sprite.TileBank;
import com.norrinix.scene.GameScreen;
import com.norrinix.sprite.Fighter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The story's unlock rules, as the results (state 4) and the pass screen (state 6) apply them:
 * clearing the newest open mission opens the next one, clearing on a difficulty opens the next
 * difficulty of that mission, the last mission opens nothing further, and all of it is saved.
 */
@RunWith(MidpTestRunner.class)
public class UnlockRulesTest {

	@Before
	public void stageJustCleared() {
		AppHost.attachDevice();
		// The layout and bank load only once; the null check skips them when an earlier test in
		// the same process has already loaded them.
		if (GameScreen.pages == null) {
			TileBank.load();
			GraphicsUtil.loadLayout();
		}
		GameCanvas.storyMode = true;
		GameCanvas.player = new Fighter();
		GameCanvas.player.hitPoints = new short[12];
		GameCanvas.player.hitPoints[1] = 10;
		GameCanvas.maxEnergy = 1;
		GameCanvas.gameState = 3;
		// Both difficulty flags of every mission are cleared, so the unlocks made by one test
		// cannot satisfy the checks of another.
		for (boolean[] level : TileFlags.flags) {
			level[1] = level[2] = false;
		}
	}

	private static void clear(int mission, int difficulty, int state) {
		GameCanvas.levelNo = (byte) mission;
		GameCanvas.levelIndex = mission;
		GameCanvas.branchChoice = difficulty;
		// Calling changeState directly skips play; it starts from the gameState 3 set in the
		// setup.
		GameCanvas.changeState((byte) state);
	}

	@Test
	public void clearingTheNewestMissionOpensTheNextAndHardAndSavesThem() {
		TileFlags.unlockedLevel = 2;
		// Mission 2 is the newest open mission, and it is cleared on difficulty 0.
		clear(2, 0, 4);
		assertEquals(3, TileFlags.unlockedLevel);
		assertTrue(TileFlags.flags[2][1]);
		assertFalse(TileFlags.flags[2][2]);
		// Memory is reset before the load, so the values seen afterwards can only come from the
		// record.
		TileFlags.unlockedLevel = 0;
		TileFlags.flags[2][1] = false;
		SaveManager.load("PRMS_LEVEL");
		assertEquals(3, TileFlags.unlockedLevel);
		assertTrue(TileFlags.flags[2][1]);
	}

	@Test
	public void replayingAnOpenMissionOnHardOpensExpertAndKeepsTheBestGrade() {
		TileFlags.unlockedLevel = 3;
		TileFlags.bestGrades[1] = 999;
		// Mission 1 lies below the newest open mission 3 and is cleared on difficulty 1, so only
		// its next difficulty should change.
		clear(1, 1, 4);
		assertEquals(3, TileFlags.unlockedLevel);
		assertTrue(TileFlags.flags[1][2]);
		assertFalse(TileFlags.flags[1][1]);
		assertEquals(999, TileFlags.bestGrades[1]);
	}

	@Test
	public void passingTheLastMissionOpensNothingFurther() {
		TileFlags.unlockedLevel = 6;
		TileFlags.bestGrades[6] = 0;
		// Mission 6 is the last one: the pass state must leave unlockedLevel at 6, record a grade
		// and open the mission's second difficulty.
		clear(6, 0, 6);
		assertEquals(6, TileFlags.unlockedLevel);
		assertTrue(TileFlags.bestGrades[6] > 0);
		assertTrue(TileFlags.flags[6][1]);
	}
}
