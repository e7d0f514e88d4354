/*
 * Holds one queued Bluetooth LE request: the target address, a command type, an optional service
 * and characteristic, and a payload. Each constructor sets at most one payload kind, text, bytes
 * or a boolean, and leaves the others null or false. The status and error message start as 0 and
 * an empty string, and setters fill them in after the command is handled. toString returns the
 * error message instead of describing the command.
 */
package com.garrobex.blelib;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class BLECommand implements Serializable {

    /**
     * Fixed serialization id; Java deserialization rejects a stream whose stored id differs from
     * this value.
     */
    private static final long serialVersionUID = 157L;

    /**
     * addr, service and characteristic are package-visible, so classes in this package can read
     * them directly as well as through the getters.
     */
    String     addr;
    private BLEcmdType type;
    /**
     * Only the five-argument constructors assign service; every other constructor leaves it null.
     */
    String     service;
    String     characteristic;
    private String     data_str;
    private ByteBuffer data_bytes;
    private boolean    data_bool;
    /**
     * Defaults until setStatus and setErrorMessage are called: status 0 and an empty, non-null
     * message.
     */
    private int status=0;
    private String ErrorMessage="";

    /**
     * Address and type only: characteristic, service and every payload stay empty, and the boolean
     * is false.
     */
    BLECommand(String addr, BLEcmdType type) {
        this.addr     = addr;
        this.type     = type;
        characteristic=null;
        data_str=null;
        data_bytes=null;
        data_bool=false;
    }

    BLECommand(String addr, BLEcmdType type, String btCharact) {
        this.addr     = addr;
        this.type     = type;
        characteristic=btCharact;
        data_str=null;
        data_bytes=null;
        data_bool=false;
    }

    BLECommand(String addr, BLEcmdType type, String btCharact, String data) {
        this.addr     = addr;
        this.type     = type;
        characteristic=btCharact;
        data_str=data;
        data_bytes=null;
        data_bool=false;
    }

    BLECommand(String addr, BLEcmdType type, String btService, String btCharact, String data) {
        this.addr     = addr;
        this.type     = type;
        service=btService;
        characteristic=btCharact;
        data_str=data;
        data_bytes=null;
        data_bool=false;
    }

    /**
     * The ByteBuffer is stored as given, so its position and contents are shared with the caller.
     */
    BLECommand(String addr, BLEcmdType type, String btService, String btCharact, ByteBuffer data) {
        this.addr     = addr;
        this.type     = type;
        service=btService;
        characteristic=btCharact;
        data_str=null;
        data_bytes=data;
        data_bool=false;
    }

    BLECommand(String addr, BLEcmdType type, String btService, String btCharact, boolean data) {
        this.addr     = addr;
        this.type     = type;
        service=btService;
        characteristic=btCharact;
        data_bytes=null;
        data_str=null;
        data_bool=data;
    }

    BLECommand(String addr, BLEcmdType type, String btCharact, ByteBuffer data) {
        this.addr     = addr;
        this.type     = type;
        characteristic=btCharact;
        data_str=null;
        data_bytes=data;
        data_bool=false;
    }

    BLECommand(String addr, BLEcmdType type, String btCharact, boolean data) {
        this.addr     = addr;
        this.type     = type;
        characteristic=btCharact;
        data_bytes=null;
        data_str=null;
        data_bool=data;
    }

    BLECommand(String addr, BLEcmdType type, boolean  data) {
        this.addr     = addr;
        this.type     = type;
        characteristic =  null;
        data_str=null;
        data_bytes=null;
        data_bool=data;
    }

    /**
     * Returns only the error message, so concatenating or logging a command prints an empty string
     * until setErrorMessage is called.
     */
    @Override
    public String toString() {
        return ErrorMessage;
    }

    /// start Getters -----------

    String getAddr(){
        return addr;
    }

    BLEcmdType getType(){
        return type;
    }

    String getCharacteristic(){
        return characteristic;
    }

    String getService(){
        return service;
    }

    boolean getBoolean(){
        return  data_bool;
    }

    String getStringData(){
        return data_str;
    }

    ByteBuffer getBinaryData(){
        return  data_bytes;
    }

    /**
     * Replaces only the byte payload; any string or boolean payload set by the constructor stays
     * as it was.
     */
    void setBinaryData(ByteBuffer  data){
        data_bytes=data;
    }

    /// end Getters -----------

    String getErrorMessage(){
        return ErrorMessage;
    }

    void setErrorMessage(String str){
        ErrorMessage = str;
    }

    int getStatus(){
        return status;
    }

    void setStatus(int status){
        this.status = status;
    }
}
