/*
 * Static progress tables for seven levels: the highest unlocked level, a best score and grade per
 * level, and three flags per level of which the first starts true.
 */
package com.norrinix.data;

public final class TileFlags {
	public static int unlockedLevel = 0;
	public static int[] bestScores = new int[7];
	public static int[] bestGrades = new int[7];
	public static boolean[][] flags = new boolean[7][];
	static {
		flags[0] = new boolean[3];
		flags[0][0] = true;
		flags[1] = new boolean[3];
		flags[1][0] = true;
		flags[2] = new boolean[3];
		flags[2][0] = true;
		flags[3] = new boolean[3];
		flags[3][0] = true;
		flags[4] = new boolean[3];
		flags[4][0] = true;
		flags[5] = new boolean[3];
		flags[5][0] = true;
		flags[6] = new boolean[3];
		flags[6][0] = true;
	}
}
