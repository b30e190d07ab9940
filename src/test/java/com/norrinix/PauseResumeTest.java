/*
 * Uses the title screen to check pausing and resuming. painting() compares two screenshots taken
 * 300 ms apart, so an unchanged screen means the game stopped drawing, and music() asks Route for
 * the current track's player. The first pause and resume checks MidletManager,
 * GameCanvas.pausedByHide, the music and the painting. The second pause adds a screen-off
 * broadcast: the resume then restores painting, but the music must start only after the
 * user-present broadcast.
 */
package com.norrinix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;

import com.CMIDlet;
import com.lm.fm.core.MidletManager;
import com.norrinix.data.GameCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Leaving the app pauses the display (the game stops painting) and the music; coming back resumes
 * both. With the screen locked the music waits for the unlock.
 */
@RunWith(MidpTestRunner.class)
public class PauseResumeTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void displayAndMusicPauseAndResume() throws Exception {
		MainActivity activity = host.start();
		assertTrue(host.until(() -> GameCanvas.running && GameCanvas.gameState == 1, 10000));
		host.runFor(500);
		assertTrue(music().isPlaying());
		assertTrue(painting());

		host.pause();
		assertTrue(MidletManager.getInstance().isPaused());
		assertTrue(GameCanvas.pausedByHide);
		assertFalse(music().isPlaying());
		assertFalse(painting());
		// the MIDlet's own pause, as a MIDP host calls it
		((CMIDlet) MidletManager.getInstance().getMidlet().app).pauseApp();
		assertTrue(GameCanvas.pausedByHide);

		host.resume();
		assertFalse(MidletManager.getInstance().isPaused());
		assertFalse(GameCanvas.pausedByHide);
		assertTrue(music().isPlaying());
		assertTrue(painting());

		// screen off, then on behind the lock: the game shows again, the music waits
		host.pause();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Lets the looper deliver the broadcast before the resume.
		host.runFor(50);
		host.resume();
		assertTrue(painting());
		assertFalse(music().isPlaying());
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		host.runFor(50);
		assertTrue(music().isPlaying());
	}

	/** The track SoundManager plays (the title's). */
	private static MediaPlayer music() {
		return Route.player(Route.track());
	}

	/** Whether the title's animation moves on screen. */
	private boolean painting() throws InterruptedException {
		android.graphics.Bitmap before = host.screen();
		host.runFor(300);
		return !before.sameAs(host.screen());
	}
}
