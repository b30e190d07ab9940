/*
 * Holds static sprite and block caches plus the tables read from the data files, and fills the
 * caches on demand from forward-only streams. load reads the table file, whose counts size the
 * sprites, blocks and blockSlots arrays that the other methods and TileMap index. The sprite file
 * is read as a header, sprite data, a block offset table and then block data. readHeader must run
 * before readBlockOffsets, and the loaders skip by differences of offsets, so indices are visited
 * in ascending order. unloadUnused frees blocks that no remaining sprite marks.
 */
package com.norrinix.font.sprite;

import com.norrinix.tables.AnimData;
import com.norrinix.engine.GraphicsUtil;
import com.norrinix.engine.StringTable;

import java.io.DataInputStream;

public final class TileBank {
    public static Sprite[] sprites;
    public static Block[] blocks;
    public static Block[] blockSlots;
    public static byte layerCount;
    public static int[] layerOffsets;
    public static short[][] layerTiles;
    public static short spriteCount;
    public static short blockSlotCount;
    public static short blockCount;
    public static short entryCount;
    public static short[] entryIds;
    public static short[] entryParams;
    public static byte[] entryFlagsA;
    public static byte[] entryFlagsB;
    public static byte[] entryFlagsC;
    /**
     * Sprite start offsets with one extra closing entry, so sprite i spans spriteOffsets[i] to
     * spriteOffsets[i+1].
     */
    private static int[] spriteOffsets;
    private static int[] blockOffsets;
    public static short faceSpriteId = -1;
    public static short planeSpriteId = -1;
    public static short iconSpriteId = -1;
    public static short stepY = -1;
    /**
     * Byte length of the sprite-file header, counted on the first readHeader call; zero means not
     * yet read.
     */
    private static short headerSize = 0;
    private static short blockDataSize = 0;

    public static final DataInputStream openStream(String path) throws Exception {
        return new DataInputStream(StringTable.openStream(path));
    }

    public static void load() {
        try {
            int entryIndex = 0;
            DataInputStream stream = openStream("/data/e.dat");
            // The offset table has one more entry than there are layers, the last one closing the
            // final layer.
            layerOffsets = new int[(layerCount = stream.readByte()) + 1];
            for (int offsetIndex = 0; offsetIndex < layerOffsets.length; offsetIndex++) {
                layerOffsets[offsetIndex] = stream.readInt();
            }
            faceSpriteId = stream.readShort();
            planeSpriteId = stream.readShort();
            iconSpriteId = stream.readShort();
            stepY = stream.readShort();
            // These three counts fix the sizes of the cache arrays, so nothing may index sprites,
            // blocks or blockSlots before load has run.
            sprites = new Sprite[spriteCount = stream.readShort()];
            blockSlots = new Block[blockSlotCount = stream.readShort()];
            blocks = new Block[blockCount = stream.readShort()];
            layerTiles = new short[layerCount][];
            for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
                layerTiles[layerIndex] = new short[stream.readShort()];
                for (int tileIndex = 0; tileIndex < layerTiles[layerIndex].length; tileIndex++) {
                    layerTiles[layerIndex][tileIndex] = stream.readShort();
                }
            }
            entryIds = new short[entryCount = stream.readByte()];
            entryParams = new short[entryCount];
            entryFlagsA = new byte[entryCount];
            entryFlagsB = new byte[entryCount];
            entryFlagsC = new byte[entryCount];
            // Each entry is seven bytes: id and param shorts, then three flag bytes, all stored at
            // the same index of the parallel arrays.
            while (entryIndex < entryCount) {
                entryIds[entryIndex] = stream.readShort();
                entryParams[entryIndex] = stream.readShort();
                entryFlagsA[entryIndex] = stream.readByte();
                entryFlagsB[entryIndex] = stream.readByte();
                entryFlagsC[entryIndex] = stream.readByte();
                entryIndex++;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnimData.load();
    }

    public static final void readHeader(DataInputStream stream) throws Exception {
        if (headerSize != 0) {
            stream.skip(headerSize);
        } else {
            // Example: a sprite count of 10 reads 2+2+11*4 bytes, so headerSize ends at 48 and
            // later calls skip 48 bytes.
            short count = stream.readShort();
            spriteOffsets = new int[count + 1];
            headerSize += 2;
            // blockOffsets is only sized here; readBlockOffsets fills it once the stream reaches
            // the block offset table.
            blockOffsets = new int[stream.readShort() + 1];
            headerSize += 2;
            spriteOffsets = new int[count + 1];
            for (int i = 0; i < spriteOffsets.length; i++) {
                spriteOffsets[i] = stream.readInt();
                headerSize += 4;
            }
        }
    }

    /**
     * Expects the stream at the first block's data and blockOffsets filled; it loads, in ascending
     * order, each block that is unloaded and set in usedBits, and leaves the stream right after
     * the last one loaded.
     */
    public static void loadBlocks(DataInputStream stream, long[] usedBits) throws Exception {
        int prevIndex = -1;
        int blockIndex = -1;
        while (true) {
            blockIndex++;
            blockIndex = (short) blockIndex;
            if (blockIndex >= blockCount) {
                return;
            }
            if (blocks[blockIndex] == null && (usedBits[blockIndex / 64] & 1L << blockIndex % 64) != 0L) {
                // blockOffsets[prevIndex+1] is where the previous block read ends. E.g. after
                // block 3, reaching block 7 skips blockOffsets[7]-blockOffsets[4].
                stream.skip(blockOffsets[blockIndex] - blockOffsets[++prevIndex]);
                blocks[blockIndex] = Block.load(stream);
                prevIndex = blockIndex;
            }
        }
    }

    /**
     * Works like loadBlocks for sprites, but passes loadBits to markUsed for each newly loaded
     * sprite and ends by skipping to the end of the sprite section.
     */
    public static void loadSprites(DataInputStream stream, long[] usedBits, long[] loadBits) throws Exception {
        int prevIndex = -1;
        int spriteIndex = -1;
        while (true) {
            spriteIndex++;
            spriteIndex = (short) spriteIndex;
            if (spriteIndex >= spriteCount) {
                // prevIndex+1 is the sprite after the last one loaded, so this jumps to the
                // section end; if nothing was loaded it skips the whole section from
                // spriteOffsets[0].
                stream.skip(spriteOffsets[spriteCount] - spriteOffsets[++prevIndex]);
                return;
            }
            if (sprites[spriteIndex] == null && (usedBits[spriteIndex / 64] & 1L << spriteIndex % 64) != 0L) {
                stream.skip(spriteOffsets[spriteIndex] - spriteOffsets[++prevIndex]);
                sprites[spriteIndex] = Sprite.load(stream, (short) spriteIndex);
                sprites[spriteIndex].markUsed(loadBits);
                prevIndex = spriteIndex;
            }
        }
    }

    public static void loadSprite(short spriteId) {
        if (spriteId >= 0 && sprites[spriteId] == null) {
            try {
                DataInputStream stream = openStream("/data/b.dat");
                readHeader(stream);
                // Subtracting spriteOffsets[0] turns the offset into a distance from the start of
                // the sprite data, where readHeader leaves the stream.
                stream.skip(spriteOffsets[spriteId] - spriteOffsets[0]);
                sprites[spriteId] = Sprite.load(stream, spriteId);
                // Passes the remaining sprites so the stream sits at the block offset table.
                stream.skip(spriteOffsets[spriteCount] - spriteOffsets[spriteId + 1]);
                // Sorting a copy keeps the sprite's own objectIds order while giving ascending
                // block ids, which the forward-only skips need; a repeated id finds its block
                // already loaded and is passed over.
                short[] ids = new short[sprites[spriteId].objectIds.length];
                System.arraycopy(sprites[spriteId].objectIds, 0, ids, 0, ids.length);
                GraphicsUtil.sort(ids);
                readBlockOffsets(stream);
                int prevIndex = -1;
                for (int i = 0; i < ids.length; i++, i = (byte) i) {
                    if (blocks[ids[i]] == null) {
                        stream.skip(blockOffsets[ids[i]] - blockOffsets[++prevIndex]);
                        blocks[prevIndex = ids[i]] = Block.load(stream);
                    }
                }
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when every bit of flag is set: for flag 6, a value of 4 gives false and 7 gives
     * true.
     */
    public static final boolean hasFlag(int entryIndex, int flag) {
        return (entryFlagsB[entryIndex] & flag) == flag;
    }

    /**
     * Acts only when sprite 0 is loaded: it frees that sprite, builds a block-use bitset from the
     * sprites still loaded, then releases each block that none of them marked.
     */
    public static final void unloadUnused() {
        int index = 0;
        if (sprites[0] != null) {
            sprites[0].release();
            sprites[0] = null;
            // One long per 64 blocks plus one, so 130 blocks use 3 longs.
            long[] usedBits = new long[blockCount / 64 + 1];
            for (int i = 0; i < usedBits.length; i++, i = (byte) i) {
                usedBits[i] = 0L;
            }
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null) {
                    sprites[i].markUsed(usedBits);
                }
            }
            while (index < blockCount) {
                if (blocks[index] != null && (usedBits[index / 64] & 1L << index % 64) == 0L) {
                    blocks[index].release();
                    blocks[index] = null;
                }
                index++;
            }
        }
    }

    /**
     * Needs readHeader first, which sizes blockOffsets; the first call reads the table and counts
     * its bytes, and later calls skip it.
     */
    public static final void readBlockOffsets(DataInputStream stream) throws Exception {
        if (blockDataSize != 0) {
            stream.skip(blockDataSize);
        } else {
            for (int i = 0; i < blockOffsets.length; i++) {
                blockOffsets[i] = stream.readInt();
                blockDataSize += 4;
            }
        }
    }
}
