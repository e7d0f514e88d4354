/*
 * Shows the username and password settings from the preference_cih XML, keeping the username
 * summary equal to its text and the password summary masked. onCreate sets both summaries once.
 * While the fragment is resumed, a shared-preferences listener passes each changed key's
 * preference to updatePrefSummary.
 */
package com.garrobex.yack_ble.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garrobex.yack_ble.R;

import java.util.Arrays;

public class CloudPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_cih);

        initSummary(	(EditTextPreference) findPreference("username"));
        initSummary(	(EditTextPreference) findPreference("password"));
        
    }
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
    /**
     * findPreference returns null for keys not on this screen, which updatePrefSummary then
     * ignores.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updatePrefSummary(findPreference(key));
    }
    /**
     * A null text leaves the summary as defined in XML; the key match here is case-sensitive,
     * unlike updatePrefSummary.
     */
    private void initSummary(EditTextPreference p) {

        if (p == null)
            return;

        if (p.getKey().equals("username")) {
            final String text = p.getText();

            if (text != null) {

                p.setSummary(text);

            }
        } else if (p.getKey().equals("password")) {
            final String text = p.getText();

            if (text != null) {
                // Masks by length only: a password "abc" becomes the summary "***", and an empty
                // one gives an empty summary.
                final int pasLength = text.length();

                final char[] charArray = new char[pasLength];

                Arrays.fill(charArray, '*');

                p.setSummary(String.valueOf(charArray));

            }

        }
    }

    /**
     * Casts to EditTextPreference only after matching the username or password key, so other keys
     * never reach a cast.
     */
    private void updatePrefSummary(Preference p) {

        if (p == null)
            return;

        if (p.getKey().equalsIgnoreCase("username")) {

            final EditTextPreference p1 = (EditTextPreference) p;

            final String text = p1.getText();

            if (text != null) {

                p1.setSummary(text);
            }


        } else if (p.getKey().equalsIgnoreCase("password")) {
            final EditTextPreference p1 = (EditTextPreference) p;

            final String text = p1.getText();

            if (text != null) {
                final int pasLength = text.length();

                final char[] charArray = new char[pasLength];

                Arrays.fill(charArray, '*');

                p1.setSummary(String.valueOf(charArray));
            }
        }

    }


}
