/*
 * Seeds PRMS_SCORE with an unsorted table, starts the app and opens RANKING. The loaded table must
 * come out sorted by score, highest first, with each star count staying with its score. It then
 * returns to the menu, opens the reset dialog with the fire key and a tap, and waits until the
 * dialog image is drawn before confirming. FIRST and FIRST_STARS must then be both in memory and
 * in the store.
 */
package com.norrinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrinix.data.GameCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 14: RANKING shows the saved table, sorted; the reset dialog of the ranking on menu item 1
 * (fire key) puts the first table back and saves it.
 */
@RunWith(MidpTestRunner.class)
public class RankingTest {

	/**
	 * The table the reset restores, highest first; FIRST_STARS pairs with it slot by slot.
	 */
	private static final int[] FIRST = { 500000, 450000, 400000, 350000, 300000, 250000, 200000, 150000, 100000,
			50000, 0 };
	private static final int[] FIRST_STARS = { 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0 };

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void rankingShowsSavedScoresAndResetRestoresThem() throws Exception {
		// Scores and stars are shuffled together, so the sorted result shows stars follow their
		// scores (10000 keeps 7, 500 keeps 0).
		Records.put("PRMS_SCORE", Records.scores(new int[] { 1000, 3000, 2000, 5000, 4000, 6000, 9000, 8000, 7000,
				10000, 500 }, new int[] { 1, 3, 2, 5, 4, 6, 7, 7, 7, 7, 0 }));
		host.start();
		Route.toMenu(host);
		host.tap(240, 510);
		host.tap(240, 510);
		assertTrue(host.until(() -> GameCanvas.gameState == 23, 5000));
		assertArrayEquals(new int[] { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000, 500 },
				GameCanvas.highScores);
		assertArrayEquals(new int[] { 7, 7, 7, 7, 6, 5, 4, 3, 2, 1, 0 }, GameCanvas.scoreStars);

		host.tap(90, 730);
		assertTrue(host.until(() -> GameCanvas.gameState == 1 && GameCanvas.menuSubState == 0, 5000));
		assertEquals(1, GameCanvas.menuCursorSub);
		host.key("center");
		assertEquals(1, GameCanvas.menuSubState);
		host.tap(220, 380);
		assertTrue(GameCanvas.resetDialogOpen);
		Bitmap dialog = BitmapFactory.decodeStream(
				RuntimeEnvironment.getApplication().getAssets().open("data/chongzhi.png"));
		// drawn at (240, 400), bottom centre, after the table's rows
		int x = 240 - dialog.getWidth() / 2 + 10;
		int y = 400 - dialog.getHeight() + 10;
		// The wait on this pixel makes sure the dialog is on screen before the confirming tap.
		assertTrue(host.until(() -> host.pixel(x, y) == dialog.getPixel(10, 10), 5000));
		host.tap(33, 180);
		assertArrayEquals(FIRST, GameCanvas.highScores);
		assertArrayEquals(Records.scores(FIRST, FIRST_STARS), Records.get("PRMS_SCORE"));
	}
}
