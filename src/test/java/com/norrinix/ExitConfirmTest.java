/*
 * Opens the main menu's exit question twice. Answering on the left must clear the pending action
 * and keep the game in state 1 with no exit status. Answering on the right must end the process
 * with status 0.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.GameCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 13: EXIT asks first; NO (left) returns to the menu, YES (right) ends the app. */
@RunWith(MidpTestRunner.class)
public class ExitConfirmTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void noReturnsAndYesQuits() throws Exception {
		host.start();
		Route.toMenu(host);
		openExit();
		host.tap(155, 510);
		assertEquals(0, GameCanvas.menuAction);
		host.runFor(500);
		assertNull(host.exitStatus());
		assertEquals(1, GameCanvas.gameState);

		openExit();
		host.tap(325, 510);
		assertTrue(host.until(() -> host.exitStatus() != null, 8000));
		assertEquals(0, (int) host.exitStatus());
	}

	private void openExit() throws InterruptedException {
		// The first tap on the item only focuses it. The second chooses it, which sets menuAction
		// to 6.
		host.tap(240, 750);
		host.tap(240, 750);
		assertEquals(6, GameCanvas.menuAction);
	}
}
