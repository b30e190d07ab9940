/*
 * Fixed-size table of running sprite animations drawn each frame. Each slot holds a five-short
 * record (sprite id, action, x, y, flags) and a two-byte state passed to the sprite's draw calls.
 * The initializer leaves both arrays null, so the owner must allocate them with equal length
 * before use. addAnimation takes the first free slot. draw renders every slot and frees finished
 * non-looping ones, and also those whose sprite is not loaded.
 */
package com.norrinix.data;

import javax.microedition.lcdui.Graphics;

import com.norrinix.engine.ErrorLog;
import com.norrinix.font.sprite.Sprite;
import com.norrinix.font.sprite.TileBank;

public final class AnimationPlayer {
	public short[][] animations;
	public byte[][] animationStates;

	{
		animations = null;
		animationStates = null;
	}

	/**
	 * Out-of-range indexes are ignored.
	 */
	private void removeAnimation(int index) {
		if ((index >= 0) && (index < this.animations.length)) {
			this.animations[index] = null;
			this.animationStates[index] = null;
		}
	}

	/**
	 * Returns the slot index used, or -1 with a logged error when every slot is taken.
	 */
	public final byte addAnimation(short animationId, short action,
			short x, short y, short flags) {
			    byte i = 0;
		byte j = -1;
		while (i < animations.length) {
			if (animations[i] == null) {
				animations[i] = new short[5];
				animationStates[i] = new byte[2];
				animations[i][0] = animationId;
				animations[i][1] = action;
				animations[i][2] = x;
				animations[i][3] = y;
				animations[i][4] = flags;
				j = i;
				break;
			}
			i = (byte) (i + 1);
		}
		if (i >= animations.length)
			ErrorLog.logError("AniPlayer >> playList 已满!");
		return j;
	}

	public final void clear() {
		byte i = 0;
		while (i < this.animations.length) {
			this.animations[i] = null;
			this.animationStates[i] = null;
			i = (byte) (i + 1);
		}
	}

	public final void draw(Graphics g) {
		for (byte i = 0; i < this.animations.length; i = (byte) (i + 1)) {
			if ((this.animations[i] == null))
				continue;
			short[] anAnimation = this.animations[i];
			Sprite sprite = TileBank.sprites[anAnimation[0]];
			if (sprite == null) {
				ErrorLog.logError("AniPlayer >> 动画没有载入！animationID = " + anAnimation[0]);

				removeAnimation(i);
				continue;
			}
			// flag 0x4: position is in world coordinates and scrolls with the camera
			if ((anAnimation[4] & 0x4) != 0) {
				// Longer records hold several positions in groups of five. Each group is drawn
				// with the shared frame from state[0] and has its y moved by cameraSpeed, then the
				// sprite advances once for the whole record.
				if (anAnimation.length > 5) {
					for (byte k = 0; k < anAnimation.length; k += 5) {
						sprite.drawFrame(g, anAnimation[(k + 1)],
								this.animationStates[i][0],
								anAnimation[(k + 2)]
										- GameCanvas.cameraX, anAnimation[(k + 3)]
										- GameCanvas.cameraY,
								(anAnimation[4] & 0x2) != 0);
						anAnimation[(k + 3)] = (short) (anAnimation[(k + 3)] + GameCanvas.cameraSpeed);
					}

					sprite.advance(sprite.ownerId,
							anAnimation[1],
							this.animationStates[i]);
				} else {
					sprite.drawObject(g, anAnimation[1],
							this.animationStates[i], anAnimation[2]
									- GameCanvas.cameraX, anAnimation[3]
									- GameCanvas.cameraY,
							(anAnimation[4] & 0x2) != 0);

					// The stored y moves by cameraSpeed on every frame, so the animation drifts
					// along with the camera scroll.
					anAnimation[3] = (short) (anAnimation[3] + GameCanvas.cameraSpeed);
				}

			} else {
				sprite.drawObject(g, anAnimation[1],
						this.animationStates[i], anAnimation[2],
						anAnimation[3], (anAnimation[4] & 0x2) != 0);

			}
			// flag 0x1 keeps the animation looping; otherwise it is removed once finished
			if (((anAnimation[4] & 0x1) != 0)
					|| (this.animationStates[i][0] != 0)
					|| (this.animationStates[i][1] != 0))
				continue;
			// Reached when flag 0x1 is clear and both state bytes are back to 0.
			removeAnimation(i);
		}
	}
}
