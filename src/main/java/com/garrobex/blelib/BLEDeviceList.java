/*
 * Holds the Bluetooth devices found by a scan in a SearchableList that the caller supplies, with
 * at most one entry per address.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;

public class BLEDeviceList {

    private SearchableList<BluetoothDevice> mList;

    BLEDeviceList(SearchableList<BluetoothDevice> list) {
        mList = list;
    }

    boolean add(BluetoothDevice device) {
        boolean result = false;
        if (device != null) {
            // Looks the device up by its address and appends it only when that lookup returns
            // null. A repeat advertisement therefore returns false and leaves the list unchanged.
            BluetoothDevice listItem = mList.get(device.getAddress());

            if (listItem == null) {
                result = mList.add(device);
            }
        }

        return result;
    }

    public BluetoothDevice get(int index){
        if(( index >= 0) && (mList.size() >0))
            return mList.get(index);
        return null;
    }

    /**
     * address must be non-null; an empty address returns null.
     */
    public BluetoothDevice get(String address){
        if(address.contentEquals(""))
            return null;

        return mList.get(address);
    }

    void clear(){
        mList.clear();
    }
    public int size(){
       return mList.size();
    }

}
