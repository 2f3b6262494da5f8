/*
 * Start screen that shows its layout, initialises the ad client and opens either the game screen
 * or the app wall from its click handlers. Pressing Back opens the app wall and closes this screen
 * instead of just leaving.
 */
package com.km.instruments.sodashake.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.rennero.adclient.AppWall;
import com.rennero.adclient.Rennero;
import com.km.instruments.sodashake.R;

public class StarterScreen extends Activity {
	
	private final static String TAG ="KM";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.starter);
		
		Rennero.initialize(this); 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Returning true marks the key as handled, so the default Back behaviour does not also
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, AppWall.class));
			finish();	
			return true;
		} 
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes a View, so it is separate from the lifecycle onStart(); this screen stays beneath
	 * Player, and Player's finish returns here.
	 */
	public void onStart(View v){
		Log.v(TAG, "On Start");
		startActivity(new Intent(this, Player.class));
	}
	public void onMore(View v){
		Log.v(TAG, "On More");
		startActivity(new Intent(this, AppWall.class));
	}

}
