/*
 * Holds discovered BLEDevice objects in a SearchableList, looked up by index or by address, and
 * keeps each address at most once.
 */
package com.garrobex.yack_ble;

public class BLEDeviceList {

    private SearchableList<BLEDevice> mList = null;

    BLEDeviceList() {
        mList = new SearchableList<BLEDevice>();
    }

    /**
     * Returns false for a null device or for an address already stored; otherwise returns the
     * list's own add result.
     */
    boolean add(BLEDevice device) {
        boolean result = false; // fail

        if (null != device && mList.get(device.getAddress()) == null)
            result = mList.add(device);
        return result;
    }

    public BLEDevice get(int index) {
        // A negative index or an empty list gives null.
        if (index < 0 || mList.size() <= 0) // Empty
            return null;
        return mList.get(index);
    }

    public BLEDevice get(String address) {
        BLEDevice device;
        // An empty address gives null without a search.
        if (address.contentEquals("")) // empty string
            return null;
        if (null == mList)
            return null;
        device = mList.get(address);
        return device;
    }

    void clear() {
        if (mList != null)
            mList.clear();
    }

    public int size() {
        if (null == mList)
            return 0;
        return mList.size();
    }
}
