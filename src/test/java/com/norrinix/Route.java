package com.norrinix;

import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.scene.GameScreen;

import java.lang.reflect.Field;

/**
 * The taps a player makes to reach a screen (assets.md has the coordinates), each step waiting
 * for the app to get there; and reads of the game state the app keeps private.
 */
final class Route {

	private Route() {
	}

	/** From the start to the main menu's items. */
	static void toMenu(AppHost host) throws InterruptedException {
		assertTrue(host.until(() -> GameCanvas.running && GameCanvas.gameState == 1, 10000));
		host.tap(240, 400);
		assertTrue(host.until(() -> GameCanvas.menuPage == 2, 5000));
	}

	/** From the main menu (STORY under the cursor) to mission 1's difficulty choice. */
	static void toDifficulty(AppHost host) throws InterruptedException {
		host.tap(240, 450);
		assertTrue(host.until(() -> onPage(14), 8000));
		host.tap(145, 135);
		assertTrue(host.until(() -> (Boolean) get(GameScreen.class, "subMenuOpen"), 3000));
	}

	/** From the difficulty choice to the upgrade page, with NORMAL and fighter TYPE 1. */
	static void toUpgrades(AppHost host) throws InterruptedException {
		host.tap(240, 320);
		assertTrue(host.until(() -> onPage(1), 8000));
		host.tap(95, 580);
		assertTrue(host.until(() -> onPage(16), 8000));
	}

	/** From the upgrade page into mission 1's play (state 3), answering its opening choice. */
	static void toPlay(AppHost host) throws InterruptedException {
		host.tap(390, 730);
		assertTrue(host.until(() -> onPage(2), 8000));
		host.tap(95, 580);
		// the opening event's choice takes keys only
		assertTrue(host.until(() -> GameCanvas.gameState == 13 && GameCanvas.dialogActive, 15000));
		host.key("center");
		assertTrue(host.until(() -> GameCanvas.gameState == 3, 15000));
	}

	/** True when page id is up and its slide-in (if any) is over, so it takes taps. */
	static boolean onPage(int id) {
		if (get(GameScreen.class, "currentPage") != GameScreen.pages[id]) {
			return false;
		}
		Object transition = get(GameScreen.class, "transition");
		try {
			return transition == null
					|| (Boolean) transition.getClass().getMethod("isFinished").invoke(transition);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Class<?> c, String name) {
		return get(c, null, name);
	}

	static Object get(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
