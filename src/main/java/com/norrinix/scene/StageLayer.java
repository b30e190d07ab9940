/*
 * Draws one layer of StageMap cells and tracks in done whether the layer's animation has finished.
 * reset rewinds the layer's frame counters and clears done. After that, one draw method is called
 * per frame, and each call recomputes done from the cells' results. The focused cell goes through
 * StageMap.drawObject; the others go through drawCell or drawCellOrDone.
 */
package com.norrinix.scene;

import javax.microedition.lcdui.Graphics;

public final class StageLayer {

    private static final int[] masks = {1, 2, 4, 8, 20608, 8192};
    public boolean done;
    public byte focusIndex;
    public byte frames[];
    public byte kind;
    public byte layerIndex;
    public byte phase;
    public byte step;

    public StageLayer(short index) {
        step = 0;
        phase = 0;
        layerIndex = (byte) index;
        // frames comes from GameScreen.frameTable at the same index, so the index must lie inside
        // that table too.
        frames = GameScreen.frameTable[index];
    }

    // Reset animation frames for all sprites in this layer
    public final void reset() {
        done = false;
        short index = 0;
        while (index < StageMap.cells[layerIndex].length) {
            StageMap.resetFrame(layerIndex, index);
            index++;
        }

    }

    // Draw all sprites without advancing animation
    public final void drawAll(Graphics g) {
        short si = 0;
        while (si < StageMap.cells[layerIndex].length) {
            if (StageMap.isEnabled(layerIndex, si)) {
                if (si == focusIndex) {
                    StageMap.drawObject(g, layerIndex, focusIndex);
                } else {
                    StageMap.drawCell(g, layerIndex, si);
                }
            }
            si++;
        }

    }

    // Advance animation frames; layer marks done when the animation of cell 1 completes
    public final void drawActive(Graphics g) {
        boolean animDone = true;
        short si = 0;
        do {
            if (si >= StageMap.cells[layerIndex].length)
                break;
            if (StageMap.isEnabled(layerIndex, si)) {
                // Before done, every enabled cell animates but only cell 1's result counts, so a
                // missing or disabled cell 1 makes the layer done after one call. After done, cell
                // 1 keeps going through drawCellOrDone, which holds its last frame, and the other
                // cells are drawn still.
                if (!done) {
                    if (si == 1)
                        animDone &= StageMap.drawCellOrDone(g, layerIndex, si, false);
                    else
                        StageMap.drawCellOrDone(g, layerIndex, si, false);
                } else if (si == 1)
                    StageMap.drawCellOrDone(g, layerIndex, si, false);
                else if (si == focusIndex)
                    StageMap.drawObject(g, layerIndex, focusIndex);
                else
                    StageMap.drawCell(g, layerIndex, si);
            }
            si++;
        } while (true);
        done = animDone;
    }

    // Advance animation frames; layer marks done when all animations complete
    public final void drawFinish(Graphics g) {
        boolean animDone = true;
        short si = 0;
        do {
            if (si >= StageMap.cells[layerIndex].length)
                break;
            if (StageMap.isEnabled(layerIndex, si)) {
                // Before done, every enabled cell must report its last frame. Afterwards the
                // non-focus cells still go through drawCellOrDone, which holds each on its last
                // frame.
                if (!done) {
                    animDone &= StageMap.drawCellOrDone(g, layerIndex, si, false);
                } else if (si == focusIndex)
                    StageMap.drawObject(g, layerIndex, focusIndex);
                else
                    StageMap.drawCellOrDone(g, layerIndex, si, true);
            }
            si++;
        } while (true);
        done = animDone;
    }
}
