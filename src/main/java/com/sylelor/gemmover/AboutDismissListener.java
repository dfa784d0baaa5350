/*
 * Closes the about dialog when its OK button is pressed, leaving the main menu as it was.
 */
package com.sylelor.gemmover;

import android.content.DialogInterface;

class AboutDismissListener implements DialogInterface.OnClickListener {
	
	final MainMenuActivity activity;

	AboutDismissListener(MainMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
