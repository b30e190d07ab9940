/*
 * Persists game state as one record per RecordStore, each store named by a type key: PRMS_ROL,
 * PRMS_SCORE, PRMS_CFG, PRMS_LEVEL or PRMS_PACKAGE. save serialises the type's static fields
 * through writeSection and stores the bytes with writeRecord. load fetches them with readRecord
 * and restores them through readSection. Records carry no tags or version, so for each type
 * writeSection and readSection must handle the same fields in the same order. The static loaded
 * flag is set by save, loadAll and deleteSaveRecords and tells whether a hero save is taken to
 * exist.
 */
package com.norrinix.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import com.norrinix.engine.PlayerData;
import com.norrinix.sprite.Fighter;

/**
 * 游戏存档管理器 - 负责游戏的保存和读取功能
 * 使用RecordStore实现数据的持久化存储
 */
public final class SaveManager {

    /** 主角存档是否存在标志 */
    public static boolean loaded;

    public SaveManager() {
    }

    /**
     * 删除主角存档记录
     */
    public static void deleteSaveRecords() {
        try {
            try {
                // Opening with create=false throws when no store exists; the inner catch swallows
                // that, so loaded is still cleared below.
                RecordStore recordStore = RecordStore.openRecordStore("PRMS_ROL", false);
                
                if (recordStore != null) {
                    // MIDP will not delete a store that is still open, so it is closed first.
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("PRMS_ROL");
                }
            } catch (Exception exception) {
            }
            // Runs whether or not a store existed or the delete succeeded.
            loaded = false;
        } catch (Exception exception1) {
        }
    }

    /**
     * 保存游戏数据
     * @param dataType 数据类型标识
     * @return 是否保存成功
     */
    public static boolean save(String dataType) {
        // save returns false when writeSection throws or writeRecord stores nothing. loaded
        // becomes true after a stored save of any type, not only PRMS_ROL.
        boolean saveResult = true;

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            // writeSection returns null for an unknown type; writeRecord then fails inside its own
            // try, and save returns false.
            byte[] recordData = writeSection(dataType, outputStream, dataOutputStream);

            saveResult = writeRecord(dataType, recordData);
            outputStream.close();
            loaded |= saveResult;
        } catch (Exception exception) {
            exception.printStackTrace();
            saveResult = false;
        }

        return saveResult;
    }

    /**
     * 读取数据段
     * @param dataType 数据类型标识
     * @param dataInputStream 数据输入流
     * @return 是否读取成功
     */
    private static boolean readSection(String dataType, DataInputStream dataInputStream) throws Exception {
        // load ignores the returned value, so a failed read shows up only as an exception, such as
        // EOFException from a short record.
        boolean readResult;

        // 主角数据
        if (dataType.equals("PRMS_ROL")) {
            // Fighter.load must consume exactly the bytes Fighter.save wrote, because the level
            // byte and the values list follow directly.
            GameCanvas.player = Fighter.load(dataInputStream);
            GameCanvas.levelNo = dataInputStream.readByte();
            readResult = true;

            // The count is the array length at save time; if it exceeds the current
            // LevelData.values length, the loop throws and load returns false.
            int valueCount = dataInputStream.readInt();
            for (int i = 0; i < valueCount; i++) {
                LevelData.values[i] = dataInputStream.readShort();
            }
            return readResult;

        // 分数数据
        } else if (dataType.equals("PRMS_SCORE")) {
            int scoreIndex = 0;
            while (true) {
                // No count is stored, so highScores.length pairs of ints are read. A record
                // written with a different length reads short or hits EOFException.
                if (scoreIndex >= GameCanvas.highScores.length) {
                    readResult = true;
                    break;
                }

                GameCanvas.highScores[scoreIndex] = dataInputStream.readInt();
                GameCanvas.scoreStars[scoreIndex] = dataInputStream.readInt();
                scoreIndex++;
            }

        // 配置数据
        } else if (dataType.equals("PRMS_CFG")) {
            // The stored byte is ORed in, so bits already set in memory survive: a current 0x01
            // with a stored 0x04 gives 0x05.
            GameData.checkFlags = (byte) (GameData.checkFlags | dataInputStream.readByte());
            readResult = true;

        // 关卡数据
        } else if (dataType.equals("PRMS_LEVEL")) {
            // Seven levels with three flags each make 4 + 28 + 28 + 21 = 81 bytes, matching
            // writeSection.
            TileFlags.unlockedLevel = dataInputStream.readInt();
            int i;
            for (i = 0; i < 7; i++) {
                TileFlags.bestScores[i] = dataInputStream.readInt();
            }

            for (i = 0; i < 7; i++) {
                TileFlags.bestGrades[i] = dataInputStream.readInt();
            }

            for (i = 0; i < 7; i++) {
                for (int flagIndex = 0; flagIndex < 3; flagIndex++) {
                    TileFlags.flags[i][flagIndex] = dataInputStream.readBoolean();
                }
            }
            return true;

        // 包数据
        } else if (dataType.equals("PRMS_PACKAGE")) {
            // The layout is an int, two groups of three booleans, six groups of three shorts and a
            // final boolean: 4 + 6 + 36 + 1 = 47 bytes.
            PlayerData playerData = PlayerData.getInstance();
            playerData.chips = dataInputStream.readInt();

            int i;
            for (i = 0; i < 3; i++) {
                playerData.unlockedSlots[i] = dataInputStream.readBoolean();
            }

            for (i = 0; i < 3; i++) {
                playerData.unlockedModes[i] = dataInputStream.readBoolean();
            }

            for (i = 0; i < 3; i++) {
                playerData.levelA[i] = dataInputStream.readShort();
            }

            for (i = 0; i < 3; i++) {
                playerData.levelB[i] = dataInputStream.readShort();
            }

            for (i = 0; i < 3; i++) {
                playerData.levelC[i] = dataInputStream.readShort();
            }

            for (i = 0; i < 3; i++) {
                playerData.levelD[i] = dataInputStream.readShort();
            }

            for (i = 0; i < 3; i++) {
                playerData.levelE[i] = dataInputStream.readShort();
            }

            for (i = 0; i < 3; i++) {
                playerData.levelF[i] = dataInputStream.readShort();
            }

            playerData.enabled = dataInputStream.readBoolean();
            readResult = true;
        } else {
            // An unknown type reads nothing and still reports success.
            readResult = true;
        }

        return readResult;
    }

    /**
     * 将数据写入到RecordStore
     * @param dataType 数据类型标识
     * @param recordData 要写入的数据
     * @return 是否写入成功
     */
    private static boolean writeRecord(String dataType, byte[] recordData) {
        boolean writeResult = false;

        try {
            // With create=true, the first save of a type makes its store.
            RecordStore recordStore = RecordStore.openRecordStore(dataType, true);

            if (recordStore != null) {
                // A new store has no records, so a one-byte placeholder creates record ID 1 for
                // setRecord below to overwrite; RMS IDs start at 1, so this loop adds one record
                // at most.
                while (recordStore.getNumRecords() <= 0) {
                    byte[] dummy = new byte[1];
                    recordStore.addRecord(dummy, 0, 1);
                }

                // Only record 1 is ever written or read, and the whole section replaces it.
                recordStore.setRecord(1, recordData, 0, recordData.length);
                recordStore.closeRecordStore();
                return true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return writeResult;
    }

    /**
     * 将数据写入到字节数组
     * @param dataType 数据类型标识
     * @param outputStream 字节输出流
     * @param dataOutputStream 数据输出流
     * @return 写入的数据字节数组
     */
    private static byte[] writeSection(String dataType, ByteArrayOutputStream outputStream, DataOutputStream dataOutputStream) throws Exception {
        // 主角数据
        if (dataType.equals("PRMS_ROL")) {
            // The hero record is the fighter's own encoding, then one level byte, then an int
            // count and that many shorts.
            Fighter.save(GameCanvas.player, dataOutputStream);
            dataOutputStream.writeByte(GameCanvas.levelNo);

            // The length prefix tells readSection how many shorts follow.
            dataOutputStream.writeInt(LevelData.values.length);
            for (int i = 0; i < LevelData.values.length; i++) {
                dataOutputStream.writeShort(LevelData.values[i]);
            }
            // The byte stream is created afresh for each save call, so it holds only this section.
            return outputStream.toByteArray();

        // 分数数据
        } else if (dataType.equals("PRMS_SCORE")) {
            // Eight bytes per entry, score then stars, for highScores.length entries.
            for (int i = 0; i < GameCanvas.highScores.length; i++) {
                dataOutputStream.writeInt(GameCanvas.highScores[i]);
                dataOutputStream.writeInt(GameCanvas.scoreStars[i]);
            }
            return outputStream.toByteArray();

        // 配置数据
        } else if (dataType.equals("PRMS_CFG")) {
            dataOutputStream.writeByte(GameData.checkFlags);
            return outputStream.toByteArray();

        // 关卡数据
        } else if (dataType.equals("PRMS_LEVEL")) {
            dataOutputStream.writeInt(TileFlags.unlockedLevel);

            int i;
            for (i = 0; i < 7; i++) {
                dataOutputStream.writeInt(TileFlags.bestScores[i]);
            }

            for (i = 0; i < 7; i++) {
                dataOutputStream.writeInt(TileFlags.bestGrades[i]);
            }

            for (i = 0; i < 7; i++) {
                for (int j = 0; j < 3; j++) {
                    dataOutputStream.writeBoolean(TileFlags.flags[i][j]);
                }
            }
            return outputStream.toByteArray();

        // 包数据
        } else if (dataType.equals("PRMS_PACKAGE")) {
            PlayerData playerData = PlayerData.getInstance();

            dataOutputStream.writeInt(playerData.chips);

            int i;
            for (i = 0; i < 3; i++) {
                dataOutputStream.writeBoolean(playerData.unlockedSlots[i]);
            }

            for (i = 0; i < 3; i++) {
                dataOutputStream.writeBoolean(playerData.unlockedModes[i]);
            }

            for (i = 0; i < 3; i++) {
                dataOutputStream.writeShort(playerData.levelA[i]);
            }

            for (i = 0; i < 3; i++) {
                dataOutputStream.writeShort(playerData.levelB[i]);
            }

            for (i = 0; i < 3; i++) {
                dataOutputStream.writeShort(playerData.levelC[i]);
            }

            for (i = 0; i < 3; i++) {
                dataOutputStream.writeShort(playerData.levelD[i]);
            }

            for (i = 0; i < 3; i++) {
                dataOutputStream.writeShort(playerData.levelE[i]);
            }

            for (i = 0; i < 3; i++) {
                dataOutputStream.writeShort(playerData.levelF[i]);
            }

            dataOutputStream.writeBoolean(playerData.enabled);
            return outputStream.toByteArray();
        } else {
            // Null marks an unrecognised type.
            return null;
        }
    }

    /**
     * 加载背包数据与主角数据
     */
    public static final void loadAll() {
        // The package result is ignored; loaded reflects only whether the hero record was read.
        load("PRMS_PACKAGE");
        loaded = load("PRMS_ROL");
    }

    /**
     * 加载指定类型的数据
     * @param dataType 数据类型标识
     * @return 是否加载成功
     */
    public static boolean load(String dataType) {
        boolean loadResult = true;

        try {
            byte[] recordData = readRecord(dataType);

            // Records under two bytes count as absent, and that includes the one-byte placeholder
            // writeRecord adds. A type never saved gives null from readRecord and also ends up
            // here.
            if (recordData != null && recordData.length > 1) {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordData));
                readSection(dataType, dataInputStream);
                dataInputStream.close();
            } else {
                loadResult = false;
            }
        } catch (Exception exception) {
            // Any exception, including one from a truncated record, makes load return false;
            // fields read before the failure keep their new values.
            exception.printStackTrace();
            loadResult = false;
        }

        return loadResult;
    }

    /**
     * 从RecordStore读取数据
     * @param dataType 数据类型标识
     * @return 读取到的数据字节数组
     */
    private static byte[] readRecord(String dataType) {
        // Opening with create=true means reading a type that was never saved creates an empty
        // store, which is closed again. Null is returned when there are no records.
        byte[] recordData = null;

        try {
            RecordStore recordStore = RecordStore.openRecordStore(dataType, true);

            if (recordStore != null) {
                if (recordStore.getNumRecords() > 0) {
                    recordData = recordStore.getRecord(1);
                }
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return recordData;
    }
}
