/*
 * Runs LevelData's event script directly, without an activity, on level 0 loaded in @Before. The
 * first test queues the same trigger actor twice, with switch 6 off and then on. It shows that
 * queueActor starts an event only when the switch is on, and that starting it moves the game to
 * state 8 and pauses the trigger. The second test installs a one-event script built by hand and
 * runs it once for each choice answer, checking which switch commands take effect.
 */
package com.norrinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.data.LevelData;
import com.norrinix.engine.GraphicsUtil;
import com.norrinix.font.TextDrawer;
import com.norrinix.font.sprite.TileBank;
import com.norrinix.scene.GameScreen;
import com.norrinix.sprite.Actor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The level script's branches: an event starts only while its switch is on, and the commands after
 * an IF run only for the answer the choice kept.
 */
@RunWith(MidpTestRunner.class)
public class LevelScriptRulesTest {

	private final Actor trigger = new Actor();

	@Before
	public void inPlay() {
		AppHost.attachDevice();
		// The shared static tables are loaded only while GameScreen.pages is still null, so later
		// tests in the same class loader reuse them.
		if (GameScreen.pages == null) {
			TileBank.load();
			GraphicsUtil.loadLayout();
			TextDrawer.init();
			LevelData.loadSwitches();
			LevelData.loadChoices();
		}
		GameCanvas.levelData = new LevelData();
		GameCanvas.levelData.loadLevel((byte) 0);
		GameCanvas.gameState = 3;
		trigger.groupId = 0;
	}

	@Test
	public void anEventStartsOnlyWhileItsSwitchIsOn() {
		LevelData.switches[6] = 0;
		GameCanvas.levelData.queueActor(trigger);
		assertEquals(3, GameCanvas.gameState);
		assertNull(GameCanvas.levelData.eventActor);
		assertFalse(trigger.hasFlag(Actor.STATUS_PAUSED));

		LevelData.switches[6] = 1;
		GameCanvas.levelData.queueActor(trigger);
		assertEquals(8, GameCanvas.gameState);
		assertTrue(trigger.hasFlag(Actor.STATUS_PAUSED));
	}

	@Test
	public void commandsAfterAnIfRunOnlyForTheKeptAnswer() {
		// CHOICE 0; IF choice 0 is answer 0, SWITCH 3 = 1; SWITCH 4 = 1; no picture, wait 100 frames
		GameCanvas.levelData.events = new short[][] {{0, -1, 2, 0, 3, 0, 0, 3, 4, 3, 1, 4, 4, 1, 9, -1, 100}};
		for (int answer = 0; answer < 2; answer++) {
			LevelData.switches[3] = 0;
			LevelData.switches[4] = 0;
			// Each round resets both switches, the event actor and state 3, so the second answer
			// starts from the same point as the first.
			GameCanvas.levelData.eventActor = null;
			GameCanvas.gameState = 3;
			GameCanvas.levelData.queueActor(trigger);
			GameCanvas.levelData.updateLevel();
			assertEquals(13, GameCanvas.gameState);
			assertArrayEquals(LevelData.levelChoices[0], GameCanvas.choiceLabels);
			// what state 13 keeps when the choice is made
			LevelData.choiceResults[GameCanvas.choiceSlot] = answer;
			// Going back to state 8 lets the next updateLevel continue past the choice. There the
			// IF reads the stored answer, so switch 3 is set only for answer 0, while switch 4 is
			// set for both.
			GameCanvas.changeState((byte) 8);
			GameCanvas.levelData.updateLevel();
			assertEquals(8, GameCanvas.gameState);
			assertEquals(answer == 0 ? 1 : 0, LevelData.switches[3]);
			assertEquals(1, LevelData.switches[4]);
		}
	}
}
