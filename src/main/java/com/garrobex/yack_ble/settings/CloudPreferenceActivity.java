/*
 * Supplies a CloudPreferenceFragment as the settings screen and finishes the activity when the
 * toolbar home button is pressed.
 */
package com.garrobex.yack_ble.settings;

import android.preference.PreferenceFragment;

public class CloudPreferenceActivity extends BasePreferenceActivity {

    @Override
    public PreferenceFragment getPreferenceFragment() {
        return new CloudPreferenceFragment();
    }

    @Override
    public void onToolbarHomePressed() {
        finish();
    }

}
