/*
 * Loads game resources at startup. load reads records from /data/c.dat and inverts the bits of
 * each byte, fills GameCanvas.popupLines, then runs checkClasses and loadText and reads one byte
 * of /data/t.dat into validFile. checkClasses treats scriptData entries as class names and records
 * which ones load in checkFlags, which isTampered tests along with the runtime memory total.
 * checkClasses reads scriptData, so it must run after the c.dat read.
 */
package com.norrinix.data;

import java.io.DataInputStream;
import java.io.IOException;

import com.norrinix.engine.ErrorLog;
import com.norrinix.engine.StringTable;

public final class GameData {
	public static byte[][] scriptData = null;
	public static byte checkFlags = 0;
	public static boolean validFile = true;
	public static boolean tampered = false;
	public static short[][] tableData = null;
	public static short tableSize = 0;
	public static byte[] keyBytes = null;
	public static String helpText;
	public static String aboutText;
	public static String[] labels = null;
	public static String[] names = null;

	public static void load() {
		DataInputStream stream = new DataInputStream(StringTable.openStream("/data/c.dat"));
		try {
			// Layout: a short record count, then for each record a short length followed by that
			// many bytes.
			scriptData = new byte[stream.readShort()][];
			for (short i = 0; i < scriptData.length; i = (short) (i + 1)) {
				scriptData[i] = new byte[stream.readShort()];
				for (int j = 0; j < scriptData[i].length; j = (short) (j + 1)) {
					scriptData[i][j] = stream.readByte();
					// stored bitwise inverted
					scriptData[i][j] = ((byte) (scriptData[i][j] ^ 0xFFFFFFFF));
				}
			}
			// Next comes a short line count followed by that many UTF strings.
			GameCanvas.popupLines = new String[stream.readShort()];
			for (int i = 0; i < GameCanvas.popupLines.length; i++) {
				GameCanvas.popupLines[i] = stream.readUTF();
			}
			// Entry 0 is overwritten after reading, whatever the file held.
			GameCanvas.popupLines[0] = "宇宙纪元2023年，帕梅尔星系突然出现了一股巨大的军事力量，在星系中疯狂肆虐着抢夺者资源，所到之处无一幸免，为了抵御外来侵略者，帕梅尔星系的各族统治者决定联盟反击，驱逐侵略者。故事就发生在星系中一个小小的惑星之上，侵略者的爪牙已经伸到了这里，为了保卫家园，惑星上的人们奋起反击……";
		} catch (IOException e) {
			e.printStackTrace();
		}
		checkClasses();
		loadText();
		try {
			DataInputStream checkStream = new DataInputStream(StringTable.openStream("/data/t.dat"));
			// validFile is false only when the first byte is 57; if the file cannot be read,
			// validFile keeps its previous value.
			validFile = checkStream.readByte() != 57 ? true : false;
		} catch (Exception e) {
			ErrorLog.logError("！！！！导入检测文件异常！！！！检查此文件");
		}
	}

	public final static boolean isTampered() {
		// checkClasses sets 1 << b for entry b, so 0x4 and 0x8 mean entries 2 and 3 named loadable
		// classes.
		boolean bool = false | (checkFlags & 0x4) != 0;
		bool = bool | (checkFlags & 0x8) != 0;
		if (Runtime.getRuntime().totalMemory() == 8000000L)
			bool = true;
		return bool;
	}

	private static void loadText() {
		int i = 0;
		DataInputStream stream = new DataInputStream(StringTable.openStream("/data/j.dat"));
		try {
			// j.dat holds an int count of help strings, which are joined with no separator, then
			// an int count of about strings.
			int helpCount = stream.readInt();
			StringBuffer buffer = new StringBuffer();
			for (int k = 0; k < helpCount; k++)
				buffer.append(stream.readUTF());
			helpText = buffer.toString();
			buffer.delete(0, buffer.length());
			int aboutCount = stream.readInt();
			aboutText = new String();
			while (i < aboutCount) {
				buffer.append(stream.readUTF());
				i++;
			}
			aboutText = buffer.toString();

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// sets a bit for every class name in scriptData that can be loaded
	private static void checkClasses() {
		// Runs only while checkFlags is 0 and skips entry 0. checkFlags is a byte, so only entries
		// 1 to 7 can set a bit.
		if (checkFlags == 0)
			for (byte b = 1; b < scriptData.length; b = (byte) (b + 1))
				try {
					Class.forName(new String(scriptData[b]));
					checkFlags |= 1 << b;
				} catch (Exception e) {
				}
	}
}
