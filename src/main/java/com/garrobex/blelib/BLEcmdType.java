package com.garrobex.blelib;

/**
 * Kinds of queued BLE operations. BLEService sends the ordinal as "cmd_type" and LIBHandler reads it
 * back with values(), so both ends share this order.
 */
public enum BLEcmdType {
    CONNECT, DISCONNECT, NOTIFY, READ, WRITE_STRING, WRITE_BYTES
}
