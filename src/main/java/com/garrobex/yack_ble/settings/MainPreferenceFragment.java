/*
 * The main settings list links to sub-screens by intents and swaps the notification settings into
 * the same container. The back listener set on the host activity pops that swap and then removes
 * itself.
 */
package com.garrobex.yack_ble.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garrobex.yack_ble.PrefTesting;
import com.garrobex.yack_ble.R;

/**
 * The main settings (R.xml.pref) with the links to the sub-screens. The notification settings
 * are shown in place of this list; back and the toolbar's home then return to it.
 */
public class MainPreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);

		// Each linked preference starts its own activity when tapped, with no click code of its
		// own.
		findPreference("pref_action").setIntent(new Intent(getActivity(), ActionPreferenceActivity.class));
		findPreference("pref_cloud").setIntent(new Intent(getActivity(), CloudPreferenceActivity.class));
		findPreference("pref_logging").setIntent(new Intent(getActivity(), LoggingPreferenceActivity.class));
		findPreference("pref_testing").setIntent(new Intent(getActivity(), PrefTesting.class));
		findPreference("pref_notification").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showNotificationSettings();
				return true;
			}
		});
	}

	void showNotificationSettings() {
		// The host must be a MainPreferenceActivity, since the back listener is set on that type.
		final MainPreferenceActivity activity = (MainPreferenceActivity) getActivity();
		// Added to the back stack, so popBackStack restores the main list.
		activity.getFragmentManager().beginTransaction()
				.replace(R.id.content, new NotificationPreferenceFragment())
				.addToBackStack(null).commit();
		activity.setOnBackPressedListener(new MainPreferenceActivity.OnBackPressedListener() {
			@Override
			public void doBack() {
				// Removed before popping, so the next back press is handled normally again.
				activity.setOnBackPressedListener(null);
				activity.getFragmentManager().popBackStack();
			}
		});
	}

	/** The notification settings (R.xml.preference_notification). */
	public static class NotificationPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_notification);
		}
	}
}
