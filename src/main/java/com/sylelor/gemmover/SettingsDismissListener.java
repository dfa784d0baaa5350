/*
 * OK button handler of the settings dialog. It only dismisses, since each choice is already saved
 * when clicked.
 */
package com.sylelor.gemmover;

import android.content.DialogInterface;

class SettingsDismissListener implements DialogInterface.OnClickListener {
	
	final MainMenuActivity activity;

	SettingsDismissListener(MainMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
