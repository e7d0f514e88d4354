package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * Events of BLEDevicesScanner, delivered on the main thread.
 */
public interface iBLEScanner {
    void onSError(int error, String data);
    void onSFoundBLEDevice(BluetoothDevice dev, int rssi);
    void onSFoundBLEDevice(ScanResult result);
    void onSFinishedScann();
}
