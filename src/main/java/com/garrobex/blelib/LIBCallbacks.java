/*
 * Listener a client implements to learn of errors, service binding, connection state, discovered
 * characteristics, completed reads and writes, notifications and command results, most of them
 * tied to a device address.
 */
package com.garrobex.blelib;

import java.util.ArrayList;

/**
 * Events that LIBHandler reports to its client on the main thread.
 */
public interface LIBCallbacks {
    void onError(String addr, int error, String data);
    void RegistredInService();
    void onBLEServiceConnected();
    void onBLEServiceDisConnected();
    void onConnectionStatus(String addr, String name, int status);
    /**
     * Each entry pairs a characteristic with its service, the form that
     * BLEDevice.getGattCharacteristics scans.
     */
    void onCharacteristics(String addr, ArrayList<ServiceCharacteristic> list);
    void onDataRead(String addr, String characteristic, byte[] data);
    void onDataWrite(String addr, String characteristic);
    void onTruBleName(String addr, int status, String bleName);
    void onNotification(String addr, int status, ArrayList<DeviceSerializable> connectedDevices);
    void onResultOfCommand(String addr, int status, BLECommand cmd);
}
