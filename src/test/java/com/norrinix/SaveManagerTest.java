/*
 * Round-trip tests of SaveManager that run without the app. Each test sets the static state a
 * store is saved from, saves it, overwrites that state, loads, and checks the values come back.
 * bind calls Records.init before every test so RecordStore has its directory, and Records.get
 * reads the raw record where its length matters. The last three tests cover loads and saves that
 * must report false and leave state as it was.
 */
package com.norrinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.data.SaveManager;
import com.norrinix.data.TileFlags;
import com.norrinix.engine.PlayerData;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * SaveManager's stores read back what they wrote; a store holding only the 1-byte placeholder is no
 * save, nor is a write that stores nothing; a read leaves no store open.
 */
@RunWith(MidpTestRunner.class)
public class SaveManagerTest {

	@Before
	public void bind() {
		Records.init();
	}

	@Test
	public void scoresReadBackAsWritten() throws Exception {
		GameCanvas.highScores = new int[] { 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
		GameCanvas.scoreStars = new int[] { 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0 };
		assertTrue(SaveManager.save("PRMS_SCORE"));
		// 88 bytes, 11 slots of two 4-byte ints, the layout Records.scores builds.
		assertEquals(88, Records.get("PRMS_SCORE").length);
		GameCanvas.highScores = new int[11];
		GameCanvas.scoreStars = new int[11];
		assertTrue(SaveManager.load("PRMS_SCORE"));
		assertArrayEquals(new int[] { 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 }, GameCanvas.highScores);
		assertArrayEquals(new int[] { 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0 }, GameCanvas.scoreStars);
	}

	@Test
	public void levelProgressReadsBackAsWritten() throws Exception {
		TileFlags.unlockedLevel = 3;
		TileFlags.bestScores = new int[] { 100, 200, 300, 0, 0, 0, 7 };
		TileFlags.bestGrades = new int[] { 1, 2, 3, 0, 0, 0, 4 };
		TileFlags.flags[6] = new boolean[] { true, false, true };
		assertTrue(SaveManager.save("PRMS_LEVEL"));
		// Every value is changed before loading, so a load that restored nothing would fail the
		// checks.
		TileFlags.unlockedLevel = 0;
		TileFlags.bestScores = new int[7];
		TileFlags.bestGrades = new int[7];
		TileFlags.flags[6] = new boolean[3];
		assertTrue(SaveManager.load("PRMS_LEVEL"));
		assertEquals(3, TileFlags.unlockedLevel);
		assertArrayEquals(new int[] { 100, 200, 300, 0, 0, 0, 7 }, TileFlags.bestScores);
		assertArrayEquals(new int[] { 1, 2, 3, 0, 0, 0, 4 }, TileFlags.bestGrades);
		assertArrayEquals(new boolean[] { true, false, true }, TileFlags.flags[6]);
	}

	@Test
	public void packageReadsBackAsWritten() throws Exception {
		PlayerData p = PlayerData.getInstance();
		p.chips = 777;
		p.unlockedSlots = new boolean[] { true, false, true };
		p.unlockedModes = new boolean[] { true, true, false };
		p.levelA = new short[] { 1, 2, 3 };
		p.levelF = new short[] { 4, 0, 2 };
		p.enabled = false;
		assertTrue(SaveManager.save("PRMS_PACKAGE"));
		// 47 bytes, the same length as the package record SavesTest writes by hand: one int, six
		// booleans, eighteen shorts and one boolean (4 + 6 + 36 + 1).
		assertEquals(47, Records.get("PRMS_PACKAGE").length);
		p.chips = 0;
		p.unlockedSlots = new boolean[3];
		p.unlockedModes = new boolean[3];
		p.levelA = new short[3];
		p.levelF = new short[3];
		// enabled flips to true so the load must bring back false.
		p.enabled = true;
		assertTrue(SaveManager.load("PRMS_PACKAGE"));
		assertEquals(777, p.chips);
		assertArrayEquals(new boolean[] { true, false, true }, p.unlockedSlots);
		assertArrayEquals(new boolean[] { true, true, false }, p.unlockedModes);
		assertArrayEquals(new short[] { 1, 2, 3 }, p.levelA);
		assertArrayEquals(new short[] { 4, 0, 2 }, p.levelF);
		assertFalse(p.enabled);
	}

	@Test
	public void placeholderIsNoSave() throws Exception {
		Records.put("PRMS_PACKAGE", new byte[1]);
		// Chips set beforehand show that the failed load wrote nothing into PlayerData.
		PlayerData.getInstance().chips = 55;
		assertFalse(SaveManager.load("PRMS_PACKAGE"));
		assertEquals(55, PlayerData.getInstance().chips);
	}

	@Test
	public void aWriteThatStoresNothingIsNoSave() throws Exception {
		// loaded is cleared first so the check below shows the failed save did not set it.
		SaveManager.loaded = false;
		// no section is written for a type SaveManager does not know
		assertFalse(SaveManager.save("PRMS_NONE"));
		assertFalse(SaveManager.loaded);
	}

	@Test
	public void readingATypeNeverSavedLeavesItsStoreClosed() throws Exception {
		// The test passes only if the delete below throws nothing.
		assertFalse(SaveManager.load("PRMS_ROL"));
		// an open store can't be deleted
		RecordStore.deleteRecordStore("PRMS_ROL");
	}
}
