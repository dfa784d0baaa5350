/*
 * Cancel handler of the game-done dialog. When the dialog is cancelled, it dismisses it and also
 * finishes the game activity.
 */
package com.sylelor.gemmover;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	
	final GameBoardActivity activity;

	FinishOnCancelListener(GameBoardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		activity.finish();
	}
}
