/*
 * Closes the help dialog when its OK button is pressed, leaving the main menu as it was.
 */
package com.sylelor.gemmover;

import android.content.DialogInterface;

class HelpDismissListener implements DialogInterface.OnClickListener {
	
	final MainMenuActivity activity;

	HelpDismissListener(MainMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
