/*
 * Runs an enemy that alternates between immune path scripts and vulnerable ones, showing its hit
 * points on the GameScreen progress bar. Every setPath call raises frameCounter, and update uses
 * its parity. On even steps, a finished script reloads hit points and opens the next path. On odd
 * steps, running out of hit points either jumps three slots ahead with a sprite spawn or, once
 * frameNum is reached, sets state 1 and hides the bar. Camera scroll, the linked actor, contact
 * damage and the idle reward work as in PathWalkerEnemy.
 */
package com.norrinix.sprite;

import com.norrinix.data.GameCanvas;
import com.norrinix.engine.ErrorLog;
import com.norrinix.scene.GameScreen;
import com.norrinix.font.sprite.TileBank;

public final class ShuttleEnemy extends Actor {
	/**
	 * Current path slot; its script id is extraData[pathIndex + 7].
	 */
	private short pathIndex;

	private void setPath(byte newIndex, boolean spawn) {
		// Counted before validation, so a rejected or repeated index still advances the parity
		// that update reads.
		++this.frameCounter;
		if (this.extraData[newIndex + 7] < 0) {
			ErrorLog.logError("invalid pathID , pathIDX = " + newIndex);
		} else {
			if (this.pathIndex != newIndex) {
				// The spawn id sits one slot before the new path's entry and is used only when
				// spawn is true.
				if (this.extraData[newIndex + 7 - 1] > 0 && spawn) {
					Sprite.spawnSprites(this, this.extraData[newIndex + 7 - 1], false);
					GameCanvas.addScreenEffect(new int[] { 1, 0, 4, 0 });
				}

				this.pathIndex = newIndex;
				this.seqId = this.extraData[this.pathIndex + 7];
				this.seqRow = 0;
				this.seqSub = 0;
				this.seqStep = 0;
			}

		}
	}

	@Override
	public final void damage(int damageAmount) {
		if (!GameCanvas.player.hasFlag(64)) {
			if (damageAmount < 0) {
				if (!this.immune) {
					this.hitPoints[0] += damageAmount >> 2;
					// The bar only receives positive values; depletion is shown by the flash that
					// update starts.
					if (this.hitPoints[0] > 0) {
						GameScreen.setProgressValue(this.hitPoints[0]);
					}

					this.needsRecolor = true;
					if (this.stats[6] > 0) {
						this.setBlend(true);
					}
				}
			} else {
				this.hitPoints[0] += damageAmount;
				if (this.hitPoints[0] > this.hitPoints[1]) {
					this.hitPoints[0] = this.hitPoints[1];
				}
			}

		}
	}

	@Override
	public final void applyData(short[] dataSource) {
		super.applyData(dataSource);
		this.extraData = new short[18];
		System.arraycopy(dataSource, 15, this.extraData, 0, 18);
		this.rank = this.extraData[4];
		this.frameNum = this.extraData[7];
		this.statType = this.extraData[5];
		this.posX = TileBank.sprites[this.animId].getAnchorX(0);
		this.posY = TileBank.sprites[this.animId].getAnchorY(0);
		this.seqId = this.extraData[6];
		this.immune = this.extraData[17] == 0;
		// Starts immune whatever extraData[17] holds; the first finished script at path 0 lifts
		// it.
		this.immune = true;
		this.setFlag(1024);
	}

	@Override
	public final boolean update() {
		boolean handled;
		if (this.extraData[2] >= 0 && GameCanvas.actors[this.extraData[2]].hitPoints[0] <= 0 && this.state != 1) {
			this.damage(1000000);
			this.setState((byte) 1);
			++GameCanvas.currentEnergy;
			handled = true;
		} else {
			if (this.extraData[3] == 0) {
				this.velY += GameCanvas.cameraSpeed;
			}

			this.triggerKeyFrame();
			if (super.update()) {
				this.updateBounds();
				handled = true;
			} else {
				if (this.hasFlag(1024)) {
					if (this.pathIndex <= 0) {
						if (this.advanceScript()) {
							this.immune = false;
							// Starting hit points come from extraData[frameCounter*4 + 9], so
							// frameCounter 0 reads extraData[9]; the bar is reset to full at that
							// value.
							this.hitPoints[0] = this.extraData[this.frameCounter * 4 + 9];
							GameScreen.setProgressValues(this.hitPoints[0], this.hitPoints[0]);
							this.setPath((byte) 1, false);
						} else if (this.hitPoints[0] <= 0) {
							GameScreen.startProgressFlash();
							GameScreen.setProgressValues(100, 100);
						}
					} else if (this.advanceScript()) {
						// Even steps make the enemy vulnerable again, odd steps wait for it to be beaten
						if (this.frameCounter % 2 == 0) {
							if (this.immune) {
								this.immune = false;
								// Hit points for the vulnerable leg sit two slots past the current
								// path's entry.
								this.hitPoints[0] = this.extraData[this.pathIndex + 7 + 2];
								GameScreen.setProgressValues(this.hitPoints[0], this.hitPoints[0]);
								this.setPath((byte) (this.pathIndex + 1), false);
								GameScreen.stopProgressFlash();
							}
						} else if (this.hitPoints[0] <= 0) {
							// With frameNum 4, frameCounter 1 jumps ahead since 2 < 4, while
							// frameCounter 3 ends the fight since 4 is not below 4.
							if (this.frameCounter + 1 < this.frameNum) {
								this.immune = true;
								// spawn is true here, so setPath reads its spawn id from
								// extraData[pathIndex + 9], the slot just before the new entry.
								this.setPath((byte) (this.pathIndex + 3), true);
								GameScreen.startProgressFlash();
								GameScreen.setProgressValues(100, 100);
							} else {
								this.hitPoints[0] = 0;
								this.setState((byte) 1);
								GameScreen.hideProgress();
								GameScreen.stopProgressFlash();
							}
						}
					} else if (this.hitPoints[0] <= 0 && this.state != 1) {
						GameScreen.startProgressFlash();
						GameScreen.setProgressValues(100, 100);
					}
				}

				this.updateBounds();
				if (GameCanvas.player.state != 1 && this.bounds[0] - this.bounds[2] != 0) {
					if (this.hasAttr(1) && this.overlaps(GameCanvas.player) && !Fighter.blocking) {
						// The shield takes the hit before the player does
						if (Fighter.shielded) {
							// As in PathWalkerEnemy, the shield takes the player's full
							// hitPoints[1] and any overdraw is halved onto the player.
							GameScreen.shieldPool -= GameCanvas.player.hitPoints[1];
							if (GameScreen.shieldPool <= 0) {
								GameCanvas.player.damage(GameScreen.shieldPool / 2);
								GameScreen.shieldPool = 0;
								Fighter.shielded = false;
							}
						} else {
							GameCanvas.player.damage(-GameCanvas.player.hitPoints[1]);
						}
					}

					handled = true;
				} else {
					handled = true;
				}
			}
		}

		return handled;
	}

	@Override
	public final void setInvisible() {
		if (this.extraData[2] >= 0) {
			GameCanvas.actors[this.extraData[2]].setInvisible();
		}

		this.setFlag(STATUS_INVISIBLE);
		// The linked actor is hidden first; the hint then receives the maximum hit points.
		GameScreen.showHint(this.hitPoints[1]);
	}

	@Override
	public final void onStateChange() {
		this.setAnim(super.emptyRows[this.state][0]);
		return;
	}

	@Override
	public final void think() {
		if (this.isAtAnimEnd() && this.getFrameKind() == 3) {
			this.getFrameValue();
		}

		this.sortKey = 0;
		if (this.age > 0 && this.isIdle()) {
			// Pays hitPoints[11] times 100 as score and rank times 4 as experience, e.g. rank 3
			// gives 12.
			GameCanvas.bonusScore += this.hitPoints[11] * 100;
			GameCanvas.player.score += this.hitPoints[11] * 100;
			GameCanvas.player.addExperience(this.rank << 2);
			this.updateGravity();
		}

		return;
	}
}
