/*
 * Plays mission 1 from the app's real data until its opening event has shown dialog tracks 0 and 1
 * and waits in state 13 with the level's first choice labels, with no answer stored yet (-1).
 * Route.answerChoice then picks answer 1 with the keys. The test checks that the answer is kept,
 * that the dialog track stays at 1 because the answer-0 dialog is skipped, and that play remains
 * in state 3 for another second.
 */
package com.norrinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.data.LevelData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 18: mission 1's opening event in l.dat shows two dialogs (state 9), asks the choice (state 13,
 * answered with the keys: the state has no touch handling) and keeps the answer; the dialog that
 * only answer 0 gets is skipped for answer 1, and play resumes.
 */
@RunWith(MidpTestRunner.class)
public class LevelScriptTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void choiceAnswerIsKeptAndSteersTheScript() throws Exception {
		host.start();
		Route.toMissionSelect(host);
		Route.startMission(host, 0);
		assertTrue(host.until(() -> GameCanvas.gameState == 9 && GameCanvas.dialogTrack == 0, 15000));
		assertTrue(host.until(() -> GameCanvas.gameState == 9 && GameCanvas.dialogTrack == 1, 15000));
		assertTrue(host.until(() -> GameCanvas.gameState == 13 && GameCanvas.dialogActive, 15000));
		assertArrayEquals(LevelData.levelChoices[0], GameCanvas.choiceLabels);
		assertEquals(-1, LevelData.choiceResults[0]);

		Route.answerChoice(host, 1);
		assertTrue(host.until(() -> GameCanvas.gameState == 3, 2000));
		assertEquals(1, LevelData.choiceResults[0]);
		assertEquals(1, GameCanvas.dialogTrack);
		host.runFor(1000);
		assertEquals(3, GameCanvas.gameState);
	}
}
