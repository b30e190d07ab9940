/*
 * Holds one slot: a fifteen-byte data array that the constructor sets to all -1, plus name, text,
 * kind and value; the static slots array and count are shared by every slot.
 */
package com.norrinix.data;

public final class InventorySlot {
    public static short count;

    public byte[] data;
    public String name;
    public String text;

    public byte kind;
    public short value;
    public static InventorySlot[] slots;

    public InventorySlot() {
        this.data = new byte[15];
        this.value = 0;
        for (int i = 0; i < 15; i++) {
            this.data[i] = -1; // 默认0xFF
        }
    }
}
