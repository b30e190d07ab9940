/*
 * Starts the activity, opens the exit dialog, cancels it and checks that nothing was torn down,
 * then opens it again and confirms. The cancel path must reset XActivity's private isShownExit
 * flag, read by reflection through Route.field, so that a second showExit builds a new dialog
 * instead of reusing the first. The confirm path must leave a zero exit status, a null
 * CMIDlet.game, an idle MidletManager and a finishing activity.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.CMIDlet;
import com.lm.fm.core.MidletManager;
import com.lm.fm.core.XActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * XActivity.showExit's dialog: "否" closes it (and it can be opened again), "是" destroys the
 * MIDlet and ends the activity.
 */
@RunWith(MidpTestRunner.class)
public class ExitDialogTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void cancelClosesTheDialogAndConfirmExits() throws Exception {
		MainActivity activity = host.start();
		host.runFor(500);

		activity.showExit();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出", shadowOf(first).getTitle().toString());
		assertEquals("您确定要退出吗?", shadowOf(first).getMessage().toString());
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.runFor(100);
		assertFalse(first.isShowing());
		assertFalse((Boolean) Route.field(XActivity.class, activity, "isShownExit"));
		assertFalse(activity.isFinishing());
		assertTrue(CMIDlet.game != null);

		activity.showExit();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The exit status is polled for up to 3 seconds, because it is not asserted to be set by
		// the time performClick returns.
		assertTrue(host.until(() -> host.exitStatus() != null, 3000));
		assertEquals(Integer.valueOf(0), host.exitStatus());
		assertNull(CMIDlet.game);
		assertTrue(MidletManager.getInstance().isIdle());
		assertTrue(activity.isFinishing());
	}
}
