/*
 * Replay button handler of the back-press dialog. It dismisses the dialog and rebuilds the board
 * through setupBoard, starting the level with a new board.
 */
package com.sylelor.gemmover;

import android.content.DialogInterface;

class ReplayDialogClickListener implements DialogInterface.OnClickListener {
	
	final GameBoardActivity activity;

	ReplayDialogClickListener(GameBoardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.setupBoard();
	}
}
