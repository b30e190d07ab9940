/*
 * Static holder for shared configuration values; only intValues gets an array up front, and reset
 * has an empty body.
 */
package com.norrinix.data;

public final class GameConfig {
	public static int[] intValues;
	public static boolean[] boolValues;
	public static String[] stringValues;
	public static short shortValue;
	
	static {
		intValues = new int[2];
		boolValues = null;
		stringValues = null;
		shortValue = 0;
	}

	public static final void reset() {
		
	}
}
