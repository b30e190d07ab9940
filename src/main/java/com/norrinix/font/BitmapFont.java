/*
 * Draws strings in a bitmap font loaded from a resource into static fields: a glyph size, a sorted
 * table of character codes and a packed one-bit-per-pixel bitmap block. measureText and render
 * give characters below 127 half the glyph size in width and all others the full size. render
 * paints each glyph into a new ARGB buffer and draws it with Graphics.drawRGB. It reads and
 * rewrites a six-slot params array indexed by the PARAM_INDEX constants. All state is static, so
 * load must run before any render.
 */
package com.norrinix.font;

import com.norrinix.engine.StringTable;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	/**
	 * Glyph height in pixels and the width of wide glyphs; characters below 127 are half this
	 * wide.
	 */
	public static byte glyphSize;
	/**
	 * Bytes per bitmap row, the glyph size rounded up to whole bytes: 12 pixels gives ((12 - 1) >>
	 * 3) + 1 = 2.
	 */
	public static byte rowBytes;
	/**
	 * Kept in file order, which must be ascending for findCharIndex's binary search.
	 */
	private static short[] charCodes;
	private static byte[] glyphBits;
    // current text info
    private static int textLength;
    private static int textWidth;
    private static int textHeight;
    private static String currentText;
    private static int[] pixels;

    private static String resourcePath = "/data/h.dat";
    
    /**
     * Slots of the params array passed to render, which shifts X and Y by the anchor and may
     * rewrite both colour slots.
     */
    public final static int PARAM_INDEX_X 			= 0;
    public final static int PARAM_INDEX_Y 			= 1;
    public final static int PARAM_INDEX_ANCHOR		= 2;
    public final static int PARAM_INDEX_FIRST_COLOR 	= 3;
    public final static int PARAM_INDEX_SECOND_COLOR 	= 4;
    public final static int PARAM_INDEX_FLAG 		= 5;
    
	
	/**
     * Per-row colours used by the gradient drawing mode.
     */
	protected static final int[][] colorTable = {
			{
					0xFFBBFF00, 0xFFAAFF11, 0xFF99FF22, 0xFF88FF33, 0xFF77FF44, 
					0xFF66FF55, 0xFF55FF66, 0xFF44FF77, 0xFF33FF88, 0xFF22FF99, 
					0xFF11FFAA, 0xFF00FFBB,
			},
		};
	
	/**
	 * Adds a full alpha byte only when the alpha byte is zero: 0x00FF0000 becomes 0xFFFF0000,
	 * while 0x80FF0000 is kept. A zero pixel would be transparent under drawRGB and would count as
	 * empty in the outline checks.
	 */
	private static final int toOpaque(int color) {
		return (color & 0xff000000) == 0 ? color | 0xff000000 : color;
	}
	
	/**
	 * Binary search in which (low + high) >> 1 is the midpoint, since + binds tighter than >>.
	 * With codes {32, 65, 66}, 65 returns 1 at once, while 70 ends with low at 3 and returns the
	 * last probe, 2. An empty table returns -1.
	 */
	private static final int findCharIndex(short target) {
		int low = 0;
		int high = charCodes.length - 1;
		int matching = -1;
		while (low <= high) {
			matching = low + high >> 1;
			if (charCodes[matching] == target) {
				break;
			}
			if (charCodes[matching] > target) {
				high = matching - 1;
				continue;
			}
			if (charCodes[matching] < target) {
				low = matching + 1;
			}
		}
		return matching;
	}

	/**
	 * Uses the same per-character widths as render: with glyphSize 12, "Ab" plus one character
	 * above 126 gives 6 + 6 + 12 = 24.
	 */
	protected static final short measureText(String s) {
		short width = 0;
		for (int index = s.length() - 1; index >= 0; --index) {
			width = (short) ((s.charAt(index) < 127 ? glyphSize >> 1 : glyphSize) + width);
		}
		return width;
	}

	/**
	 * Reads glyphSize, a short count, count character codes, then glyphSize * rowBytes * count
	 * bitmap bytes. On any exception it prints a message and keeps whatever was already set, and
	 * the stream is closed either way.
	 */
	protected static void load() {
        DataInputStream dis = new DataInputStream(StringTable.openStream(resourcePath));
        try {
            glyphSize = dis.readByte();
            rowBytes = (byte) (((glyphSize - 1) >> 3) + 1);
            int count = dis.readShort();
            charCodes = new short[count];
			for (int i = 0; i < count; i++) {
				charCodes[i] = dis.readShort();
			}
			glyphBits = new byte[glyphSize * (((glyphSize - 1) >> 3) + 1) * count];
            StringTable.readFully(dis, glyphBits);
        }
        catch (Exception e)
        {
            System.out.println("\u5b57\u5e93\u521d\u59cb\u5316\u5931\u8d25\uff01");       	
        }
        finally
        {
            try { dis.close(); } catch (Exception e) {}
        }
    }
	
	// flag 0: plain, 1: outlined, 2: gradient from colorTable, 3: with background colour
	protected static final void render(Graphics g, String s, int[] params) {
      	int glyphStart = 0;
		int yIndex = 0;
        currentText = s;
      	textLength = currentText.length();

      	textWidth = measureText(currentText);
      	textHeight = params[PARAM_INDEX_FLAG] == 1 ? glyphSize + 2 : glyphSize;
      	// HCENTER is checked before RIGHT, and VCENTER before BOTTOM. With width 24 and HCENTER, X
      	// 100 becomes 88, and the shifted values stay in params.
      	params[PARAM_INDEX_X] -= (params[PARAM_INDEX_ANCHOR] & Graphics.HCENTER) != 0 ? textWidth >> 1 : (params[PARAM_INDEX_ANCHOR] & Graphics.RIGHT) != 0 ? textWidth : 0;
      	params[PARAM_INDEX_Y] -= (params[PARAM_INDEX_ANCHOR] & Graphics.VCENTER) != 0 ? textHeight >> 1 : (params[PARAM_INDEX_ANCHOR] & Graphics.BOTTOM) != 0 ? textHeight : 0;
      	pixels = null;
		pixels = new int[textWidth * textHeight];
		   switch (params[PARAM_INDEX_FLAG]) {
           case 0: 
        	   
      		int glyphX = 0;
        	   params[PARAM_INDEX_FIRST_COLOR] = toOpaque(params[PARAM_INDEX_FIRST_COLOR]);
			for (int index = 0; index < textLength; ++index) {
          		char ch = currentText.charAt(index);
				int glyphIndex = findCharIndex((short) ch);
				int width;
				if (ch < 127) {
					width = glyphSize >> 1;
				} else {
					width = glyphSize;
				}
				// Glyph bits are read with a stride of glyphSize * 2 bytes per glyph and rowBytes
				// per row, most significant bit first, so column 9 is byte 1 with mask 64.
				for (int y = glyphSize - 1; y >= 0; --y) {
					for (int x = width - 1; x >= 0; --x) {
						int src = (glyphSize << 1) * glyphIndex + rowBytes
								* y + (x >> 3);
						if ((glyphBits[src] & (128 >> (x & 7))) != 0) {
							pixels[(textWidth * y) + x
									+ glyphX] = params[PARAM_INDEX_FIRST_COLOR];
						}
					}
				}
				glyphX += width;
			}
               break;
		case 1: 
			params[PARAM_INDEX_FIRST_COLOR] = toOpaque(params[PARAM_INDEX_FIRST_COLOR]);
               params[PARAM_INDEX_SECOND_COLOR] = toOpaque(params[PARAM_INDEX_SECOND_COLOR]);
			// start one row down to leave room for the outline
			glyphStart =textWidth;
			for (int index = 0; index < textLength; ++index) {
				char ch = currentText.charAt(index);
				int glyphIndex = findCharIndex((short) ch);
				int width;
				if (ch < 127) {
					width = glyphSize >> 1;
				} else {
					width = glyphSize;
				}
				for (int y = glyphSize - 1; y >= 0; --y) {
					for (int x = width - 1; x >= 0; --x) {
						int src = (glyphSize << 1) * glyphIndex + rowBytes
								* y + (x >> 3);
						if ((glyphBits[src] & (128 >> (x & 7))) != 0) {
							int dst = (textWidth * y) + x
									+ glyphStart;
							pixels[dst] = params[PARAM_INDEX_FIRST_COLOR];
							// Outline pixels go only on cells still zero, and left and right
							// neighbours only inside the glyph's own cell. Glyph pixels are
							// written unconditionally, so later ones can cover them.
							if (x > 0 && pixels[dst - 1] == 0) {
								pixels[dst - 1] = params[PARAM_INDEX_SECOND_COLOR];
							}
							if (x < width - 1 && pixels[dst + 1] == 0) {
								pixels[dst + 1] = params[PARAM_INDEX_SECOND_COLOR];
							}
							if (pixels[dst - textWidth] == 0) {
								pixels[dst - textWidth] = params[PARAM_INDEX_SECOND_COLOR];
							}
							if (pixels[dst + textWidth] == 0) {
								pixels[dst + textWidth] = params[PARAM_INDEX_SECOND_COLOR];
							}
						}
					}
				}
				glyphStart += width;
			}
               break;
		case 2: 
			glyphStart = 0;
			for (int index = 0, j; index < textLength; ++index) {
				char ch = currentText.charAt(index);
				int glyphIndex = findCharIndex((short) ch);
				int width;
				if (ch < 127) {
					width = glyphSize >> 1;
				} else {
					width = glyphSize;
				}

				for (yIndex = glyphSize - 1; yIndex >= 0; --yIndex) {
					j = width - 1;
					while (j >= 0) {
						int src = (glyphSize << 1) * glyphIndex + rowBytes
								* yIndex + (j >> 3);

						if ((glyphBits[src] & (128 >> (j & 7))) != 0) {
							// The second colour slot picks a colorTable row and the glyph row
							// picks the entry. With 12 entries per row, this stays in range only
							// for glyphSize up to 12.
							pixels[(textWidth * yIndex) + j + glyphStart] = colorTable[params[PARAM_INDEX_SECOND_COLOR]][yIndex];
						}
						j--;
					}
				}
				glyphStart += width;
			}
               break;
		case 3: 
			glyphStart = 0;
			params[PARAM_INDEX_FIRST_COLOR] = toOpaque(params[PARAM_INDEX_FIRST_COLOR]);
			params[PARAM_INDEX_SECOND_COLOR] = toOpaque(params[PARAM_INDEX_SECOND_COLOR]);
			for (int index = 0, j; index < textLength; ++index) {
				char ch = currentText.charAt(index);
				int glyphIndex = findCharIndex((short) ch);
				int width;
				if (ch < 127) {
					width = glyphSize >> 1;
				} else {
					width = glyphSize;
				}

				for (yIndex = glyphSize - 1; yIndex >= 0; --yIndex) {
					j = width - 1;
					while (j >= 0) {
						int src = (glyphSize << 1) * glyphIndex + rowBytes
								* yIndex + (j >> 3);
						// Unset bits get the second colour, giving a solid background behind each
						// glyph cell.
						if ((glyphBits[src] & (128 >> (j & 7))) != 0) {
							pixels[(textWidth * yIndex) + j + glyphStart] = params[PARAM_INDEX_FIRST_COLOR];
						} else {
							pixels[(textWidth * yIndex) + j + glyphStart] = params[PARAM_INDEX_SECOND_COLOR];
						}
						j--;
					}
				}
				glyphStart += width;
			}
			break;
           default: 
               break;
       }
		// Scan length equals the buffer width and alpha is processed, so zero pixels draw nothing;
		// an unknown flag draws a fully transparent buffer.
		g.drawRGB(pixels,
				0, textWidth,
				params[PARAM_INDEX_X],
				params[PARAM_INDEX_Y],
				textWidth, textHeight, true);
    }
}
