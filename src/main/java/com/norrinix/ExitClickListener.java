package com.norrinix;

import android.content.DialogInterface;

import com.norrinix.scene.GameScreen;

final class ExitClickListener implements DialogInterface.OnClickListener {

	ExitClickListener() {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Confirming sets the pending flag, then resets page 6 before setting its focusIndex.
		GameScreen.purchasePending = true;
		GameScreen.pages[6].reset();
		GameScreen.pages[6].focusIndex = 6;
	}
}
