/*
 * Contract through which the app drives the library: init with a Context before use and deinit at
 * the end, register callbacks and a logger, then address each device by its address string for
 * connect, read, write and notify requests.
 */
package com.garrobex.blelib;

import android.content.Context;

import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;

/**
 * Core calls of the library: service, connections and GATT operations. Results are BleLibError
 * codes (0 = queued).
 */
public interface LIBHandlerAPI {
    int init(Context context);
    void deinit();
    void SetCallbacks(LIBCallbacks callbacksfn);
    void UnregisterCallbacks(LIBCallbacks callbacksfn);
    void setLogger(Logger logger);
    void setLoggingMode(int iMode);
    void setGenuine(String sAddress, boolean bGenuine);
    int connect(String addr, boolean autoReconnect);
    int disconnect(String addr, boolean disableTxNotification);
    void setAutoConnect(String addr, boolean bReconnect);
    int setWriteTimeout(String addr, long lTimeout);
    /**
     * BLEDevice calls only the overloads without a service argument, passing the characteristic
     * UUID alone; the String forms carry command text, the ByteBuffer forms raw bytes.
     */
    int writeData(String addr, String btCharact, String data);
    int writeData(String addr, String btService, String btCharact, String data);
    int writeData(String addr, String btCharact, ByteBuffer data);
    int writeData(String addr, String btService, String btCharact, ByteBuffer data);
    int readData(String addr, String btCharact);
    int readData(String addr, String btService, String btCharact);
    int setNotify(String addr, String btCharact, boolean boolArg);
    int setNotify(String addr, String btService, String btCharact, boolean boolArg);
}
