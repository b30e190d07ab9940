/*
 * Builds mission 1's play state in @Before by calling the game's loaders and constructors
 * directly, with a bare Robolectric activity as host and no game loop. Each test then checks one
 * rule on that state: box overlap, damage to the fighter, enemy death and its drop, pickup, grade
 * drawing, path scripts and shot spawning. GameCanvas keeps its play state in static fields, so
 * @Before resets the score counters and rebuilds the level, player, stage and effects for every
 * test.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lm.fm.core.DeviceManager;
import com.lm.fm.core.XActivity;
import com.lm.fm.plugin.midp.MidpDevice;
import com.norrinix.data.GameCanvas;
import com.norrinix.data.LevelData;
import com.norrinix.data.SceneData;
import com.norrinix.engine.EngineSetup;
import com.norrinix.engine.GraphicsUtil;
import com.norrinix.engine.SoundManager;
import com.norrinix.font.sprite.TileBank;
import com.norrinix.sprite.Actor;
import com.norrinix.sprite.ChaserEnemy;
import com.norrinix.sprite.Fighter;
import com.norrinix.sprite.ShooterEnemy;
import com.norrinix.sprite.ShuttleEnemy;
import com.norrinix.sprite.Sprite;
import com.norrinix.tables.StartupData;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The rules play rests on, on mission 1's own data loaded by the game's loaders (no activity runs
 * the game): hit boxes, hits against the fighter's shield and energy, a kill's energy and score,
 * a pickup's score, the grade of the results, the path scripts, and the shot groups' headings.
 */
@RunWith(MidpTestRunner.class)
public class PlayRulesTest {

	private Fighter player;

	@Before
	public void loadMission1() {
		XActivity.hostActivity = Robolectric.buildActivity(Activity.class).get();
		DeviceManager.device = new MidpDevice();
		EngineSetup.init();
		TileBank.load();
		StartupData.init();
		LevelData.loadSwitches();
		GraphicsUtil.loadLayout();
		GraphicsUtil.init();
		SoundManager.getInstance().loadEffects(XActivity.hostActivity, "/data/r.dat");
		for (short id = 5; id <= 22; id++) {
			TileBank.loadSprite(id);
		}
		GameCanvas.levelData = new LevelData();
		GameCanvas.bonusScore = GameCanvas.bonusCount = GameCanvas.bonusMax = GameCanvas.comboCount = 0;
		GameCanvas.currentEnergy = 0;
		// the fighter as GameCanvas.startGame builds it
		GameCanvas.playerType = 0;
		player = new Fighter();
		player.statType = 0;
		player.setup(new short[15]);
		player.reset(false);
		player.animId = GameCanvas.sfxIds[0];
		GameCanvas.player = player;
		Fighter.lives = 1;
		// The level is loaded before the scene. produceActors fills GameCanvas.actors, whose slots
		// 5, 6, 7 and 10 the tests below cast to concrete enemy types.
		GameCanvas.levelData.loadLevel((byte) 0);
		GameCanvas.stage = SceneData.loadScene((byte) 0);
		GameCanvas.stage.produceActors();
		GameCanvas.clearEffects();
		player.activate();
		GameCanvas.setFocusActor(player);
	}

	@Test
	public void hitBoxesOverlapUpToTheirEdges() {
		Actor a = new Actor();
		Actor b = new Actor();
		// Bounds are read as x1, y1, x2, y2. Boxes that share only the point (10, 10) still
		// overlap, while a one-unit gap on either axis is a miss.
		a.bounds = new short[] { 0, 0, 10, 10 };
		b.bounds = new short[] { 10, 10, 20, 20 };
		assertTrue(a.overlaps(b));
		assertTrue(b.overlaps(a));
		b.bounds = new short[] { 11, 0, 20, 10 };
		assertFalse(a.overlaps(b));
		b.bounds = new short[] { 0, -20, 10, -1 };
		assertFalse(b.overlaps(a));
	}

	@Test
	public void aHitSpendsTheShieldThenEnergy() {
		assertEquals(2, player.hitCount);
		// an enemy shot right on the fighter
		Actor gun = GameCanvas.actors[7];
		// Actor 7 is placed at the fighter's x and 20 above its y, so its group 2 shot hits the
		// fighter on its first update.
		gun.velX = player.velX;
		gun.velY = (short) (player.velY - 20);
		Sprite.spawnSprites(gun, (short) 2, false);
		// Enemy shots fill effect slots from 899 downward.
		Sprite shot = GameCanvas.effects[899];
		shot.update();
		// The hit costs one hitCount, spends the shield (lives 0), starts a guard timer of 300,
		// and moves the shot to phase 2.
		assertEquals(1, player.hitCount);
		assertEquals(0, Fighter.lives);
		assertEquals(300, player.timer);
		assertEquals(2, shot.phase);

		// the guard time takes the next hits
		player.damage(-1);
		assertEquals(1, player.hitCount);
		player.timer = 0;
		player.damage(-1);
		assertEquals(0, player.hitCount);
		assertEquals(1, player.state);
	}

	@Test
	public void aKillCountsAndScoresAndDropsABonus() {
		ShooterEnemy shooter = (ShooterEnemy) GameCanvas.actors[7];
		short before = GameCanvas.currentEnergy;
		// Two hits of 5 kill the shooter: it is still in state 0 after the first and ST_DEAD after
		// the second, and currentEnergy rises by one.
		shooter.damage(-5);
		assertEquals(0, shooter.state);
		shooter.damage(-5);
		assertEquals(Actor.ST_DEAD, shooter.state);
		assertEquals(before + 1, GameCanvas.currentEnergy);

		// Advances the dead shooter frame by frame until its drop scores, with the wait capped at
		// 200 frames.
		for (int i = 0; i < 200 && GameCanvas.bonusScore == 0; i++) {
			shooter.tick();
			shooter.update();
		}
		assertEquals(10, GameCanvas.bonusScore);
		assertEquals(1, GameCanvas.bonusMax);
		Actor drop = GameCanvas.actors[GameCanvas.lastActorIndex];
		assertTrue(drop instanceof ChaserEnemy);
		assertEquals(10, drop.extraData[1]);
		assertEquals(shooter.velX, drop.velX);
	}

	@Test
	public void aPickupScoresOnce() {
		ChaserEnemy bonus = (ChaserEnemy) GameCanvas.actors[5];
		player.velX = bonus.velX;
		player.velY = bonus.velY;
		player.updateBounds();
		bonus.update();
		assertEquals(1, GameCanvas.bonusCount);
		assertEquals(1, GameCanvas.comboCount);
		assertTrue(bonus.hasFlag(64));
		// After the pickup, flag 64 is set, and a second update does not count it again.
		bonus.update();
		assertEquals(1, GameCanvas.comboCount);
	}

	@Test
	public void gradeStepsAtItsThresholds() throws Exception {
		// Each grade band is drawn at its lowest score and compared with its highest: 0 to 80, 81
		// to 160, 161 to 240, 241 to 320, and 321 and up. For example, 160 must match 81, and all
		// five bands must differ.
		Bitmap d = grade(80);
		Bitmap c = grade(81);
		Bitmap b = grade(161);
		Bitmap a = grade(241);
		Bitmap s = grade(321);
		assertTrue(d.sameAs(grade(0)));
		assertTrue(c.sameAs(grade(160)));
		assertTrue(b.sameAs(grade(240)));
		assertTrue(a.sameAs(grade(320)));
		assertTrue(s.sameAs(grade(500)));
		Bitmap[] all = { d, c, b, a, s };
		for (int i = 0; i < all.length; i++) {
			for (int j = i + 1; j < all.length; j++) {
				assertFalse(all[i].sameAs(all[j]));
			}
		}
	}

	@Test
	public void aScriptStepsOnePairAFrameThenRestarts() {
		Actor a = GameCanvas.actors[6];
		short x = a.velX;
		short y = a.velY;
		// script 1: 60 frames of step table 1 (2 px right), then 60 of table 2 (2 px left)
		a.seqId = 1;
		for (int i = 0; i < 60; i++) {
			assertFalse(a.advanceScript());
		}
		assertEquals(x + 120, a.velX);
		for (int i = 0; i < 60; i++) {
			assertFalse(a.advanceScript());
		}
		assertEquals(x, a.velX);
		assertEquals(y, a.velY);
		// The 121st call returns true and resets seqRow to 0. The next call applies table 1's
		// first step again, giving x + 2.
		assertTrue(a.advanceScript());
		assertEquals(0, a.seqRow);
		assertFalse(a.advanceScript());
		assertEquals(x + 2, a.velX);
	}

	@Test
	public void shotGroupsTakeTheirHeadings() {
		// the boss's fan (group 4): 60 and 120 degrees, y growing downward
		ShuttleEnemy boss = (ShuttleEnemy) GameCanvas.actors[10];
		// Group 4 fills only slots 899 and 898, one shot per heading, and leaves 897 empty.
		Sprite.spawnSprites(boss, (short) 4, false);
		Sprite right = GameCanvas.effects[899];
		Sprite left = GameCanvas.effects[898];
		assertNotNull(left);
		assertNull(GameCanvas.effects[897]);
		assertTrue(right.velocityX > 0);
		assertTrue(left.velocityX < 0);
		// Both shots fall at 4 plus the camera speed and start 36 below the boss with damage 1, so
		// their headings differ only in x.
		assertEquals(4 + GameCanvas.cameraSpeed, right.velocityY);
		assertEquals(right.velocityY, left.velocityY);
		assertEquals(boss.velX, right.posX);
		assertEquals(boss.velY + 36, right.posY);
		assertEquals(1, right.damage);

		// the fighter's own shot (group 1): straight up, from the top slots, with its damage bonus
		player.hitPoints[4] = 3;
		Sprite.spawnSprites(player, (short) 1, true);
		Sprite up = GameCanvas.effects[999];
		assertEquals(0, up.velocityX);
		assertEquals(-14 + GameCanvas.cameraSpeed, up.velocityY);
		assertEquals(player.velY - 30, up.posY);
		assertEquals(5 + 3, up.damage);
	}

	/** What GameCanvas.drawGrade draws for a tally score, in a 50x50 image (a fifth of sabcd). */
	private static Bitmap grade(int score) throws Exception {
		// Reads the drawn pixels through reflection on Image's private bitmap field.
		Image img = Image.createImage(50, 50);
		GameCanvas.drawGrade(img.getGraphics(), score, new short[] { 0, 0, 50, 50 });
		return (Bitmap) Route.field(Image.class, img, "bitmap");
	}
}
