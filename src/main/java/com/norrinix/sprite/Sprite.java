/*
 * Sprite runs a projectile or effect through its life. spawnSprites (anchored on an Actor) or
 * spawnChildren (anchored on another Sprite) builds one sprite per row of an AnimData.spriteGroups
 * entry. Each sprite is registered with GameCanvas.addEffect and keeps the returned slot. Each
 * tick, update waits out the delay, advances the animation, removes sprites outside the padded
 * view, fires key-frame effects, calls move for the per-kind motion, and resolves hits against
 * actors, the player, clones or opposing effects. A hit moves phase from 1 to 2, and the sprite is
 * destroyed once its animation wraps. The static frameData and homingActive are shared by every
 * sprite.
 */
package com.norrinix.sprite;

import com.norrinix.tables.AnimData;
import com.norrinix.data.GameCanvas;
import com.norrinix.engine.GraphicsUtil;
import com.norrinix.scene.GameScreen;
import com.norrinix.font.sprite.TileBank;
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	/**
	 * Restarts the animation at frame 0 with its timer at 0 and clears age. isReady needs age > 0,
	 * so a sequence switched to during a tick cannot count as finished until the next update
	 * increments age.
	 */
	private final void setSequence(short direction) {
		sequence = direction;
		frameState[1] = 0;
		frameState[0] = 0;
		age = 0;
	}

	// 根据运动方向选择24个朝向之一
	private void applyDirection(int dy, int dx) {
		// atan2 gives degrees in (-180, 180], and each 15-degree band maps to one of sequences 0
		// to 23. Examples: dy=-10, dx=0 gives -90 and sequence 0; dy=0, dx=10 gives 0 and sequence
		// 18; dy=10, dx=0 gives 90 and sequence 12. Each match goes through setSequence, so the
		// frame and age are reset even when the band is unchanged.
		double angle = Math.atan2(dy, dx) / Math.PI * 180;
		if (angle > -98 && angle <= -83) {
			setSequence((short) 0);
		} else if (angle > -113 && angle <= -98) {
			setSequence((short) 1);
		} else if (angle > -128 && angle <= -113) {
			setSequence((short) 2);
		} else if (angle > -143 && angle <= -128) {
			setSequence((short) 3);
		} else if (angle > -158 && angle <= -143) {
			setSequence((short) 4);
		} else if (angle > -173 && angle <= -158) {
			setSequence((short) 5);
		} else if ((angle >= -180 && angle <= -173)
				|| (angle > 172 && angle <= 180)) {
			setSequence((short) 6);
		} else if (angle >= 158 && angle <= 172) {
			setSequence((short) 7);
		} else if (angle >= 143 && angle < 158) {
			setSequence((short) 8);
		} else if (angle >= 128 && angle < 143) {
			setSequence((short) 9);
		} else if (angle >= 113 && angle < 128) {
			setSequence((short) 10);
		} else if (angle >= 98 && angle < 113) {
			setSequence((short) 11);
		} else if (angle >= 83 && angle < 98) {
			setSequence((short) 12);
		} else if (angle >= 68 && angle < 83) {
			setSequence((short) 13);
		} else if (angle >= 53 && angle < 68) {
			setSequence((short) 14);
		} else if (angle >= 38 && angle < 53) {
			setSequence((short) 15);
		} else if (angle >= 23 && angle < 38) {
			setSequence((short) 16);
		} else if (angle >= 8 && angle < 23) {
			setSequence((short) 17);
		} else if ((angle >= -7 && angle < 0) || (angle >= 0 && angle < 8)) {
			setSequence((short) 18);
		} else if (angle > -23 && angle <= -8) {
			setSequence((short) 19);
		} else if (angle > -38 && angle <= -23) {
			setSequence((short) 20);
		} else if (angle > -53 && angle <= -38) {
			setSequence((short) 21);
		} else if (angle > -68 && angle <= -53) {
			setSequence((short) 22);
		} else if (angle > -83 && angle <= -68) {
			setSequence((short) 23);
		}
	}

	/**
	 * Actor that a kind-4 sprite steers toward. move locks it once and sets it to null when it
	 * stops qualifying.
	 */
	private Actor target;
	public short velocityX;
	public short velocityY;
	/**
	 * For ordinary kinds these are added to the velocity after each move. For kind 4,
	 * accelerationY is instead added to homingDy while no target is being chased.
	 */
	public short accelerationX; // 加速度
	public short accelerationY;
	/**
	 * World coordinates. draw subtracts the camera position, and updateBounds offsets the frame
	 * rectangle by them.
	 */
	public short posX;
	public short posY;
	/**
	 * Rectangle as x1, y1, x2, y2 in world coordinates. destroy sets it to null, so no method may
	 * run on the sprite afterwards.
	 */
	public short[] bounds;
	public byte mode = 0;
	public byte subMode = 0;
	/**
	 * View bounds widened by 100 on every side. A sprite whose bounds leave this rectangle is
	 * destroyed.
	 */
	int[] activeRect = new int[4];// 判断是否在屏幕内
	/**
	 * Per-tick step for kind-4 sprites. spawnSprites starts it at (0, -10), and accelerationY is
	 * added to the vertical part while there is no live target.
	 */
	int homingDx = 0;// 追击导弹的控制方向的速度
	int homingDy = 0;
	/**
	 * Taken from bit 5 of the row flags. A friendly seeker cancels hostile effects it overlaps,
	 * and a hostile seeker cancels friendly ones.
	 */
	public boolean seeksEnemies = false;// 可抵消敌方子弹
	/**
	 * The same row value is also split into the boolean fields at spawn, from bit 5 down to bit 0.
	 */
	public short flags;
	// bit0 循环播放
	// bit1 击中后不切换动画
	// bit2 跟随宿主位置
	// bit4 动画播完后不销毁
	private boolean locked; // 是否已锁定追踪目标
	/**
	 * Sequence played on a hit. The cancel scans use sequence == hitSequence to skip effects
	 * already showing their hit animation.
	 */
	public short hitSequence;
	/**
	 * Copied from row column 0. It picks the spawn placement in the spawn methods and the motion
	 * rule in move.
	 */
	public short kind;
	private byte[] frameState;
	// 0->current frame;1->frame timer
	private Actor owner; // 精灵寄宿的对象
	private Sprite parent;
	private boolean friendly; // 是否为玩家方
	/**
	 * phase: 1-idle 2-destroying
	 */
	public short phase;
	public boolean pierces = false;
	public boolean sticky = false;
	public boolean bouncing = false;
	public boolean invulnerable = false; // 不会被抵消
	public boolean hidden = false;
	/**
	 * Index returned by GameCanvas.addEffect. destroy passes it back to removeEffect.
	 */
	public short slot; // 精灵挂靠在数组的下标
	private com.norrinix.font.sprite.Sprite animation;
	/**
	 * Counts non-delayed updates since the last setSequence. isReady requires it to be positive.
	 */
	public short age;
	/**
	 * Both update and draw decrement it, so a sprite updated and drawn each frame loses 2 per
	 * frame. While it is positive the sprite only drifts by cameraSpeed and is not drawn.
	 */
	public short delay; // 延时
	/**
	 * When flag bit 0 is set, the first sequence played is one below this. Looping sprites (flag
	 * 1) return to this exact value whenever their animation wraps.
	 */
	public short startSequence;
	public short sequence;
	public short damage;
	/**
	 * Static, shared by all sprites. It is set once any Enemy-owned group spawns, and nothing here
	 * clears it. While it is set, move turns every sprite that has a target toward that target.
	 */
	private static boolean homingActive = false; // 是否激活导弹追击
	public short offsetX;
	public short offsetY;
	int counter = 0;
	public int targetX;
	public int targetY;
	/**
	 * Row being read by a spawn loop. Columns: 0 kind, 1 TileBank sprite index, 2 start sequence,
	 * 3 damage, 4 angle, 5 speed, 6 hit sequence, 7 and 8 acceleration, 9 and 10 offset, 11 flags,
	 * 12 delay.
	 */
	static short[] frameData = null;
	/**
	 * -1 means the heading toward the locked target is not yet computed. Once set it is reused, so
	 * the sprite keeps flying along that first heading.
	 */
	int homingAngle = -1;

	/**
	 * Works like spawnSprites, but anchors on the parent sprite's posX/posY and copies its side
	 * and damage. It always registers with 899, and for kind 4 it keeps the row's step and
	 * acceleration.
	 */
	private static void spawnChildren(Sprite e, short animId) {
		// Kind-1 aim is computed once per group, so every row shares it and adds its own angle.
		// Example: aim 350 plus row angle 20 gives 370, which wraps to 10.
		int angle = -1;
		short[][] group = AnimData.spriteGroups[animId];
		for (short i = 0; i < group.length; i++) {
			frameData = group[i];
			Sprite s = new Sprite();
			s.parent = e;
			s.friendly = s.parent.friendly;
			s.animation = TileBank.sprites[frameData[1]];
			// Children take their side and damage from the parent. damage is the amount
			// attackTarget passes to damage.
			s.damage = s.parent.damage;
			s.startSequence = frameData[2];
			s.hitSequence = frameData[6];
			s.delay = frameData[12];
			s.offsetX = frameData[9];
			s.offsetY = frameData[10];
			s.accelerationX = frameData[7];
			s.accelerationY = frameData[8];
			s.flags = frameData[11];
			s.sequence = (s.flags & 1) == 0 ? s.startSequence
					: (short) (s.startSequence - 1);
			s.seeksEnemies = (frameData[11] & (1 << 5)) != 0;
			s.pierces = (frameData[11] & (1 << 4)) != 0;
			s.invulnerable = (frameData[11] & (1 << 3)) != 0;
			s.bouncing = (frameData[11] & (1 << 2)) != 0;
			s.sticky = (frameData[11] & (1 << 1)) != 0;
			s.hidden = (frameData[11] & (1 << 0)) != 0;
			s.phase = 1;
			s.frameState = new byte[2];
			// The slot is taken before position, kind and bounds are set, so the effect list holds
			// the sprite while it is still being filled in.
			s.slot = (short) GameCanvas.addEffect(s, 899);
			s.kind = frameData[0];
			switch (frameData[0]) {
			case 0:
				s.posX = (short) (s.offsetX + e.posX);
				s.posY = (short) (s.offsetY + e.posY);
				s.velocityX = (short) GraphicsUtil.projectX(frameData[5],
						frameData[4]);
				s.velocityY = (short) GraphicsUtil.projectY(frameData[5],
						frameData[4]);
				// Adds cameraSpeed to the vertical velocity, the same amount a delayed sprite
				// drifts per tick in update.
				s.velocityY += GameCanvas.cameraSpeed;
				break;
			case 1:
				s.posX = (short) (s.offsetX + e.posX);
				s.posY = (short) (s.offsetY + e.posY);
				if (angle < 0) {
					angle = GraphicsUtil.angleTo(
							GameCanvas.player.velX - s.posX,
							GameCanvas.player.velY - s.posY - 60);
				}
				int aimAngle = angle + frameData[4];
				if (aimAngle >= 360) {
					aimAngle -= 360;
				}
				s.velocityX = (short) GraphicsUtil.projectX(frameData[5],
						aimAngle);
				s.velocityY = (short) GraphicsUtil.projectY(frameData[5],
						aimAngle);
				break;
			case 4:
				s.posX = (short) (s.offsetX + e.posX);
				s.posY = (short) (s.offsetY + e.posY);
				s.velocityX = (short) GraphicsUtil.projectX(frameData[5],
						frameData[4]);
				s.velocityY = (short) GraphicsUtil.projectY(frameData[5],
						frameData[4]);
				s.velocityY += GameCanvas.cameraSpeed;
				s.targetX = s.posX;
				// targetY is stored relative to cameraY. move adds cameraY back when it measures
				// the distance.
				s.targetY = s.posY - GameCanvas.cameraY - 500;
				break;
			case 5: // 飞向敌人
				s.posX = (short) (s.offsetX + e.posX);
				s.posY = (short) (s.offsetY + e.posY);
				s.velocityX = (short) GraphicsUtil.projectX(frameData[5],
						frameData[4]);
				s.velocityY = (short) GraphicsUtil.projectY(frameData[5],
						frameData[4]);
				s.velocityY += GameCanvas.cameraSpeed;
				// Picks the closest actor with attribute 1 that lies under 800 away, measured from
				// the actor's velX/velY. With one or fewer sorted actors, the target defaults to
				// 500 above the spawn point.
				int nearestDist = 800;// 可以追踪最大距离为800
				for (int j = GameCanvas.sortCount - 1; j >= 0; --j) {
					Actor actor = GameCanvas.actors[GameCanvas.sortedOrder[j]];
					if (actor.hasAttr(1)
							&& GameCanvas.gameState != 11) {
						int dist = (int) Math.sqrt(Math
								.abs((s.posX - actor.velX))
								* Math.abs((s.posX - actor.velX))
								+ Math.abs((s.posY - actor.velY))
								* Math.abs((s.posY - actor.velY)));
						if (dist < nearestDist) {
							// 离该敌人最近 追踪该敌人
							s.targetX = actor.velX;
							s.targetY = actor.velY
									- GameCanvas.cameraY;
							nearestDist = dist;
						}
					} else {
						s.targetX = s.posX;
						s.targetY = s.posY - GameCanvas.cameraY
								- 500; // 刚产生的时候只向上飞
					}
				}
				if (GameCanvas.sortCount <= 1) {
					s.targetX = s.posX;
					s.targetY = s.posY - GameCanvas.cameraY - 500;
				}
				break;
			case 6: // 屏中
				// Placed at the camera position plus (240, 400) plus the row offset, regardless of
				// where the parent is.
				s.posX = (short) (s.offsetX + GameCanvas.cameraX + 240);
				s.posY = (short) (s.offsetY + GameCanvas.cameraY + 400);
				s.velocityX = (short) GraphicsUtil.projectX(frameData[5],
						frameData[4]);
				s.velocityY = (short) GraphicsUtil.projectY(frameData[5],
						frameData[4]);
				s.velocityY += GameCanvas.cameraSpeed;
				break;
			default:
				break;
			}
			// Bounds are allocated last because updateBounds needs the final sequence, position
			// and frameState.
			s.bounds = new short[4];
			s.updateBounds();
		}
	}

	/**
	 * Public entry point for firing a group from an actor. A friendly shot adds the owner's
	 * hitPoints[4] to the row damage; for example, 10 plus 3 gives 13.
	 */
	public static void spawnSprites(Actor e, short animId, boolean friendly) {
		short[][] group = AnimData.spriteGroups[animId];
		int angle = -1;
		for (short i = 0; i < group.length; i++) {
			frameData = group[i];
			Sprite s = new Sprite();
			s.owner = e;
			s.friendly = friendly;
			s.animation = TileBank.sprites[frameData[1]];
			// Sprites owned by an Enemy switch homingActive on. When Enemy.currentSpell is 1, they
			// are drawn with TileBank sprite 68 instead of the row's own sprite.
			if (e instanceof Enemy) {
				if (Enemy.currentSpell == 1) { // 追击导弹的精灵文件
					s.animation = TileBank.sprites[68];
				}
				homingActive = true;
			}
			if (!friendly) {
				s.damage = frameData[3];
			} else {
				s.damage = (short) (frameData[3] + e.hitPoints[4]);
			}
			s.startSequence = frameData[2];
			s.hitSequence = frameData[6];
			s.delay = frameData[12];
			s.offsetX = frameData[9];
			s.offsetY = frameData[10];
			s.accelerationX = frameData[7];
			s.accelerationY = frameData[8];
			s.flags = frameData[11];
			s.sequence = (s.flags & 1) == 0 ? s.startSequence
					: (short) (s.startSequence - 1);
			s.seeksEnemies = (frameData[11] & (1 << 5)) != 0;
			s.pierces = (frameData[11] & (1 << 4)) != 0;
			s.invulnerable = (frameData[11] & (1 << 3)) != 0;
			s.bouncing = (frameData[11] & (1 << 2)) != 0;
			s.sticky = (frameData[11] & (1 << 1)) != 0;
			s.hidden = (frameData[11] & (1 << 0)) != 0;
			s.phase = 1;
			s.frameState = new byte[2];
			// Friendly sprites pass 999 and hostile ones pass 899 to addEffect.
			s.slot = (short) GameCanvas.addEffect(s,
					friendly ? 999 : 899);
			s.kind = frameData[0];
			switch (frameData[0]) {
			case 0:
				s.posX = (short) (s.offsetX + e.velX);
				s.posY = (short) (s.offsetY + e.velY);
				s.velocityX = (short) GraphicsUtil.projectX(frameData[5],
						frameData[4]);
				s.velocityY = (short) GraphicsUtil.projectY(frameData[5],
						frameData[4]);
				s.velocityY += GameCanvas.cameraSpeed;
				break;
			case 1:
				s.posX = (short) (s.offsetX + e.velX);
				s.posY = (short) (s.offsetY + e.velY);
				if (angle < 0) {
					angle = GraphicsUtil.angleTo(
							GameCanvas.player.velX - s.posX,
							GameCanvas.player.velY - s.posY - 60);
				}
				int aimAngle = angle + frameData[4];
				if (aimAngle >= 360) {
					aimAngle -= 360;
				}
				s.velocityX = (short) GraphicsUtil.projectX(frameData[5],
						aimAngle);
				s.velocityY = (short) GraphicsUtil.projectY(frameData[5],
						aimAngle);
				break;
			case 4:
				s.posX = (short) (s.offsetX + e.velX);
				s.posY = (short) (s.offsetY + e.velY);
				s.velocityX = (short) GraphicsUtil.projectX(frameData[5],
						frameData[4]);
				s.velocityY = (short) GraphicsUtil.projectY(frameData[5],
						frameData[4]);
				s.velocityY += GameCanvas.cameraSpeed;
				s.targetX = s.posX;
				s.targetY = s.posY - GameCanvas.cameraY - 500;
				s.homingDx = s.velocityX;
				s.homingDy = s.velocityY;
				// The kind-4 start overrides the projected velocity: step (0, -10) with
				// accelerationY -1, so the vertical step grows to -11, then -12 and so on until a
				// target is locked.
				s.homingDx = 0;
				s.homingDy = -10;
				s.accelerationY = -1;
				break;
			case 5: // 飞向敌人
				s.posX = (short) (s.offsetX + e.velX);
				s.posY = (short) (s.offsetY + e.velY);
				s.velocityX = (short) GraphicsUtil.projectX(frameData[5],
						frameData[4]);
				s.velocityY = (short) GraphicsUtil.projectY(frameData[5],
						frameData[4]);
				s.velocityY += GameCanvas.cameraSpeed;
				int nearestDist = 800;// 可以追踪最大距离为800
				for (int j = GameCanvas.sortCount - 1; j >= 0; --j) {
					Actor actor = GameCanvas.actors[GameCanvas.sortedOrder[j]];
					if (actor.hasAttr(1)
							&& GameCanvas.gameState != 11) {
						int dist = (int) Math.sqrt(Math
								.abs((s.posX - actor.velX))
								* Math.abs((s.posX - actor.velX))
								+ Math.abs((s.posY - actor.velY))
								* Math.abs((s.posY - actor.velY)));
						if (dist < nearestDist) {
							// 离该敌人最近 追踪该敌人
							s.targetX = actor.velX;
							s.targetY = actor.velY
									- GameCanvas.cameraY;
							nearestDist = dist;
						}
					} else {
						s.targetX = s.posX;
						s.targetY = s.posY - GameCanvas.cameraY
								- 500; // 刚产生的时候只向上飞
					}
				}
				if (GameCanvas.sortCount <= 1) {
					s.targetX = s.posX;
					s.targetY = s.posY - GameCanvas.cameraY - 500;
				}
				break;
			case 6: // 屏中
				s.posX = (short) (s.offsetX + GameCanvas.cameraX + 240);
				s.posY = (short) (s.offsetY + GameCanvas.cameraY + 400);
				s.velocityX = (short) GraphicsUtil.projectX(frameData[5],
						frameData[4]);
				s.velocityY = (short) GraphicsUtil.projectY(frameData[5],
						frameData[4]);
				s.velocityY += GameCanvas.cameraSpeed;
				break;
			default:
				break;
			}
			s.bounds = new short[4];
			s.updateBounds();
		}
	}

	/**
	 * Accepts only a non-null actor whose velX/velY lies inside the 480 by 800 rectangle starting
	 * at the camera position, edges included.
	 */
	private static boolean isInArena(Actor threat) {
		return threat != null
				&& threat.velY <= GameCanvas.cameraY + 800
				&& threat.velY >= GameCanvas.cameraY
				&& threat.velX <= GameCanvas.cameraX + 480
				&& threat.velX >= GameCanvas.cameraX;
	}

	/**
	 * Inclusive overlap test, so rectangles that only touch at an edge still count as hitting.
	 */
	private boolean overlapsRect(short[] rect) {
		return this.bounds[0] <= rect[2] && rect[0] <= this.bounds[2]
				&& this.bounds[1] <= rect[3] && rect[1] <= this.bounds[3];
	}

	private boolean overlapsObject(Actor obj) {
		return this.bounds[0] <= obj.bounds[2]
				&& obj.bounds[0] <= this.bounds[2]
				&& this.bounds[1] <= obj.bounds[3]
				&& obj.bounds[1] <= this.bounds[3];
	}

	/**
	 * Skips victims with state 1 or a running stunTimer. While Fighter.blocking is set, the sprite
	 * switches to its hit animation and enters phase 2 without dealing damage.
	 */
	private void attackTarget(Actor victim) {
		if (victim.state == 1 || victim.stunTimer > 0) {
			return;
		}
		if (victim instanceof Fighter) {
			if (overlapsObject(GameCanvas.player)) {
				if (Fighter.blocking) {
					setSequence(hitSequence);
					phase = 2;
					return;
				}
				if (Fighter.shielded) {
					// While shielded, the hit drains the shieldPool first. Only the excess
					// reaches the victim, and it also ends the shield. Example: pool 5 and hit 8
					// leave -3, so 3 passes through and the pool resets to 0.
					GameScreen.shieldPool -= damage;
					if (GameScreen.shieldPool <= 0) {
						victim.damage(GameScreen.shieldPool);
						GameScreen.shieldPool = 0;
						Fighter.shielded = false;
					}
				} else {
					victim.damage(-damage);
				}
			} else {

				if (Fighter.blocking) {
					setSequence(hitSequence);
					phase = 2;
					return;
				}
				if (Fighter.shielded) {
					GameScreen.shieldPool -= damage;
					if (GameScreen.shieldPool <= 0) {
						victim.damage(GameScreen.shieldPool);
						GameScreen.shieldPool = 0;
						Fighter.shielded = false;
					}
				} else {
					victim.damage(-damage);
				}
			}
		} else {
			// Damage is passed as a negative amount, matching the shield path, which passes the
			// non-positive pool remainder.
			victim.damage(-damage);
			victim.needsRecolor = true;
		}
		// Sprites with flag 2 keep their current animation and phase after a hit, so they can keep
		// hitting on later ticks.
		if (this.phase != 2 && !this.hasFlag(2)) {
			setSequence(hitSequence);// 播放弹击的动画
			this.phase = 2;
		}
	}

	/**
	 * copyRect fills bounds with the current frame's rectangle relative to the sprite. Adding
	 * posX/posY then moves it into world coordinates.
	 */
	private final void updateBounds() {
		animation.copyRect(sequence, frameState[0], bounds);
		bounds[0] += posX;
		bounds[1] += posY;
		bounds[2] += posX;
		bounds[3] += posY;
	}

	/**
	 * True only on the tick a flagged key frame begins, when the frame timer is 0. This keeps the
	 * key-frame effect from firing on every tick the frame stays shown.
	 */
	private boolean isFrameReady() {
		return frameState[1] == 0
				&& TileBank.sprites[animation.ownerId].isFlagSet(
						sequence, frameState[0]);
	}

	/**
	 * Order per tick: delay countdown, age and frame advance, removal when off the padded view,
	 * then phase handling. Each destroy is followed by leaving the method or the switch, because
	 * later use of bounds or frameState would throw.
	 */
	public final void update() {
		if (delay > 0) {
			--delay;
			posY += GameCanvas.cameraSpeed;
			updateBounds();
			return;
		}
		++age;
		refreshFrame();
		int[] viewBounds = GameCanvas.viewBounds;
		activeRect[0] = viewBounds[0] - 100;
		activeRect[1] = viewBounds[1] - 100;
		activeRect[2] = viewBounds[2] + 100;
		activeRect[3] = viewBounds[3] + 100;
		if (!GraphicsUtil.intersectsRect(bounds, activeRect)) {
			destroy();
			return;
		}
		phaseSwitch: switch (phase) {
		case 1: // 一般状况下播放
			if (isFrameReady()) { // 关键帧触发特效
				if (!this.hasFlag(1)) {
					if (isFrameReady()) {
						int attr = TileBank.sprites[animation.ownerId]
								.getBlendMode(sequence, frameState[0]);
						// Blend values above 10 fold down by 10. Example: 12 becomes 2, which adds
						// the screen effect.
						if (attr > 10)
							attr -= 10;
						switch (attr) {
						case 0:
						case 1:
							// The low byte of the frame flags indexes AnimData.shotPatterns, whose
							// first entry names the child group.
							int fid = TileBank
									.sprites[animation.ownerId].getFlags(
											sequence, frameState[0]) & 0xff;
							spawnChildren(this, AnimData.shotPatterns[fid][0][0]);
							break;
						case 2:
							GameCanvas.addScreenEffect(new int[]{1, 0, 4, 0});
							break;
						case 3:
							break;
						case 4:
							GameCanvas.addScreenEffect(new int[]{1, 0, 4, 0});
							break;
						case 5:
							GameCanvas.slowMotion = !GameCanvas.slowMotion; // slowMotion反转
							break;
						default:
							System.out.println("备注:未定义的关键帧特效");
							break;
						}
					}
					int fid = TileBank.sprites[animation.ownerId]
							.getFlags(sequence, frameState[0]) & 0xff;
					spawnChildren(this, AnimData.shotPatterns[fid][0][0]);
				}
			}
			// A sprite without flag 16 is removed as soon as its animation wraps back to frame 0.
			// It then skips movement and collision for that tick.
			if (!hasFlag(16) && isReady()) {
				destroy();
				break;
			}
			if (hasFlag(1) && isReady()) {
				setSequence(this.startSequence);
			}
			this.move();
			// The scan covers effect slots 999 down to 0, so GameCanvas.effects must hold at least
			// 1000 entries. Each cancelled hostile effect spawns a midActor reward at its position
			// and raises bonusMax. A null spawn ends all hit checks for this tick.
			if (friendly && this.seeksEnemies) {
				for (int i = 999; i >= 0; --i) {
					if (GameCanvas.effects[i] == null
							|| GameCanvas.effects[i].friendly
							|| !this.overlapsRect(GameCanvas.effects[i].bounds)
							|| GameCanvas.effects[i] == this
							|| GameCanvas.effects[i].sequence == GameCanvas.effects[i].hitSequence
							|| GameCanvas.effects[i].invulnerable) {
						continue;
					}
					// 抵消敌方子弹并生成奖励物
					GameCanvas.effects[i]
							.setSequence(GameCanvas.effects[i].hitSequence);
					GameCanvas.effects[i].phase = 2;
					Actor replacement = GameCanvas.spawnActor(
							GameCanvas.stage.midActor,
							GameCanvas.effects[i].posX,
							GameCanvas.effects[i].posY);
					if (replacement == null) {
						break phaseSwitch;
					}
					replacement.setFlag(16);
					replacement.setFlag(8);
					replacement.extraData[1] = 5;
					replacement.extraData[0] = 0;
					replacement.setAnim((short) 7);
					++GameCanvas.bonusMax;
				}
				// An invulnerable friendly seeker only cancels effects and never damages actors.
				if (invulnerable)
					break;
			}
			if (friendly) {
				for (int i = GameCanvas.sortCount - 1; i >= 0; --i) {
					Actor actor = GameCanvas.actors[GameCanvas.sortedOrder[i]];
					if (!actor.hasAttr(1)
							|| !this.overlapsObject(actor)) {
						continue;
					}
					attackTarget(actor);
				}
			} else {
				// A hostile seeker only cancels friendly effects, with no reward, and never tests
				// the player.
				if (seeksEnemies) {
					for (int i = 999; i >= 0; --i) {
						if (GameCanvas.effects[i] == null
								|| !GameCanvas.effects[i].friendly
								|| !this
										.overlapsRect(GameCanvas.effects[i].bounds)
								|| GameCanvas.effects[i] == this
								|| GameCanvas.effects[i].sequence == GameCanvas.effects[i].hitSequence
								|| GameCanvas.effects[i].invulnerable) {
							continue;
						}
						// 抵消玩家子弹
						GameCanvas.effects[i]
								.setSequence(GameCanvas.effects[i].hitSequence);
						GameCanvas.effects[i].phase = 2;
					}
				} else {// 敌方子弹检测是否击中玩家
					if (this.overlapsObject(GameCanvas.player)) {
						attackTarget(GameCanvas.player);
					}
					// In Enemy.mode 2, the first clone overlapped ends a hostile sprite, unless
					// its hitSequence is -1 or it is invulnerable. No damage is dealt.
					if (2 == Enemy.mode) {
						for (int i = 0; i < GameCanvas.player.cloneCount; i++) {
							if (this.overlapsObject(GameCanvas.player.clones[i])
									&& this.hitSequence != -1 && !invulnerable) {
								setSequence(this.hitSequence);
								this.phase = 2;
								break;
							}

						}
					}
				}
			}
			break;
		// A hit sprite lives until its hit animation wraps, then frees its slot.
		case 2:
			if (isReady()) {
				destroy();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A delayed sprite is not drawn. Its delay is counted down here as well as in update.
	 */
	public final void draw(Graphics g) {
		if (delay > 0) {
			--delay;
		} else {
			this.animation.drawFrame(g, sequence, frameState[0], posX
					- GameCanvas.cameraX, posY - GameCanvas.cameraY, false);
			if (this.animation.isFlagSet(sequence, frameState[0])) {
				this.animation.getBlendMode(sequence, frameState[0]);
			}
		}
	}

	/**
	 * True if any bit of the mask is set, so a mask with several bits tests for any one of them.
	 */
	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/**
	 * Clears the references and frees the slot. The caller must stop using the sprite right after.
	 */
	public final void destroy() {
		frameState = null;
		animation = null;
		bounds = null;
		GameCanvas.removeEffect(slot);
	}

	public final void move() {
		if (homingActive) {
			if (target != null) {
				applyDirection(target.velY - posY, target.velX - posX);
			}
		}
		if (delay > 0) {
			delay--;
			posY += GameCanvas.cameraSpeed;
			updateBounds();
		} else {
			// 追踪导弹：锁定屏幕内找到的第一个目标
			if (kind == 4) {
				if (!locked) {
					for (int i = GameCanvas.sortCount - 1; i >= 0; --i) {
						if (!GameCanvas.actors[GameCanvas.sortedOrder[i]]
								.hasAttr(1)
								|| !Sprite
										.isInArena(GameCanvas.actors[GameCanvas.sortedOrder[i]])) {
							continue;
						}
						target = GameCanvas.actors[GameCanvas.sortedOrder[i]];
						locked = true;
						break;
					}
				}
				if (locked) {
					if (locked && target == null) {
						homingDy += accelerationY;
						posX += homingDx;
						posY += homingDy;
						applyDirection(homingDy, homingDx);
					} else if (locked && target != null) {
						if (!target.hasFlag(16) || target.hasFlag(128)
								|| target.hasFlag(64)
								|| !Sprite.isInArena(target)) {
							target = null;
							homingDy += accelerationY;
							posX += homingDx;
							posY += homingDy;
						} else {
							// The heading is taken once at lock-on, and each tick moves 22 along
							// it.
							if (homingAngle < 0) {
								homingAngle = GraphicsUtil.angleTo(target.velX - posX,
										target.velY - posY);
							}
							if (homingAngle >= 360) {
								homingAngle -= 360;
							}
							homingDx = (short) GraphicsUtil.projectX(22, homingAngle);
							homingDy = (short) GraphicsUtil.projectY(22, homingAngle);
							posX += homingDx;
							posY += homingDy;
							applyDirection(homingDy, homingDx);
						}
					} else {
						applyDirection(homingDy, homingDx);
					}
				} else {
					homingDy += accelerationY;
					posX += homingDx;
					posY += homingDy;
				}
			} else if (kind == 5) { // 飞向目标点
				// targetY is camera-relative, so cameraY is added back before comparing with posY.
				int distX = targetX - posX;
				int distY = targetY + GameCanvas.cameraY - posY;
				// Within 2 horizontally and 30 vertically the sprite switches to its hit
				// animation. Within 30 by 40 it snaps onto the point.
				if (Math.abs(distX) <= 2 && Math.abs(distY) <= 30) {
					setSequence(hitSequence);
					this.phase = 2;
				}
				if (Math.abs(distX) <= 30 && Math.abs(distY) <= 40) {
					// 精确位置
					posX = (short) targetX;
					posY = (short) ((short) targetY + GameCanvas.cameraY);
				} else { // 未精确位置--调整
					// Positive gaps close by about a quarter and negative ones by about an eighth.
					// Example: distX 100 moves 25; distX -100 gives -103 >> 3, which is -13.
					posX += (distX > 0) ? (distX + 3) >> 2 : (distX - 3) >> 3;
					posY += (distY > 0) ? (distY + 3) >> 2 : (distY - 3) >> 3;
				}
			} else {
				// Flag 4 pins the sprite at its offset from owner, or from parent when there is no
				// owner, ignoring velocity.
				if (this.hasFlag(4)) {
					if (this.owner == null) {
						this.posX = (short) (this.offsetX + this.parent.posX);
						this.posY = (short) (this.offsetY + this.parent.posY);
					} else {
						this.posX = (short) (this.offsetX + this.owner.velX);
						this.posY = (short) (this.offsetY + this.owner.velY);
					}
				} else {
					// Position is updated before velocity, so acceleration first shows on the next
					// tick. Example: vY 5 and aY 1 move 5, then 6.
					this.posX += this.velocityX;
					this.posY += this.velocityY;
					this.velocityX += this.accelerationX;
					this.velocityY += this.accelerationY;
				}
			}
			updateBounds();
		}
	}

	/**
	 * True when the animation has returned to frame 0 with timer 0 after at least one counted
	 * update. Looping and removal both rely on this.
	 */
	public final boolean isReady() {
		return age > 0 && frameState[0] == 0 && frameState[1] == 0;
	}

	/**
	 * A negative sequence, such as start sequence 0 with flag bit 0 giving -1, leaves frameState
	 * untouched.
	 */
	public final void refreshFrame() {
		if (sequence < 0) {
			return;
		}
		// 计算与此相关联的下一动画片断
		this.animation.advance(animation.ownerId, sequence, frameState);
	}

}
