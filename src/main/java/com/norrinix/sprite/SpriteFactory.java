/*
 * Builds SpriteCursor objects that start at indexes taken from StartupData.spawnTable.
 */
package com.norrinix.sprite;

import com.norrinix.tables.StartupData;

public final class SpriteFactory {

    public static final SpriteCursor create(short index) {
        SpriteCursor cursor = new SpriteCursor();
        cursor.index = index;
        return cursor;
    }

    public static SpriteCursor[] createAll(byte row) {
        SpriteCursor cursors[] = new SpriteCursor[3];
        byte i = 0;
        do {
            if (i >= 3) {
                return cursors;
            }
            // Only column 3 is tested. A negative column 3 leaves all three cursors null;
            // otherwise columns 3, 5 and 7 are all used.
            if (StartupData.spawnTable[row][3] >= 0) {
                cursors[i] = create(StartupData.spawnTable[row][i * 2 + 3]);
            }
            i++;
        } while (true);
    }
}
