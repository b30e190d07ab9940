/*
 * Drives one run of mission 1 and checks play from the fighter's side and from the HUD's. It
 * reaches play through Route.play and takes pixel snapshots of two HUD boxes whose rects come from
 * StageMap.getBounds. It then drags the fighter and polls the game's static state until every kind
 * in KINDS has moved and fired, the fighter has one hit, and a score and combo exist.
 * GameCanvas.effects is read in two ranges: slots 900 to 999 hold the fighter's shots and 0 to 899
 * the others, whose owner is read by reflection.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.norrinix.data.GameCanvas;
import com.norrinix.scene.StageMap;
import com.norrinix.sprite.Actor;
import com.norrinix.sprite.Fighter;
import com.norrinix.sprite.PathWalkerEnemy;
import com.norrinix.sprite.ShooterEnemy;
import com.norrinix.sprite.ShuttleEnemy;
import com.norrinix.sprite.Sprite;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 16: in mission 1 a drag moves the fighter, which fires; the shooter, the path walker and
 * the boss each come into play, move and shoot; a hit costs one energy point, a kill and a pickup
 * score, and the HUD's score box and energy bar change with them.
 */
@RunWith(MidpTestRunner.class)
public class PlayTest {

	/**
	 * Kinds are matched by exact class in the loop below, so an instance of a subclass would not
	 * count for its parent.
	 */
	private static final Class<?>[] KINDS = { ShooterEnemy.class, PathWalkerEnemy.class, ShuttleEnemy.class };

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void fighterFliesFightsAndScores() throws Exception {
		Route.play(host);
		// Each rect is {x, y, width, height}, the order crop passes them to getPixels.
		short[] score = StageMap.getBounds(8, 20);
		short[] energy = StageMap.getBounds(8, 12);
		int[] score0 = crop(score);
		int[] energy0 = crop(energy);

		// The drag starts where the fighter is now, so it grabs the fighter; the check after it
		// allows 10 pixels of slack on each axis.
		host.drag(Route.screenX(), Route.screenY(), 145, 600);
		assertTrue(host.until(() -> Math.abs(Route.screenX() - 145) <= 10
				&& Math.abs(Route.screenY() - 600) <= 10, 3000));
		assertTrue("the fighter fires", host.until(() -> shots(true) > 0, 2000));
		// nothing scored yet: the boxes show the same while the world scrolls behind them
		assertEquals(0, GameCanvas.bonusScore);
		assertTrue(Arrays.equals(score0, crop(score)));
		assertTrue(Arrays.equals(energy0, crop(energy)));

		Map<Class<?>, int[]> firstSeen = new HashMap<>();
		Set<Class<?>> moved = new HashSet<>();
		Set<Class<?>> shot = new HashSet<>();
		assertTrue(host.until(() -> {
			for (Actor a : GameCanvas.actors) {
				if (a == null || a instanceof Fighter || !a.hasFlag(4096)) {
					continue;
				}
				for (Class<?> kind : KINDS) {
					if (kind == a.getClass()) {
						// Positions are compared on screen (world less camera), so a camera scroll
						// alone also shifts them.
						int[] at = { a.velX - GameCanvas.cameraX, a.velY - GameCanvas.cameraY };
						// Only the first position seen for a kind is kept; a later position more
						// than 20 pixels away in summed x and y distance marks the kind as moved,
						// e.g. first (100, 50), now (110, 62): 10 + 12 = 22, moved.
						int[] first = firstSeen.computeIfAbsent(kind, k -> at);
						if (Math.abs(at[0] - first[0]) + Math.abs(at[1] - first[1]) > 20) {
							moved.add(kind);
						}
					}
				}
			}
			for (int i = 0; i < 900; i++) {
				// a bullet has a hit flash (action 1); an explosion has none
				Actor owner = owner(GameCanvas.effects[i]);
				if (owner != null && GameCanvas.effects[i].hitSequence == 1) {
					shot.add(owner.getClass());
				}
			}
			// Every kind that moved must also have fired; hitCount below 2 keeps the wait from
			// ending on a state where the fighter has lost both energy points.
			return moved.size() == KINDS.length && shot.containsAll(moved) && GameCanvas.player.hitCount < 2
					&& GameCanvas.bonusScore > 0 && GameCanvas.comboCount > 0;
		}, 40000));

		// One hit with no lives left and the state still 3 means the fighter took exactly one
		// point of damage and play goes on.
		assertEquals(1, GameCanvas.player.hitCount);
		assertEquals(0, Fighter.lives);
		assertEquals(3, GameCanvas.gameState);
		assertFalse(Arrays.equals(score0, crop(score)));
		assertFalse(Arrays.equals(energy0, crop(energy)));
	}

	/**
	 * Copies the rect from a fresh screen capture with the stride equal to the width, so two crops
	 * of one rect line up pixel for pixel for Arrays.equals.
	 */
	private int[] crop(short[] r) throws InterruptedException {
		Bitmap b = host.screen();
		int[] px = new int[r[2] * r[3]];
		b.getPixels(px, 0, r[2], r[0], r[1], r[2], r[3]);
		return px;
	}

	/** Live shots of the fighter (slots 900..999) or of the enemies (below 900). */
	private static int shots(boolean own) {
		int n = 0;
		// own picks the range, 900 to 999 for the fighter and 0 to 899 otherwise; a slot counts
		// when it is not null.
		for (int i = own ? 900 : 0; i < (own ? 1000 : 900); i++) {
			if (GameCanvas.effects[i] != null) {
				n++;
			}
		}
		return n;
	}

	private static Actor owner(Sprite s) {
		if (s == null) {
			return null;
		}
		// The owner field is private, so it is read through Route.field.
		return (Actor) Route.field(Sprite.class, s, "owner");
	}
}
