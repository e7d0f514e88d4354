/*
 * Shows twelve touchable keys sized from the screen and turns each touch into a broadcast on the
 * action com.garrobex.yack_ble.action.SOUND. onCreate looks up the key views, gives each one a
 * width and stores its index 0 to 11 as its tag. onTouch reads that tag back and maps it to a
 * fixed frequency. On press it calls setFrequency, and on release it calls sendStopSound. Both
 * senders use the same action and differ only in the extra they carry, "frequency" or "stop".
 */
package com.garrobex.yack_ble;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class PianoActivity extends AppCompatActivity implements
		View.OnTouchListener {

	/**
	 * Key views in layout order; the array index is also the tag set in onCreate and the value
	 * onTouch switches on.
	 */
	TextView[] MasstvPiano;
	/**
	 * Wide (w1) and narrow (w2) key widths in pixels, computed once in onCreate.
	 */
	int w1, w2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_piano);

		MasstvPiano = new TextView[12];

		MasstvPiano[0] = (TextView) findViewById(R.id.tvPiano1);
		MasstvPiano[1] = (TextView) findViewById(R.id.tvPiano2);
		MasstvPiano[2] = (TextView) findViewById(R.id.tvPiano3);
		MasstvPiano[3] = (TextView) findViewById(R.id.tvPiano4);
		MasstvPiano[4] = (TextView) findViewById(R.id.tvPiano5);
		MasstvPiano[5] = (TextView) findViewById(R.id.tvPiano6);
		MasstvPiano[6] = (TextView) findViewById(R.id.tvPiano7);
		MasstvPiano[7] = (TextView) findViewById(R.id.tvPiano8);
		MasstvPiano[8] = (TextView) findViewById(R.id.tvPiano9);
		MasstvPiano[9] = (TextView) findViewById(R.id.tvPiano10);
		MasstvPiano[10] = (TextView) findViewById(R.id.tvPiano11);
		MasstvPiano[11] = (TextView) findViewById(R.id.tvPiano12);

		//width of widgets. end-size - resolution
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// W becomes the longer screen side, so the key widths come out the same in either
		// orientation.
		int W = metrics.widthPixels;
		if (metrics.heightPixels > W)
			W = metrics.heightPixels;
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		// The action bar height is removed so the keys share only the space left beside it.
		W=W - actionBarHeight;
		w1 = (int) ( W * 5.0 / 50.0);
		// Seven keys get w1 and five get w2, and 7*5/50 + 5*3/50 = 50/50, so the keys fill W apart
		// from truncation. For example, W = 1920 with a 168 px bar gives 1752, so w1 = 175, w2 =
		// 105 and the total is 1750.
		w2 = (int) ( W * 3.0 / 50.0);

		// This w1/w2 order fixes which keys are wide; changing it also changes whether the widths
		// still add up to W.
		MasstvPiano[0].setLayoutParams(new LinearLayout.LayoutParams(w1,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[1].setLayoutParams(new LinearLayout.LayoutParams(w2,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[2].setLayoutParams(new LinearLayout.LayoutParams(w1,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[3].setLayoutParams(new LinearLayout.LayoutParams(w2,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[4].setLayoutParams(new LinearLayout.LayoutParams(w1,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[5].setLayoutParams(new LinearLayout.LayoutParams(w1,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[6].setLayoutParams(new LinearLayout.LayoutParams(w2,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[7].setLayoutParams(new LinearLayout.LayoutParams(w1,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[8].setLayoutParams(new LinearLayout.LayoutParams(w2,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[9].setLayoutParams(new LinearLayout.LayoutParams(w1,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[10].setLayoutParams(new LinearLayout.LayoutParams(w2,LinearLayout.LayoutParams.MATCH_PARENT));
		MasstvPiano[11].setLayoutParams(new LinearLayout.LayoutParams(w1,LinearLayout.LayoutParams.MATCH_PARENT));

		// setup touch listener for the MasstvPiano
		for (int i = 0; i < 12; i++) {
			MasstvPiano[i].setOnTouchListener(this);
			// The tag is an Integer; onTouch turns it back through toString and parseInt, so any
			// tag set here must print as a number from 0 to 11.
			MasstvPiano[i].setTag(i);
		}

		// setActionBar
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The keep-screen-on setting comes from the application object and is read only once, at
		// creation.
		boolean bKeep_Screen_On = ((ApplicationYACK) this.getApplication()).bKeep_Screen_On;
		if(bKeep_Screen_On)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		default:
			break;
		case android.R.id.home:
			MainActivity_BLE.gLogger.putt("PianoActivity. Selected home\n");
			finish();
			break;
		}
		// Returns true for every item, handled or not.
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int n;
		try {
			// key index is stored in the view's tag
			n = Integer.parseInt(v.getTag().toString());
		} catch (Exception e) {
			// A null tag or one that is not a number throws above, and the touch is then left
			// unhandled.
			return false;
		}

		if (n < 0 || n > 11)
			return false;

		// frequency beep sound
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int frequency;
			switch (n) {
			// The default shares the case 0 branch, though the range check above already limits n
			// to 0..11.
			default:
			case 0:
				// Each index has a fixed frequency, and the values rise with the index from 523 at
				// 0 to 988 at 11.
				frequency = 523;
				break;
			case 1:
				frequency = 554;
				break;
			case 2:
				frequency = 587;
				break;
			case 3:
				frequency = 622;
				break;
			case 4:
				frequency = 659;
				break;
			case 5:
				frequency = 698;
				break;
			case 6:
				frequency = 740;
				break;
			case 7:
				frequency = 784;
				break;
			case 8:
				frequency = 831;
				break;
			case 9:
				frequency = 880;
				break;
			case 10:
				frequency = 932;
				break;
			case 11:
				frequency = 988;
				break;
			}
			MainActivity_BLE.gLogger.putt("Button pressed=%d frequency=%d\n", n, frequency);
			setFrequency(frequency);

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			MainActivity_BLE.gLogger.putt("Button released =%d \n", n);
			// Only the stop flag is sent, with no key index, so the release does not say which key
			// was let go.
			sendStopSound();
		}
		// Returning false reports the event as not consumed by this listener, so the view's own
		// touch handling still runs.
		return false;
	}

	private void setFrequency(int frequency) {
		MainActivity_BLE.gLogger.putt("PianoActivity --- setFrequency\n");

		// This is the same action as in sendStopSound; a receiver tells the two apart only by the
		// extra present.
		Intent i = new Intent("com.garrobex.yack_ble.action.SOUND");
		i.putExtra("frequency", frequency);
		sendBroadcast(i);
	}

	private void sendStopSound() {
		MainActivity_BLE.gLogger.putt("PianoActivity --- sendStopSound\n");

		Intent i = new Intent("com.garrobex.yack_ble.action.SOUND");
		i.putExtra("stop", 1);
		sendBroadcast(i);
	}
}
