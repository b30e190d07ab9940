/*
 * Loads one image with a packed table of rectangles and draws any rectangle by its index through
 * RegionDrawer. load must run first: it fills image and parts from one stream record, and every
 * later call reads parts at index part * 4, so a part index past the loaded count throws. release
 * drops both references, after which drawing fails. syncTo lets a block with an empty table share
 * another block's table, so both then index the same array.
 */
package com.norrinix.font.sprite;

import com.norrinix.engine.GraphicsUtil;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image and the rectangular parts cut from it. Sprites draw their pieces from blocks, and tile
 * maps draw their tiles from block slots.
 */
public final class Block {
    private Image image;
    /**
     * Four shorts per part: x, y, width and height in the image.
     */
    private short[] parts;

    private Block() {

    }

    /**
     * The record is a UTF image name, a short part count and four shorts per part.
     */
    public static final Block load(DataInputStream dis) throws Exception {
        Block block = new Block();
        block.image = GraphicsUtil.loadImage(dis.readUTF());
        // The part count is shifted left by 2, that is multiplied by four, so 5 parts make a
        // 20-short array.
        block.parts = new short[dis.readShort() << 2];
        for (int i = 0; i < block.parts.length; i++) {
            block.parts[i] = dis.readShort();
        }
        return block;
    }

    /**
     * The block must not be drawn afterwards.
     */
    public final void release() {
        image = null;
        parts = null;
    }

    /**
     * Tile maps pass the part as an offset and the flip as a transform code.
     */
    public final void draw(Graphics g, int offset, int x, int y, byte flip) {
        drawPart(g, offset, x, y, flip);
    }

    /**
     * Draws the part with its top-left corner at (x, y). transform is a code 0-7 for
     * RegionDrawer.
     */
    public final void drawPart(Graphics g, int part, int x, int y, int transform) {
        // Part 3 starts at p = 12, so its x, y, width and height sit at indices 12 to 15.
        int p = part << 2;
        RegionDrawer.drawRegion(g, image, parts[p], parts[p + 1], parts[p + 2], parts[p + 3], x, y, transform);
    }

    public final int getWidth(int part) {
        return parts[(part << 2) + 2];
    }

    public final int getHeight(int part) {
        return parts[(part << 2) + 3];
    }

    /**
     * Makes this block stand in for base, as a sprite's alternative block does. A block stored
     * without parts of its own takes those of base, so only its image differs. variant is the low
     * byte of the sprite's frame scale; a plain image has nothing to change with it.
     */
    public final void syncTo(Block base, int variant) {
        // A block with parts of its own keeps them, and base is only read here, never changed.
        if (parts.length == 0) {
            parts = base.parts;
        }
    }
}
