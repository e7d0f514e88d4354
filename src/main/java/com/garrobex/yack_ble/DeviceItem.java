/*
 * Holds one device's address, name, connection state and checked flag, plus two integer settings,
 * tru_mode and service type, that both start at -1. DeviceAdapter reads these values to draw and
 * colour a row.
 */
package com.garrobex.yack_ble;

public class DeviceItem {
    /**
     * The STATE_ values are the codes that status holds.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTION_FAIL = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTION_LOST = 4;
    public static final int STATE_DISCONNECTING = 5;
    public static final int STATE_CONFIGURED = 6;

    private String name;
    private String addr;
    private int status;
    private boolean checked;
    /**
     * While tru_mode is -1 the adapter hides the mode toggle, and while the service type is -1 a
     * connected row is painted yellow.
     */
    private int tru_mode = -1;
    private int iServiceType= -1;

    DeviceItem(String adress, String name, int status, boolean checked) {
        this.addr = adress;
        this.name = name;
        this.status = status;
        this.checked = checked;
    }
    void setStatus(int status) {
        this.status = status;
    }
    int getStatus() {
        return status;
    }
     void setChecked(boolean checked) {
        this.checked = checked;
    }
    boolean getChecked() {
        return checked;
    }
    String getAddress() {return addr;}

    /**
     * Returns the address, so printing an item shows its address rather than its name.
     */
    public String toString() {
        return addr;
    }
    String getName() {
        return name;
    }
    void setName(String name) {
        this.name = name;
    }
    void setTruMode(int mode) { tru_mode = mode;}
    int getTruMode() {return tru_mode;}
    int getServiceType() {return iServiceType;}
    void setServiceType(int type) {iServiceType= type;}

}
