package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * ArrayList that can also be searched by key. The key of an element is its toString() (the address
 * for BLEConnection, DelayWrData and LoggerRestrict). A BluetoothDevice is keyed by getAddress(),
 * because its toString() is redacted for apps that target API 34 and later.
 */
public class SearchableList<T> extends ArrayList<T> {

    private static String key(Object item) {
        if (item instanceof BluetoothDevice) return ((BluetoothDevice) item).getAddress();
        return item == null ? null : item.toString();
    }

    /** First element whose key equals key, or null. */
    public T get(String key) {
        int i = find(key);
        return i < 0 ? null : get(i);
    }

    /** Replaces the first element whose key equals key and returns its index, or -1 if there is none. */
    public int set(String key, T value) {
        int i = find(key);
        if (i >= 0) set(i, value);
        return i;
    }

    private int find(String key) {
        for (int i = 0; i < size(); i++) {
            String k = key(get(i));
            if (k != null && k.equals(key)) return i;
        }
        return -1;
    }
}
