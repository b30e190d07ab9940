package com.norrinix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norrinix.data.GameCanvas;
import com.norrinix.scene.GameScreen;
import com.norrinix.scene.StageLayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.robolectric.Robolectric;

/**
 * The taps of the story's start, shared by the story tests: title, STORY, a mission, NORMAL,
 * TYPE 1, upgrade NEXT, WING 1. Coordinates are the centres of the u.dat cells the app tests.
 */
final class StoryRun {

	private StoryRun() {
	}

	/** The u.dat layer of the page GameScreen shows, -1 for none. */
	static int page() {
		StageLayer page = (StageLayer) screenField("currentPage");
		return page == null ? -1 : page.layerIndex;
	}

	/** Whether the mission select page shows its difficulty dialog. */
	static boolean difficultyOpen() {
		return (Boolean) screenField("subMenuOpen");
	}

	private static Object screenField(String name) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps until the app shows it took the tap: pages ignore taps while they slide in. */
	static void tapUntil(AppHost host, int x, int y, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
			host.tap(x, y);
			host.until(done, 1000);
		}
		assertTrue("tap at " + x + "," + y + " had no effect", done.getAsBoolean());
	}

	/** Records saved before the launch go where the app's own record stores will look. */
	static void bindRecords() {
		RecordStore.initRecordStore(Robolectric.buildActivity(Activity.class).create().get());
	}

	/** From the launch to the mission select page. */
	static void toMissionSelect(AppHost host) throws InterruptedException {
		assertTrue(host.until(() -> GameCanvas.gameState == 1, 10000));
		tapUntil(host, 240, 400, () -> GameCanvas.menuPage == 2);
		tapUntil(host, 240, 450, () -> page() == 14 && GameScreen.pages[14].done);
	}

	/** From the mission select page to the loading of mission (0-based), on NORMAL with TYPE 1. */
	static void startMission(AppHost host, int mission) throws InterruptedException {
		int y = 135 + 82 * mission;
		tapUntil(host, 145, y, () -> GameCanvas.levelIndex == mission);
		tapUntil(host, 145, y, StoryRun::difficultyOpen);
		tapUntil(host, 240, 320, () -> page() == 1);
		tapUntil(host, 95, 580, () -> page() == 16);
		tapUntil(host, 390, 730, () -> page() == 2);
		tapUntil(host, 95, 580, () -> GameCanvas.gameState == 2);
	}

	/**
	 * Plays on until done holds. Standing still does not always live through a stage, so a game
	 * over is answered with REVIVE (5000 chips), as a player would.
	 */
	static boolean playUntil(AppHost host, BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (host.until(() -> done.getAsBoolean() || (GameCanvas.gameState == 11 && page() == 3),
				end - System.currentTimeMillis()) && !done.getAsBoolean()) {
			tapUntil(host, 155, 490, () -> GameCanvas.gameState != 11);
		}
		return done.getAsBoolean();
	}

	/** Waits for the level's choice box to open and answers it with the keys. */
	static void answerChoice(AppHost host, int answer) throws InterruptedException {
		assertTrue(host.until(() -> GameCanvas.gameState == 13 && GameCanvas.dialogActive, 30000));
		for (int i = 0; i < answer; i++) {
			host.key("down");
		}
		assertTrue(host.until(() -> GameCanvas.choiceIndex == answer, 2000));
		host.key("center");
		assertTrue(host.until(() -> GameCanvas.gameState != 13, 2000));
	}
}
