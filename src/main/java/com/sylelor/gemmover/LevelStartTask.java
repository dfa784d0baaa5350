/*
 * Runs on the UI thread when a level ends. It raises the stored highest unlocked level to the
 * current level and shows that level's intro dialog. It then rebuilds the board, or past level 37
 * shows the game-done dialog.
 */
package com.sylelor.gemmover;

import android.content.Context;
import android.content.SharedPreferences;

class LevelStartTask implements Runnable {
	
	final GameBoardActivity activity;
	
	LevelStartTask(GameBoardActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {

    	SharedPreferences prefs = activity.getSharedPreferences("key.level", Context.MODE_PRIVATE);
    	int level = prefs.getInt("key.current.level", 1); 
    	// The value is only ever raised: replaying level 3 after unlocking 10 leaves
    	// "key.last.level" at 10.
    	if( prefs.getInt("key.last.level", 1) < level){
        	// update last level
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt("key.last.level", level);
        	editor.commit();
    	}
    	
		activity.showLevelDialog(level);
    	// 37 matches the number of levels in the menu list.
    	if( level <= 37){
    		activity.setupBoard();
    	} else {
    		activity.showGameDoneDialog();
    	}
    	
	}
}
