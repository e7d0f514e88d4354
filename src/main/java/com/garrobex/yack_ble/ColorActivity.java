/*
 * Lets the user set an RGB colour with three sliders seeded from the caller's colour. Every slider
 * change refreshes the labels and both swatches, stores the colour as the activity result and
 * broadcasts the three levels. onCreate seeds the sliders before it attaches the listener, so the
 * seed itself is not broadcast, but every later change is, including the menu's reset.
 */
package com.garrobex.yack_ble;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Three sliders pick the red, green and blue levels (0..255) of the device's RGB outputs. Each
 * change is broadcast as com.garrobex.yack_ble.action.COLOR with the int extras "red", "green" and
 * "blue"; the colour (0xRRGGBB) is returned under "color". It starts from the "color" extra.
 */
public class ColorActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

	SeekBar sbRed, sbGreen, sbBlue;
	TextView tvRed, tvGreen, tvBlue, tvViewer;
	View vViewer;
	ImageView ivColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color);

		sbRed = findViewById(R.id.colorPickerSeekBarR);
		sbGreen = findViewById(R.id.colorPickerSeekBarG);
		sbBlue = findViewById(R.id.colorPickerSeekBarB);
		tvRed = findViewById(R.id.colorPickerTextR);
		tvGreen = findViewById(R.id.colorPickerTextG);
		tvBlue = findViewById(R.id.colorPickerTextB);
		vViewer = findViewById(R.id.colorPickerViewer);
		tvViewer = findViewById(R.id.colorPickerViewerText);
		ivColor = findViewById(R.id.ivColor);

		// A missing extra gives 0, which is black. Color.red, green and blue read bits 16-23, 8-15
		// and 0-7, so 0x3366CC gives red 51, green 102 and blue 204.
		int color = getIntent().getIntExtra("color", 0);
		// setMax has to come first, or levels above the default maximum of 100 would be clamped by
		// setProgress.
		for (SeekBar sb : new SeekBar[]{sbRed, sbGreen, sbBlue}) sb.setMax(255);
		sbRed.setProgress(Color.red(color));
		sbGreen.setProgress(Color.green(color));
		sbBlue.setProgress(Color.blue(color));
		// Called here so a result is set even if the user leaves without touching a slider.
		showColor();

		sbRed.setOnSeekBarChangeListener(this);
		sbGreen.setOnSeekBarChangeListener(this);
		sbBlue.setOnSeekBarChangeListener(this);

		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/** Shows the levels and the colour, and puts the colour into the result. */
	int showColor() {
		int r = sbRed.getProgress(), g = sbGreen.getProgress(), b = sbBlue.getProgress();
		// Color.rgb sets alpha to 0xFF, so 51, 102 and 204 give 0xFF3366CC, a negative int.
		int color = Color.rgb(r, g, b);
		tvRed.setText(getString(R.string.color_picker_red) + ": " + r);
		tvGreen.setText(getString(R.string.color_picker_green) + ": " + g);
		tvBlue.setText(getString(R.string.color_picker_blue) + ": " + b);
		vViewer.setBackgroundColor(color);
		ivColor.setBackgroundColor(color);
		// The mask drops the alpha byte, which %06X would otherwise print as FF3366CC instead of
		// 3366CC.
		tvViewer.setText(String.format("#%06X", color & 0xFFFFFF));
		// The result holds only the 24 RGB bits, the same form onCreate reads back from its
		// "color" extra.
		setResult(RESULT_OK, new Intent().putExtra("color", color & 0xFFFFFF));
		return color;
	}

	void sendColor() {
		Intent i = new Intent(Constants.BLE_BCAST_COLOR);
		i.putExtra("red", sbRed.getProgress());
		i.putExtra("green", sbGreen.getProgress());
		i.putExtra("blue", sbBlue.getProgress());
		sendBroadcast(i);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is not checked, so changes made by setProgress are broadcast just like drags.
		int color = showColor();
		MainActivity_BLE.gLogger.putt("ColorActivity. color = #%06X\n", color & 0xFFFFFF);
		sendColor();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.color, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Each setProgress that changes a value fires onProgressChanged, so up to three broadcasts
		// go out and the last one carries all zeros.
		if (id == R.id.menu_stop) {
			// All outputs off.
			sbRed.setProgress(0);
			sbGreen.setProgress(0);
			sbBlue.setProgress(0);
		} else if (id == android.R.id.home) {
			// The result already set by showColor is what the caller receives.
			finish();
		}
		return true;
	}
}
