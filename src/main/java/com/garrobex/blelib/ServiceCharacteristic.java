package com.garrobex.blelib;

import java.io.Serializable;

/**
 * One characteristic of a discovered GATT service, both as lower-case UUID strings.
 */
public class ServiceCharacteristic implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String service;
    private final String characteristic;

    public ServiceCharacteristic(String service, String characteristic) {
        this.service = service;
        this.characteristic = characteristic;
    }

    public String getService()        { return service; }
    public String getCharacteristic() { return characteristic; }
}
