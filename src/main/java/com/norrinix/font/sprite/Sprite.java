/*
 * Holds one animated sprite definition read from a stream and draws its frames from parts of
 * shared tile blocks. An action's frames sit as pairs of shorts in frameData from
 * frameOffsets[action]. The first short of a pair gives a piece index and a tick duration; the
 * second gives flags, layer and blend mode. Each piece lists bit-packed references naming an
 * object, part, offset and transform. Blocks are resolved through currentIds, so drawAnimated's
 * selections carry into later draws. Callers keep animation state in a two-byte frame/tick array
 * that advance moves on and isLastFrame tests.
 */
package com.norrinix.font.sprite;

import com.norrinix.engine.ErrorLog;
import com.norrinix.engine.SoundManager;
import com.norrinix.engine.StringTable;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
	
	/**
	 * Replaces transform codes 0 to 4 when mirroring: 0→4, 1→6, 2→5, 3→7, 4→0.
	 */
	private static final byte[] typeMap = new byte[] { 4, 6, 5, 7, 0, 2 };
	
    public short ownerId;
    public short objectCount;
    public short[] objectIds;
    /**
     * Block id drawn for each object; it starts as objectIds and is switched by drawAnimated,
     * persisting across calls.
     */
    private short[] currentIds;
    private short[] cachedIds;
    private short[][] partLists;
    private short[][] childLists;
    private short packedCount;
    private int[] packedRefs;
    private short pieceCount;
    private byte[] pieceData;
    private byte[] pieceSizes;
    private short[] pieceOffsets;
    private short pieceRefCount;
    private int[] pieceRefs;
    public short partCount;
    private byte[] partIndex;
    public byte[] frameCounts;
    /**
     * Start of each action's frames in frameData, counted in shorts, so frame i sits at
     * frameOffsets[action] + 2i.
     */
    public short[] frameOffsets;
    private short gridCount;
    /**
     * First short of a pair: bits 0-9 are a piece index and bits 10-14 a duration. Second short:
     * layer in bits 0-3, blend mode in bits 12-15.
     */
    public short[]  frameData;
    private short rectCount;
    private short offsetCount;
    private short[] rects;
    private short[] offsets;
    private short frameInfoCount;
    private byte[] frameInfo;
    
    private Sprite() {
    	
    }
    
    /**
     * Sections are read in a fixed order, each after its count, so the stream must match exactly.
     * Offset tables have one entry more than their count; rects and offsets take four shorts per
     * record, and frameInfo five bytes.
     */
    public static final Sprite load(DataInputStream dis, short id) throws Exception {
    	Sprite sprite = new Sprite();
    	sprite.ownerId = id;
    	sprite.objectCount = dis.readShort();
    	sprite.objectIds = new short[sprite.objectCount];
    	sprite.currentIds = new short[sprite.objectCount];
    	sprite.partLists = new short[sprite.objectCount][];
    	sprite.childLists = new short[sprite.objectCount][];
    	for (int i = 0; i < sprite.objectCount; i++) {
    		sprite.objectIds[i] = dis.readShort();
    		sprite.currentIds[i] = sprite.objectIds[i];
    	}
    	for (int i = 0; i < sprite.objectCount; i++) {
    		short partListCount = dis.readShort();
    		sprite.partLists[i] = new short[partListCount];
    		for (int j = 0; j < partListCount; j++) {
    			sprite.partLists[i][j] = dis.readShort();
    		}
    	}
    	for (int i = 0; i < sprite.objectCount; i++) {
    		byte childListCount = dis.readByte();
    		sprite.childLists[i] = new short[childListCount];
    		for (int j = 0; j < childListCount; j++) {
    			System.out.println("object is:" + sprite.toString());
    			sprite.childLists[i][j] = dis.readShort();
    		}
    	}
    	sprite.packedCount = dis.readShort();
    	sprite.packedRefs = new int[sprite.packedCount];
    	for (int i = 0; i < sprite.packedCount; ++i) {
    		sprite.packedRefs[i] = dis.readInt();
    	}
    	sprite.pieceCount = dis.readShort();
    	sprite.pieceData = new byte[sprite.pieceCount << 1];
    	StringTable.readFully(dis, sprite.pieceData);
    	sprite.pieceSizes = new byte[sprite.pieceCount];
    	StringTable.readFully(dis, sprite.pieceSizes);
    	sprite.pieceOffsets = new short[sprite.pieceCount + 1];
    	for (int i = 0; i < sprite.pieceOffsets.length; ++i) {
    		sprite.pieceOffsets[i] = dis.readShort();
    	}
    	sprite.pieceRefCount = dis.readShort();
    	sprite.pieceRefs = new int[sprite.pieceRefCount];
    	for (int i = 0; i < sprite.pieceRefCount; ++i) {
    		sprite.pieceRefs[i] = dis.readInt();
    	}
    	sprite.partCount = dis.readShort();
    	sprite.partIndex = new byte[sprite.partCount];
    	StringTable.readFully(dis, sprite.partIndex);
    	sprite.frameCounts = new byte[sprite.partCount];
    	StringTable.readFully(dis, sprite.frameCounts);
    	sprite.frameOffsets = new short[sprite.partCount + 1];
    	for (int i = 0; i < sprite.frameOffsets.length; ++i) {
    		sprite.frameOffsets[i] = dis.readShort();
    	}
    	sprite.gridCount = dis.readShort();
    	sprite.frameData = new short[sprite.gridCount << 1];
    	for (int i = 0; i < sprite.frameData.length; ++i) {
    		sprite.frameData[i] = dis.readShort();
    	}
    	sprite.rectCount = dis.readShort();
    	sprite.offsetCount = dis.readShort();
    	sprite.rects = new short[sprite.rectCount << 2];
    	sprite.offsets = new short[sprite.offsetCount << 2];
    	for (int i = 0; i < sprite.rects.length; ++i) {
    		sprite.rects[i] = dis.readShort();
    	}
    	for (int i = 0; i < sprite.offsets.length; ++i) {
    		sprite.offsets[i] = dis.readShort();
    	}
    	sprite.frameInfoCount = dis.readShort();
    	sprite.frameInfo = new byte[sprite.frameInfoCount * 5];
    	StringTable.readFully(dis, sprite.frameInfo);
    	sprite.getCachedIds();
		return sprite;
    }
    
    /**
     * Sums the action's frame durations: 3, 2 and 4 give 9 ticks.
     */
    public final int getTotalDuration(int actionID) {
        int i, j;
        i = j = 0;
        for (; i < frameCounts[actionID]; ++i) {
            j += frameData[frameOffsets[actionID] + (i << 1)] >> 0xa & 0x1f;
		}
        return j;
    }

    public final void copyRect(int actionID, int frameID, short[] dst) {
    	try {
        // The frame's piece index selects an unsigned byte in pieceData, which times four locates
        // the four rect shorts copied to dst.
        int p = frameData[frameOffsets[actionID] + (frameID << 1)] >> 0x0 & 0x3ff;
        p = (pieceData[p << 1] & 0xff) << 2;
        System.arraycopy(rects, p, dst, 0, 4);
    	}catch (Exception e) {
			e.printStackTrace();
			System.out.println("actionID:" + actionID);
		}
    }

    /**
     * ani[0] is the frame and ani[1] the tick; a sound lookup happens only on tick 0, and a
     * negative id plays nothing.
     */
    public final void advance(int soundID, short actionID, byte[] ani) {
    	try {
    		if (ani[1] == 0) {
    			short effectId = SoundManager.getInstance().getLookup(soundID, actionID, ani[0]);
    			if (effectId >= 0) {
    				SoundManager.getInstance().playEffect(effectId);
    			}
    		}
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	
        // With duration 3, ticks run 0, 1, 2 before moving to the next frame, wrapping to frame 0
        // after the last; duration 0 moves on every call.
        ++ani[1];
        if (ani[1] >= (frameData[frameOffsets[actionID] + (ani[0] << 1)] >> 10 & 0x1f)) {
        	ani[1] = 0;
        	++ani[0];
        	if (ani[0] >= frameCounts[actionID]) {
        		ani[0] = 0;
			}
        }
    }

    /**
     * Draws pieceSizes[grid] references from pieceOffsets[grid]; transform true mirrors the whole
     * frame about x.
     */
    public final void drawFrame(Graphics g, int actionID, int frameID, int x, int y, boolean transform) {
    	int grid = frameData[frameOffsets[actionID] + (frameID << 1)] >> 0x0 & 0x3ff;
    	for (int j = 0; j < pieceSizes[grid]; ++j) {
    		int refIndex = pieceOffsets[grid] + j;
    		// piece reference: bits 28-30 transform, 18-27 packed index, 9-17 x, 0-8 y (signed)
            int packed = pieceRefs[refIndex] >> 0x12 & 0x3ff;
            int cx = pieceRefs[refIndex] >> 0x09 & 0x1ff;
            int cy = pieceRefs[refIndex] & 0x1ff;
            int partTransform = pieceRefs[refIndex] >> 0x1c & 0x7;
            // Sign-extends the 9-bit offsets: 0x1F0 has bit 8 set and becomes -16.
            if ((cx & 0x100) != 0) {
            	cx |= 0xfffffe00;
            }
            if ((cy & 0x100) != 0) {
            	cy |= 0xfffffe00;
            }
            // High 16 bits name an object id and low 16 a part; the object's position in objectIds
            // selects its current block.
            int objectId = packedRefs[packed] >> 16 & 0xffff;
            int part = packedRefs[packed] & 0xffff;
            int  objectIndex = 0;
            for (; objectIndex < objectCount; ++objectIndex) {
            	if (objectIds[objectIndex] == objectId) {
            		break;
				}
			} 
            Block block = TileBank.blocks[currentIds[objectIndex]];
            // A missing block is logged and only that reference is skipped.
            if (block == null) {
				ErrorLog.logError("drawFrame(), mlg = null, MLGID = " + objectId + ", moudleID = " + packed);
			} else {
				// mirror the piece horizontally around the frame origin
            	if (transform) {
					if (partTransform < 5) {
						partTransform = typeMap[partTransform];
					}
					if (partTransform == 6 || partTransform == 7) {
						// Negating and subtracting the extent moves the part to the other side of
						// the origin: cx 10 with width 8 becomes -18. Codes 6 and 7 use the height
						// as the extent.
						cx = -cx - block.getHeight(part);
					} else {
						cx = -cx - block.getWidth(part);
					}
				}
            	block.drawPart(g, part, cx + x, cy + y, partTransform);
			}
		}
    }
    
	/**
	 * For each positive selection, the high byte picks the block (0 for the object itself, n for
	 * childLists[i][n - 1]) and the low byte a variant synced from the base block. For example,
	 * 0x0203 gives the second child with variant 3. Entries of zero or below keep the earlier
	 * choice.
	 */
	public final void drawAnimated(Graphics g, int actionID, int frameID, int x, int y, short[] objectSelections) {
		int childSlot, variant;
		if (objectSelections != null) {
			for (int i = 0; i < objectCount; ++i) {
				if (objectSelections[i] > 0) {
					childSlot = objectSelections[i] >> 8 & 0xff;
					variant = objectSelections[i] & 0xff;
					try {
						currentIds[i] = childSlot == 0 ? objectIds[i] : childLists[i][childSlot - 1];
						TileBank.blocks[currentIds[i]].syncTo(TileBank.blocks[objectIds[i]], variant);
					} catch (Exception e) {
						System.out.println("Animation object is:" + toString());
					}
				}
			}
		}
		drawFrame(g, actionID, frameID, x, y, false);
	}
    
    public final void drawObject(Graphics g, short action, byte[] ani, int x, int y, boolean transform) {
    	// Draws before advancing, so the shown frame is the one whose tick is counted; ownerId
    	// serves as the sound id.
    	drawFrame(g, action, ani[0], x, y, transform);
        advance(ownerId, action, ani);
    }

    /**
     * Sets one bit per object and child id in a bitset of 64-bit words: id 130 sets bit 2 of
     * flags[2], so flags must cover the highest id.
     */
    public final void markUsed(long[] flags) {
        for (int i = 0; i < objectIds.length; ++i) {
            int objectId = objectIds[i];
            flags[objectId / 64] |= 1L << objectId % 64;
            for (int j = 0; j < childLists[i].length; ++j) {
                objectId = childLists[i][j];
                flags[objectId / 64] |= 1L << objectId % 64;
            }
        }
    }
    
    public final boolean isFlagSet(int actionID, int grid) {
        return frameData[frameOffsets[actionID] + ((grid << 1) + 1)] != 0;
    }

    /**
     * True only on the final tick of the action: with durations 3, 2, 4, frame 2 tick 3 gives 5 +
     * 3 = 8 = 9 - 1.
     */
    public final boolean isLastFrame(int actionID, byte[] ani) {
        boolean b = false;
        int i = getTotalDuration(actionID);
        int j = 0;
        for (int k = 0; k < ani[0]; ++k) {
            j += frameData[frameOffsets[actionID] + (k << 1)] >> 10 & 0x1f;
		}
        return ani[1] + j == i - 1 ? true : b;
    }

    public final short[][] getChildLists() {
        return childLists;
    }

    public final int getFrameCount(int actionID) {
        return frameCounts[actionID];
    }

    public final int getLayer(int actionID, int frameID) {
        return frameData[frameOffsets[actionID] + ((frameID << 1) + 1)] & 0xf;
    }
    
    /**
     * Allocates cachedIds once and returns a fresh copy each call.
     */
    public final short[] getCachedIds() {
    	if (cachedIds == null) {
			cachedIds = new short[objectCount];
		}
        short[] result = new short[objectCount];
        System.arraycopy(cachedIds, 0, result, 0, objectCount);
        return result;
    }

	public final int getFlags(int actionID, int frameId) {
		return frameData[frameOffsets[actionID] + ((frameId << 1) + 1)];
	}

	public final short getAnchorX(int frameId) {
		// getAnchorX reads byte 0 and getAnchorY byte 1 of the five-byte record picked through
		// partIndex, both signed.
		return frameInfo[partIndex[frameId] * 5 + 0];
	}

	/**
	 * After this, drawing and timing calls must stop, but markUsed and getChildLists still work
	 * since objectIds and childLists remain.
	 */
	public final void release() {
		packedRefs = null;
		pieceData = null;
		pieceSizes = null;
		pieceRefs = null;
		partIndex = null;
		frameCounts = null;
		frameData = null;
		rects = null;
		offsets = null;
		frameInfo = null;
	}

	public final int getBlendMode(int actionID, int frameId) {
		// The short sign-extends when bit 15 is set, but masking with 0xf000 before the shift
		// still yields 0 to 15.
		return (frameData[frameOffsets[actionID] + ((frameId << 1) + 1)] & 0xf000) >> 12;
	}

	public final short getAnchorY(int frameId) {
		return frameInfo[partIndex[frameId] * 5 + 1];
	}

	public final int getDuration(int actionID, int frameId) {
		return frameData[frameOffsets[actionID] + (frameId << 1)] >> 10 & 0x1f;
	}
}
