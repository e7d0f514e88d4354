/*
 * Scan controls of the library: a client registers its LIBCallbacksScanner, starts a scan with or
 * without a period, stops it, and switches filtering and scan-record logging.
 */
package com.garrobex.blelib;

/**
 * Scanning calls of the library.
 */
public interface LIBHandlerAPIscanner {
    void SetCallbacksScanner(LIBCallbacksScanner callbacksfn);
    void UnregisterCallbacksScanner(LIBCallbacksScanner callbacksfn);
    boolean isScanning();
    boolean startBLEScan();
    boolean startBLEScan(long scan_period);
    boolean stopBLEScan();
    void seScanFilter(boolean bEnable);
    void seScanRecordLogging(boolean bEnable);
}
