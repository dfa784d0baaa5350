/*
 * Exit button handler of the game-done dialog. It dismisses the dialog and finishes the game
 * activity, closing the board screen.
 */
package com.sylelor.gemmover;

import android.content.DialogInterface;

class ExitDoneDialogClickListener implements DialogInterface.OnClickListener {
	
	final GameBoardActivity activity;

	ExitDoneDialogClickListener(GameBoardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
