package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * Scan events that LIBHandler reports to its scanner client on the main thread.
 */
public interface LIBCallbacksScanner {
    void onFoundBLEDevice(BluetoothDevice dev, int rssi, BLEDeviceList list);
    void onFoundBLEDevice(ScanResult result, BLEDeviceList list);
    void onScanFinished();
    void onErrorScanner(String data);
}
