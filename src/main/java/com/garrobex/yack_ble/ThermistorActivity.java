/*
 * Polls once per second for a raw reading, converts it to degrees Celsius with a lookup table and
 * shows it in Celsius or Fahrenheit according to a switch. Each Timer tick moves onto the main
 * thread, broadcasts a request intent and counts it. A reply message on handlerThermistor,
 * published through ApplicationYACK.handleThermistor, passes through SetTemperature,
 * getCelciusForVoltage and ShowTemperature and resets the count. dValue keeps the last converted
 * value, so toggling the switch redraws it without a new reading. onResume creates a Timer and
 * starts polling, and onPause stops it and unpublishes the handler.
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
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ThermistorActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

	public Handler		handlerThermistor;

	TextView tvTemper;
	Switch swTemper;
	Timer	TemperatureTimer	= null;
	TimerTask	task_timer_temperature;
	/**
	 * Created on the main thread, so ticks posted through it can update tvTemper safely from the
	 * UI thread.
	 */
	final Handler handler_timer = new Handler();
	int TimePeriodTemperature = 1;
	/**
	 * Last converted Celsius value; it stays -1 until the first reading, and ShowTemperature
	 * treats that as nothing to show.
	 */
	double dValue = -1;
	boolean bTimetisStart = false;
	/**
	 * Unanswered requests since the last reply; reset by each MESSAGE_TEMPERATURE message.
	 */
	int CountSendRequests = 0;

	protected ApplicationYACK app;

	// -----------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thermistor);

		app = (ApplicationYACK) getApplication();

		swTemper = (Switch) findViewById(R.id.switchTemp);
		tvTemper = (TextView)findViewById(R.id.tvThermistor);
		// The activity is its own listener, so toggling the unit switch redraws the stored value.
		swTemper.setOnCheckedChangeListener(this);

		handlerThermistor = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
	
					case Constants.MESSAGE_TEMPERATURE:
						SetTemperature(msg.arg1);
						CountSendRequests = 0;
						break;
				}
			}
		};

		// Replies reach this activity through the static field; it is cleared in onPause and set
		// again in onResume.
		ApplicationYACK.handleThermistor = handlerThermistor;
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (app.bKeep_Screen_On) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// -----------------------------------------------------------------------------------------
	@Override
		protected void onPause() {
			super.onPause();
			stopTaskTimer();

			if (TemperatureTimer != null) {
				TemperatureTimer.cancel();
			}

			TemperatureTimer.purge();
			ApplicationYACK.handleThermistor = null;
		}
	// -----------------------------------------------------------------------------------------
	@Override
		protected void onResume() {
			super.onResume();
			ApplicationYACK.handleThermistor = handlerThermistor;

			// A fresh Timer is required because the one cancelled in onPause cannot schedule new
			// tasks.
			TemperatureTimer = new Timer();
			doTimerTask_check(TimePeriodTemperature);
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
				MainActivity_BLE.gLogger.putt("ThermistorActivity. Selected menu_start\n");

				// Guards against a second task on the same Timer, which would double the request
				// rate.
				if (!bTimetisStart)
					doTimerTask_check(1);
			} else if (id == R.id.menu_stop) {
				MainActivity_BLE.gLogger.putt("ThermistorActivity. Selected menu_stop\n");

				if (bTimetisStart)
					stopTaskTimer();
			} else if (id == android.R.id.home) {
				MainActivity_BLE.gLogger.putt("ThermistorActivity. Selected home\n");
				finish();
			}

			return true;
		}
	// -----------------------------------------------------------------------------------------
	public void SetTemperature(int TemperVal) {
		// Stores the converted value so that a later unit toggle can redraw it.
		dValue = getCelciusForVoltage(TemperVal);

		ShowTemperature(dValue);
	}

	private void ShowTemperature(double Temper)
	{
		// Negative values, including the initial -1, leave the display unchanged;
		// getCelciusForVoltage itself returns 0 to 45.
		if (Temper < 0) return;

		double dShowData;
		String sType, sTemperature;

		// An unchecked switch means Fahrenheit: 25 °C becomes 25 * 1.8 + 32 = 77.
		if (!swTemper.isChecked()) {
			dShowData = Temper * 1.8 + 32;
			sType = "Fahrenheit";
		}
		else {
			dShowData = Temper;
			sType = "Celsius";
		}

		// Whole numbers print without decimals, as "77°"; others get one decimal, so 39.1379 shows
		// as "39.1°".
		if ((double)((long)dShowData) == dShowData)
			sTemperature = String.format("%d\u00b0", (int)dShowData);	// &#176;
		else
			sTemperature = String.format("%.1f\u00b0", dShowData);

		tvTemper.setText(sTemperature);

		MainActivity_BLE.gLogger.putt("SetTemperature (%s) = %s\n", sType, sTemperature);
	}
	// -----------------------------------------------------------------------------------------
	public void doTimerTask_check(int Delay) {

		bTimetisStart = true;
		task_timer_temperature = new TimerTask() {
			@Override
			public void run() {
				handler_timer.post(new Runnable() {
					public void run() {
						MainActivity_BLE.gLogger.putt("command Constants.BLE_BCAST_THERMISTOR\n");
						Intent cmdIntent = new Intent("com.garrobex.yack_ble.action.THERMISTOR");
						cmdIntent.putExtra("cmd", 1);
						sendBroadcast(cmdIntent);

					    int textColor = tvTemper.getCurrentTextColor();

					    // grey out the value after too many unanswered requests
					    if (++CountSendRequests > 9) {
					        if (textColor != Color.GRAY) {
					            tvTemper.setTextColor(Color.GRAY);
					        }
					    } else {
					        if (textColor != Color.BLACK) {
					            tvTemper.setTextColor(Color.BLACK);
					        }
					    }
					}
				});
			}
		};

		try {
			MainActivity_BLE.gLogger.putt("ThermistorActivity doTimerTask_check: delay=%d period=%d\n", Delay, TimePeriodTemperature);
			// Delay and period are seconds converted to milliseconds; an exception from schedule
			// is only logged, leaving polling off.
			TemperatureTimer.schedule(task_timer_temperature, Delay * 1000, TimePeriodTemperature * 1000);
		} catch (Exception ex) {
			MainActivity_BLE.gLogger.putt("doTimerTask_check: Exception: %s\n", ex.getMessage());
		}
	}

	// -----------------------------------------------------------------------------------------
	public void stopTaskTimer() {
		bTimetisStart = false;
		MainActivity_BLE.gLogger.putt("ThermistorActivity stopTaskTimer\n");

	    if (task_timer_temperature != null)
	      task_timer_temperature.cancel();
	}
	// -----------------------------------------------------------------------------------------
	static int table_temp[] = {
		2413,2385,2357,2328,2299,2269,2240,2210,2179,2149,2118,2087,2056,2025,
		1994,1963,1931,1900,1868,1837,1805,1774,1743,1712,1681,1650,1619,1589,
		1558,1528,1498,1469,1439,1410,1381,1353,1325,1297,1270,1243,1216,1189,
		1163,1138,1113,1088
	};

	/**
	 * Converts a raw reading to Celsius using table_temp, whose entries fall as the index rises
	 * and where index i stands for i degrees. A reading at or above the first entry clamps to 0,
	 * and one at or below the last entry, index 45, clamps to 45.
	 */
	public double getCelciusForVoltage(int VoltageValue) {
		int ResTempC = 0;
		double dRetValue;

		if (VoltageValue >= table_temp[0])
			dRetValue = 0;
		else if (VoltageValue <= table_temp[table_temp.length - 1])
			dRetValue = 45;
		else {
			// Finds the first entry not above the reading and steps back one, so ResTempC is the
			// last index still above it; because of the clamps the loop breaks at i of 1 or more,
			// which keeps ResTempC + 1 in range.
			for (int i = 0; i < table_temp.length; i++) {
				if (VoltageValue >= table_temp[i]) {
					ResTempC = i - 1;
					break;
				}
				ResTempC = i;
			}

		// linear interpolation between neighbouring table entries
		double fr = 1.0 - ((double)(VoltageValue - table_temp[ResTempC + 1]) / (double)(table_temp[ResTempC] - table_temp[ResTempC + 1]) );
		dRetValue = ResTempC + fr;
	}

		return dRetValue;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (buttonView.getId() == R.id.switchTemp) {
			// Redraws the last value in the newly chosen unit; before any reading dValue is -1 and
			// nothing changes.
			ShowTemperature(dValue);
		}

		return;
	}
}
