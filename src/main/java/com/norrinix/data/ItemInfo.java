/*
 * Reads item definitions from a stream into the shared all table, indexed by each record's code
 * byte. A record is a code, a category, four UTF strings and four optional stat blocks. Each stat
 * block sits behind a flag byte, and only a flag of 1 means the block follows. Codes absent from
 * the stream keep whatever the table held before, which is null on the first load, and a code seen
 * twice keeps the later record.
 */
package com.norrinix.data;

import java.io.DataInputStream;

public final class ItemInfo {
    public static ItemInfo[] all = new ItemInfo[127];

    public byte category = (byte) -1;

    public String name;

    public String iconName;

    public String description;
    public short code;

    public String soundName;

    /**
     * Short.MIN_VALUE stays in a min field whenever its stat block was flagged absent.
     */
    public short statAMin = Short.MIN_VALUE;
    public short statAMax;
    public byte statAKind;

    public short statBMin = Short.MIN_VALUE;
    public short statBMax;
    public byte statBKind;

    public short statCMin = Short.MIN_VALUE;
    public short statCMax;

    public short statDMin = Short.MIN_VALUE;
    public short statDMax;

    public static void loadAll(DataInputStream dataInputStream) throws Exception {
        short count = dataInputStream.readShort();
        for (int i = 0; i < count; i++) {
            byte itemCode = dataInputStream.readByte();
            byte category = dataInputStream.readByte();
            // The code byte is the array index, so codes must lie in 0 to 126; a negative byte
            // throws.
            all[itemCode] = new ItemInfo();
            all[itemCode].category = category;
            all[itemCode].name = dataInputStream.readUTF();
            all[itemCode].description = dataInputStream.readUTF();
            all[itemCode].iconName = dataInputStream.readUTF();
            all[itemCode].soundName = dataInputStream.readUTF();

            // 属性 A
            if (dataInputStream.readByte() == 1) {
                // On the wire, blocks A and B hold min, kind, max, which is not the field order;
                // blocks C and D hold only min and max.
                all[itemCode].statAMin = dataInputStream.readShort();
                all[itemCode].statAKind = dataInputStream.readByte();
                all[itemCode].statAMax = dataInputStream.readShort();
            }
            // 属性 B
            if (dataInputStream.readByte() == 1) {
                all[itemCode].statBMin = dataInputStream.readShort();
                all[itemCode].statBKind = dataInputStream.readByte();
                all[itemCode].statBMax = dataInputStream.readShort();
            }
            // 属性 C
            if (dataInputStream.readByte() == 1) {
                all[itemCode].statCMin = dataInputStream.readShort();
                all[itemCode].statCMax = dataInputStream.readShort();
            }
            // 属性 D
            if (dataInputStream.readByte() == 1) {
                all[itemCode].statDMin = dataInputStream.readShort();
                all[itemCode].statDMax = dataInputStream.readShort();
            }
        }
    }
}
