/*
 * Runs the main menu: it lists 37 levels, greys out those past the highest unlocked one, and
 * starts the game screen for the level tapped. The chosen level is written to "key.current.level",
 * which GameBoardActivity reads on creation and LevelStartTask uses to raise "key.last.level".
 * onResume reloads that highest level, so levels unlocked during a game show as enabled on return.
 * The options menu opens settings, help and about dialogs. The settings dialog changes
 * musicEnabled and menuPlayer directly through SettingsChoiceListener.
 */
package com.sylelor.gemmover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

public class MainMenuActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * menuPlayer, musicEnabled and soundsEnabled are package-visible because
	 * SettingsChoiceListener reads and changes them while the settings dialog is open.
	 */
	MediaPlayer menuPlayer;
	
	boolean musicEnabled;
	boolean soundsEnabled;
	
	private LevelAdapter levelAdapter;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        setContentView(R.layout.menu);
        
        // The adapter receives this activity twice: once to read preferences and once as its
        // Context.
        levelAdapter = new LevelAdapter(this, this, 
        		R.layout.level_item, R.id.textview_item, buildLevelLabels());
        
        ListView listView = findViewById(R.id.listView1);
        listView.setAdapter(levelAdapter);
        listView.setOnItemClickListener(this);
        
    	SharedPreferences prefs = getSharedPreferences("key.level", MODE_PRIVATE);
		// Both defaults are true, so music and sounds stay on until the settings dialog stores
		// otherwise.
		musicEnabled = prefs.getBoolean("key.enable.music", true);
		soundsEnabled = prefs.getBoolean("key.enable.sounds", true);
		
    	menuPlayer = MediaPlayer.create(this, R.raw.main_menu_theme);
		menuPlayer.setLooping(true);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading and notifying redraws rows unlocked during play as enabled.
		levelAdapter.loadLastLevel();
		levelAdapter.notifyDataSetChanged();
		
    	try{
    		if(musicEnabled){
    			menuPlayer.start();
    		}
    	} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paused rather than stopped, so onResume can start it again without a new prepare.
		menuPlayer.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		menuPlayer.release();
	}

	private String[] buildLevelLabels() {
		String levelText = this.getString(R.string.level);
		// The 37 labels match the level limit of 37 checked in LevelStartTask.
		String[] labels = new String[37];
		for(int i = 0; i < labels.length; i++){
			// Labels are 1-based: index 0 becomes the level text followed by " 1".
			labels[i] = levelText + " " + (i+1);
		}
		return labels;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// isEnabled reflects LevelAdapter, which disables rows past the highest unlocked level, so
		// tapping a locked row does nothing.
		if(v.isEnabled()){
			SharedPreferences prefs = getSharedPreferences("key.level", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Position is 0-based, so position 4 stores level 5. commit writes synchronously, so
			// GameBoardActivity reads the new value in onCreate.
			editor.putInt("key.current.level", position + 1);
			editor.commit();
			startActivity(new Intent(this, GameBoardActivity.class));
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Ids 0 to 2 match the switch in onOptionsItemSelected. Settings and help share order 1.
		menu.add(Menu.NONE, 0, 1, R.string.menu_settings);
		menu.add(Menu.NONE,1, 1, R.string.menu_help);
		menu.add(Menu.NONE,2, 2, R.string.menu_about);
		
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case 0:
			showSettingsDialog();
			break;
		case 1:
			showHelpDialog();
			break;
		case 2:
			showAboutDialog();
			break;
		default:
			handled = false;
		}
		return handled;
	}
	
	private void showSettingsDialog(){
    	SharedPreferences prefs = getSharedPreferences("key.level", MODE_PRIVATE);
		// Preferences are re-read so the checkboxes show the stored values.
		musicEnabled = prefs.getBoolean("key.enable.music", true);
		soundsEnabled = prefs.getBoolean("key.enable.sounds", true);
		
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_settings);
		// The checked array is {music, sounds} and follows the order of the string array, since
		// SettingsChoiceListener treats index 0 as music and 1 as sounds.
		builder.setMultiChoiceItems(
			R.array.menu_settings_array, 
			new boolean[]{musicEnabled, soundsEnabled}, 
			new SettingsChoiceListener(this, prefs));
    	
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(R.string.ok, new SettingsDismissListener(this));
		
		AlertDialog dialog = builder.create();
    	dialog.show();
    	
		
	}
	
	
	private void showHelpDialog() {

		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_help);
		builder.setMessage(R.string.help_message);
    	
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(R.string.ok, new HelpDismissListener(this));
		
		AlertDialog dialog = builder.create();
    	dialog.show();
		
    	
	}
	
	private void showAboutDialog() {

    	String version = "";
    	try {
			// On NameNotFoundException the version stays empty, and the title becomes the app name
			// with a trailing space.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name) + " " + version);
		
		SpannableStringBuilder msg= new SpannableStringBuilder(getString(R.string.about_message));
		
		// The span covers the whole message, from 0 to its length, and centres every line.
		msg.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 
				  0, msg.length(), 0);
		
		builder.setMessage(msg);
    	
		builder.setIcon(R.drawable.ic_launcher);

		builder.setPositiveButton(R.string.ok, new AboutDismissListener(this));
		
		AlertDialog dialog = builder.create();
    	dialog.show();
		
    	
	}
	
	
}
