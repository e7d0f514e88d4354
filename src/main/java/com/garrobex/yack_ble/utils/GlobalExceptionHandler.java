/*
 * Logs any uncaught exception with its thread id, message and stack trace to the shared gLogger,
 * then starts ForceCloseActivity and ends the process. The logger is opened on external storage
 * first if it is not already open, so the crash is recorded even when it happens before normal
 * logging began.
 */
package com.garrobex.yack_ble.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.garrobex.yack_ble.ForceCloseActivity;
import com.garrobex.yack_ble.MainActivity_BLE;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context myContext;

    public GlobalExceptionHandler(final Context context) {
        myContext = context;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable exception) {

        // Opening is attempted only when no log is open; the start header is written only when
        // opening succeeds.
        if (!MainActivity_BLE.gLogger.isOpened()) {
            if (MainActivity_BLE.gLogger.open(Environment.getExternalStorageDirectory().toString() + "/yACK FAST.txt", true)) {
                MainActivity_BLE.gLogger.putt("=== Start log ===\n");
                MainActivity_BLE.gLogger.putt("OS Version: %s\n", System.getProperty("os.version"));
            }
        }
        MainActivity_BLE.gLogger.putt("CustomUncaughtExceptionHandler.uncaughtException: \n\tThread %d \n\tMessage %s\r\n", thread.getId(), exception.getMessage());
        MainActivity_BLE.gLogger.putt("Stack trace:\r\n%s\n", Log.getStackTraceString(exception));

        // The extras pass the device id and the log file name to the started activity, which is
        // launched before this process is killed and exited.
        final Intent intent = new Intent(myContext, ForceCloseActivity.class);
        intent.putExtra("exception", 1);
        intent.putExtra("deviceid", MainActivity_BLE.getDeviceID());
        intent.putExtra("logname", MainActivity_BLE.gLogger.getFilename());
        myContext.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }


}
