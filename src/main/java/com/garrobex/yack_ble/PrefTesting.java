/*
 * Edits a set of testing settings on one screen and keeps them in the default SharedPreferences.
 * onResume fills the widgets through loadPreferences, and onPause writes them back through
 * savePreferences, so the values are saved whenever the screen leaves the foreground. The send
 * period is stored in milliseconds but shown in the unit chosen in the spinner. Save therefore
 * multiplies and load divides by the factor picked from the stored spinner position. Both numeric
 * periods are stored as strings, and text that does not parse falls back to a default.
 */
package com.garrobex.yack_ble;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class PrefTesting extends AppCompatActivity {

	EditText et_message ;
	CheckBox checkBoxCR;
	EditText et_period_send;
	Spinner spinner_sec_min;
	EditText edit_period_batt;
	CheckBox checkBox_batt_service;
	CheckBox chBox_getbatt;
	CheckBox checkBox_ScanRecord;
	EditText tilt_edit1;
	EditText tilt_edit2;

	/**
	 * Spinner positions 0, 1 and 2 stand for ms, s and min; the switch in savePreferences and the
	 * ifs in loadPreferences depend on this order.
	 */
	String [] sTime = { "mSec","Sec","Min" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_pref_testing);

		et_message = (EditText) findViewById(R.id.et_message);
		checkBoxCR = (CheckBox) findViewById(R.id.checkBoxCR);
		et_period_send = (EditText) findViewById(R.id.et_period_send);
		spinner_sec_min = (Spinner) findViewById(R.id.spinner_sec_min);
		edit_period_batt = (EditText) findViewById(R.id.edit_period_batt);
		chBox_getbatt = (CheckBox) findViewById(R.id.chBox_getbatt);
		checkBox_batt_service = (CheckBox) findViewById(R.id.checkBox_batt_service);
		checkBox_ScanRecord = (CheckBox) findViewById(R.id.checkBox_ScanRecord);
		tilt_edit1 = findViewById(R.id.tilt_edit1);
		tilt_edit2 = findViewById(R.id.tilt_edit2);

		//  spiner for seconds and minutes
		ArrayAdapter<String> adapter_time = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,sTime);
		adapter_time.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_sec_min.setAdapter(adapter_time);

		TextView textv1 = (TextView) findViewById(R.id.textv1);
		// A null typeface keeps the default family and changes only the style.
		textv1.setTypeface(null, Typeface.BOLD_ITALIC);
		TextView textv2 = (TextView) findViewById(R.id.textv2);
		textv2.setTypeface(null, Typeface.BOLD_ITALIC);
		TextView textv3 = (TextView) findViewById(R.id.textv3);
		textv3.setTypeface(null, Typeface.BOLD_ITALIC);
		TextView textv4 = (TextView) findViewById(R.id.textv4);
		textv4.setTypeface(null, Typeface.BOLD_ITALIC);

		// setActionBar
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	//  load values
	@Override
	protected void onResume() {
		MainActivity_BLE.gLogger.putt("PrefTesting.onResume\n");
		// Runs on every resume, so widget contents are replaced with the stored values each time
		// the screen comes back.
		loadPreferences();

		super.onResume();
	}

	//  save values
	@Override
	protected void onPause() {
		MainActivity_BLE.gLogger.putt("PrefTesting.onPause\n");
		// Saving here stores the values whenever the screen is left, including through the up
		// button, which calls finish.
		savePreferences();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			default:
				break;
			case android.R.id.home:
				MainActivity_BLE.gLogger.putt("PrefTesting. Selected home\n");
				finish();
				break;
		}
		// Returns true for every item, handled or not.
		return true;
	}

	//  save preferences
	public void savePreferences()
	{
		MainActivity_BLE.gLogger.putt("PrefTesting.savePreferences\n");

		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mySharedPrefs.edit();

		editor.putBoolean("testing_cr", checkBoxCR.isChecked());

		String str_send_mess;
		str_send_mess = et_message.getText().toString();
		editor.putString("testing_send_mess", str_send_mess);

		String str_period_send_data;
		int period_send_data;
		// 0 is stored when the text is empty or is not an int, including numbers beyond int range,
		// since valueOf throws on those.
		period_send_data = 0;  // default
		str_period_send_data = et_period_send.getText().toString();
		try{
			period_send_data = Integer.valueOf(str_period_send_data);
			int spin = spinner_sec_min.getSelectedItemPosition();
			// Only positive values are scaled, and zero or negative ones are stored as typed. For
			// example, "2" with Min selected gives 2*60*1000 = 120000 ms.
			if(period_send_data > 0) {
				switch (spin) {
					case 0:  break;
					case 1:  period_send_data = period_send_data * 1000;      break; //seconds
					case 2:  period_send_data = period_send_data * 60 * 1000; break; //minutes
				}
			}
		}
		catch (NumberFormatException e) {  /* data err*/ }
		// The period is stored in milliseconds as a string.
		editor.putString("testing_period_send_data", String.valueOf(period_send_data));

		String str_check_batta;
		int period_check_batt;
		// 5 is stored when the battery text does not parse; this value gets no unit conversion.
		period_check_batt = 5;  // default
		str_check_batta = edit_period_batt.getText().toString();
		try{
			period_check_batt = Integer.valueOf(str_check_batta);
		}
		catch (NumberFormatException e) {  /* data err*/ }
		editor.putString("testing_period_check_batt", String.valueOf(period_check_batt));

		// The saved position is what loadPreferences uses to pick its divisor.
		editor.putInt("testing_sec_min", spinner_sec_min.getSelectedItemPosition());
		editor.putBoolean("testing_check_batt_service", checkBox_batt_service.isChecked());
		editor.putBoolean("checkBox_ScanRecord", checkBox_ScanRecord.isChecked());
		editor.putBoolean("testing_ch_get_batt", chBox_getbatt.isChecked());
		editor.putString("tilt_edit1", tilt_edit1.getText().toString());
		editor.putString("tilt_edit2", tilt_edit2.getText().toString());

		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}

	//  load preferences
	public void loadPreferences()
	{
		MainActivity_BLE.gLogger.putt("PrefTesting.loadPreferences\n");

		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		checkBoxCR.setChecked(mySharedPrefs.getBoolean("testing_cr", true));

		et_message.setText(mySharedPrefs.getString("testing_send_mess", "message"));

		int sec_min;
		sec_min= mySharedPrefs.getInt("testing_sec_min", 0);
		// The spinner is restored before the period so that the shown unit matches the divisor
		// used below.
		spinner_sec_min.setSelection(sec_min);
		String str_period_send_data;
		int period_send_data;
		period_send_data = 0;  // default
		str_period_send_data= mySharedPrefs.getString("testing_period_send_data", "0");
		try{
			period_send_data = Integer.parseInt(str_period_send_data);
			// Integer division drops remainders, so 90000 ms shown in Min becomes 1, and saving
			// again then stores 60000.
			if(sec_min == 2)
				period_send_data = period_send_data / (60 * 1000);
			else if(sec_min == 1)
				period_send_data = period_send_data / 1000;
		}
		catch (NumberFormatException e) {  /* data err*/ }
		// Shows 0 if the stored string fails to parse.
		et_period_send.setText(String.valueOf(period_send_data));


		int period_check_batt;
		period_check_batt = 5;  // default
		String str_period_check_batt;
		str_period_check_batt= mySharedPrefs.getString("testing_period_check_batt", "5");
		try{
			period_check_batt = Integer.parseInt(str_period_check_batt);
		}
		catch (NumberFormatException e) {  /* data err*/ }
		edit_period_batt.setText(String.valueOf(period_check_batt));

		// These checkboxes default to unchecked, unlike testing_cr, which defaults to checked.
		checkBox_batt_service.setChecked(mySharedPrefs.getBoolean("testing_check_batt_service", false));
		checkBox_ScanRecord.setChecked(mySharedPrefs.getBoolean("checkBox_ScanRecord", false));
		chBox_getbatt.setChecked(mySharedPrefs.getBoolean("testing_ch_get_batt", false));
		// The tilt labels fall back to "UP" and "DOWN" when nothing has been saved yet.
		tilt_edit1.setText(mySharedPrefs.getString("tilt_edit1", "UP"));
		tilt_edit2.setText(mySharedPrefs.getString("tilt_edit2", "DOWN"));
	}
}
