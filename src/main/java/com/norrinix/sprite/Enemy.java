/*
 * Moves one follower around a shared leader Fighter, draws it, and fires shots on per-slot
 * cooldowns. updateClone runs once per update. It places the follower according to the shared
 * static mode, advances its animation, then counts down each slot and spawns the sprite listed in
 * AnimData.shotPatterns when a slot runs out. velX and velY hold the position, as draw shows by
 * offsetting them by the camera. Formation slots depend on the leader's clone count and on this
 * follower's index among those clones.
 */
package com.norrinix.sprite;

import com.norrinix.tables.AnimData;
import com.norrinix.data.GameCanvas;
import com.norrinix.engine.PlayerData;
import com.norrinix.font.sprite.TileBank;

import javax.microedition.lcdui.Graphics;

/**
 * A clone that follows the leader Fighter and keeps a formation position around it.
 */
public final class Enemy extends Actor {

    /**
     * Static: every Enemy shares the last Fighter passed as a parent. With no Fighter parent ever
     * given, the movement code has no leader.
     */
    private static Fighter leader;
    private Actor parent;
    /**
     * Shared by every enemy and written by setSpellType.
     */
    public static short currentSpell = 0;
    /**
     * One cooldown per entry of the active pattern row; a slot fires once its cooldown drops below
     * zero.
     */
    public short[] frameCooldowns;
    boolean active2;
    short aimX;
    short aimY;
    private int orbitAngle;
    public short fireRow = -1;
    private long cooldown2;
    private long lastTime;
    public static int maxX = 15;
    public static int maxY = 15;
    /**
     * lastCloneCount and sectorSize cache the orbit spacing, with -1 meaning it is not computed
     * yet.
     */
    private int lastCloneCount;
    public static byte mode = 0;
    private long nextTime;
    public static boolean paused2 = false;
    private int sectorSize;
    boolean visible;

    public Enemy(Actor parent) {
        aimX = 0;
        aimY = 0;
        active2 = true;
        orbitAngle = 0;
        cooldown2 = 25L;
        lastTime = -1L;
        nextTime = -1L;
        lastCloneCount = -1;
        sectorSize = -1;
        visible = true;
        if (parent instanceof Fighter) {
            leader = (Fighter) parent;
        }
        hitPoints = new short[12];
        animState = new byte[2];
        this.parent = parent;
        rank = 0;
        animId = 8;

        // With rank 0 the row is 16 + playerType * 3, so the first sizing depends on the player
        // type at construction.
        frameCooldowns = new short[AnimData.shotPatterns[16
                + (GameCanvas.playerType * 3) + rank].length];
        if (bounds == null) {
            bounds = new short[4];
        }
        // Column 4 of hitPoints rises by 5 for each level that the player data records for the
        // current player type.
        hitPoints[4] += PlayerData.getInstance().levelD[GameCanvas.playerType] * 5;
    }

    /**
     * Targets lie on a circle around the leader. The angles are in radians: 3π/2 is straight up (y
     * grows downward), 3π/4 is lower left and π/4 is lower right. Unlisted counts or indexes leave
     * the target at (0,0).
     */
    private void moveTowardPoint() {
        short targetX = 0;
        short targetY = 0;
        int index = leader.indexOfClone(this);

        switch (leader.cloneCount) {
            case 1:
                if (index == 0) {
                    targetX = (short) (leader.velX + 60D * Math.cos(4.7123889803846897D));
                    targetY = (short) (leader.velY + 60D * Math.sin(4.7123889803846897D));
                }

                break;

            case 2:
                if (index == 0) {
                    targetX = (short) (leader.velX + 60D * Math.cos(2.3561944901923448D));
                    targetY = (short) (leader.velY + 60D * Math.sin(2.3561944901923448D));
                } else if (index == 1) {
                    targetX = (short) (leader.velX + 60D * Math.cos(0.78539816339744828D));
                    targetY = (short) (leader.velY + 60D * Math.sin(0.78539816339744828D));
                }

                break;

            case 3:
                if (index == 0) {
                    targetX = (short) (leader.velX + 60D * Math.cos(2.3561944901923448D));
                    targetY = (short) (leader.velY + 60D * Math.sin(2.3561944901923448D));
                } else if (index == 1) {
                    targetX = (short) (leader.velX + 60D * Math.cos(0.78539816339744828D));
                    targetY = (short) (leader.velY + 60D * Math.sin(0.78539816339744828D));
                } else if (index == 2) {
                    targetX = (short) (leader.velX + 60D * Math.cos(4.7123889803846897D));
                    targetY = (short) (leader.velY + 60D * Math.sin(4.7123889803846897D));
                }

                break;

            case 4:
                // Clones 0 and 1 sit at radius 60 and clones 2 and 3 at radius 90. Even indexes
                // take the lower-left angle and odd indexes the lower-right one.
                int radiusScale = (index / 2 <= 0) ? 2 : 3;

                if (index % 2 == 0) {
                    targetX = (short) (leader.velX + (radiusScale * 30) * Math.cos(2.3561944901923448D));
                    targetY = (short) (leader.velY + (radiusScale * 30) * Math.sin(2.3561944901923448D));
                } else {
                    targetX = (short) (leader.velX + (radiusScale * 30) * Math.cos(0.78539816339744828D));
                    targetY = (short) (leader.velY + (radiusScale * 30) * Math.sin(0.78539816339744828D));
                }

                break;
        }

        // Closes about a quarter of the gap per call. A gap of 10 moves 3 (13 >> 2), and a gap of
        // -10 moves -4, since >> rounds down.
        int deltaX = targetX - velX;
        int deltaY = targetY - velY;
        velX += deltaX > 0 ? (deltaX + 3) >> 2 : (deltaX - 3) >> 2;
        velY += deltaY > 0 ? (deltaY + 3) >> 2 : (deltaY - 3) >> 2;
    }

    public final void draw(Graphics g) {
        TileBank.sprites[animId].drawFrame(g, frame, animState[0], velX - GameCanvas.cameraX,
                velY - GameCanvas.cameraY, false);
    }

    /**
     * Spells 0, 1 and 2 map to rows 15, 16 and 17; other values leave fireRow unchanged.
     * currentSpell is shared by all enemies.
     */
    public final void setSpellType(short spellType) {
        // frame also chooses the drawn animation and, while fireRow is negative, the row frame * 3
        // + 15 + rank.
        frame = spellType;
        currentSpell = spellType;

        switch (currentSpell) {
            case 0:
                fireRow = 15;
                break;

            case 1:
                fireRow = 16;
                break;

            case 2:
                fireRow = 17;
                break;
        }
    }

    public final void updateClone() {
        updateBounds();

        // Modes 0 and 3 share moveTowardPoint, mode 1 uses the slots below, and mode 2 circles the
        // leader. Any other value leaves the position unchanged.
        switch (mode) {
            case 3:
            case 0:
                moveTowardPoint();
                break;

            case 1:
                int index = leader.indexOfClone(this);
                short targetX = 0;
                short targetY = 0;

                // Angles are in radians with y growing downward: π/2 is straight down, π is left,
                // 0 is right, 2π/3 is lower left and π/3 is lower right. Side slots sit 45 away
                // and lower slots 60 away.
                switch (leader.cloneCount) {
                    case 1:
                        if (index == 0) {
                            targetX = (short) (leader.velX + 60D * Math.cos(1.5707963267948966D));
                            targetY = (short) (leader.velY + 60D * Math.sin(1.5707963267948966D));
                        }

                        break;

                    case 2:
                        if (index == 0) {
                            targetX = (short) (leader.velX + 45D * Math.cos(Math.PI));
                            targetY = (short) (leader.velY + 45D * Math.sin(Math.PI));
                        } else if (index == 1) {
                            targetX = (short) (leader.velX + 45D * Math.cos(0.0D));
                            targetY = (short) (leader.velY + 45D * Math.sin(0.0D));
                        }

                        break;

                    case 3:
                        if (index == 0) {
                            targetX = (short) (leader.velX + 45D * Math.cos(Math.PI));
                            targetY = (short) (leader.velY + 45D * Math.sin(Math.PI));
                        } else if (index == 1) {
                            targetX = (short) (leader.velX + 45D * Math.cos(0.0D));
                            targetY = (short) (leader.velY + 45D * Math.sin(0.0D));
                        } else if (index == 2) {
                            targetX = (short) (leader.velX + 60D * Math.cos(1.5707963267948966D));
                            targetY = (short) (leader.velY + 60D * Math.sin(1.5707963267948966D));
                        }

                        break;

                    case 4:
                        if (index == 0) {
                            targetX = (short) (leader.velX + 45D * Math.cos(Math.PI));
                            targetY = (short) (leader.velY + 45D * Math.sin(Math.PI));
                        } else if (index == 1) {
                            targetX = (short) (leader.velX + 45D * Math.cos(0.0D));
                            targetY = (short) (leader.velY + 45D * Math.sin(0.0D));
                        } else if (index == 2) {
                            targetX = (short) (leader.velX + 60D * Math.cos(2.0943951023931953D));
                            targetY = (short) (leader.velY + 60D * Math.sin(2.0943951023931953D));
                        } else if (index == 3) {
                            targetX = (short) (leader.velX + 60D * Math.cos(1.0471975511965976D));
                            targetY = (short) (leader.velY + 60D * Math.sin(1.0471975511965976D));
                        }

                        break;
                }

                int deltaX = targetX - velX;
                int deltaY = targetY - velY;
                velX += deltaX > 0 ? (deltaX + 3) >> 2 : (deltaX - 3) >> 2;
                velY += deltaY > 0 ? (deltaY + 3) >> 2 : (deltaY - 3) >> 2;
                break;

            case 2:
                // The spacing is recomputed whenever the clone count changes. With 3 clones
                // sectorSize is 120, and clone 1 starts at 1 × 120 + 10 = 130 degrees.
                if (sectorSize == -1 || lastCloneCount != leader.cloneCount) {
                    sectorSize = 360 / leader.cloneCount;
                    lastCloneCount = leader.cloneCount;
                    orbitAngle = -1;
                }

                int orbitIndex = leader.indexOfClone(this);

                if (orbitAngle == -1) {
                    orbitAngle = orbitIndex * sectorSize + 10;
                } else {
                    // The angle then grows 10 degrees per call and wraps to 0 once past 360, with
                    // the follower circling at radius 50.
                    orbitAngle += 10;
                }

                if (orbitAngle > 360) {
                    orbitAngle = 0;
                }

                velX = (short) (leader.velX + 50D * Math.cos(orbitAngle * Math.PI / 180D));
                velY = (short) (leader.velY + 50D * Math.sin(orbitAngle * Math.PI / 180D));
                break;
        }

        TileBank.sprites[animId].advance(animId, frame, animState);

        // A cooldown of N fires every N + 2 calls: it falls from N down to -1 over N + 1 calls and
        // fires on the next one. New slots start at 0, so each one first fires on the second call.
        for (int slot = 0; slot < frameCooldowns.length; slot++) {
            if (frameCooldowns[slot] < 0) {
                // With no row chosen yet, the row is derived from frame and rank, and the cooldown
                // array is resized to fit it. The loop then continues over the new array.
                if (fireRow < 0) {
                    fireRow = (short) (frame * 3 + 15 + rank);
                    frameCooldowns = new short[AnimData.shotPatterns[fireRow].length];
                }

                // Column 0 of the entry is the sprite to spawn, and column 1 is the cooldown to
                // reload.
                short spriteId = AnimData.shotPatterns[fireRow][slot][0];
                Sprite.spawnSprites(this, spriteId, true);

                frameCooldowns[slot] = AnimData.shotPatterns[fireRow][slot][1];
            } else {
                frameCooldowns[slot]--;
            }
        }

        if (animState[1] == 0) {
            TileBank.sprites[animId].isFlagSet(frame, animState[0]);
        }
    }
}
