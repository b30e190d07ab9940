/*
 * MIDlet entry point that creates one GameCanvas on the first start and shows it. Pausing sets
 * GameCanvas.pausedByHide unless gameState is 15, then wakes any thread waiting on the canvas.
 */
package com;

import com.norrinix.data.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	public static GameCanvas game;

	@Override
	public void destroyApp(boolean unconditional) {
		game = null;
	}

	@Override
	public void pauseApp() {
		if (GameCanvas.gameState != 15) {
			GameCanvas.pausedByHide = true;
		}
		synchronized (game) {
			game.notify();
		}

	}

	@Override
	public void startApp() {
		if (game == null) {
			game = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(game);

	}

}
