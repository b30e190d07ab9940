/*
 * Fires an owner's shots from AnimData.shotPatterns on per-row timers, switching between firing
 * state 0 and a short pause in state 1. create sizes the timers and counters from the pattern
 * kind, and update then runs once per tick. release drops the owner and arrays, after which update
 * can no longer run, since both states read them.
 */
package com.norrinix.sprite;

import com.norrinix.tables.AnimData;
import com.norrinix.data.GameCanvas;
import com.norrinix.scene.GameScreen;

public final class Spawner {

    private byte[] inputFlags;
    public byte stepCount;
    public byte state;
    public byte phase;
    /**
     * One row per state. setState reads column phase as the new delay, so state 1 with phase 0
     * gives 3.
     */
    private static final short[][] patterns;
    public short baseDelay;
    public short kind;
    public short delay;
    private Actor owner;
    public short[] timers;
    public short[] counters;

    /**
     * One timer and one counter per row of shotPatterns[kind]. baseDelay comes from row 0, column
     * 3.
     */
    public static final Spawner create(short kind, Actor owner) {
        Spawner spawner = new Spawner();
        spawner.owner = owner;
        spawner.timers = new short[AnimData.shotPatterns[kind].length];
        spawner.counters = new short[AnimData.shotPatterns[kind].length];
        spawner.baseDelay = AnimData.shotPatterns[kind][0][3];
        spawner.kind = kind;
        spawner.inputFlags = new byte[2];
        return spawner;
    }

    private final void setState(byte newState) {
        state = newState;
        // state must be 0 or 1 and phase 0 to 8 to stay inside patterns.
        delay = patterns[state][phase];
        inputFlags[0] = 0;
        inputFlags[1] = 0;
    }

    public final void update() {
        switch (state) {
            default:
                break;
            case 0:
                // Rows are checked from last to first. Entering state 1 does not stop the loop, so
                // several rows can fire in the same call.
                for (int index = timers.length - 1; index >= 0; index--) {
                    if (timers[index] <= 0) {
                        short spriteId;
                        // In rage, a focusIndex of 4, 5 or 6 on page 1 picks table 12, 13 or 14,
                        // and any other focus spawns nothing. Outside rage, gameState 11 shifts
                        // the table to kind + 3.
                        if (GameCanvas.rageActive) {

                            if (GameScreen.pages[1].focusIndex == 4) {
                                spriteId = AnimData.shotPatterns[12][index][0];
                                Sprite.spawnSprites(owner, spriteId, true);
                            }
                            if (GameScreen.pages[1].focusIndex == 5) {
                                spriteId = AnimData.shotPatterns[13][index][0];
                                Sprite.spawnSprites(owner, spriteId, true);
                            }
                            if (GameScreen.pages[1].focusIndex == 6) {
                                spriteId = AnimData.shotPatterns[14][index][0];
                                Sprite.spawnSprites(owner, spriteId, true);
                            }
                        } else {
                            spriteId = GameCanvas.gameState == 11
                                    ? AnimData.shotPatterns[kind + 3][index][0]
                                    : AnimData.shotPatterns[kind][index][0];
                            Sprite.spawnSprites(owner, spriteId, true);
                        }
                        // Timer and counter always reload from the kind's own table, whichever
                        // table supplied the sprite.
                        timers[index] = AnimData.shotPatterns[kind][index][1];
                        counters[index] = AnimData.shotPatterns[kind][index][2];
                        setState((byte) 1);
                        stepCount = 0;
                    } else {
                        timers[index]--;
                    }
                }

                break;
            case 1:
                // inputFlags are only ever zeroed in this class, so state 1 lasts two calls. The
                // first call sees stepCount 0 and counts it up; the second returns to state 0.
                if (stepCount++ > 0 && inputFlags[1] == 0 && inputFlags[0] == 0) {
                    setState((byte) 0);
                }
                break;
        }
    }

    public final void release() {
        owner = null;
        timers = null;
        inputFlags = null;
    }

    static {
        short[][] rows = new short[2][];
        rows[0] = new short[]{0, 0, 0, 1, 2, 1, 2, 1, 2};
        rows[1] = new short[]{3, 3, 3, 4, 5, 4, 5, 4, 5};
        patterns = rows;
    }
}
