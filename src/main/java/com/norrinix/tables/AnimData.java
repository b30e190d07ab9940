/*
 * Reads four tables from one resource stream, in a fixed order, into static arrays that the rest
 * of the program indexes directly. The three short tables share readTable, which is given each
 * table's row width because the file stores only counts. The byte table comes last, with each
 * array prefixed by its length. load must finish before any table is read, and an error leaves the
 * remaining fields as they were, which is null on a first load.
 */
package com.norrinix.tables;

import com.norrinix.engine.StringTable;

import java.io.DataInputStream;

/**
 * Shot groups, shot patterns and path scripts read from a.dat. Each table is a count followed by
 * its entries, and each entry is a row count followed by rows of a fixed width.
 */
public final class AnimData {
    /**
     * One group per shot or effect. Each row of 13 shorts spawns one sprite: kind, sprite id,
     * start action, damage, heading, speed, hit action, acceleration x/y, offset x/y, flags and
     * delay.
     */
    public static short[][][] spriteGroups;
    /**
     * Shot patterns. Each row is {spriteGroups id, reload, counter, base delay}.
     */
    public static short[][][] shotPatterns;
    /**
     * Path scripts. Each row is {stepData index, repeat count, action}.
     */
    public static short[][][] scripts;
    /**
     * (dx, dy) byte pairs; pair 0 is never applied.
     */
    public static byte[][] stepData;

    /**
     * Read errors are printed and swallowed, so the tables may be partly filled.
     */
    public static void load() {
        try {
            DataInputStream stream = new DataInputStream(StringTable.openStream("/data/a.dat"));
            // These calls run in the order the tables sit in the file, so swapping two of them
            // would misread every later value.
            spriteGroups = readTable(stream, 13);
            shotPatterns = readTable(stream, 4);
            scripts = readTable(stream, 3);
            stepData = new byte[stream.readShort()][];
            for (int i = 0; i < stepData.length; i++) {
                // Each step array's length comes from its own short prefix, so the arrays may
                // differ in size.
                stepData[i] = new byte[stream.readShort()];
                StringTable.readFully(stream, stepData[i]);
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static short[][][] readTable(DataInputStream stream, int width) throws Exception {
        short[][][] table = new short[stream.readShort()][][];
        for (int i = 0; i < table.length; i++) {
            // An entry of 2 rows at width 13 reads 26 shorts, row by row.
            table[i] = new short[stream.readShort()][width];
            for (int row = 0; row < table[i].length; row++) {
                for (int col = 0; col < width; col++) {
                    table[i][row][col] = stream.readShort();
                }
            }
        }
        return table;
    }
}
