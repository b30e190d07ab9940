/*
 * Holds constant tables: three orderings of the values 0 to 3, six nine-entry rows of short
 * values, and two one-entry rows.
 */
package com.norrinix.sprite;

public interface GameTables {
    static final byte[] pieceOrderA = new byte[]{1, 0, 3, 2};
    static final byte[] pieceOrderB = new byte[]{3, 2, 0, 1};
    static final byte[] pieceOrderC = new byte[]{2, 3, 1, 0};
    static final short[][] levelPatterns = new short[][] {
        {0, 0, 0, 1, 2, 1, 2, 1, 2},
        {6, 6, 6, 6, 6, 6, 6, 6, 6},
        {0, 0, 0, 1, 2, 1, 2, 1, 2},
        {3, 3, 3, 4, 5, 4, 5, 4, 5},
        {3, 3, 3, 4, 5, 4, 5, 4, 5},
        {0, 0, 0, 1, 2, 1, 2, 1, 2}
    };
    /**
     * new short[1] holds a single 0, so the two rows are {0} and {1}.
     */
    static final short[][] emptyRows = new short[][] {
        new short[1],
        {1}
    };
}
