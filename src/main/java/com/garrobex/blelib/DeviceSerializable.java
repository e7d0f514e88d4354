package com.garrobex.blelib;

import java.io.Serializable;

/**
 * Address and name of a connected device, as sent in a Bundle under "devices".
 */
public class DeviceSerializable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String address;
    private final String name;

    public DeviceSerializable(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() { return address; }
    public String getName()    { return name; }
}
