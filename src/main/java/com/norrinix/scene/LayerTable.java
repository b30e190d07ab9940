/*
 * Provides a constant 22-slot table of frame arrays, built once by createFrameTable.
 */
package com.norrinix.scene;

public interface LayerTable {

    // 帧引用表：仅索引1有值
    final byte[][] frameTable = createFrameTable();

    static byte[][] createFrameTable() {
        byte[][] table = new byte[22][];
        table[1] = new byte[]{2};
        return table;
    }

}
