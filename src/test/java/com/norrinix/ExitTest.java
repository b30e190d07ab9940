/*
 * Walks from the main menu to a confirmed exit and then checks each layer that shuts down: the
 * game loop (state 22, running false), the MIDlet (CMIDlet.game null, MidletManager idle), the
 * device's displayable and the activity. Unlike ExitConfirmTest, it waits on each menu field with
 * host.until rather than asserting right after the tap.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.CMIDlet;
import com.lm.fm.core.DeviceManager;
import com.lm.fm.core.MidletManager;
import com.norrinix.data.GameCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * EXIT in the main menu, confirmed: the game loop ends (state 22), the MIDlet is destroyed and
 * the activity finishes and ends the process.
 */
@RunWith(MidpTestRunner.class)
public class ExitTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void exitFromTheMenuDestroysTheMidletAndClosesTheActivity() throws Exception {
		MainActivity activity = host.start();
		Route.toMenu(host);
		host.tap(240, 750);
		assertTrue(host.until(() -> GameCanvas.menuCursorSub == 5, 3000));
		host.tap(240, 750);
		assertTrue(host.until(() -> GameCanvas.menuAction == 6, 3000));
		// the question's second button quits (see GameCanvas.pointerPressed, menuAction 6)
		host.tap(325, 510);
		// The status is polled because the shutdown is not asserted to finish within the tap
		// itself.
		assertTrue(host.until(() -> host.exitStatus() != null, 5000));

		assertEquals(Integer.valueOf(0), host.exitStatus());
		assertEquals(22, GameCanvas.gameState);
		assertTrue(!GameCanvas.running);
		assertNull(CMIDlet.game);
		assertTrue(MidletManager.getInstance().isIdle());
		assertNull(DeviceManager.device.getDisplayable());
		assertTrue(activity.isFinishing());
	}
}
