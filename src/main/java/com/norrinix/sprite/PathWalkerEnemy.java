/*
 * Runs an enemy through a chain of path scripts, with hit points acting as the gate between paths.
 * applyData loads 18 config shorts. Then update scrolls the enemy with the camera, advances the
 * script, enters path 1 when the first script ends, and hurts the player on contact. damage
 * refills hit points and jumps ahead a path, up to frameNum times, before setting state 1. Once
 * idle, think pays score and experience, and a linked actor in extraData[2] ends this one when its
 * own hit points run out.
 */
package com.norrinix.sprite;

import com.norrinix.data.GameCanvas;
import com.norrinix.engine.ErrorLog;
import com.norrinix.scene.GameScreen;
import com.norrinix.font.sprite.TileBank;

/**
 * Enemy that runs path scripts in turn. Path entries start at extraData[7], spawn ids follow them
 * at extraData[frameNum + 7 + path], and each time hit points run out it refills and moves on to
 * the next path.
 */
public final class PathWalkerEnemy extends Actor {
	/**
	 * Current path slot, starting at 0; its script id is extraData[pathIndex + 7].
	 */
	private byte pathIndex;
	/**
	 * Number of refills spent so far; damage compares it with frameNum.
	 */
	private byte loopCount;

	/**
	 * Switches only when the new path's script id is non-negative and differs from the current
	 * one, resetting the sequence position to its start. Leaving a path may spawn sprites and add
	 * a screen effect.
	 */
	private void setPathIndex(byte nextPathIdx) {
		if (this.extraData[nextPathIdx + 7] < 0) {
			ErrorLog.logError("invalid pathID , pathIDX = " + nextPathIdx);
		} else {
			if (this.pathIndex != nextPathIdx) {
				// The spawn id for the path being left sits frameNum slots past its entry. For
				// example, frameNum 3 and path 1 read extraData[11], which must stay below 18.
				if (this.extraData[this.frameNum + 7 + this.pathIndex] > 0) {
					Sprite.spawnSprites(this, this.extraData[this.frameNum + 7 + this.pathIndex], false);
					GameCanvas.addScreenEffect(new int[] { 1, 0, 8, 0 });
				}

				this.pathIndex = nextPathIdx;
				this.seqId = this.extraData[this.pathIndex + 7];
				this.seqRow = 0;
				this.seqSub = 0;
				this.seqStep = 0;
			}

		}
	}

	@Override
	public final void damage(int damageAmount) {
		// While the player has flag 64, both damage and healing are ignored.
		if (!GameCanvas.player.hasFlag(64)) {
			if (damageAmount < 0) {
				if (!this.immune) {
					// Incoming damage is quartered by a flooring shift: -100 removes 25, and -1
					// still removes 1.
					this.hitPoints[0] += damageAmount >> 2;
					this.needsRecolor = true;
					if (this.stats[6] > 0) {
						this.setBlend(true);
					}

					if (this.hitPoints[0] <= 0) {
						// Refill and move on to the next path until all loops are used up
						if (this.loopCount < this.frameNum) {
							this.hitPoints[0] = this.hitPoints[1];
							// loopCount is raised first, so the first refill goes to path 2 and
							// the second to path 3; path 1 is entered from update.
							this.setPathIndex((byte) (++this.loopCount + 1));
						} else {
							this.hitPoints[0] = 0;
							this.setState((byte) 1);
						}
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
		// dataSource must hold at least 33 entries, since 18 are copied from index 15.
		System.arraycopy(dataSource, 15, this.extraData, 0, 18);
		this.rank = this.extraData[4];
		// extraData[7] serves both as frameNum and as the script id of path slot 0.
		this.frameNum = this.extraData[7];
		this.statType = this.extraData[5];
		this.posX = TileBank.sprites[this.animId].getAnchorX(0);
		this.posY = TileBank.sprites[this.animId].getAnchorY(0);
		this.seqId = this.extraData[6];
		// An immune enemy ignores incoming damage but can still be healed.
		this.immune = this.extraData[17] == 0;
		this.setFlag(1024);
	}

	@Override
	public final boolean update() {
		// extraData[2] indexes GameCanvas.actors, and a negative value means no link. The large
		// positive amount goes through the healing branch of damage, so hit points end at
		// hitPoints[1] unless the player has flag 64.
		if (this.extraData[2] >= 0 && GameCanvas.actors[this.extraData[2]].hitPoints[0] <= 0 && this.state != 1) {
			this.damage(1000000);
			this.setState((byte) 1);
			++GameCanvas.currentEnergy;
			return true;
		} else {
			if (this.extraData[3] == 0) {
				// With extraData[3] at 0, the enemy moves along with the camera scroll.
				this.velY += GameCanvas.cameraSpeed;
			}

			this.triggerKeyFrame();
			if (super.update()) {
				this.updateBounds();
				return true;
			} else {
				if (this.hasFlag(1024)) {
					if (this.pathIndex <= 0) {
						if (this.advanceScript()) {
							this.setPathIndex((byte) 1);
						}
					} else if (this.advanceScript()) {
						short[] points = this.hitPoints;
					}
				}

				this.updateBounds();
				// Contact damage needs a player not in state 1 and a box whose bounds[0] and
				// bounds[2] differ.
				if (GameCanvas.player.state != 1 && this.bounds[0] - this.bounds[2] != 0) {
					if (this.hasAttr(1) && this.overlaps(GameCanvas.player) && !Fighter.blocking) {
						// The shield takes the hit before the player does
						if (Fighter.shielded) {
							// The shield absorbs the player's full hitPoints[1], and any overdraw
							// is halved onto the player. For example, pool 10 with max 30 leaves
							// -20, so the player takes damage(-10).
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

					return true;
				} else {
					return true;
				}
			}
		}
	}

	@Override
	public final void setInvisible() {
		if (this.extraData[2] >= 0) {
			GameCanvas.actors[this.extraData[2]].setInvisible();
		}

		this.setFlag(STATUS_INVISIBLE);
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
			// Pays hitPoints[11] times 100 as score and rank times 4 as experience, e.g. rank 5
			// gives 20.
			GameCanvas.bonusScore += this.hitPoints[11] * 100;
			GameCanvas.player.score += this.hitPoints[11] * 100;
			GameCanvas.player.addExperience(this.rank << 2);
			this.updateGravity();
		}

		return;
	}
}
