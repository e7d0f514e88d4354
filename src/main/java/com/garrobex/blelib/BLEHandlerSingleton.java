package com.garrobex.blelib;

/**
 * The one LIBHandler of the process. The first call must come from the main thread, because the
 * handler creates a Handler on the calling thread's Looper.
 */
public class BLEHandlerSingleton {

    private static LIBHandler sInstance;

    private BLEHandlerSingleton() {}

    public static synchronized LIBHandler getInstance() {
        if (sInstance == null) {
            sInstance = new LIBHandler(new BLEDeviceList(new SearchableList<>()));
        }
        return sInstance;
    }
}
