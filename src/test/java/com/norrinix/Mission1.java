package com.norrinix;

import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.scene.GameScreen;
import com.norrinix.sprite.Actor;
import com.norrinix.sprite.Fighter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Plays into mission 1 the way a user does (title, STORY, mission 1, NORMAL, TYPE 1, upgrade NEXT,
 * WING 1, the opening choice), and moves the play tests share. Each tap is repeated until the
 * page it leads to is open, since a page takes its taps only once its opening slide is over.
 */
final class Mission1 {

	private Mission1() {
	}

	/** Starts the app and plays until the fighter flies (state 3). */
	static void play(AppHost host) throws Exception {
		host.start();
		assertTrue(host.until(() -> GameCanvas.gameState == 1 && GameCanvas.menuSubState == 0, 15000));
		fly(host);
	}

	/** From the main menu into play. */
	static void fly(AppHost host) throws Exception {
		host.tap(240, 400);
		tapUntil(host, 240, 450, () -> GameCanvas.gameState == 11 && page() == 14);
		tapUntil(host, 145, 135, () -> flag("subMenuOpen"));
		tapUntil(host, 240, 320, () -> page() == 1);
		tapUntil(host, 95, 580, () -> page() == 16);
		tapUntil(host, 390, 730, () -> page() == 2);
		tapUntil(host, 95, 580, () -> GameCanvas.gameState != 11);
		// the opening dialog ends in a choice, which takes keys only
		assertTrue(host.until(() -> GameCanvas.gameState == 13 && GameCanvas.dialogActive, 20000));
		host.key("center");
		assertTrue(host.until(() -> GameCanvas.gameState == 3, 10000));
	}

	/** Loses both energy points: the first shooter, then the boss's body once the guard time is over. */
	static void die(AppHost host) throws Exception {
		// where the first shooter comes down, but off its axis, so that the fighter's shots miss it
		host.tap(145, 600);
		assertTrue(host.until(() -> GameCanvas.player.hitCount == 1, 30000));
		assertTrue(host.until(() -> GameCanvas.player.timer == 0, 20000));
		assertTrue(host.until(() -> {
			Actor boss = find(com.norrinix.sprite.ShuttleEnemy.class);
			if (boss != null && boss.hasFlag(16)) {
				try {
					host.tap(boss.velX - GameCanvas.cameraX, boss.velY - GameCanvas.cameraY);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			return GameCanvas.player.state == 1;
		}, 20000));
	}

	/** Where the fighter is on the screen. */
	static int screenX() {
		return GameCanvas.player.velX - GameCanvas.cameraX;
	}

	static int screenY() {
		return GameCanvas.player.velY - GameCanvas.cameraY;
	}

	static Actor find(Class<?> kind) {
		for (Actor a : GameCanvas.actors) {
			if (kind.isInstance(a) && !(a instanceof Fighter)) {
				return a;
			}
		}
		return null;
	}

	static void tapUntil(AppHost host, int x, int y, BooleanSupplier open) throws InterruptedException {
		for (int i = 0; i < 60 && !open.getAsBoolean(); i++) {
			host.tap(x, y);
			host.until(open, 300);
		}
		assertTrue(open.getAsBoolean());
	}

	/** The u.dat layer of the page GameScreen shows. */
	static int page() {
		try {
			Field f = GameScreen.class.getDeclaredField("currentPage");
			f.setAccessible(true);
			Object page = f.get(null);
			return page == null ? -1 : ((com.norrinix.scene.StageLayer) page).layerIndex;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean flag(String name) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getBoolean(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
