/*
 * Polls once per second for a two-state status and shows one of two labels the user can configure.
 * The labels are read from the default shared preferences in every onResume. Each Timer tick moves
 * onto the main thread, broadcasts a request intent and counts it as unanswered. A reply message
 * on handlerTilt, published through ApplicationYACK.handleTilt, passes through SetTilt and resets
 * the count. onPause stops the task, cancels the Timer and unpublishes the handler, and the menu
 * items stop and restart polling.
 */
package com.garrobex.yack_ble;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class TiltActivity extends AppCompatActivity {

	protected ApplicationYACK app;

	public Handler		handlerTilt;

	TextView	tvTilt;
	Timer		TiltTimer	= null;
	TimerTask	task_timer_tilt;
	/**
	 * Created on the main thread; timer ticks post through it so view updates do not run on the
	 * Timer thread.
	 */
	final Handler handler_timer = new Handler();

	int TimePeriodTilt = 1;
	double dValue = -1;
	boolean bTimetisStart = false;
	/**
	 * Unanswered requests since the last reply; after more than nine the label turns grey.
	 */
	int CountSendRequests = 0;
	/**
	 * Label shown for status 1; it is null until loadPreferences runs in the first onResume.
	 */
	String sTilt1;
	/**
	 * Label shown for status 0, loaded together with sTilt1.
	 */
	String sTilt2;

	// -----------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tilt);

		app = (ApplicationYACK) getApplication();
		tvTilt = (TextView) findViewById(R.id.tvTilt);

		handlerTilt = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

					case Constants.MESSAGE_TILT:
						SetTilt(msg.arg1);
						// Any reply resets the count, even one with a negative value that SetTilt
						// ignores.
						CountSendRequests = 0;
						break;
				}
			}
		};

		// Publishes the handler so replies reach this activity; onPause clears it and onResume
		// restores it.
		ApplicationYACK.handleTilt = handlerTilt;
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (app.bKeep_Screen_On) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// -----------------------------------------------------------------------------------------
	@Override
		protected void onPause() {
			super.onPause();
			// Cancels the polling task and clears bTimetisStart before the Timer is cancelled.
			stopTaskTimer();

			if (TiltTimer != null) {
				TiltTimer.cancel();
			}

			TiltTimer.purge();
			ApplicationYACK.handleTilt = null;
		}
	// -----------------------------------------------------------------------------------------
	@Override
		protected void onResume() {
			super.onResume();

			// Labels are reloaded before the handler is published and polling starts, so edited
			// preferences apply from the first reply after returning to the screen.
			loadPreferences();
			ApplicationYACK.handleTilt = handlerTilt;

			// A new Timer is needed because the one cancelled in onPause rejects new tasks.
			TiltTimer = new Timer();
			doTimerTask_check(TimePeriodTilt);
		}
	// -----------------------------------------------------------------------------------------
	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.thermistor, menu);
			return true;
		}
	// -----------------------------------------------------------------------------------------
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();

			if (id == R.id.menu_start) {
				MainActivity_BLE.gLogger.putt("TiltActivity. Selected menu_start\n");
				if (!bTimetisStart)
					doTimerTask_check(1);
			} else if (id == R.id.menu_stop) {
				MainActivity_BLE.gLogger.putt("TiltActivity. Selected menu_stop\n");
				if (bTimetisStart)
					stopTaskTimer();
			} else if (id == android.R.id.home) {
				MainActivity_BLE.gLogger.putt("TiltActivity. Selected home\n");
				finish();
			}

			return true;
		}
	// -----------------------------------------------------------------------------------------
	public void SetTilt(int tiltStatus) {

		// Negative values leave the previous text; 0 shows sTilt2, 1 shows sTilt1 and any other
		// value shows "--".
		if (tiltStatus < 0)
			return;

		String sTilt = "--";

		if (tiltStatus == 0) sTilt = sTilt2;
		else if (tiltStatus == 1) sTilt = sTilt1;

			tvTilt.setText(sTilt);

		MainActivity_BLE.gLogger.putt("sTilt = %s\n", sTilt);
	}
	// -----------------------------------------------------------------------------------------
	public void doTimerTask_check(int Delay) {

		bTimetisStart = true;
		task_timer_tilt = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so the broadcast and the color change are posted to
				// the main thread.
				handler_timer.post(new Runnable() {
					public void run() {
						MainActivity_BLE.gLogger.putt("command Constants.BLE_BCAST_TILT\n");
						Intent cmdIntent = new Intent("com.garrobex.yack_ble.action.TILT");
						cmdIntent.putExtra("cmd", 1);
						sendBroadcast(cmdIntent);

						int textColor = tvTilt.getCurrentTextColor();

						// grey out the value after too many unanswered requests
						if (++CountSendRequests > 9) {
							// With a one-second period, about ten seconds without a reply brings
							// the count to 10 and greys the label; the tick after the next reply
							// restores black.
							if (textColor != Color.GRAY) {
								tvTilt.setTextColor(Color.GRAY);
							}
						} else {
							if (textColor != Color.BLACK) {
								tvTilt.setTextColor(Color.BLACK);
							}
						}
					}
				});
			}
		};

		try {
			MainActivity_BLE.gLogger.putt("TiltActivity doTimerTask_check: delay=%d period=%d\n", Delay, TimePeriodTilt);
			// Seconds are converted to milliseconds; an exception from schedule, such as one for a
			// cancelled Timer, is only logged.
			TiltTimer.schedule(task_timer_tilt, Delay * 1000, TimePeriodTilt * 1000);
		} catch (Exception ex) {
			MainActivity_BLE.gLogger.putt("doTimerTask_check: Exception: %s\n", ex.getMessage());
		}
	}
	// -----------------------------------------------------------------------------------------
	public void stopTaskTimer() {
		bTimetisStart = false;
		MainActivity_BLE.gLogger.putt("TiltActivity stopTaskTimer\n");

		if (task_timer_tilt != null)  {
			// Only the task is cancelled, so the Timer can take a new task when start is chosen
			// again.
			task_timer_tilt.cancel();
		}
	}

	public void loadPreferences () {
		MainActivity_BLE.gLogger.putt("TiltActivity.loadPreferences\n");
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When the keys are absent, status 1 shows "UP" and status 0 shows "DOWN".
		sTilt1 = mySharedPrefs.getString("tilt_edit1", "UP");
		sTilt2 = mySharedPrefs.getString("tilt_edit2", "DOWN");
	}
}
