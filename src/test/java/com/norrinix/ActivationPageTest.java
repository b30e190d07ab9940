/*
 * Writes a save with the package flag off and level 1 unlocked, starts the app, opens mission
 * index 1 and waits for the page. It then sends a spread of taps, a drag and two keys, and checks
 * that the game state, the page flag and the camera are all unchanged. Only after that is the
 * page's own button tapped; the app must then reach state 1 with the flag still off.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;
import com.norrinix.data.SaveManager;
import com.norrinix.data.TileFlags;
import com.norrinix.engine.PlayerData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 21: with a save that is not activated, mission 2 opens on the activation page. It stays in
 * force: play stays frozen and the HUD's buttons, the play field and the keys get nothing past it,
 * until one of its own buttons is used (MENU here).
 */
@RunWith(MidpTestRunner.class)
public class ActivationPageTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void activationPageBlocksMissionTwo() throws Exception {
		Records.init();
		// Both values are saved through SaveManager before the host starts, so the app reads them
		// at start-up just as it would a real save.
		PlayerData.getInstance().enabled = false;
		SaveManager.save("PRMS_PACKAGE");
		TileFlags.unlockedLevel = 1;
		SaveManager.save("PRMS_LEVEL");
		host.start();
		Route.toMissionSelect(host);
		Route.startMission(host, 1);
		assertTrue(host.until(() -> GameCanvas.gameState == 3 && GameCanvas.promoActive, 15000));
		// Kept so the test can show the drag did not scroll the field while the page was up.
		int cameraY = GameCanvas.cameraY;
		host.tap(435, 33);
		host.tap(50, 82);
		host.tap(420, 750);
		host.drag(240, 500, 240, 300);
		host.key("center");
		host.key("softright");
		// Gives any input that slipped through time to take effect before the checks run.
		host.runFor(1500);
		assertEquals(3, GameCanvas.gameState);
		assertTrue(GameCanvas.promoActive);
		assertEquals(cameraY, GameCanvas.cameraY);

		host.tap(325, 490);
		assertTrue(host.until(() -> GameCanvas.gameState == 1, 3000));
		assertFalse(PlayerData.getInstance().enabled);
	}
}
