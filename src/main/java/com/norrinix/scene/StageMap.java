/*
 * Loads and draws a stage layout read from one resource stream: first a table of names with
 * reference lists, then layers of cell records. Each cell holds sprite part and frame choices,
 * bounds, a kind and an enabled flag. All drawing uses the sprite sheet in TileBank slot 1, and
 * animated cells share per-part frameState counters. load must run before the other methods, since
 * each of them reads cells or the sheet.
 */
package com.norrinix.scene;

import com.norrinix.engine.StringTable;
import com.norrinix.font.sprite.Sprite;
import com.norrinix.font.sprite.TileBank;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageMap {

    /**
     * One pair per sprite part: [0] is the current frame and [1] the tick within it. Every cell
     * that uses the same part shares the pair.
     */
    private static byte[][] frameState;
    public static Sprite spriteSheet;
    /**
     * Indexed [layer][cell][column]. Column 2 below zero stops drawCell, resetFrame and
     * drawCellFrame. Column 3 is the part, and column 4 is a fixed frame or -1 to animate. Columns
     * 9 to 12 are x, y, width and height, and column 14 is the kind. Columns 15 and 16 are the
     * hide test and the part used by drawObject. Column 18 is the enabled flag.
     */
    public static short[][][] cells;
    public static short[][] refs;
    public static final int[] actionIds = {0x14, 0x06, 0x24, 0x11, 0x03, 0x41, 0x21, 0x18, 0x0a, 0x28};
    public static String[] names;
    

    /**
     * The list starts with a short count. Each entry then has a short reference count, that many
     * shorts, and the name in readUTF form.
     */
    private static void loadNames(final DataInputStream stream) throws IOException {
        final short nameCount = stream.readShort();
        names = new String[nameCount];
        refs = new short[nameCount][];
        for (short i = 0; i < nameCount; i++) {
            final short refCount = stream.readShort();
            refs[i] = new short[refCount];
            for (short j = 0; j < refCount; j++) {
                refs[i][j] = stream.readShort();
            }
            names[i] = stream.readUTF();
        }
    }

    public static final void load(final String resName) {
        try {
            final DataInputStream s = new DataInputStream(StringTable.openStream(resName));
            loadNames(s);
            loadCells(s);
            TileBank.loadSprite((short) 1);
            spriteSheet = TileBank.sprites[1];
            // Allocated only on the first load, with its size taken from that sheet's part count.
            if (frameState == null) {
                frameState = new byte[spriteSheet.partCount][2];
            }
            s.close();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isEnabled(final int layer, final int cell) {
        return cells[layer][cell][18] == 1;
    }

    public static void drawImageAt(final Graphics g, final Image img, final short[] bounds) {
        g.drawImage(img, bounds[0], bounds[1], 0);
    }

    public static void drawObject(final Graphics g, final short layer, final int cell) {
        final short part = cells[layer][cell][16];
        final short frame = cells[layer][cell][4];
        if (cells[layer][cell][15] < 0) {
            return;
        }
        final short[] bounds = getBounds(layer, cell);
        final short left = bounds[0];
        // Sprites are drawn at the center of the bounds: x 10 with width 31 gives 10 + 15 = 25.
        final int centerX = left + (bounds[2] >> 1);
        final short top = bounds[1];
        final int centerY = top + (bounds[3] >> 1);
        // -1 animates from the part's shared counters; any other value draws that fixed frame.
        if (frame == -1) {
            spriteSheet.drawObject(g, part, frameState[part], centerX, centerY, false);
        } else {
            spriteSheet.drawFrame(g, part, frame, centerX, centerY, false);
        }
    }

    public static short getCenterY(final int layer, final int cell) {
        return (short) (cells[layer][cell][10] + (cells[layer][cell][12] >> 1));
    }

    public static void drawCell(final Graphics g, final short layer, final short cell) {
        if (cell == -1) {
            System.out.println("ui数据已经被逻辑删除");
            return;
        }
        if (cells[layer][cell][2] >= 0) {
            final short part = cells[layer][cell][3];
            final short frame = cells[layer][cell][4];
            if (cells[layer][cell][2] < 0) {
                return;
            }
            final short[] bounds = getBounds(layer, cell);
            final short left = bounds[0];
            final int centerX = left + (bounds[2] >> 1);
            final short top = bounds[1];
            final int centerY = top + (bounds[3] >> 1);
            if (frame == -1) {
                spriteSheet.drawObject(g, part, frameState[part], centerX, centerY, false);
            } else {
                spriteSheet.drawFrame(g, part, frame, centerX, centerY, false);
            }
        }
    }

    public static final void resetFrame(final int layer, final int cell) {
        if (cells[layer][cell][2] < 0) {
            return;
        }
        final short part = cells[layer][cell][3];
        frameState[part][0] = 0;
        frameState[part][1] = 0;
    }

    // Returns true once the cell's animation has reached its last frame
    public static boolean drawCellFrame(final Graphics g, final int layer, final int cell) {
        boolean finished = false;
        final short part = cells[layer][cell][3];
        final short frame = cells[layer][cell][4];
        if (cells[layer][cell][2] < 0) {
            return finished;
        }
        final short[] bounds = getBounds(layer, cell);
        final short left = bounds[0];
        final int centerX = left + (bounds[2] / 2);
        final short top = bounds[1];
        final int centerY = top + (bounds[3] / 2);
        // At the end the counters stop moving, so the cell holds its last frame and keeps
        // returning true. For example, 3 frames of 2 ticks each finish at {2, 1}, where neither 2
        // < 2 nor 1 < 1 holds.
        if (frame < 0) {
            spriteSheet.drawFrame(g, part, frameState[part][0], centerX, centerY, false);
            if (frameState[part][0] < spriteSheet.getFrameCount(part) - 1 || frameState[part][1] < spriteSheet.getDuration(part, frameState[part][0]) - 1) {
                spriteSheet.advance(spriteSheet.ownerId, part, frameState[part]);
            } else {
                finished = true;
            }
        } else {
            // A fixed frame counts as finished at once.
            spriteSheet.drawFrame(g, part, frame, centerX, centerY, false);
            finished = true;
        }
        return finished;
    }

    public static boolean drawCellOrDone(final Graphics g, final short layer, final short cell, final boolean b) {
        boolean done = true;
        if (cell == -1) {
            System.out.println("ui数据已经被逻辑删除");
            return true;
        }
        // Cells with a negative column 2 are not drawn and count as done.
        if (cells[layer][cell][2] >= 0 && !drawCellFrame(g, layer, cell)) {
            done = false;
        }
        return done;
    }

    public static short[] getBounds(final int layer, final int cell) {
        final short[] bounds = new short[4];
        // Returns a fresh copy of columns 9 to 12, so callers can change it without touching the
        // cell.
        if (cell >= cells[layer].length) {
            return null;
        }
        System.arraycopy(cells[layer][cell], 9, bounds, 0, 4);
        return bounds;
    }

    public static short getCenterX(final int layer, final int cell) {
        return (short) (cells[layer][cell][9] + (cells[layer][cell][11] >> 1));
    }

    public static short getKind(final int layer, final int cell) {
        return cells[layer][cell][14];
    }

    public static short getMarker() {
        return cells[8][18][11];
    }

    private static void loadCells(final DataInputStream stream) throws IOException {
        final short layerCount = stream.readShort();
        cells = new short[layerCount][][];
        for (short i = 0; i < layerCount; ++i) {
            final short cellCount = stream.readShort();
            cells[i] = new short[cellCount][];
            for (short j = 0; j < cellCount; ++j) {
                cells[i][j] = new short[19];
                // Only the first 18 columns come from the stream. Column 18 starts every cell
                // enabled.
                for (short k = 0; k < 18; ++k) {
                    cells[i][j][k] = stream.readShort();
                }
                cells[i][j][9] += 0;
                cells[i][j][10] += 0;
                cells[i][j][18] = 1;
            }
        }
        // Runs only after every layer is read, so the layers are built over complete data.
        GameScreen.initStageLayers(cells);
    }

    public static void setEnabled(final int layer, final int cell, final boolean enabled) {
        cells[layer][cell][18] = (short) (enabled ? 1 : 0);
    }
}
