/*
 * Reads the startup tables from one resource stream into static arrays, in a fixed order that
 * matches the file. Every table goes through readRows with a width fixed in code. statCurves takes
 * its type count from the stream and always reads 12 rows per type, while the other three tables
 * first read their own row count. init must finish before the tables are used, and an error leaves
 * the remaining fields as they were.
 */
package com.norrinix.tables;

import com.norrinix.engine.StringTable;

import java.io.DataInputStream;

/**
 * Stat curves and skill tables read from i.dat. Each table is a row count followed by rows of a
 * fixed width.
 */
public final class StartupData {
    /**
     * [type][stat] = {a, b, c, d}: stat = (a*i^3 + b*i^2 + c*i + d) / 100 with i = rank - 1.
     * Twelve stats per type.
     */
    public static short[][][] statCurves;
    /**
     * Indexed by SpriteCursor.index. Column 2 is the next index of the chain, negative at its end.
     */
    public static short[][] transitions;
    /**
     * Indexed by Fighter.level. Columns 3, 5 and 7 are the start indices of the three skills.
     */
    public static short[][] spawnTable;
    /**
     * Indexed like transitions. Columns 1 to 4 are added to hitPoints[1..4].
     */
    public static short[][] skillStats;

    /**
     * Read errors are printed and swallowed, so the tables may be partly filled.
     */
    public static void init() {
        try {
            DataInputStream stream = new DataInputStream(StringTable.openStream("/data/i.dat"));
            statCurves = new short[stream.readShort()][][];
            for (int type = 0; type < statCurves.length; type++) {
                // With a = 0, b = 0, c = 150 and d = 1000, rank 3 gives i = 2 and a stat of (300 +
                // 1000) / 100 = 13.
                statCurves[type] = readRows(stream, 12, 4);
            }
            // The row count is read from the stream before readRows starts, because arguments are
            // evaluated before the call.
            transitions = readRows(stream, stream.readShort(), 3);
            spawnTable = readRows(stream, stream.readShort(), 8);
            skillStats = readRows(stream, stream.readShort(), 5);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static short[][] readRows(DataInputStream stream, int count, int width) throws Exception {
        // A count of 0 gives an empty table and reads nothing from the stream.
        short[][] rows = new short[count][width];
        for (int row = 0; row < count; row++) {
            for (int col = 0; col < width; col++) {
                rows[row][col] = stream.readShort();
            }
        }
        return rows;
    }
}
