package com.garrobex.yack_ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.widget.Switch;
import android.widget.TextView;

import com.garrobex.loggerlib.LoggerSinglton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The temperature screen turns the ADC value of the device's reply into degrees through its thermistor table. */
@RunWith(RobolectricTestRunner.class)
public class ThermistorActivityTest {

    @Test
    public void adcValuesAreInterpolatedBetweenTablePointsAndClampedAtBothEnds() {
        MainActivity_BLE.gLogger = LoggerSinglton.getInstance();
        ActivityController<ThermistorActivity> screen = Robolectric.buildActivity(ThermistorActivity.class).setup();
        TextView tv = screen.get().findViewById(R.id.tvThermistor);
        Switch celsius = screen.get().findViewById(R.id.switchTemp);
        // {ADC value, Fahrenheit shown, Celsius shown}
        String[][] cases = {
                {"4095", "32°", "0°"},          // above the first point: 0 °C
                {"2413", "32°", "0°"},
                {"2371", "34.7°", "1.5°"},      // half way between 2385 (1 °C) and 2357 (2 °C)
                {"2357", "35.6°", "2°"},
                {"1100", "112.1°", "44.5°"},    // 12/25 of the way from 1113 (44 °C) to 1088 (45 °C)
                {"1088", "113°", "45°"},
                {"0", "113°", "45°"},           // below the last point: 45 °C
        };
        for (String[] c : cases) {
            celsius.setChecked(false);
            Message.obtain(ApplicationYACK.handleThermistor, Constants.MESSAGE_TEMPERATURE, Integer.parseInt(c[0]), 0).sendToTarget();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("ADC " + c[0], c[1], tv.getText().toString());
            celsius.setChecked(true);
            assertEquals("ADC " + c[0], c[2], tv.getText().toString());
        }
        screen.pause().stop().destroy();
    }
}
