package com.garrobex.yack_ble.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.yack_ble.R;

/**
 * Settings screen with a toolbar: the fragment from getPreferenceFragment() fills the content,
 * and the toolbar's home arrow calls onToolbarHomePressed().
 */
public abstract class BasePreferenceActivity extends AppCompatActivity {

	public abstract PreferenceFragment getPreferenceFragment();

	public abstract void onToolbarHomePressed();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout brings its own toolbar, so the window must not add an action bar.
		setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitleTextAppearance(this, R.style.Toolbar_TitleText);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.content, getPreferenceFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onToolbarHomePressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
