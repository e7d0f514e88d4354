/*
 * Handles any exception that no thread caught: writes the thread id, message and stack trace to
 * MainActivity_BLE's shared logger, opening its file first if it is closed, then starts
 * ForceCloseActivity with the device id and log name and kills the process.
 */
package com.garrobex.yack_ble;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context myContext;

    public GlobalExceptionHandler(Context context) {
        myContext = context;
    }

    public void uncaughtException(Thread thread, Throwable exception) {
        //Log the exception
        if(! (MainActivity_BLE.gLogger.isOpened()) ) {
            // The header lines are written only if opening succeeds, but the exception lines below
            // are written either way.
            if(MainActivity_BLE.gLogger.open(Environment.getExternalStorageDirectory().toString() + "/yACK BLE.txt", true)) {
                MainActivity_BLE.gLogger.putt("=== Start log ===\n");
                MainActivity_BLE.gLogger.putt("OS Version: %s\n", System.getProperty("os.version"));
            }
        }
        MainActivity_BLE.gLogger.putt("CustomUncaughtExceptionHandler.uncaughtException: \n\tThread %d \n\tMessage %s\r\n", thread.getId(), exception.getMessage());
        MainActivity_BLE.gLogger.putt("Stack trace:\r\n%s\n", Log.getStackTraceString(exception));

        // The activity is started before killProcess, because no code after that call runs.
        Intent intent = new Intent(myContext, ForceCloseActivity.class);
        intent.putExtra("exception", 1);
        intent.putExtra("deviceid", MainActivity_BLE.getDeviceID());
        intent.putExtra("logname", MainActivity_BLE.gLogger.getFilename());
        myContext.startActivity(intent);

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
