/*
 * Runs a collectable item that the player picks up by touching it: kind 0 is a bonus that adds
 * bonus and combo counts plus experience, and kind 1 is an event item that passes its id to the
 * player. Each update takes the first matching mode. An item already collected rides with the
 * camera until it is idle. A touched item is collected. Otherwise a magnet pulls it toward the
 * player, or, with no magnet, kind 0 homes in once the player is near and kind 1 drifts
 * diagonally. velX and velY hold the position, as the camera comparisons show.
 */
package com.norrinix.sprite;

import javax.microedition.lcdui.Graphics;
import com.norrinix.data.GameCanvas;
import com.norrinix.engine.GraphicsUtil;
import com.norrinix.font.sprite.TileBank;

/**
 * Pickup actor, used only when behaviorId is 109. extraData[0] selects a bonus (0) or an event item
 * (1), extraData[1] holds experience and extraData[2] holds the event id.
 */
public final class ChaserEnemy extends Actor {
	/**
	 * Drift speeds shared by every instance; speedUp is larger than speedDown, so upward legs
	 * cover more ground per frame than downward ones.
	 */
	public static int speedX = 3;
	public static int speedUp = 6;
	public static int speedDown = 4;
	/**
	 * Offset of velY from cameraY taken at collection, so a collected item keeps the same screen
	 * height while the camera moves.
	 */
	private int lockedY;
	/**
	 * Latches true for kind 0 once the player comes within 80 units; for kind 1 update only reads
	 * it.
	 */
	public boolean engaged = false;

	/**
	 * Each call moves a quarter of the clamped gap toward the player, with a bias of 3 away from
	 * zero. Horizontal gaps beyond ±60 are replaced by ±20, so dx 100 becomes 20 and steps
	 * (20+3)>>2 = 5. Vertical gaps clamp to ±40, giving at most 10 down or 11 up.
	 */
	private void chaseTarget() {
		int maxOffset = 60;
		int minOffset = -60;
		int dx = GameCanvas.player.velX - this.velX;
		int dy = GameCanvas.player.velY - this.velY;
		if (dx > maxOffset) {
			dx = 20;
		}

		if (dx < minOffset) {
			dx = -20;
		}

		if (dy > 40) {
			dy = 40;
		}

		if (dy < -40) {
			dy = -40;
		}

		short current = this.velX;
		int step;
		// The arithmetic shift floors, so negative gaps step one more than their positive mirror:
		// dx 10 gives 3, dx -10 gives -13>>2 = -4, and a gap of 0 falls to the else branch and
		// gives -1.
		if (dx > 0) {
			dx += 3;
			step = dx >> 2;
		} else {
			dx -= 3;
			step = dx >> 2;
		}

		this.velX = ((short) (current + step));
		current = this.velY;
		if (dy > 0) {
			dy += 3;
			step = dy >> 2;
		} else {
			dy -= 3;
			step = dy >> 2;
		}

		this.velY = ((short) (current + step));
	}

	@Override
	public final void render(Graphics graphicsSurface, int offsetX, int offsetY) {
		// Draws the current frame of sprite bank entry animId, passing the flag-1 state as the
		// last drawFrame argument.
		TileBank.sprites[this.animId].drawFrame(graphicsSurface, this.frame, this.animState[0], offsetX, offsetY,
				this.hasFlag(1));
	}

	@Override
	public final void applyData(short[] dataSource) {
		super.applyData(dataSource);
		switch (this.behaviorId) {
		case 109:
			// Four slots: kind, experience, event id, and the number of edge bounces spent during
			// the drift.
			this.extraData = new short[4];
			this.seqId = dataSource[15];
			// Experience starts at zero; ShooterEnemy.think writes kind, experience and event id
			// into the actors it spawns.
			this.extraData[1] = 0;
			return;
		default:
			return;
		}
	}

	@Override
	public final boolean update() {
		switch (this.behaviorId) {
		case 109:
			// Flag 64 marks an item already collected. It holds its locked screen height and, once
			// idle, drops the flag and calls updateGravity.
			if (this.hasFlag(64)) {
				this.velY = ((short) (this.lockedY + GameCanvas.cameraY));
				if (this.isIdle()) {
					this.clearFlag(64);
					this.updateGravity();
					return true;
				} else {
					return true;
				}
			} else if (this.overlaps(GameCanvas.player)) {
				if (this.extraData[0] == 0) {
					// branchChoice 1 and 2 give 2 and 3 points to both bonus and combo counts; any
					// other value gives 1.
					if (GameCanvas.branchChoice == 1) {
						GameCanvas.bonusCount += 2;
						GameCanvas.comboCount += 2;
					} else if (GameCanvas.branchChoice == 2) {
						GameCanvas.bonusCount += 3;
						GameCanvas.comboCount += 3;
					} else {
						++GameCanvas.bonusCount;
						++GameCanvas.comboCount;
					}

					GameCanvas.player.addExperience(this.extraData[1]);
					this.setAnim((short) 15);
				}

				if (this.extraData[0] == 1) {
					GameCanvas.player.handleEvent(this.extraData[2]);
					// Event animations sit 8 rows above the event id, e.g. event 3 plays animation
					// 11.
					this.setAnim((short) (this.extraData[2] + 8));
				}

				// Locking the screen height and resetting age before setting flag 64 makes later
				// frames take the collected branch above.
				this.lockedY = this.velY - GameCanvas.cameraY;
				this.age = -1;
				this.setFlag(64);
				return true;
			} else {
				// Magnet pull: the item snaps to the player within 2 horizontally or 4 vertically.
				// Otherwise it moves about a sixteenth of the gap plus one: dx 40 steps 2+1 = 3,
				// and dx -40 steps -3-1 = -4 because the shift floors.
				if (GameCanvas.player.magnetActive) {
					int dx = GameCanvas.player.velX - this.velX;
					int dy = GameCanvas.player.velY - this.velY;
					if (dx <= 2 && dx >= -2) {
						this.velX = GameCanvas.player.velX;
					} else {
						short current = this.velX;
						int step = dx > 0 ? (dx >> 4) + 1 : (dx >> 4) - 1;
						this.velX = ((short) (current + step));
					}

					if (dy <= 4 && dy >= -4) {
						this.velY = GameCanvas.player.velY;
					} else {
						short current = this.velY;
						// Vertical steps subtract cameraSpeed when moving down and add it when
						// moving up; with dy 40 and cameraSpeed 1 the step is (55>>4) - 1 + 1 = 3.
						int step = dy > 0 ? (dy + 15 >> 4) - GameCanvas.cameraSpeed + 1
								: (dy >> 4) + GameCanvas.cameraSpeed - 1;
						this.velY = ((short) (current + step));
					}
				} else {
					if (this.extraData[0] == 0) {
						int chaseRadius = 80;
						// The int cast truncates the distance. The distance is checked only until
						// it first falls below 80, and after that the chase does not stop.
						if (!this.engaged) {
							int dx = GameCanvas.player.velX - this.velX;
							int dy = GameCanvas.player.velY - this.velY;
							this.engaged = ((int) Math.sqrt(dx * dx + dy * dy)) < chaseRadius;
						}

						if (this.engaged) {
							this.chaseTarget();
						}
					}

					if (this.extraData[0] == 1) {
						if (this.engaged) {
							this.chaseTarget();
						} else {
							// The direction, 5 to 8, is drawn once per item, guarded by marked.
							if (!this.marked) {
								this.cooldown = (GraphicsUtil.random(5, 8));
								this.marked = true;
							}

							// Diagonal drift that bounces off the screen edges a limited number of times
							switch (this.cooldown) {
							case 5: {
								this.velX += (ChaserEnemy.speedX);
								this.velY -= (ChaserEnemy.speedUp);
								// Directions are 5 right-up, 6 left-up, 7 right-down and 8
								// left-down, turning at x 24 and 456 and at y 24 and 776, both
								// relative to the camera. Once extraData[3] reaches 5, the last
								// direction is kept and the item leaves the screen.
								if (this.extraData[3] < 5) {
									if (this.velX - GameCanvas.cameraX >= 456) {
										this.cooldown = (6);
										++this.extraData[3];
									}

									// If both edges are crossed in the same frame, this later test
									// wins and the bounce count rises by two.
									if (this.velY - GameCanvas.cameraY <= 24) {
										this.cooldown = (7);
										++this.extraData[3];
									}
								}
								break;
							}
							case 6: {
								this.velX -= (ChaserEnemy.speedX);
								this.velY -= (ChaserEnemy.speedUp);
								if (this.extraData[3] < 5) {
									if (this.velX - GameCanvas.cameraX <= 24) {
										this.cooldown = (5);
										++this.extraData[3];
									}

									if (this.velY - GameCanvas.cameraY <= 24) {
										this.cooldown = (8);
										++this.extraData[3];
									}
								}
								break;
							}
							case 7: {
								this.velX += (ChaserEnemy.speedX);
								this.velY += (ChaserEnemy.speedDown);
								if (this.extraData[3] < 5) {
									if (this.velX - GameCanvas.cameraX >= 456) {
										this.cooldown = (8);
										++this.extraData[3];
									}

									if (this.velY - GameCanvas.cameraY >= 776) {
										this.cooldown = (5);
										++this.extraData[3];
									}
								}
								break;
							}
							case 8: {
								this.velX -= (ChaserEnemy.speedX);
								this.velY += (ChaserEnemy.speedDown);
								if (this.extraData[3] < 5) {
									if (this.velX - GameCanvas.cameraX <= 24) {
										this.cooldown = (7);
										++this.extraData[3];
									}

									if (this.velY - GameCanvas.cameraY >= 776) {
										this.cooldown = (6);
										++this.extraData[3];
									}
								}
							}
							}
						}
					}
				}

				this.updateBounds();
				// Reached by every uncollected item after movement; the 1600 limit is measured
				// from cameraY, not from the item's start.
				if (this.velY - GameCanvas.cameraY > 1600) {
					this.clearFlag(64);
					this.clearFlag(8);
					this.setFlag(128);
					return true;
				} else {
					return true;
				}
			}
		default:
			return true;
		}
	}

	public final boolean isAlive() {
		// True only for the two kinds update handles; any other extraData[0] gives false.
		return this.extraData[0] == 0 || this.extraData[0] == 1;
	}
}
