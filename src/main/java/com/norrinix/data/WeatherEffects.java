/*
 * Draws two optional overlay effects each frame, fireflies (effect 1) and clouds (effect 0),
 * switched on and off in effectFlags by enableEffect and disableEffect. Each effect loads its
 * image and random starting state on its first draw after being enabled, guarded by fireflyLoaded
 * or cloudsLoaded. Fireflies move in screen space in fixed point and respawn when they leave past
 * the top or left. Clouds move right in world space, offset by the GameCanvas camera, and restart
 * at x 0 past the right world bound.
 */
package com.norrinix.data;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.norrinix.engine.GraphicsUtil;

public final class WeatherEffects {
	public static byte[] effectFlags = new byte[2];
	public static Image cloudImage = null;
	public static int[][] cloudPositions = new int[2][2];
	public static int[] cloudSpeeds = new int[2];
	public static boolean cloudsLoaded = false;
	private static int cloudX = 0;
	private static int cloudY = 0;
	public static Image fireflyImage = null;
	public static int frameCounter = 0;
	public static int[][] fireflyPositions = new int[10][2];
	public static int[][] fireflySpeeds = new int[10][2];
	public static int[][] fireflyAccel = new int[10][2];
	public static boolean fireflyLoaded = false;

	/**
	 * Valid types are 0 and 1; negative values are ignored.
	 */
	public static void enableEffect(byte effectType) {
		if (effectType >= 0)
			effectFlags[effectType] = 1;
	}

	// positions are 24.8 fixed point
	private static void resetFirefly(int index) {
		// About half the time a firefly starts on the bottom edge (204800 >> 8 = 800) at a random
		// x, otherwise on the right edge (122880 >> 8 = 480) at a random y. Both speeds are
		// negative, so it drifts up and left by roughly 512 >> 8 = 2 to 2048 >> 8 = 8 pixels a
		// frame.
		if (GraphicsUtil.random(1, 2) % 2 == 0) {
			fireflyPositions[index][0] = (GraphicsUtil.random(0, 480) << 8);
			fireflyPositions[index][1] = 204800;
			fireflySpeeds[index][0] = (-GraphicsUtil.random(512, 2048));
			fireflySpeeds[index][1] = (-GraphicsUtil.random(512, 2048));
		} else {
			fireflyPositions[index][0] = 122880;
			fireflyPositions[index][1] = (GraphicsUtil.random(0, 800) << 8);
			fireflySpeeds[index][0] = (-GraphicsUtil.random(512, 2048));
			fireflySpeeds[index][1] = (-GraphicsUtil.random(512, 2048));
		}
	}

	public static void draw(Graphics g) {
		if (effectFlags[1] > 0) {
			if (!fireflyLoaded) {
				fireflyLoaded = true;
				if (fireflyImage == null) {
					fireflyImage = GraphicsUtil.loadImage("firefly");
				}
				for (int i = 0; i < 10; i++) {
					fireflyPositions[i][0] = (fireflyPositions[i][1] = 0);
					fireflySpeeds[i][0] = (fireflySpeeds[i][1] = 0);
					fireflyAccel[i][0] = (fireflyAccel[i][1] = 0);
				}
				for (int i = 0; i < 10; i++) {
					resetFirefly(i);
				}
			}
			for (int i = 0; i < 10; i++) {
				// Frames are 12 by 13 cells side by side, and frameCounter % 2 alternates between
				// the first two.
				g.drawRegion(fireflyImage,
						12 * (frameCounter % 2), 0, 12, 13, 0,
						fireflyPositions[i][0] >> 8,
						fireflyPositions[i][1] >> 8, 0);
				fireflyPositions[i][0] += fireflySpeeds[i][0];
				fireflyPositions[i][1] += fireflySpeeds[i][1];
				if ((fireflyPositions[i][0] < 0)
						|| (fireflyPositions[i][1] < 0)) {
					resetFirefly(i);
				}
			}
			frameCounter += 1;
		}
		if (effectFlags[0] > 0) {
			if (!cloudsLoaded) {
				cloudsLoaded = true;
				cloudImage = GraphicsUtil.loadImage("cloud");
				for (int i = 0; i < 2; i++) {
					cloudSpeeds[i] = GraphicsUtil.random(1, 3);
				}
				for (int i = 0; i < 2; i++) {
					cloudPositions[i][1] = GraphicsUtil.random(
							GameCanvas.worldBounds[1],
							GameCanvas.worldBounds[3]);
				}
				// If the image fails to load, the effect is switched off and its loaded flag
				// cleared, so enabling it again retries the load.
				if (cloudImage == null) {
					disableEffect((byte) 0);
					cloudsLoaded = false;
					return;
				}
			}
			for (int i = 0; i < 2; i++) {
				cloudX = (cloudPositions[i][0] - GameCanvas.cameraX);
				cloudY = (cloudPositions[i][1] - GameCanvas.cameraY);
				// The image is centred on the point. The 24 and 36 margins let a cloud partly
				// outside 0..480 by 0..800 still be drawn.
				if ((cloudX >= -24) && (cloudX <= 504) && (cloudY >= -36)
						&& (cloudY <= 836)) {
					g.drawImage(cloudImage, cloudX, cloudY, Graphics.HCENTER | Graphics.VCENTER);
				}
				cloudPositions[i][0] += cloudSpeeds[i];
				// Once a cloud is 50 past the right world bound, it restarts at x 0 with a new
				// random row and speed.
				if (cloudPositions[i][0] > GameCanvas.worldBounds[2] + 50) {
					cloudPositions[i][1] = GraphicsUtil.random(
							GameCanvas.worldBounds[1],
							GameCanvas.worldBounds[3]);
					cloudPositions[i][0] = 0;
					cloudSpeeds[i] = GraphicsUtil.random(1, 3);
				}
			}
		}
	}

	public static void disableEffect(byte effectType) {
		if (effectType >= 0)
			effectFlags[effectType] = 0;
	}
}
