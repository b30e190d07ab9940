/*
 * Writes three stores by hand in the layouts the game reads, starts the app, and checks that each
 * comes back. The package is checked once the title is up, the checkpoint through
 * SaveManager.loaded and the menu cursor reaching item 1, and the level progress once mission
 * select opens. One ByteArrayOutputStream is reset between stores, so each put gets only its own
 * bytes.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.data.SaveManager;
import com.norrinix.data.TileFlags;
import com.norrinix.engine.PlayerData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 22: what an earlier run saved comes back when the app starts again: the package (chips,
 * unlocks) and the checkpoint at start, so the menu's item 1 is in the key cursor's reach; the
 * mission progress when mission select opens.
 */
@RunWith(MidpTestRunner.class)
public class SavesTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void savesComeBackOnTheNextStart() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// Package record: chips 4321, six booleans with the first two true, eighteen shorts of 1
		// and a final true, 47 bytes in all.
		out.writeInt(4321);
		for (int i = 0; i < 6; i++) {
			out.writeBoolean(i < 2);
		}
		for (int i = 0; i < 18; i++) {
			out.writeShort(1);
		}
		out.writeBoolean(true);
		Records.put("PRMS_PACKAGE", b.toByteArray());

		b.reset();
		// a checkpoint: the fighter (Fighter.save) with one empty skill slot, the level number, no
		// LevelData values
		out.writeShort(0);
		out.writeByte(0);
		out.writeInt(0);
		for (int v : new int[] { 0, 0, 0, 0, 240, 400, 1, 0, 0, 6, 10, 10, 0, 0, 0, 0 }) {
			out.writeShort(v);
		}
		out.writeByte(1);
		out.writeShort(-1);
		out.writeByte(1);
		out.writeInt(0);
		Records.put("PRMS_ROL", b.toByteArray());

		b.reset();
		// two missions cleared: the third is open
		out.writeInt(2);
		for (int i = 0; i < 14; i++) {
			out.writeInt(i < 2 ? 9000 : 0);
		}
		for (int i = 0; i < 21; i++) {
			out.writeBoolean(i % 3 == 0);
		}
		Records.put("PRMS_LEVEL", b.toByteArray());

		host.start();
		Route.toTitle(host);
		assertEquals(4321, PlayerData.getInstance().chips);
		assertTrue(PlayerData.getInstance().unlockedSlots[1]);
		assertTrue(SaveManager.loaded);
		Route.toMenu(host);
		// A single down press lands on item 1 only because the checkpoint was loaded.
		host.key("down");
		assertEquals(1, GameCanvas.menuCursorSub);

		host.tap(240, 450);
		host.tap(240, 450);
		// The two taps on the STORY point must reach state 11, where mission select shows.
		assertTrue(host.until(() -> GameCanvas.gameState == 11, 5000));
		assertEquals(2, TileFlags.unlockedLevel);
		// mission 3 can be chosen
		Route.tapUntil(host, 145, 135 + 82 * 2, () -> GameCanvas.levelIndex == 2);
	}
}
