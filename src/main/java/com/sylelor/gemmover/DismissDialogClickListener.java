/*
 * Button handler for the level intro dialog. It only dismisses the dialog, leaving the game board
 * in place.
 */
package com.sylelor.gemmover;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener {
	
	final GameBoardActivity activity;

	DismissDialogClickListener(GameBoardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
