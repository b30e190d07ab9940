/*
 * Navigation and state-reading helpers shared by the UI tests. Each step drives the app with
 * AppHost taps or keys, then waits on GameCanvas statics or on GameScreen's private currentPage
 * and transition, which field reads by reflection. The steps chain in a fixed order from launch to
 * play (toTitle, toMenu, toMissionSelect, toDifficulty, toUpgrades, toLoading, toPlay), and each
 * assumes the screen the one before it left. Assertions inside the helpers fail the calling test
 * at the first step that does not happen.
 */
package com.norrinix;

import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.util.SparseArray;

import com.norrinix.data.GameCanvas;
import com.norrinix.engine.SlidingPanels;
import com.norrinix.engine.SoundManager;
import com.norrinix.scene.GameScreen;
import com.norrinix.scene.StageLayer;
import com.norrinix.sprite.Actor;
import com.norrinix.sprite.Fighter;
import com.norrinix.sprite.ShuttleEnemy;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The taps a player makes to reach a screen (assets.md has the coordinates): title, STORY, a
 * mission, NORMAL, TYPE 1, upgrade NEXT, WING 1, the opening choice; the moves some tests share in
 * play; and reads of the game state the app keeps private. A page takes its taps only once its
 * opening is over, so each step taps until the app shows it took the tap.
 */
final class Route {

	private Route() {
	}

	/** Taps until done holds: pages ignore taps while they open. */
	static void tapUntil(AppHost host, int x, int y, BooleanSupplier done) throws InterruptedException {
		// At most 20 taps, each followed by a wait of up to a second, so a step gives up after
		// about 20 seconds; no tap is made when done already holds.
		for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
			host.tap(x, y);
			host.until(done, 1000);
		}
		assertTrue("tap at " + x + "," + y + " had no effect", done.getAsBoolean());
	}

	/** Taps until page id is up, then waits for it to take taps. */
	static void open(AppHost host, int x, int y, int id) throws InterruptedException {
		tapUntil(host, x, y, () -> page() == id);
		// The page id changing is not enough: the page must also finish its opening before it
		// takes taps, which shows checks.
		assertTrue(host.until(() -> shows(id), 8000));
	}

	/** From the launch to the title, once it takes its tap. */
	static void toTitle(AppHost host) throws InterruptedException {
		assertTrue(host.until(() -> GameCanvas.running && GameCanvas.gameState == 1 && GameCanvas.menuSubState == 0,
				15000));
	}

	/** From the launch to the main menu's items, with one tap on the title. */
	static void toMenu(AppHost host) throws InterruptedException {
		toTitle(host);
		host.tap(240, 400);
		assertTrue(host.until(() -> GameCanvas.menuPage == 2, 5000));
	}

	/** From the launch to the mission select page (STORY). */
	static void toMissionSelect(AppHost host) throws InterruptedException {
		toMenu(host);
		open(host, 240, 450, 14);
	}

	/** From the mission select page to the difficulty choice of mission (0-based). */
	static void toDifficulty(AppHost host, int mission) throws InterruptedException {
		// Mission rows are 82 pixels apart from y 135: mission 0 at 135, mission 2 at 299.
		int y = 135 + 82 * mission;
		// The first taps select the row, seen in levelIndex; taps on the same row then open its
		// difficulty choice.
		tapUntil(host, 145, y, () -> GameCanvas.levelIndex == mission);
		tapUntil(host, 145, y, Route::difficultyOpen);
	}

	/** From the difficulty choice to the upgrade page, with NORMAL and fighter TYPE 1. */
	static void toUpgrades(AppHost host) throws InterruptedException {
		// The first tap succeeds once page 1 is up; the next, at (95, 580) on that page, leads to
		// page 16.
		tapUntil(host, 240, 320, () -> page() == 1);
		open(host, 95, 580, 16);
	}

	/** From the upgrade page to the mission's loading (state 2), with WING 1. */
	static void toLoading(AppHost host) throws InterruptedException {
		// The same point (95, 580) is tapped on page 2 to reach loading.
		tapUntil(host, 390, 730, () -> page() == 2);
		tapUntil(host, 95, 580, () -> GameCanvas.gameState == 2);
	}

	/** From the mission select page to the loading of mission (0-based), on NORMAL with TYPE 1. */
	static void startMission(AppHost host, int mission) throws InterruptedException {
		toDifficulty(host, mission);
		toUpgrades(host);
		toLoading(host);
	}

	/** From the upgrade page into mission 1's play (state 3), answering its opening choice. */
	static void toPlay(AppHost host) throws InterruptedException {
		toLoading(host);
		// Answer 0 takes the first option, so no down key is pressed.
		answerChoice(host, 0);
		assertTrue(host.until(() -> GameCanvas.gameState == 3, 15000));
	}

	/** From the launch into mission 1's play (state 3). */
	static void toMission1(AppHost host) throws InterruptedException {
		toMissionSelect(host);
		toDifficulty(host, 0);
		toUpgrades(host);
		toPlay(host);
	}

	/** Starts the app and plays until the fighter flies in mission 1. */
	static void play(AppHost host) throws InterruptedException {
		host.start();
		toMission1(host);
	}

	/** Waits for the level's choice box to open and answers it with the keys (it takes no taps). */
	static void answerChoice(AppHost host, int answer) throws InterruptedException {
		// State 13 with dialogActive is the open choice box; each down press moves choiceIndex by
		// one and center confirms it, after which the state leaves 13.
		assertTrue(host.until(() -> GameCanvas.gameState == 13 && GameCanvas.dialogActive, 30000));
		for (int i = 0; i < answer; i++) {
			host.key("down");
		}
		assertTrue(host.until(() -> GameCanvas.choiceIndex == answer, 2000));
		host.key("center");
		assertTrue(host.until(() -> GameCanvas.gameState != 13, 2000));
	}

	/** PAUSE in play, up to the pause page taking taps. */
	static void pause(AppHost host) throws InterruptedException {
		// The point near the top right corner is where PAUSE is tapped; the pause page is page 0.
		host.tap(435, 33);
		assertTrue(host.until(() -> shows(0), 3000));
	}

	/** Whether the game-over page (REVIVE, MENU) shows. */
	static boolean gameOver() {
		return GameCanvas.gameState == 11 && page() == 3;
	}

	/**
	 * Plays on until done holds. Standing still does not always live through a stage, so a game
	 * over is answered with REVIVE (5000 chips), as a player would.
	 */
	static boolean playUntil(AppHost host, BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Each pass waits for done or a game over within the time left; on a game over it taps
		// REVIVE until the state leaves 11 and waits again. The result is done's value when done
		// holds or the time runs out.
		while (host.until(() -> done.getAsBoolean() || gameOver(), end - System.currentTimeMillis())
				&& !done.getAsBoolean()) {
			tapUntil(host, 155, 490, () -> GameCanvas.gameState != 11);
		}
		return done.getAsBoolean();
	}

	/**
	 * In mission 1, loses both energy points (the first shooter, then the boss's body once the
	 * guard time is over), up to the game-over page.
	 */
	static void die(AppHost host) throws InterruptedException {
		// where the first shooter comes down, but off its axis, so that the fighter's shots miss it
		host.tap(145, 600);
		// The first hit comes from the shooter reaching the fighter.
		assertTrue(host.until(() -> GameCanvas.player.hitCount == 1, 30000));
		// The second hit can land only once the guard time in player.timer has run down to 0.
		assertTrue(host.until(() -> GameCanvas.player.timer == 0, 20000));
		assertTrue(host.until(() -> {
			Actor boss = find(ShuttleEnemy.class);
			// While the boss shows flag 16, each poll taps the boss's screen position to move the
			// fighter onto it, until the fighter's state becomes 1.
			if (boss != null && boss.hasFlag(16)) {
				try {
					host.tap(boss.velX - GameCanvas.cameraX, boss.velY - GameCanvas.cameraY);
				} catch (InterruptedException e) {
					// BooleanSupplier cannot throw checked exceptions, so the interrupt is
					// wrapped.
					throw new IllegalStateException(e);
				}
			}
			return GameCanvas.player.state == 1;
		}, 20000));
		assertTrue(host.until(Route::gameOver, 5000));
	}

	/** An actor of that kind in play other than the fighter, or null. */
	static Actor find(Class<?> kind) {
		// Returns the first match in actors order; isInstance also accepts subclasses, and a null
		// slot never matches.
		for (Actor a : GameCanvas.actors) {
			if (kind.isInstance(a) && !(a instanceof Fighter)) {
				return a;
			}
		}
		return null;
	}

	/** Where the fighter is on the screen. */
	static int screenX() {
		// The fighter's world position is held in velX and velY; minus the camera offset it
		// becomes a screen position.
		return GameCanvas.player.velX - GameCanvas.cameraX;
	}

	static int screenY() {
		return GameCanvas.player.velY - GameCanvas.cameraY;
	}

	/** The u.dat layer of the page GameScreen shows, -1 for none. */
	static int page() {
		// A null page gives -1, so comparisons with a real page id fail until a page is up.
		StageLayer page = (StageLayer) field(GameScreen.class, "currentPage");
		return page == null ? -1 : page.layerIndex;
	}

	/** True when page id is up and its opening is over: its slide-in where it has one, else its animation. */
	static boolean shows(int id) {
		SlidingPanels transition = (SlidingPanels) field(GameScreen.class, "transition");
		// When a transition exists its isFinished decides, otherwise the page's own done flag; in
		// both cases gameState must be 11.
		return GameCanvas.gameState == 11 && page() == id
				&& (transition != null ? transition.isFinished() : GameScreen.pages[id].done);
	}

	/** Whether the mission select page shows its difficulty choice. */
	static boolean difficultyOpen() {
		return (Boolean) field(GameScreen.class, "subMenuOpen");
	}

	/** The music track SoundManager plays. */
	static int track() {
		return (Integer) field(SoundManager.class, SoundManager.getInstance(), "currentMusic");
	}

	/** The player of a music track. */
	static MediaPlayer player(int track) {
		// mediaPlayers is keyed by track number; a track with no player gives null.
		return (MediaPlayer) ((SparseArray<?>) field(SoundManager.class, SoundManager.getInstance(), "mediaPlayers"))
				.get(track);
	}

	/** A static field the app keeps private. */
	static Object field(Class<?> c, String name) {
		return field(c, null, name);
	}

	static Object field(Class<?> c, Object o, String name) {
		try {
			// o is null for a static field.
			return declared(c, name).get(o);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test at once, with the reflection error as
			// cause.
			throw new AssertionError(e);
		}
	}

	/** Sets a static field the app keeps private. */
	static void set(Class<?> c, String name, Object value) {
		try {
			declared(c, name).set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field declared(Class<?> c, String name) throws NoSuchFieldException {
		// getDeclaredField looks only in c itself, so c must be the class that declares the field,
		// not a subclass.
		Field f = c.getDeclaredField(name);
		// setAccessible lets the private field be read and written.
		f.setAccessible(true);
		return f;
	}
}
