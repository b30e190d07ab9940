/*
 * Moves an enemy through up to three path scripts held in extraData[6..8], repeating the set while
 * extraData[9] counts down. On contact it hurts the player and ends itself. Once idle after that,
 * it pays score, may spawn a bonus drop and an event drop, and spawns a randomly chosen sprite
 * set.
 */
package com.norrinix.sprite;

import com.norrinix.data.GameCanvas;
import com.norrinix.scene.GameScreen;
import com.norrinix.font.sprite.TileBank;
import java.util.Random;

public final class ShooterEnemy extends Actor {
	/**
	 * Index of the active path slot, 0 to 2; 3 means the set is used up.
	 */
	private byte pathStep;

	@Override
	public final void applyData(short[] dataSource) {
		super.applyData(dataSource);
		this.extraData = new short[12];
		System.arraycopy(dataSource, 15, this.extraData, 0, 12);
		this.pathStep = 0;
		this.seqId = this.extraData[6];
		this.setFlag(1024);
		this.rank = this.extraData[10];
		this.statType = this.extraData[11];
		this.posX = TileBank.sprites[this.animId].getAnchorX(0);
		this.posY = TileBank.sprites[this.animId].getAnchorY(0);
		this.stunTimer = 0;
	}

	@Override
	public final boolean update() {
		this.triggerKeyFrame();
		if (super.update()) {
			this.updateBounds();
			return true;
		} else if (this.extraData[2] >= 0 && GameCanvas.actors[this.extraData[2]].hitPoints[0] <= 0 && this.state != 1) {
			this.setState((byte) 1);
			++GameCanvas.currentEnergy;
			return true;
		} else {
			if (this.extraData[3] == 0) {
				this.velY += GameCanvas.cameraSpeed;
			}

			if (this.hasFlag(1024) && this.advanceScript()) {
				// Skip unused path slots
				while (this.pathStep < 3 && this.extraData[++this.pathStep + 6] < 0) {
					;
				}

				if (this.pathStep < 3) {
					this.seqId = this.extraData[this.pathStep + 6];
				} else if (this.extraData[9] != 0) {
					--this.extraData[9];
					this.pathStep = 0;
					this.seqId = this.extraData[6];
					this.advanceScript();
				} else {
					this.clearFlag(1024);
					this.updateGravity();
				}
			}

			this.updateBounds();
			if (this.hasAttr(1) && this.overlaps(GameCanvas.player)) {
				// Contact sets state 1 even when the player blocks. Damage is a quarter of the
				// player's hitPoints[1] plus 2, so 40 gives 12.
				this.setState((byte) 1);
				if (!Fighter.blocking) {
					if (Fighter.shielded) {
						GameScreen.shieldPool -= GameCanvas.player.hitPoints[1] / 4 + 2;
						if (GameScreen.shieldPool <= 0) {
							GameCanvas.player.damage(GameScreen.shieldPool / 2);
							GameScreen.shieldPool = 0;
							Fighter.shielded = false;
						}
					} else {
						GameCanvas.player.damage(-(GameCanvas.player.hitPoints[1] / 4 + 2));
						System.out.println(GameCanvas.player.hitPoints[1]);
					}
				}
			}

			return true;
		}
	}

	@Override
	public final void setInvisible() {
		this.setFlag(STATUS_INVISIBLE);
	}

	@Override
	public final void onStateChange() {
		this.setAnim(super.emptyRows[this.state][0]);
		if (this.isAtAnimEnd()) {
			this.getFrameKind();
		}

	}

	@Override
	public final void think() {
		this.isAtAnimEnd();
		if (this.age > 0 && this.isIdle()) {
			GameCanvas.bonusScore += this.hitPoints[11] * 10;
			GameCanvas.player.score += this.hitPoints[11] * 10;
			// A failed first spawn also skips the second drop
			spawnDrops: {
				Actor drop;
				// A bonus drop carries extraData[5] as its experience and raises bonusMax; an
				// event drop carries extraData[4] as both its event id and its animation.
				if (this.extraData[5] > 0) {
					drop = GameCanvas.spawnActor(GameCanvas.stage.midActor, this.velX, this.velY);
					if (drop == null) {
						break spawnDrops;
					}

					drop.setFlag(16);
					drop.setFlag(8);
					drop.extraData[1] = this.extraData[5];
					drop.extraData[0] = 0;
					drop.setAnim((short) 7);
					++GameCanvas.bonusMax;
				}

				if (this.extraData[4] >= 0) {
					drop = GameCanvas.spawnActor(GameCanvas.stage.midActor, this.velX, this.velY);
					if (drop != null) {
						drop.setFlag(16);
						drop.setFlag(8);
						drop.extraData[2] = this.extraData[4];
						drop.extraData[0] = 1;
						drop.setAnim(this.extraData[4]);
					}
				}
			}

			this.updateGravity();
			// nextDouble is below 1, so the truncated sprite set id is 76 to 80.
			Sprite.spawnSprites(this, ((short) (76 + new Random().nextDouble() * 5)), false);
		}
	}
}
