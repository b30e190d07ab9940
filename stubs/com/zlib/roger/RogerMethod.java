// Stand-in for the outside library behind com.zlib.roger.RogerMethod, which no registry here
// serves. ShowOnStart is called at the end of MainActivity.onCreate; it shows nothing.
package com.zlib.roger;

import android.app.Activity;

public final class RogerMethod {

	private RogerMethod() {
	}

	public static void ShowOnStart(Activity activity) {
	}
}
