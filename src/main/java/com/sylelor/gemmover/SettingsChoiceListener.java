/*
 * Applies each checkbox change in the settings dialog at once by writing the matching preference
 * and updating the menu activity's field. Index 0 is music and index 1 is sounds, the order of the
 * dialog's items.
 */
package com.sylelor.gemmover;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class SettingsChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	
	final MainMenuActivity activity;

	private final SharedPreferences preferences;
	
	SettingsChoiceListener(MainMenuActivity activity, 
			SharedPreferences preferences) {
		this.activity = activity;
		this.preferences = preferences;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		SharedPreferences.Editor editor = preferences .edit();
		switch (which) {
		case 0:
			editor.putBoolean("key.enable.music", isChecked);
			activity.musicEnabled = isChecked;
			// Acts only when the player state differs from the new setting, so the menu theme
			// pauses or starts immediately without a double start or pause.
			if(!activity.musicEnabled && activity.menuPlayer.isPlaying()){
				activity.menuPlayer.pause();
			} else if(activity.musicEnabled && !activity.menuPlayer.isPlaying()){
				activity.menuPlayer.start();
			}
			break;
		case 1:
			editor.putBoolean("key.enable.sounds", isChecked);
			activity.soundsEnabled = isChecked;
			break;
		}
		// commit runs on every click; an index other than 0 or 1 commits an empty edit.
		editor.commit();
		
	}
}
