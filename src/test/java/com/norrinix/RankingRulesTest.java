/*
 * Calls GameCanvas.resetProgress on a prepared ranking table without starting the app. With
 * prevScore 260000 and comboCount 5, the new entry of 260500 falls between 300000 and 250000 and
 * takes slot 5. The rows below it shift down, the old last row drops off, and the table is written
 * to PRMS_SCORE.
 */
package com.norrinix;

import static org.junit.Assert.assertArrayEquals;

import com.norrinix.data.GameCanvas;
import com.norrinix.data.LevelData;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The ranking table: the new score enters the last slot and is sorted into place, marked, and saved. */
@RunWith(MidpTestRunner.class)
public class RankingRulesTest {

	@Test
	public void newScoreIsSortedInAndSaved() throws Exception {
		// Gives RecordStore its directory so the save inside resetProgress has somewhere to write.
		Records.init();
		GameCanvas.highScores = new int[] { 500000, 450000, 400000, 350000, 300000, 250000, 200000, 150000,
				100000, 50000, 0 };
		GameCanvas.scoreStars = new int[] { 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0 };
		GameCanvas.scoreUnlocked = new boolean[11];
		LevelData.switches = new short[7];
		GameCanvas.levelNo = 3;
		GameCanvas.newRecord = true;
		GameCanvas.prevScore = 260000;
		GameCanvas.comboCount = 5;

		GameCanvas.resetProgress();

		int[] scores = { 500000, 450000, 400000, 350000, 300000, 260500, 250000, 200000, 150000, 100000, 50000 };
		int[] stars = { 8, 7, 6, 5, 4, 3, 3, 2, 1, 0, 0 };
		assertArrayEquals(scores, GameCanvas.highScores);
		assertArrayEquals(stars, GameCanvas.scoreStars);
		// Only the new entry's slot is marked; the shifted rows carry no mark.
		boolean[] marked = new boolean[11];
		marked[5] = true;
		assertArrayEquals(marked, GameCanvas.scoreUnlocked);
		// The stored record must be the new table as (score, stars) int pairs.
		assertArrayEquals(Records.scores(scores, stars), Records.get("PRMS_SCORE"));
	}
}
