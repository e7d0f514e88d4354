package com.garrobex.blelib;

/**
 * Pairs a device address with a genuine flag and a scan counter; MAX_COUNT is fixed at 3.
 */
public class LoggerRestrict {

    public String sAddress;
    public boolean isGenuine = true;

    // Scan counter
    public int iScanCounter = 0;

    // Final members MUST BE INITIALIZED in constructor or member initializer
    final public int  MAX_COUNT = 3;

    // Parameterized constructor to set address and isGenuine values upon object creation
    public LoggerRestrict (final String address, final boolean bGenuine) {

        sAddress = address;
        isGenuine = bGenuine;
    }

    // Override toString to return only the BLE device address
    @Override
    public String toString(){

        // Returns null when the object was built with a null address.
        return sAddress; // returns the address
    }
}
