/*
 * Background thread that calls GameCanvas.runLoadStep until loadStep reaches 100; an exception
 * ends loading and is only printed.
 */
package com.norrinix.data;

final class GameThread extends Thread {
	@Override
	public final void run() {
		try {
			while (GameCanvas.loadStep < 100) {
				GameCanvas.runLoadStep();
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
