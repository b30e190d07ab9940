/*
 * Runs a scripted session from the steps system property. Each ';'-separated step is trimmed,
 * skipped if empty, split on whitespace and handed by run to the matching AppHost call. The loop
 * stops as soon as the app has set an exit status, and the host is always stopped in finally.
 */
package com.norrinix;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the app on Robolectric as Android would and plays the steps given in -Dsteps, separated
 * by ';': "wait MS", "tap X Y", "drag X1 Y1 X2 Y2" (game coordinates, 480x800), "key NAME",
 * "pause", "resume", "shot NAME". Run with: mvn -q test -Dtest=Play -Dsteps="wait 3000; shot menu"
 */
@RunWith(MidpTestRunner.class)
public class Play {

	private final AppHost host = new AppHost();

	@Test
	public void play() throws Exception {
		// Without -Dsteps, the session waits two seconds and saves a screenshot named start.
		String steps = System.getProperty("steps", "wait 2000; shot start");
		try {
			System.out.println("play: start MainActivity");
			host.start();
			for (String step : steps.split(";")) {
				step = step.trim();
				if (step.isEmpty()) {
					continue;
				}
				if (host.exitStatus() != null) {
					break;
				}
				System.out.println("play: " + step);
				run(step.split("\\s+"));
			}
		} catch (RuntimeException e) {
			// System.exit inside a posted task comes out of the looper here, maybe wrapped
			if (host.exitStatus() == null) {
				throw e;
			}
		} finally {
			host.stop();
		}
		if (host.exitStatus() != null) {
			System.out.println("play: the app called System.exit(" + host.exitStatus() + ")");
		}
	}

	private void run(String[] a) throws Exception {
		// The step name is matched case-insensitively. A missing argument throws
		// ArrayIndexOutOfBoundsException and a bad number NumberFormatException, both of which end
		// the run.
		switch (a[0].toLowerCase(Locale.ROOT)) {
		case "wait":
			host.runFor(Long.parseLong(a[1]));
			break;
		case "tap":
			host.tap(num(a[1]), num(a[2]));
			break;
		case "drag":
			host.drag(num(a[1]), num(a[2]), num(a[3]), num(a[4]));
			break;
		case "key":
			host.key(a[1]);
			break;
		case "pause":
			host.pause();
			break;
		case "resume":
			host.resume();
			break;
		case "shot":
			System.out.println("play: saved " + host.shot(a[1]));
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + String.join(" ", a));
		}
	}

	/**
	 * Coordinates are parsed as floats, so fractional positions such as 240.5 are accepted.
	 */
	private static float num(String s) {
		return Float.parseFloat(s);
	}
}
