/*
 * Starts the app and finds the banner as the floating TYPE_PHONE window in Robolectric's window
 * manager. It checks where that window is placed and that an AdView sits two levels inside it. It
 * then walks the menus into a mission and compares AdManager's private interstitial field by
 * identity, so every request must produce a new object. The back key during play must replace the
 * object again. Pausing the activity must remove the banner window.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ads.AdManager;
import com.google.android.gms.ads.AdView;
import com.norrinix.data.GameCanvas;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Ads through the stand-in SDK: a floating banner window at the top once started, a new
 * interstitial each time the game asks for one (leaving the loading state, pausing a mission),
 * and no banner once the activity pauses.
 */
@RunWith(MidpTestRunner.class)
public class AdsTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void bannerAtStartInterstitialOnRequestNoBannerWhenPaused() throws Exception {
		MainActivity activity = host.start();
		// Gives posted work time to add the window before the test looks for it.
		host.runFor(200);
		WindowManager wm = (WindowManager) activity.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		View banner = banner(wm);
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) banner.getLayoutParams();
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, p.gravity);
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, p.type);
		assertTrue(((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildAt(0) instanceof AdView);

		Route.toMissionSelect(host);
		Route.toDifficulty(host, 0);
		Route.toUpgrades(host);
		// Read just before play starts, so assertNotSame shows that entering play made a new
		// interstitial.
		Object before = Route.field(AdManager.class, "interstitial");
		Route.toPlay(host);
		Object started = Route.field(AdManager.class, "interstitial");
		assertNotSame(before, started);
		host.key("back");
		// Waited for, rather than checked at once, against the object that play made, since the
		// replacement may arrive after the key has been handled.
		assertTrue(host.until(() -> Route.field(AdManager.class, "interstitial") != started, 3000));

		// the mission moved the banner to the bottom; pausing takes it away
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				((WindowManager.LayoutParams) banner(wm).getLayoutParams()).gravity);
		host.pause();
		assertNull(banner(wm));
	}

	/** The floating window AdManager adds, or null. */
	private static View banner(WindowManager wm) {
		// Scans every view the shadow window manager holds, and returns the first whose params are
		// of TYPE_PHONE.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		for (View v : views) {
			if (v.getLayoutParams() instanceof WindowManager.LayoutParams
					&& ((WindowManager.LayoutParams) v.getLayoutParams()).type
							== WindowManager.LayoutParams.TYPE_PHONE) {
				return v;
			}
		}
		return null;
	}
}
