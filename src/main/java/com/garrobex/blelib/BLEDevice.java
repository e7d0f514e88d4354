/*
 * Describes one discovered peripheral. The address and name are fixed at construction, while RSSI,
 * the discovered service/characteristic list, connection status and the TruConnect status, mode
 * and name can change. Each device owns its own TruconnectParser, created in the constructor.
 */
package com.garrobex.blelib;

import com.garrobex.blelib.truconnect.TruconnectParser;

import java.util.ArrayList;

public class BLEDevice  {

    private String mName;
    private String mAddress;
    ArrayList<ServiceCharacteristic>  mCharServ;
    int rssi;
    boolean bNeedBleName;

    int ConnectionStatus=0;

    int truStatus=0;
    int truMode=0;
    String strBLEname;

    public BLEDevice( String addr, String name){
        // truStatus starts at -1, while truMode, ConnectionStatus and rssi start at 0. mCharServ
        // and strBLEname start null.
        truStatus=-1;

        mName = name;
        mAddress = addr;

        truParcer = new TruconnectParser();
    }

    @Override
    public String toString() {
        return  getAddress();
    }

    public String getName()    { return mName; }
    public String getAddress() { return mAddress; }

    public void setServiceCharacteristic(ArrayList<ServiceCharacteristic> CharServ){
        mCharServ = CharServ;
    }
    public ArrayList<ServiceCharacteristic> getServiceCharacteristic(){
        return mCharServ;
    }
    public  int getRSSI(){
        return rssi;
    }
    public  void  setRSSI(int irssi){
        rssi = irssi;
    }
    /**
     * Returns false until a non-empty service list is set. Otherwise it returns true as soon as
     * one entry's service string equals the fixed UUID exactly, so case must match.
     */
    public boolean isTruConnectDevice(){
        if (mCharServ != null)
            if (mCharServ.size() > 0) {
                for (ServiceCharacteristic sc : mCharServ) {

                    if (sc.getService().equals("175f8f23-a570-49bd-9627-815a6a27de2a")) {
                        return true;
                    }
                }
            }
        return false;
    }
    public int getTruStatus(){
        return truStatus;
    }
    public int getTruMode(){
        return  truMode;
    }
    public String getTruName(){
        return  strBLEname;
    }
    public void setTruStatus(int status){
        truStatus = status;
    }
    public void setTruMode(int mode){
        truMode = mode;
    }
    public void setTruName(String ble_name){
        strBLEname = ble_name;
    }

    public int getConnectionStatus(){
        return ConnectionStatus;
    }

    public void setConnectionStatus(int status){
        ConnectionStatus = status;
    }

    TruconnectParser truParcer;

}
