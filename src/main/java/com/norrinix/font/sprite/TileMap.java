/*
 * Loads one map from the map file and draws it either tile by tile to the screen or through a
 * shared wrap-around cache image. load reads the map's grids and picks its tile-image and
 * animation tables by the map's own indices. It then compares the block slots those tables need
 * with the static layerFlags of slots already loaded, releasing and loading only the difference.
 * Each visible tile byte is resolved through tileImageOffsets and tileImageIds to a block slot, an
 * offset within it and a flip value. rebuildCache must run before paint, and markDirty forces a
 * full cache redraw.
 */
package com.norrinix.font.sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private static short cacheWidth;
    private static short cacheHeight;
    private static Image cacheImage;
    private static Graphics cacheGraphics;
    /**
     * Tile range last drawn into the cache; paint compares it with the new visible range so it
     * redraws only newly exposed strips.
     */
    private static int dirtyStartCol;
    private static int dirtyEndCol;
    private static int dirtyStartRow;
    private static int dirtyEndRow;
    private static boolean dirty;
    /**
     * Bitset of block slots currently loaded, kept across maps so each load changes only what
     * differs.
     */
    protected static long[] layerFlags;
    private static boolean cacheEnabled = false;
    private int endCol;
    private int endRow;
    /**
     * Visible span in tiles, set by rebuildCache and used by paint.
     */
    private byte colsPerCache;
    private byte rowsPerCache;
    public short width;
    public short height;
    public byte tileWidth;
    public byte tileHeight;
    public short pixelWidth;
    public short pixelHeight;
    public byte[] tileIndices;
    public byte[] tileFlags;
    public byte[] tileExtra;
    protected byte layerIndex;
    protected byte[] tileImageIds;
    protected byte[] tileImageOffsets;
    protected byte groupCount;
    protected short[] groupSizes;
    protected short[][] groupCells;
    protected byte animIndex;
    protected byte[] animFrames;
    protected byte[] animOffsets;
    protected byte animCount;
    protected short[] animIds;
    protected short[][] animCells;
    private int startCol;
    private int startRow;
    private int offsetX;
    private int offsetY;

    /**
     * Returns null when opening the file fails; a later read error is printed and a partly filled
     * map is returned. TileBank.load must have run so that blockSlotCount and blockSlots are
     * sized.
     */
    public static TileMap load(byte mapIndex) {
        TileMap map = null;
        try {
            DataInputStream stream = TileBank.openStream("/data/m.dat");
            map = new TileMap();
            if (layerFlags == null) {
                // Sized on the first load from the slot count: one long per 64 slots plus one.
                layerFlags = new long[TileBank.blockSlotCount / 64 + 1];
            }
            long[] usedBits = new long[layerFlags.length];
            long[] unloadBits = new long[layerFlags.length];
            long[] loadBits = new long[layerFlags.length];
            // This first offset table is read only to move past it; the next table locates each
            // map.
            int[] sectionOffsets = new int[stream.readByte() + 1];
            for (int i = 0; i < sectionOffsets.length; i++) {
                sectionOffsets[i] = stream.readInt();
            }
            byte subCount = stream.readByte();
            int[] subOffsets = new int[subCount + 1];
            for (int i = 0; i < subOffsets.length; i++) {
                subOffsets[i] = stream.readInt();
            }
            // Offsets are distances from the end of the table, so this lands on the map and the
            // later skip reaches the end of the last map, as long as each map's data fills exactly
            // its offset span.
            stream.skip(subOffsets[mapIndex]);
            map.width = stream.readShort();
            map.height = stream.readShort();
            map.tileWidth = stream.readByte();
            map.tileHeight = stream.readByte();
            map.pixelWidth = (short) (map.width * map.tileWidth);
            map.pixelHeight = (short) (map.height * map.tileHeight);
            map.layerIndex = stream.readByte();
            map.animIndex = stream.readByte();
            // Each of the three grids holds one byte per tile, row by row, indexed as
            // width*row+col.
            map.tileIndices = new byte[map.width * map.height];
            stream.read(map.tileIndices);
            map.tileFlags = new byte[map.width * map.height];
            stream.read(map.tileFlags);
            map.tileExtra = new byte[map.width * map.height];
            stream.read(map.tileExtra);
            stream.skip(subOffsets[subCount] - subOffsets[mapIndex + 1]);

            // Counts are read as unsigned bytes, 0 to 255, and the section is chosen by the map's
            // layerIndex.
            int itemCount = stream.readByte() & 255;
            int[] itemOffsets = new int[itemCount + 1];
            for (int i = 0; i < itemOffsets.length; i++) {
                itemOffsets[i] = stream.readInt();
            }
            stream.skip(itemOffsets[map.layerIndex]);

            map.groupCount = stream.readByte();
            map.groupSizes = new short[map.groupCount];
            map.groupCells = new short[map.groupCount][];
            for (int i = 0; i < map.groupCount; i++) {
                map.groupSizes[i] = stream.readShort();
                // Each group value marks a needed block slot; a value of 70 sets bit 6 of
                // usedBits[1].
                usedBits[map.groupSizes[i] / 64] |= 1L << map.groupSizes[i] % 64;
            }
            for (int i = 0; i < map.groupCount; i++) {
                short cellCount = stream.readShort();
                map.groupCells[i] = new short[cellCount];
                for (int j = 0; j < cellCount; j++) {
                    map.groupCells[i][j] = stream.readShort();
                }
            }

            // Byte pairs of block slot id and offset within the slot, so a count of 3 reads 6
            // bytes; drawCells indexes pair slot*2.
            map.tileImageIds = new byte[(stream.readByte() & 255) << 1];
            stream.read(map.tileImageIds);
            // Byte pairs of image slot and flip value, indexed by tile*2.
            map.tileImageOffsets = new byte[(stream.readByte() & 255) << 1];
            stream.read(map.tileImageOffsets);
            stream.skip(itemOffsets[itemCount] - itemOffsets[map.layerIndex + 1]);

            int animTableCount = stream.readByte() & 255;
            int[] animTable = new int[animTableCount + 1];
            for (int i = 0; i < animTable.length; i++) {
                animTable[i] = stream.readInt();
            }
            // The animation section is chosen by animIndex and read like the item section, and its
            // ids also mark needed slots.
            stream.skip(animTable[map.animIndex]);

            map.animCount = stream.readByte();
            map.animIds = new short[map.animCount];
            map.animCells = new short[map.animCount][];
            for (int i = 0; i < map.animCount; i++) {
                map.animIds[i] = stream.readShort();
                usedBits[map.animIds[i] / 64] |= 1L << map.animIds[i] % 64;
            }
            for (int i = 0; i < map.animCount; i++) {
                short cellCount = stream.readShort();
                map.animCells[i] = new short[cellCount];
                for (int j = 0; j < cellCount; j++) {
                    map.animCells[i][j] = stream.readShort();
                }
            }
            map.animFrames = new byte[(stream.readByte() & 255) << 1];
            stream.read(map.animFrames);
            map.animOffsets = new byte[(stream.readByte() & 255) << 1];
            stream.read(map.animOffsets);
            stream.skip(animTable[animTableCount] - animTable[map.animIndex + 1]);

            // Slot offsets let the loop below step over slots that need no loading.
            int[] blockOffsets = new int[TileBank.blockSlotCount + 1];
            for (int i = 0; i < blockOffsets.length; i++) {
                blockOffsets[i] = stream.readInt();
            }
            // Split the difference between loaded and needed blocks into blocks to drop and blocks to load.
            for (int i = 0; i < layerFlags.length; i++) {
                // Example: loaded 0110 and needed 0011 give unload 0100 and load 0001, and
                // layerFlags becomes 0011; slots both loaded and needed stay untouched.
                unloadBits[i] = (layerFlags[i] ^ usedBits[i]) & layerFlags[i];
                loadBits[i] = (layerFlags[i] ^ usedBits[i]) & usedBits[i];
                layerFlags[i] |= loadBits[i];
                layerFlags[i] &= ~unloadBits[i];
            }
            // All releases happen before any load; slot data is then read in ascending order
            // because the stream only moves forward.
            for (int i = 0; i < TileBank.blockSlotCount; i++) {
                if ((unloadBits[i / 64] & 1L << i % 64) != 0L) {
                    TileBank.blockSlots[i].release();
                }
            }
            for (int i = 0; i < TileBank.blockSlotCount; i++) {
                if ((loadBits[i / 64] & 1L << i % 64) != 0L) {
                    // Each slot either reads its data or skips exactly its span, keeping the
                    // stream aligned for the next slot.
                    TileBank.blockSlots[i] = Block.load(stream);
                } else {
                    stream.skip(blockOffsets[i + 1] - blockOffsets[i]);
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Draws the inclusive tile range, clamped to the map, into the cache image; positions wrap
     * modulo the cache size, so the cache acts as a ring.
     */
    private void drawCells(int fromCol, int fromRow, int toCol, int toRow) {
        if (fromCol < 0) {
            fromCol = 0;
        }
        if (fromRow < 0) {
            fromRow = 0;
        }
        if (toCol >= width) {
            toCol = width - 1;
        }
        if (toRow >= height) {
            toRow = height - 1;
        }
        // The start is row*16 modulo the cache height, then each step adds tileHeight and wraps;
        // with cacheHeight 832, 816 plus 16 wraps to 0.
        int py = (fromRow << 4) % cacheHeight;
        for (; fromRow <= toRow; fromRow++) {
            int px = (fromCol << 4) % cacheWidth;
            for (int col = fromCol; col <= toCol; col++) {
                // A byte of -1 stays -1 and is skipped as empty; any other byte is masked to
                // 0..255, so -2 becomes tile 254.
                int tile = tileIndices[width * fromRow + col];
                if (tile != -1) {
                    tile &= 255;
                }
                if (tile >= 0) {
                    int imageSlot = tileImageOffsets[tile << 1] & 255;
                    byte flip = tileImageOffsets[(tile << 1) + 1];
                    int imagePos = imageSlot << 1;
                    byte imageId = tileImageIds[imagePos];
                    int imageOffset = tileImageIds[imagePos + 1] & 255;
                    TileBank.blockSlots[imageId].draw(cacheGraphics, imageOffset, px, py, flip);
                }
                px = this.tileWidth + px;
                if (px >= cacheWidth) {
                    px -= cacheWidth;
                }
            }
            py = tileHeight + py;
            if (py >= cacheHeight) {
                py -= cacheHeight;
            }
        }
    }

    /**
     * Shows the clipW x clipH cache region at (srcX, srcY) on screen at (dstX, dstY). The
     * clip is reset to the full 480x800 screen afterwards.
     */
    private static void drawClipped(Graphics graphics, int srcX, int srcY, int clipW, int clipH, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, clipW, clipH);
        graphics.drawImage(cacheImage, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 480, 800);
    }

    /**
     * Makes the next cached paint redraw the whole visible range.
     */
    public static void markDirty() {
        dirty = true;
    }

    /**
     * Drops the cache image and its Graphics; cacheWidth and cacheHeight keep their values.
     */
    public static void releaseCache() {
        cacheGraphics = null;
        cacheImage = null;
    }

    public final void rebuildCache() {
        // Tiles needed to cover the screen plus one, computed on a 16-pixel grid: tileWidth 16
        // gives (495>>4)+1 = 31 columns, and tileHeight 16 gives 51 rows.
        colsPerCache = (byte) (((this.tileWidth + 480 - 1) >> 4) + 1);
        rowsPerCache = (byte) (((tileHeight + 800 - 1) >> 4) + 1);
        if (cacheEnabled) {
            dirty = true;
            short newWidth;
            // The cache width is the map width when the map is narrower than the screen, 480 plus
            // one tile when tiles divide 480 (496 for 16-pixel tiles), otherwise 32 tiles. The
            // height follows the same rule with two spare rows (832) or 52 tiles.
            if (480 > this.pixelWidth) {
                newWidth = this.pixelWidth;
            } else if (480 % this.tileWidth == 0) {
                newWidth = (short) (this.tileWidth + 480);
            } else {
                newWidth = (short) (this.tileWidth * 32);
            }
            short newHeight;
            if (800 > this.pixelHeight) {
                newHeight = this.pixelHeight;
            } else if (800 % tileHeight == 0) {
                newHeight = (short) (tileHeight * 2 + 800);
            } else {
                newHeight = (short) (tileHeight * 52);
            }
            // The image is recreated only when its size changes; all-zero ARGB pixels with alpha
            // enabled make it start fully transparent.
            if (newWidth != cacheWidth || newHeight != cacheHeight) {
                cacheWidth = newWidth;
                cacheHeight = newHeight;
                cacheImage = null;
                int[] pixels = new int[cacheWidth * cacheHeight];
                for (int i = pixels.length - 1; i >= 0; i--) {
                    pixels[i] = 0;
                }
                cacheGraphics = (cacheImage = Image.createRGBImage(pixels, cacheWidth, cacheHeight, true)).getGraphics();
            }
        }
    }

    /**
     * Needs rebuildCache first; pixelX and pixelY are the map pixel shown at the screen's top-left
     * corner.
     */
    public final void paint(Graphics graphics, int pixelX, int pixelY) {
        this.startRow = pixelY >> 4;
        this.startCol = pixelX >> 4;
        endRow = this.startRow + rowsPerCache;
        endCol = this.startCol + colsPerCache;
        // Example: pixelX 37 with 16-pixel tiles gives startCol 2 and offsetX -5, so column 2 is
        // drawn at x -5 and column 3 at x 11.
        this.offsetY = -(pixelY % this.tileHeight);
        offsetX = -(pixelX % this.tileWidth);
        if (!cacheEnabled) {
            int rowFrom = this.startRow;
            int rowTo = endRow;
            int colFrom = this.startCol;
            int colTo = endCol;
            // Rows above the map are skipped, and the first row past the bottom ends the paint
            // because all later rows lie further down; columns past the right edge end the row.
            for (int row = rowFrom; row < rowTo; row++) {
                if (row >= 0) {
                    if (row < height) {
                        int rowOffset = row * width;
                        for (int col = colFrom; col < colTo; col++) {
                            if (col >= 0) {
                                if (col >= width) {
                                    break;
                                }
                                int tile = tileIndices[rowOffset + col];
                                if (tile != -1) {
                                    tile &= 255;
                                }
                                int colIdx = col - colFrom;
                                int drawX = (colIdx << 4) + offsetX;
                                int drawY = ((row - rowFrom) << 4) + this.offsetY;
                                if (tile >= 0) {
                                    int imageSlot = tileImageOffsets[tile << 1] & 255;
                                    byte flip = tileImageOffsets[(tile << 1) + 1];
                                    int imagePos = imageSlot << 1;
                                    byte imageId = tileImageIds[imagePos];
                                    int imageOffset = tileImageIds[imagePos + 1] & 255;
                                    TileBank.blockSlots[imageId].draw(graphics, imageOffset, drawX, drawY, flip);
                                }
                            }
                        }
                        continue;
                    }
                    return;
                }
            }
            return;
        }
        boolean wasDirty = dirty;
        if (cacheEnabled) {
            int colStart = pixelX >> 4;
            int endPixelX = this.tileWidth + 480 - 1;
            int colEnd = (endPixelX >> 4) + colStart;
            int rowStart = pixelY >> 4;
            int rowEnd = rowStart + 50 + 1;
            // When dirty, the whole visible range is redrawn and recorded; otherwise only the
            // strips newly exposed by scrolling are drawn.
            if (wasDirty) {
                drawCells(colStart, rowStart, colEnd, rowEnd);
                dirtyStartCol = colStart;
                dirtyStartRow = rowStart;
                dirtyEndCol = colEnd;
                dirtyEndRow = rowEnd;
            } else {
                if (dirtyStartCol != colStart || dirtyEndCol != colEnd) {
                    int newStart;
                    int newEnd;
                    // Example: recorded columns 10..40 and new 12..42 draw only 41..42; scrolling
                    // left to 8..38 draws 8..9.
                    if (dirtyStartCol < colStart) {
                        newStart = dirtyEndCol + 1;
                        newEnd = colEnd;
                    } else {
                        newEnd = dirtyStartCol - 1;
                        newStart = colStart;
                    }
                    drawCells(newStart, rowStart, newEnd, rowEnd);
                    dirtyStartCol = colStart;
                    dirtyEndCol = colEnd;
                }
                if (dirtyStartRow != rowStart || dirtyEndRow != rowEnd) {
                    int newStart;
                    int newEnd;
                    if (dirtyStartRow < rowStart) {
                        newStart = dirtyEndRow + 1;
                        newEnd = rowEnd;
                    } else {
                        newEnd = dirtyStartRow - 1;
                        newStart = rowStart;
                    }
                    // Row strips span the new column range, which was already recorded above.
                    drawCells(colStart, newStart, colEnd, newEnd);
                    dirtyStartRow = rowStart;
                    dirtyEndRow = rowEnd;
                }
            }
        }
        // The cache wraps around, so the visible area may need up to four blits.
        int srcX = pixelX % cacheWidth;
        int srcY = pixelY % cacheHeight;
        // Example: cacheWidth 496 and pixelX 100 give srcX 100 and srcEndX 84, so the view wraps:
        // 396 columns come from cache x 100 and the last 84 from cache x 0, placed at screen x
        // 396.
        int srcEndX = (pixelX + 480) % cacheWidth;
        int srcEndY = (pixelY + 800) % cacheHeight;
        // srcEndX > srcX means no horizontal wrap and srcEndY > srcY means no vertical wrap; each
        // axis that wraps splits its blit in two.
        if (srcEndX > srcX) {
            if (srcEndY > srcY) {
                drawClipped(graphics, srcX, srcY, 480, 800, 0, 0);
            } else {
                drawClipped(graphics, srcX, srcY, 480, 800 - srcEndY, 0, 0);
                drawClipped(graphics, srcX, 0, 480, srcEndY, 0, 800 - srcEndY);
            }
        } else if (srcEndY > srcY) {
            drawClipped(graphics, srcX, srcY, 480 - srcEndX, 800, 0, 0);
            drawClipped(graphics, 0, srcY, srcEndX, 800, 480 - srcEndX, 0);
        } else {
            drawClipped(graphics, srcX, srcY, 480 - srcEndX, 800 - srcEndY, 0, 0);
            drawClipped(graphics, srcX, 0, 480 - srcEndX, srcEndY, 0, 800 - srcEndY);
            drawClipped(graphics, 0, srcY, srcEndX, 800 - srcEndY, 480 - srcEndX, 0);
            drawClipped(graphics, 0, 0, srcEndX, srcEndY, 480 - srcEndX, 800 - srcEndY);
        }
    }

    /**
     * Frees the per-map tile and table arrays while the dimensions and static cache stay;
     * System.gc only requests a collection.
     */
    public final void releaseData() {
        tileIndices = null;
        tileFlags = null;
        tileExtra = null;
        tileImageIds = null;
        tileImageOffsets = null;
        groupSizes = null;
        groupCells = null;
        animFrames = null;
        animOffsets = null;
        animIds = null;
        animCells = null;
        System.gc();
    }
}
