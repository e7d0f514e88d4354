/*
 * Supplies an ActionPreferenceFragment as the settings screen and finishes the activity when
 * toolbar home is pressed.
 */
package com.garrobex.yack_ble.settings;

import android.preference.PreferenceFragment;

public class ActionPreferenceActivity extends BasePreferenceActivity {
	
	@Override
	public PreferenceFragment getPreferenceFragment() { 
		return new ActionPreferenceFragment();
	}
	@Override
	public void onToolbarHomePressed() {
		finish();
	}
}
