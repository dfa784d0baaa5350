/*
 * Rate button handler of the game-done dialog. It closes the dialog, finishes the game activity
 * and opens the store page for this package with a market URI.
 */
package com.sylelor.gemmover;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class RateDialogClickListener implements DialogInterface.OnClickListener {
	
	final GameBoardActivity activity;

	RateDialogClickListener(GameBoardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("market://details?id=com.sylelor.gemmover"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try{
			dialog.dismiss();
			// The game screen is finished before the store opens. It stays finished if no app
			// handles the market URI, and that case is only logged.
			activity.finish();
			activity.startActivity(intent);
		} catch(ActivityNotFoundException e){
			Log.e("RATE", "probably no market", e);
		}

		
	}
}
