/*
 * Runs the game screen: it inflates the board view, shows the level's intro dialog, plays the
 * looping level theme while in the foreground, and handles back, menu and level-end events. The
 * level number comes from the "key.current.level" preference, which the main menu writes before
 * starting this activity. The board calls run through the Callback interface when a level ends,
 * and run hands the next step to LevelStartTask on the UI thread. Replay and level changes both
 * rebuild the screen through setupBoard, which inflates a fresh layout.
 */
package com.sylelor.gemmover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.sylelor.gemmover.data.Callback;

public class GameBoardActivity extends Activity implements Callback {

	/**
	 * Each row is {level number, title string, message string, icon drawable}. showLevelDialog
	 * matches column 0 against the level, so level 6 shows the blue gem dialog and a level with no
	 * row, such as 2, shows none.
	 */
	public static final int[][] LEVEL_TABLE = { 
		{1, R.string.green_gem_title, R.string.green_gem_message, R.drawable.green_gem },
		{3, R.string.red_gem_title, R.string.red_gem_message, R.drawable.red_gem },
		{6, R.string.blue_gem_title, R.string.blue_gem_message, R.drawable.blue_gem },
		{14, R.string.purple_gem_title, R.string.purple_gem_message, R.drawable.purple_gem },
		{21, R.string.blue_gem_square_title, R.string.blue_gem_square_message, R.drawable.green_gem_quad },
		{31, R.string.gold_gem_square_title, R.string.gold_gem_square_message, R.drawable.gold_gem },
	};

	private BoardSurfaceView boardView;
	
	private MediaPlayer themePlayer;
	private boolean musicEnabled;
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
		// do not falls asleep
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// the board
		setupBoard();
		
		// Defaults to level 1 when the menu has never stored a level.
		SharedPreferences prefs = getSharedPreferences("key.level", MODE_PRIVATE);
		int level = prefs.getInt("key.current.level", 1);

    	// show dialog with new level info and missions description 
		showLevelDialog(level);
    	
		// Read only here, so a settings change made in the menu takes effect the next time this
		// activity is created.
		musicEnabled = prefs.getBoolean("key.enable.music", true);
    	
    	// MediaPlayer.create returns a prepared player, so onResume can call start directly.
    	themePlayer = MediaPlayer.create(this, R.raw.level_theme);
    	themePlayer.setLooping(true);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

    	try{
    		// isPlaying avoids restarting a running theme. An IllegalStateException from the
    		// player is only logged.
    		if(!themePlayer.isPlaying() && musicEnabled){
    	        themePlayer.start();
    		}
    	} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try{
			// The theme is paused, not stopped, so onResume can continue it without preparing it
			// again.
			themePlayer.pause();
    	} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player's native resources; it must not be used after this.
		themePlayer.release();
	}

	/**
	 * Inflate the board and sets it content view. Also set the board view at a
	 * global field (boardView) for the sake of simplicity.
	 */
	final void setupBoard() {
		// Inflating a new layout replaces the old board view, whose onDetachedFromWindow releases
		// its board. Replay therefore starts with a new GemBoard.
		setContentView(R.layout.gameboard);
		boardView = findViewById(R.id.board);
		// The right panel must be set before the surface is sized, because the board view
		// subtracts its width in surfaceChanged.
		boardView.setRightPanel(findViewById(R.id.gems_panel));
		boardView.setOnLevelEndListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
	}

	@Override
    public void run(){
		// runOnUiThread makes the level start, which shows dialogs and may inflate the board, run
		// on the UI thread whatever thread calls this.
		runOnUiThread(new LevelStartTask(this));
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Item ids 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, 1, R.string.replay_level);
		menu.add(Menu.NONE, 2, 2, R.string.exit);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case 1:
			// replay level
			setupBoard();
			break;
		case 2:
			// go to mainmenu
			finish();
			break;
		default:
			handled = false;
		}
		
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Back does not leave directly; the dialog offers exit or replay instead.
		showExitDialog();
	}
	
	private void showExitDialog() {
		
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		// Exit finishes the activity, and replay rebuilds the board through setupBoard.
		builder.setPositiveButton(R.string.exit, new ExitDialogClickListener(this));
		builder.setNeutralButton(R.string.replay_level, new ReplayDialogClickListener(this));
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	/**
	 * Shows a dialog with level info if the level has an entry in
	 * LEVEL_TABLE.
	 */
	final void showLevelDialog(int level){
		// Linear search by level number. The first matching row is shown and the loop stops.
		for(int i = 0; i < LEVEL_TABLE.length; i++){
			if( LEVEL_TABLE[i][0] == level){
				AlertDialog.Builder builder= new AlertDialog.Builder(this);
				builder.setTitle(LEVEL_TABLE[i][1]);
				builder.setMessage(LEVEL_TABLE[i][2]);
				builder.setIcon(LEVEL_TABLE[i][3]);
				builder.setPositiveButton(R.string.ok, new DismissDialogClickListener(this));
		    	
		    	AlertDialog dialog = builder.create();
		    	dialog.show();
		    	break;
			}
		}
	}
	/**
	 * Shows a dialog with ending message...
	 */
	final void showGameDoneDialog(){
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle(R.string.game_done_title);
		builder.setMessage(R.string.game_done_message);
		builder.setPositiveButton(R.string.exit, new ExitDoneDialogClickListener(this));
		// Rate finishes this activity and opens the store page; exit only finishes.
		builder.setNegativeButton(R.string.rate , new RateDialogClickListener(this));
 
    	// Cancelling the dialog also finishes the activity, as both buttons do.
    	builder.setOnCancelListener(new FinishOnCancelListener(this));
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();
	}
	
	
}
