/*
 * Loads the shipped data once per JVM in readTables, then each test checks the tables against one
 * another. Sprites named by the level layers must load with their blocks, and each level's scene
 * must build actors that match its events and must paint. UI cells must point at parts of the UI
 * sheet, and the font must hold a non-blank glyph for every character of the texts. Level scripts
 * are walked opcode by opcode. The last test points file names at a missing file, to check that
 * the readers keep their earlier state or leave fields null instead of failing.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.data.GameData;
import com.norrinix.data.LevelData;
import com.norrinix.data.SceneData;
import com.norrinix.engine.GraphicsUtil;
import com.norrinix.engine.StringTable;
import com.norrinix.font.BitmapFont;
import com.norrinix.font.TextDrawer;
import com.norrinix.font.sprite.Sprite;
import com.norrinix.font.sprite.TileBank;
import com.norrinix.scene.GameScreen;
import com.norrinix.scene.StageMap;
import com.norrinix.sprite.Actor;
import com.norrinix.sprite.Fighter;
import com.norrinix.tables.AnimData;
import com.norrinix.tables.StartupData;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The data readers on the shipped files: what one file counts or names must exist in the others,
 * and a file that cannot be read is reported and swallowed where the reader catches it.
 */
@RunWith(MidpTestRunner.class)
public class DataReadersTest {

	@Before
	public void readTables() {
		// Binds the device and the record stores without starting the app, so the readers can open
		// assets.
		AppHost.attachDevice();
		// Emptied so that no file redirection left by an earlier test changes which files are
		// read.
		StringTable.strings.clear();
		// once per JVM, as at start-up: TileMap keeps (statically) the block slots it has loaded
		if (TileBank.sprites == null) {
			TileBank.load();
			StartupData.init();
			LevelData.loadSwitches();
			LevelData.loadChoices();
			GraphicsUtil.loadLayout();
			GameData.load();
			TextDrawer.init();
		}
	}

	@Test
	public void everySpriteALevelOrAShotNeedsLoadsWithItsBlocks() {
		for (short[] tiles : TileBank.layerTiles) {
			for (short id : tiles) {
				// loadSprite is called before sprites[id] is read, because that slot is filled
				// only by the load.
				TileBank.loadSprite(id);
				Sprite sprite = TileBank.sprites[id];
				assertNotNull("sprite " + id, sprite);
				for (short block : sprite.objectIds) {
					// Every block the sprite names must have been loaded with a non-zero width.
					assertTrue("block " + block, TileBank.blocks[block].getWidth(0) > 0);
				}
			}
		}
		assertTrue(AnimData.spriteGroups.length >= 81 && AnimData.shotPatterns.length >= 25);
		for (short[][] group : AnimData.spriteGroups) {
			for (short[] shot : group) {
				for (short[] tiles : TileBank.layerTiles) {
					// shot[1] must appear in every level's tile list, not just in one of them.
					assertTrue("shot sprite " + shot[1], indexOf(tiles, shot[1]) >= 0);
				}
			}
		}
	}

	@Test
	public void everyLevelsSceneBuildsItsActorsAndDrawsItsMap() {
		GameCanvas.player = new Fighter();
		Image screen = Image.createImage(480, 800);
		for (byte level = 0; level < TileBank.layerCount; level++) {
			// A fresh LevelData for each level, so nothing from the previous level is left in
			// GameCanvas.levelData.
			GameCanvas.levelData = new LevelData();
			GameCanvas.levelData.loadLevel(level);
			SceneData scene = SceneData.loadScene(level);
			scene.produceActors();
			int groups = 0;
			for (int i = 0; i < scene.sectionCount; i++) {
				Actor actor = GameCanvas.actors[i];
				if (actor != null) {
					// play sorts and draws actors[subType]
					assertEquals(i, actor.subType);
					// Only actors with a non-negative groupId are counted.
					groups += actor.groupId >= 0 ? 1 : 0;
				}
			}
			// each event of l.dat has its actor in p.dat
			assertEquals(GameCanvas.levelData.events.length, groups);
			assertTrue(scene.actorCount > 0);
			// Paints into an off-screen 480x800 image; this passes as long as nothing throws.
			scene.layout.paint(screen.getGraphics(), 0, 0);
		}
	}

	@Test
	public void everyUiCellsLookIsInTheUiSpriteAndTheTappedCellsExist() {
		assertEquals(StageMap.cells.length, GameScreen.pages.length);
		for (short[][] layer : StageMap.cells) {
			for (short[] cell : layer) {
				// Where cell[2] is non-negative, cell[3] must be below the sheet's partCount;
				// cell[15] and cell[16] pair up the same way.
				assertTrue(cell[2] < 0 || cell[3] < StageMap.spriteSheet.partCount);
				assertTrue(cell[15] < 0 || cell[16] < StageMap.spriteSheet.partCount);
			}
		}
		int[][] tapped = {{1, 8}, {2, 7}, {3, 3}, {6, 10}, {8, 28}, {9, 17}, {10, 8}, {12, 3}, {14, 31}, {15, 22},
				{16, 11}, {17, 9}, {18, 3}, {19, 3}, {20, 3}, {21, 6}};
		for (int[] cell : tapped) {
			// Each pair is passed as the two arguments of getBounds, and a null result fails with
			// the pair named.
			assertNotNull(cell[0] + "," + cell[1], StageMap.getBounds(cell[0], cell[1]));
		}
	}

	@Test
	public void theFontFindsAGlyphForEveryCharacterOfTheTexts() throws Exception {
		short[] codes = (short[]) Route.field(BitmapFont.class, "charCodes");
		byte[] bits = (byte[]) Route.field(BitmapFont.class, "glyphBits");
		// Each glyph takes glyphSize * rowBytes bytes, so the bits must be exactly that long for
		// each code.
		assertEquals(codes.length * BitmapFont.glyphSize * BitmapFont.rowBytes, bits.length);
		// findCharIndex is private, so it is called through reflection.
		Method find = BitmapFont.class.getDeclaredMethod("findCharIndex", short.class);
		find.setAccessible(true);
		LevelData level = new LevelData();
		level.loadLevel((byte) 0);
		StringBuilder texts = new StringBuilder(GameData.helpText).append(GameData.aboutText)
				.append(LevelData.choiceTitles[0]).append(String.join("", LevelData.levelChoices[0]))
				.append(String.join("", level.levelText));
		for (char c : texts.toString().toCharArray()) {
			int glyph = (Integer) find.invoke(null, (short) c);
			// The index must point at this exact code, not at some other glyph.
			assertEquals("glyph of " + c, (short) c, codes[glyph]);
			int blank = 0;
			for (int i = 0; i < BitmapFont.glyphSize * BitmapFont.rowBytes; i++) {
				// ORing every byte leaves blank at zero only if the glyph has no bit set; a space
				// is the only character allowed to be blank.
				blank |= bits[glyph * BitmapFont.glyphSize * BitmapFont.rowBytes + i];
			}
			assertTrue("glyph of " + c + " is blank", c == ' ' || blank != 0);
		}
	}

	@Test
	public void gameDataReadsItsTextsAndTheCheckStaysInForce() {
		assertTrue(GameData.helpText.length() > 0 && GameData.aboutText.length() > 0);
		assertEquals(1, GameCanvas.popupLines.length);
		assertTrue(GameData.validFile);
		assertFalse(GameData.isTampered());
	}

	@Test
	public void levelScriptsNameWhatExistsAndNoPassFollowsResults() {
		assertTrue(LevelData.switches.length >= 7);
		for (byte l = 0; l < TileBank.layerCount; l++) {
			LevelData level = new LevelData();
			level.loadLevel(l);
			for (short[] event : level.events) {
				// The walk starts at index 2 and steps by the length the table gives for each op;
				// it must end exactly at the event's end. For example, op 1 spans 5 shorts, and
				// the short after it must index levelText.
				int at = 2;
				boolean results = false;
				while (at < event.length) {
					short op = event[at];
					if (op == 1) {
						assertTrue(event[at + 1] < level.levelText.length);
					} else if (op == 2 || op == 3) {
						assertTrue(event[at + 1] < LevelData.choiceTitles.length);
					} else if (op == 4) {
						assertTrue(event[at + 1] < LevelData.switches.length);
					} else if (op == 8) {
						assertTrue(event[at + 1] < TileBank.layerCount);
					}
					// state 6 in story mode divides by the round stats that leaving state 4 clears
					assertFalse("pass after results in level " + l, op == 7 && results);
					// Once an op 6 has been seen, no later op 7 in the same event may follow it.
					results |= op == 6;
					// An op outside 0 to 9 throws here and fails the test.
					at += new int[] {1, 5, 2, 4, 3, 3, 1, 1, 5, 3}[op];
				}
				assertEquals(event.length, at);
			}
		}
	}

	@Test
	public void aFileThatCannotBeReadIsReportedAndSwallowed() {
		for (String file : new String[] {"e.dat", "l.dat", "p.dat", "t.dat"}) {
			StringTable.strings.put(file, "missing.dat");
		}
		// Cleared so that a non-null value afterwards shows load set it again even with its files
		// redirected.
		AnimData.spriteGroups = null;
		byte levels = TileBank.layerCount;
		TileBank.load();
		// The level count from the earlier good load survives.
		assertEquals(levels, TileBank.layerCount);
		assertNotNull(AnimData.spriteGroups);
		LevelData level = new LevelData();
		level.loadLevel((byte) 0);
		// With the files unreadable, the level's texts and the scene's layout stay null instead of
		// an exception reaching the test.
		assertNull(level.levelText);
		assertNull(SceneData.loadScene((byte) 0).layout);
		// Set to true first, so the check shows that a failed read leaves the flag set.
		GameData.validFile = true;
		GameData.load();
		assertTrue(GameData.validFile);
		// Cleared so the tests that follow read the real files again.
		StringTable.strings.clear();
	}

	/**
	 * A linear search that returns -1 when the value is absent.
	 */
	private static int indexOf(short[] values, short value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
