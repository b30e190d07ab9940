/*
 * Starts the app, reads the focus of GameScreen page 6, then opens MainActivity.showDialog twice.
 * The negative button must close the dialog with purchasePending still false and the focus
 * unchanged. The positive button must set purchasePending and move the focus to 6.
 * ShadowAlertDialog.getLatestAlertDialog finds each dialog, and runFor lets the click be handled
 * before the checks.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.norrinix.scene.GameScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * MainActivity.showDialog: the title and message given; "取消" only closes it, "确定" marks the
 * purchase pending and puts the buy-chips page's focus on its first offer.
 */
@RunWith(MidpTestRunner.class)
public class ShowDialogTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void confirmSetsThePurchaseStateCancelCloses() throws Exception {
		host.start();
		host.runFor(500);
		byte focus = GameScreen.pages[6].focusIndex;
		// The starting focus must differ from 6, or the last check would pass without the confirm
		// moving it.
		assertTrue(focus != 6);

		MainActivity.showDialog("标题", "内容");
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("标题", shadowOf(cancelled).getTitle().toString());
		assertEquals("内容", shadowOf(cancelled).getMessage().toString());
		cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.runFor(100);
		assertFalse(cancelled.isShowing());
		assertFalse(GameScreen.purchasePending);
		assertEquals(focus, GameScreen.pages[6].focusIndex);

		MainActivity.showDialog("标题", "内容");
		AlertDialog confirmed = ShadowAlertDialog.getLatestAlertDialog();
		// Each call builds a new dialog, so the second click is not made on the one already
		// dismissed.
		assertNotSame(cancelled, confirmed);
		confirmed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.runFor(100);
		assertFalse(confirmed.isShowing());
		assertTrue(GameScreen.purchasePending);
		assertEquals(6, GameScreen.pages[6].focusIndex);
	}
}
