/*
 * Polls once per second for an on/off state and shows it as text while the screen is in the
 * foreground. Each Timer tick moves onto the main thread through handler_timer, broadcasts a
 * request intent and counts it. A reply arrives as a message on handlerSwitch, which is published
 * through the static ApplicationYACK.handleSwitch; the message updates the text and resets the
 * count. onResume builds a fresh Timer and starts polling, onPause stops the task, cancels the
 * Timer and unpublishes the handler, and the start and stop menu items toggle polling in between.
 */
package com.garrobex.yack_ble;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class RN42SwitchActivity extends AppCompatActivity {

	protected ApplicationYACK app;

	/**
	 * Created with the no-argument constructor on the main thread, so its messages are handled on
	 * the UI thread and may touch tvSwitch directly.
	 */
	public Handler	handlerSwitch;

	TextView	tvSwitch;
	/**
	 * Replaced in every onResume because a cancelled java.util.Timer cannot schedule new tasks.
	 */
	Timer		SwitchTimer	= null;
	TimerTask	task_timer_switch;
	/**
	 * Built on the main thread during construction; timer ticks post through it so the broadcast
	 * and color changes run on the UI thread rather than on the Timer thread.
	 */
	final Handler handler_timer = new Handler();

	/**
	 * Poll period in seconds, also used as the initial delay when polling starts in onResume.
	 */
	int TimePeriodSwitch = 1;
	double dValue = -1;
	boolean bTimetisStart = false;
	/**
	 * Unanswered requests since the last reply; incremented on each tick and zeroed by each reply
	 * message.
	 */
	int CountSendRequests = 0;

	// -----------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rn42_sitch);

		app = (ApplicationYACK) getApplication();

		tvSwitch = (TextView)findViewById(R.id.tvSwitch);

		handlerSwitch = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

					case Constants.MESSAGE_RN24_SWITCH:
						SetRN42Switch(msg.arg1);
						// Any reply counts as an answer, even one with a negative value that
						// SetRN42Switch ignores, so the next tick turns the text black again.
						CountSendRequests = 0;
					    break;
				}
			}
		};

		// Publishes the handler so replies posted through this static field reach the activity;
		// onPause clears it and onResume sets it again.
		ApplicationYACK.handleSwitch = handlerSwitch;
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (app.bKeep_Screen_On) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// -----------------------------------------------------------------------------------------
	@Override
		protected void onPause() {
			super.onPause();
			// Clears bTimetisStart and cancels the current task before the Timer itself is
			// cancelled.
			stopTaskTimerReadSwitch();

			if (SwitchTimer != null) {
				SwitchTimer.cancel();
			}

			SwitchTimer.purge();
			// Replies are no longer routed to this paused activity through the shared field.
			ApplicationYACK.handleSwitch = null;
		}
	// -----------------------------------------------------------------------------------------
	@Override
		protected void onResume() {
			super.onResume();
			ApplicationYACK.handleSwitch = handlerSwitch;

			// A new Timer is needed because the one cancelled in onPause rejects new tasks; the
			// first request goes out after TimePeriodSwitch seconds.
			SwitchTimer = new Timer();
			doTimerTask_ReadSwitch(TimePeriodSwitch);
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
				MainActivity_BLE.gLogger.putt("RN42SwitchActivity. Selected menu_start\n");
				// Prevents a second task on the same Timer, which would double the request rate.
				if (!bTimetisStart)
					doTimerTask_ReadSwitch(1);
			} else if (id == R.id.menu_stop) {
				MainActivity_BLE.gLogger.putt("RN42SwitchActivity. Selected menu_stop\n");
				// Stopping cancels only the task; the Timer thread stays alive, so a later start
				// can schedule on it.
				if (bTimetisStart)
					stopTaskTimerReadSwitch();
			} else if (id == android.R.id.home) {
				MainActivity_BLE.gLogger.putt("RN42SwitchActivity. Selected home\n");
				finish();
			}

			return true;
		}
	// -----------------------------------------------------------------------------------------
	public void SetRN42Switch(int RN42switch) {

		// Negative values leave the previous text; 1 shows ON, 0 shows OFF and any other
		// non-negative value shows "---".
		if (RN42switch < 0)
			return;

		String sRN42switch = "---";

		if (RN42switch == 1) sRN42switch = "ON";
		else if (RN42switch == 0) sRN42switch = "OFF";

			tvSwitch.setText(sRN42switch);

		MainActivity_BLE.gLogger.putt("Show result RN42switch = %s\n", sRN42switch);
	}
	// -----------------------------------------------------------------------------------------
	public void doTimerTask_ReadSwitch(int Delay) {

		bTimetisStart = true;
		task_timer_switch = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so the work is posted to the main-thread handler
				// instead of touching views here.
				handler_timer.post(new Runnable() {
					public void run() {
						MainActivity_BLE.gLogger.putt("command Constants.BLE_BCAST_RN24_SWITCH\n");
						Intent cmdIntent = new Intent("com.garrobex.yack_ble.action.RN24_SWITCH1");
						cmdIntent.putExtra("cmd", 1);
						sendBroadcast(cmdIntent);

						// Comparing with the current color avoids calling setTextColor on every
						// tick.
						int textColor = tvSwitch.getCurrentTextColor();

						// grey out the value after too many unanswered requests
						if (++CountSendRequests > 9) {
							// With a one-second period, the tenth tick without a reply brings the
							// count to 10 and greys the text after about ten seconds of silence.
							if (textColor != Color.GRAY) {
								tvSwitch.setTextColor(Color.GRAY);
							}
						} else {
							if (textColor != Color.BLACK) {
								tvSwitch.setTextColor(Color.BLACK);
							}
						}
					}
				});
			}
		};

		try {
			MainActivity_BLE.gLogger.putt("RN42SwitchActivity.doTimerTask_check: delay=%d period=%d\n", Delay, TimePeriodSwitch);
			// Delay and period are in seconds and converted to milliseconds; an exception from
			// schedule, such as IllegalStateException for a cancelled Timer, is only logged and
			// polling stays off.
			SwitchTimer.schedule(task_timer_switch, Delay * 1000, TimePeriodSwitch * 1000);
		} catch (Exception ex) {
			MainActivity_BLE.gLogger.putt("RN42SwitchActivity.doTimerTask_check: Exception: %s\n", ex.getMessage());
		}
	}
	// -----------------------------------------------------------------------------------------
	public void stopTaskTimerReadSwitch() {

		bTimetisStart = false;
		MainActivity_BLE.gLogger.putt("RN42SwitchActivity.stopTaskTimer\n");

		if (task_timer_switch != null)  {
			// Stops future ticks, but a Runnable already posted to handler_timer still runs once.
			task_timer_switch.cancel();
		}
	}
}
