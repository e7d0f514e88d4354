/*
 * Supplies a LoggingPreferenceFragment as the settings screen, keeps a reference to the fragment
 * it created, and finishes when the toolbar home button is pressed.
 */
package com.garrobex.yack_ble.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class LoggingPreferenceActivity extends BasePreferenceActivity {
	LoggingPreferenceFragment loggingFragment;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 	}
	 
	@Override	
	public PreferenceFragment getPreferenceFragment() { 
		loggingFragment = new LoggingPreferenceFragment();	
		return loggingFragment;	
	}
	
	@Override
	public void onToolbarHomePressed() {
		finish();
	}
}
