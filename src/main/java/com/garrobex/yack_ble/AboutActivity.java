/*
 * Shows the app name and the installed package's versionName, with an up arrow that closes the
 * screen.
 */
package com.garrobex.yack_ble;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and its version as the package manager reports them.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(R.string.title_activity_about);

		String sVersion;
		try {
			// getPackageInfo declares NameNotFoundException even for the app's own package, so the
			// lookup is wrapped and "?" is shown if it is thrown.
			sVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			sVersion = "?";
		}
		((TextView) findViewById(R.id.textView)).setText(getString(R.string.app_name));
		((TextView) findViewById(R.id.tvVersionName)).setText(sVersion);

		// Replaces the default up arrow; setDisplayHomeAsUpEnabled then shows it, and taps on it
		// reach onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
