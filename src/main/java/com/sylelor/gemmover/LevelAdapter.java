/*
 * List adapter for the level menu. It greys out and disables rows past the highest unlocked level,
 * which it reads from the "key.last.level" preference.
 */
package com.sylelor.gemmover;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class LevelAdapter extends ArrayAdapter {
	
	private int lastUnlockedLevel;
	
	final MainMenuActivity activity;

	public LevelAdapter(MainMenuActivity activity, Context context, int layout,
			int textViewResId, String[] objects) {
		super(context, layout, textViewResId, objects);
		this.activity = activity;
		loadLastLevel();
	}

	/**
	 * MainMenuActivity calls this again in onResume. Rows show the new value only after the list
	 * is redrawn.
	 */
	public void loadLastLevel(){
    	SharedPreferences prefs = activity.getSharedPreferences("key.level", Context.MODE_PRIVATE);
		lastUnlockedLevel = prefs.getInt("key.last.level", 1);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		TextView tv = v.findViewById(R.id.textview_item);
		// levels after the last unlocked one are greyed out and not selectable
		if(position > (lastUnlockedLevel-1) ){
			tv.setTextColor(0xFF999999);
			v.setEnabled(false);
		} else {
			tv.setTextColor(Color.BLACK);
			v.setEnabled(true);
		}
		return v;
	}
}
