/*
 * Runs the app to the upgrade page, buys 5000 chips through the BUY CHIPS offer, and checks that
 * rms/PRMS_PACKAGE now exists under the files dir. It then pauses the host and clears PlayerData's
 * private instance, so getInstance builds a fresh record with 10000 chips. SaveManager.loadAll
 * must then replace that count with the saved one.
 */
package com.norrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrinix.data.SaveManager;
import com.norrinix.engine.PlayerData;
import com.norrinix.scene.GameScreen;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * What the game saves outlives the process: chips bought on the upgrade page are in the app's
 * files dir, and the start's load (SaveManager.loadAll) reads them into a fresh player record.
 */
@RunWith(MidpTestRunner.class)
public class SavedRecordsTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void boughtChipsAreReadBackByAFreshLoad() throws Exception {
		MainActivity activity = host.start();
		Route.toMissionSelect(host);
		Route.toDifficulty(host, 0);
		Route.toUpgrades(host);
		// Chips are read before the buy, so the check holds whatever an earlier save or the
		// default left.
		int chips = PlayerData.getInstance().chips;
		// BUY CHIPS opens the offers with 5000 chosen; BUY takes it
		host.tap(380, 115);
		assertTrue(host.until(() -> GameScreen.purchaseDialog, 3000));
		host.tap(150, 550);
		assertTrue(host.until(() -> PlayerData.getInstance().chips == chips + 5000, 3000));
		assertTrue(new File(activity.getFilesDir(), "rms/PRMS_PACKAGE").isFile());

		// the app is left and its process ends; a new one has no PlayerData until its start loads it
		host.pause();
		// Writing null to the private static makes the next getInstance build a new record, as a
		// new process would.
		Route.set(PlayerData.class, "instance", null);
		assertEquals(10000, PlayerData.getInstance().chips);
		SaveManager.loadAll();
		assertEquals(chips + 5000, PlayerData.getInstance().chips);
	}
}
