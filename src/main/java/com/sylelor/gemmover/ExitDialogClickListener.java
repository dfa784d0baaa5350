/*
 * Exit button handler of the back-press dialog. It dismisses the dialog, then finishes the game
 * activity.
 */
package com.sylelor.gemmover;

import android.content.DialogInterface;

class ExitDialogClickListener implements DialogInterface.OnClickListener {
	
	final GameBoardActivity activity;

	ExitDialogClickListener(GameBoardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
