/*
 * Bridges a client app and a bound BLEService, turning public API calls into Bundle-carrying
 * Messages and the service's replies back into client callbacks. init() gets the Bluetooth
 * adapter, builds a scanner and binds the service. onServiceConnected registers a time-based
 * client ID, and each later service message is checked against that ID before being handled on the
 * main looper. ListConnectedDevice is filled only from service connection-state reports, and every
 * read, write and notify call checks it first. On TruConnect devices a timed state machine, driven
 * by getTruBleName, ProcData and ParseResBle, reads the device name over its command
 * characteristic.
 */
package com.garrobex.blelib;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garrobex.blelib.truconnect.TruCommands;
import com.garrobex.blelib.truconnect.TruconnectParser;
import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

// Main handler of library
public class LIBHandler implements LIBHandlerAPI, LIBHandlerAPIscanner, LIBHandlerAPItruconnect, iBLEScanner {
    private final static String TAG = BLEService.class.getSimpleName();

    private BluetoothAdapter mBluetoothAdapter;

    public static Logger gLogger;

    /**
     * Library-side record of connected devices, added only when the service reports
     * STATE_CONNECTED and removed on state, loss or GATT error reports; isDeviceConnected,
     * getBleDevice and the TruConnect helpers all search it linearly by address.
     */
    ArrayList<BLEDevice> ListConnectedDevice;
    /**
     * Holds at most one entry after SetCallbacks, because registration clears it first; dispatch
     * iterates over a copy.
     */
    ArrayList<LIBCallbacks> LIBCallbacksList;
    /**
     * Same single-client rule as the callback list, applied by SetCallbacksScanner.
     */
    ArrayList<LIBCallbacksScanner> LIBCallbacksScannerList;

    /**
     * Shared with the scanner built in init() and handed to each found-device scanner callback.
     */
    BLEDeviceList mScanList;
    Context mContext;

    /**
     * Service object taken from the binder in onServiceConnected; requests reach it only through
     * SendMessToBLEservice.
     */
    BLEService mBleServiceBinder; // Binder to receive requests
    BLEDevicesScanner mDeviceScanner;
    /**
     * Gates every message to the service: set true on connect and false on disconnect, unbind,
     * stop or resource release.
     */
    boolean mIsBound;

    public static final int LOG_OFF = 0;
    public static final int LOG_ON = 1;
    public static final int LOG_MORE = 2;

    /**
     * Static so BLEService and this class share one level; setLoggingMode writes both copies.
     */
    public static int iLogMode = LOG_ON;

    // Scanner callback commands
    public final int CMD_FOUD_BLE_DEVICE = 1;
    public final int CMD_SCAN_FINISHED = 2;
    public final int CMD_ERROR_SCANNER = 3;
    public final int CMD_FOUD_BLE_DEVICE_RAW = 4;

    Calendar Cal;

    /**
     * Per-address genuine flags, written by setGenuine.
     */
    public SearchableList<LoggerRestrict> listLoggerRestrict;

    /**
     * Builds the empty lists and both handlers; scanning and service binding wait for init().
     */
    LIBHandler (BLEDeviceList scanList){
        gLogger = new Logger();
        mainLoopHandler = new Handler(Looper.getMainLooper());

        gLogger.putt("LIBHandler:constructor\n");
        Log.d(TAG, "LIBHandler:constructor");
        mScanList = scanList;
        ListConnectedDevice = new ArrayList<>();
        LIBCallbacksList = new ArrayList<>();
        LIBCallbacksScannerList = new ArrayList<>();
        listLoggerRestrict = new SearchableList<>();
        // The no-argument Handler uses the looper of the thread that builds this object, so the
        // name-read timeout runs on that thread.
        mHandlerBleName = new Handler();
        // Name-read timeout: fires 6500 ms after getTruBleName starts and fails the read for the
        // address last stored in AdressBleName, if that device is still in the connected list.
        rWaitingBleName = () -> {
                gLogger.putt("LIBHandler:rWaitingBleName[%s]!!!!\n", AdressBleName);
                BLEDevice bleDev = getBleDevice(AdressBleName);
                if (bleDev != null)
                    BleNameFailed(bleDev);
        };
    }
    /**
     * Flips the flag on an existing entry or creates a new one for an unknown address; in both
     * cases the entry is then passed to add().
     */
    @Override
    public void setGenuine(String sAddress, boolean bGenuine){
        LoggerRestrict device = listLoggerRestrict.get(sAddress);
        if (device != null)
            device.isGenuine = bGenuine;
        else
            device = new LoggerRestrict(sAddress, bGenuine);

        listLoggerRestrict.add(device);
    }

    /**
     * Clears before adding, so each call replaces the previous scanner client instead of adding
     * another.
     */
    @Override
    public void SetCallbacksScanner(LIBCallbacksScanner callbacksfn){
        gLogger.putt("LIBHandler:SetCallbacksScanner1. Clients:%d \n", LIBCallbacksScannerList.size());
        LIBCallbacksScannerList.clear();
        LIBCallbacksScannerList.add(callbacksfn);
        gLogger.putt("LIBHandler:SetCallbacksScanner2. Clients:%d \n", LIBCallbacksScannerList.size());
    }
    @Override
    public void UnregisterCallbacksScanner(LIBCallbacksScanner callbacksfn){

        LIBCallbacksScannerList.remove(callbacksfn);
    }
    /**
     * Fans a scanner event out to the scanner clients; p1 and p2 are cast by command: device plus
     * boxed rssi, raw ScanResult, nothing, or error code plus message text. Iterating a copy lets
     * a callback unregister itself without breaking the loop.
     */
    private void SendScannerCallbackCmdToClient(int cmd, Object p1, Object p2){
        for (LIBCallbacksScanner callbacks_scan : new ArrayList<>(LIBCallbacksScannerList)) {
            switch(cmd){
                case CMD_FOUD_BLE_DEVICE:
                    BluetoothDevice bleDev = (BluetoothDevice)p1;
                    int rssi = (Integer)p2;
                    callbacks_scan.onFoundBLEDevice(bleDev, rssi, mScanList);
                    break;
                case CMD_FOUD_BLE_DEVICE_RAW:
                    ScanResult pScanResult = (ScanResult)p1;
                    callbacks_scan.onFoundBLEDevice( pScanResult, mScanList);
                    break;

                case CMD_SCAN_FINISHED:
                    callbacks_scan.onScanFinished();
                    break;
                case CMD_ERROR_SCANNER:
                    int error   = (Integer)p1;
                    String data = (String)p2;

                    callbacks_scan.onErrorScanner(data);
                    break;
            }

        }
    }

    // LIBHandlerAPI
    @Override
    public void SetCallbacks(LIBCallbacks callbacksfn){
        // Clears the list before adding, so only the most recent client receives library
        // callbacks.
        gLogger.putt("LIBHandler:SetCallbacks1. Clients:%d \n", LIBCallbacksList.size());
        LIBCallbacksList.clear();
        LIBCallbacksList.add(callbacksfn);
        gLogger.putt("LIBHandler:SetCallbacks2. Clients:%d \n", LIBCallbacksList.size());
    }
    /**
     * Removing a client that was never registered leaves the list unchanged.
     */
    @Override
    public void UnregisterCallbacks(LIBCallbacks callbacksfn){
        LIBCallbacksList.remove(callbacksfn);
        if (BLEService.iLogMode == LOG_MORE) gLogger.putt("LIBHandler:SendCallbackScannerCmdToClient. Clients:%d\n", LIBCallbacksList.size());
    }
    /**
     * Dispatches a numbered event to every client by casting p1 and p2: 0 error, 1 registered, 2
     * and 3 service connected or disconnected, 4 connection status with name and status, 5
     * characteristics list, 6 data read, 7 data written, 8 TruConnect name stage with stage code
     * and text, 9 connection notification, 10 command result. A number outside these is dropped
     * silently.
     */
    final void SendCallbackCmdToClient(int cmd, String addr, Object p1, Object p2){
        if (BLEService.iLogMode == LOG_MORE) gLogger.putt("LIBHandler:SendCallbackScannerCmdToClient. Clients:%d [%s] CMD:%d\n", LIBCallbacksList.size(), addr, cmd);

        for (LIBCallbacks callbacks : new ArrayList<>(LIBCallbacksList)) {
            switch(cmd){
                case 0: // error
                    int error    = (Integer)p1;
                    String data  = (String)p2;
                    callbacks.onError(addr, error, data);
                    break;
                case 2: // service connected
                    callbacks.onBLEServiceConnected();
                    break;
                case 3: // service disconnected
                    callbacks.onBLEServiceDisConnected();
                    break;

                case 1: // registered in service
                    callbacks.RegistredInService();
                    break;

                case 4: // device connection status
                    String strName = (String)p1;
                    int status = (Integer)p2;
                    callbacks.onConnectionStatus(addr,strName, status);
                    break;
                case 8: // TruConnect BLE name
                    callbacks.onTruBleName(addr,(Integer)p1, (String)p2 );
                    break;
                case 5: // characteristics received
                    ArrayList<ServiceCharacteristic> mChatacteristicsList = (ArrayList<ServiceCharacteristic>)p1;

                    callbacks.onCharacteristics(addr, mChatacteristicsList        );
                    break;
                case 6: // data read
                    String btCharact = (String)p1;
                    byte[] data_read = (byte[])p2;
                    callbacks.onDataRead(addr, btCharact, data_read);
                    break;
                case 7: // data written
                    String breadCharact = (String)p1;
                    callbacks.onDataWrite(addr, breadCharact);
                    break;
                case 9: // notification info
                    int staus    = (Integer)p1;
                    ArrayList<DeviceSerializable> ConnectDevices = (ArrayList<DeviceSerializable>)p2;
                    callbacks.onNotification(addr, staus,  ConnectDevices);
                    break;
                case 10: // command result
                    int status_cmd = (Integer)p1;
                    BLECommand blecmd = (BLECommand)p2;
                    callbacks.onResultOfCommand(addr, status_cmd, blecmd);
                    break;
            }

        }
    }

    /**
     * Stage codes for the name-read sequence; ParseResBle also stores them as the device's
     * TruStatus, so 1 to 5 mark a read in progress and 0 means idle.
     */
    public static final int BLENAME_FAILED        = 0;
    public static final int BLENAME_START         = 1;
    public static final int BLENAME_SEND_CMD      = 2;
    public static final int BLENAME_READ_NAME     = 3;
    public static final int BLENAME_RECEIVED      = 4;
    public static final int BLENAME_SEND_STREAM   = 5;
    public static final int BLENAME_FINISHED      = 6;
    public static final int BLENAME_BAD_RESULT    = 7;
    public static final int BLENAME_RETRY         = 8;

    /**
     * Index equals stage code, and the table covers codes 0 to 7.
     */
    public static final String[] strBLENAME = { "BLENAME_FAILED", "BLENAME_START","BLENAME_SEND_CMD","BLENAME_READ_NAME","BLENAME_RECEIVED", "BLENAME_SEND_STREAM", "BLENAME_FINISHED", "BLENAME_BAD_RESULT" };

    /**
     * Turns a stage code into its name; for example 8 is at least the table length of 8 and yields
     * "INVALID_STATE", as do negative codes.
     */
    public static String getStatusBLENAME(int iStat) {
        if (iStat < 0 || iStat >= strBLENAME.length) return "INVALID_STATE";
        return strBLENAME[iStat];
    }

    /**
     * Service messages arrive through mBleInterface and are posted here, so library state and
     * client callbacks change only on the main thread.
     */
    final Handler mainLoopHandler;
    /**
     * Creates the adapter and scanner once and keeps them across calls, then binds the service
     * each time. It returns 0 on success or a BleLibError code at the first failing step, and the
     * context must stay valid, because binding and later service calls use it.
     */
    @Override
    public int init(Context context){
        mContext = context;
        gLogger.putt("LIBHandler:init\n");
        boolean bRet;
        if (mBluetoothAdapter == null) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)   return BleLibError.NO_BLUETOOTH_MANAGER;

            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null)  return BleLibError.NO_BLUETOOTH_ADAPTER;

        }
        if (mDeviceScanner == null){
            mDeviceScanner = new BLEDevicesScanner(mBluetoothAdapter, mScanList, this );
        }

        bRet = bindGattService();
        if (!bRet) return BleLibError.CAN_NOT_BIND_BLE_SERVICE;

        gLogger.putt("LIBHandler.clear():LIBCallbacksList:%d  LIBCallbacksScannerList:%d\n", LIBCallbacksList.size(),  LIBCallbacksScannerList.size());

        return 0;
    }
    /**
     * Unbinds and stops the service before dropping the clients, so they still receive the
     * disconnect callback.
     */
    @Override
    public void deinit(){
        gLogger.putt("LIBHandler:deinit\n");
        unbindGattService();

        // Clear clients list
        LIBCallbacksList.clear();
        LIBCallbacksScannerList.clear();
    }

    /**
     * Marks the service unbound, reports every known device as disconnected with status 0, empties
     * the list, and then tells clients the service disconnected.
     */
    void ServiceDisconnected(){
        gLogger.putt("LIBHandler:onServiceDisconnected !!!!\n");
        mIsBound = false;

        ClearAllConnections();
        SendCallbackCmdToClient(3, null, null, null);
    }
    /**
     * Returns the result of an immediate bind, or true when binding is deferred; in the deferred
     * case the real bind result is only logged.
     */
    public boolean bindGattService() {
        gLogger.putt("LIBHandler:bindgattService(). mIsBound=%b\n", mIsBound);
        boolean bRet = true;

        // A true result means a running, unbound service was just asked to stop, so binding waits
        // 250 ms; when the service was bound it is unbound here and binding goes ahead at once.
        final boolean bCheckRes = checkIsMyServiceRunning();
        if (bCheckRes) {
            // The old service is being stopped, so reconnect a bit later
            new Handler().postDelayed(() -> {
                boolean bRet2= connectToService();

                gLogger.putt("LIBHandler:bindgattService().postDelayed 250mc. bRet=%b\n", bRet2);
            }, 250);
        }else {
            bRet = connectToService();
        }
        gLogger.putt("LIBHandler:bindgattService(). bRet=%b\n", bRet);

        return bRet;
    }
    /**
     * Binds with BIND_AUTO_CREATE and also starts the service, so the service stays alive as a
     * started service even while unbound. Either failure is logged, and the return reflects only
     * the bind.
     */
    boolean connectToService(){
        boolean bRet = false;
        Intent gattServiceIntent = new Intent(mContext, BLEService.class);

        try {
            bRet =  mContext.bindService(gattServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException ex) {
            gLogger.putt("LIBHandler:bindgattService. SecurityException: %s\n", ex.getMessage());
        }
        // Runs even if binding failed; its exception is logged and does not change the result.
        try {
            mContext.startService(gattServiceIntent);
        } catch (Exception ex) {
            gLogger.putt("LIBHandler:startService. Exception: %s\n", ex.getMessage());
        }
        return bRet;
    }

    /**
     * Tears down any earlier link before a new bind: unbinds if bound, otherwise stops a running
     * service, and then clears local state in both cases. It returns true only in the stop case,
     * which tells bindGattService to delay.
     */
    boolean checkIsMyServiceRunning(){

        boolean bRet = false;
        boolean bBLEServiceRunning = isMyServiceRunning(mContext, BLEService.class);
        gLogger.putt("++++++++++++++++++ LIBHandler:checkIsMyServiceRunning.bBLEServiceRunning = %B +++++++++++++++++++\n", bBLEServiceRunning);
        if ( bBLEServiceRunning || mIsBound) {
            if (mIsBound) {
                unbindGattService();
            }
            else {
                if (bBLEServiceRunning) {
                    Intent i = new Intent(mContext, BLEService.class);
                    boolean bRes = mContext.stopService(i);
                    gLogger.putt("LIBHandler:FreeBleResourse.stopService bRet=%b\n", bRes);
                    bRet = true;
                }
            }
            FreeBleResourse();
        }
        return bRet;
    }

    /**
     * Drops the device list without client callbacks; used after tearing down an earlier service
     * link.
     */
    private void FreeBleResourse(){
        gLogger.putt("LIBHandler:FreeBleResourse\n" );
        mIsBound = false;
        ListConnectedDevice.clear();
    }
    /**
     * When bound, it notifies clients, asks the service to release resources and unbinds.
     * stopService runs whether or not the service was bound, so the service is stopped in both
     * cases.
     */
    private void unbindGattService() {
        gLogger.putt("LIBHandler:Unbind&StopGattService. mIsBound:%B\n", mIsBound);
        Intent gattServiceIntent = new Intent(mContext, BLEService.class);

        if (mIsBound) {
            mIsBound = false;

            ServiceDisconnected();
            Message msg = Message.obtain(null, BLEService.CMD_UNREGISTER_CLIENT);
            SendMessToBLEservice(msg);
            try {
                if (mBleServiceBinder != null){
                    mBleServiceBinder.releaseResource();
                    mContext.unbindService(mConnection);
                }

            } catch (Exception ex) {
                gLogger.putt("unbindService exception: %s\n", ex.getMessage());
            }
        }
        try {
            mContext.stopService(gattServiceIntent);
        } catch (Exception ex) {
            gLogger.putt("unbindGattService.stopService exception: %s\n", ex.getMessage());
        }
    }
    /**
     * Reports each device as disconnected with status 0 before clearing; disconnect() only reaches
     * the service while mIsBound is true.
     */
    private void ClearAllConnections(){
        for (BLEDevice dev : ListConnectedDevice) {
            disconnect(dev.getAddress(), false);
            SendCallbackCmdToClient(4, dev.getAddress(), dev.getName(), 0);
        }
        ListConnectedDevice.clear();
    }
    /**
     * Matches by substring rather than equality and removes at most one entry; the break right
     * after remove keeps the loop from touching the modified list.
     */
    final void RemoveDeviceFromList(String address){
        for (BLEDevice dev : ListConnectedDevice) {
            if (dev.getAddress().contains(address) ) {
                ListConnectedDevice.remove(dev);
                break;
            }
        }
    }
    /**
     * Exact address match against devices the service has reported as connected.
     */
    private boolean isDeviceConnected(String addr){
        boolean bRet = false;
        for (BLEDevice dev : ListConnectedDevice) {
            if (dev.getAddress().equals(addr)) {
                bRet = true;
                break;
            }
        }
        gLogger.putt("isDeviceConnected[%s]: %B\n", addr, bRet);
        return bRet;
    }

    /**
     * Scanner hooks from BLEDevicesScanner, each mapped to a scanner command code and sent to the
     * scanner clients.
     */
    @Override
    public void onSFoundBLEDevice(BluetoothDevice bleDev, int rssi)
    {
        SendScannerCallbackCmdToClient(CMD_FOUD_BLE_DEVICE, bleDev, rssi);
    }
    @Override
    public void onSFoundBLEDevice(ScanResult result)
    {
        SendScannerCallbackCmdToClient(CMD_FOUD_BLE_DEVICE_RAW, result, null);
    }
    @Override
    public void onSFinishedScann(){
        SendScannerCallbackCmdToClient(CMD_SCAN_FINISHED, null, null);
    }
    @Override
    public void onSError(int error, String strMgs){
        SendScannerCallbackCmdToClient(CMD_ERROR_SCANNER, error, strMgs);
    }
    @Override
    public boolean isScanning(){
        boolean bRet = false;
        if (mDeviceScanner != null) {
            bRet = mDeviceScanner.isScanning();
        }

        return bRet;
    }
    /**
     * Each scan control returns false before init() has built the scanner.
     */
    @Override
    public boolean startBLEScan(){
        if (mDeviceScanner != null) {
            return mDeviceScanner.scanLeDevice(true);
        }
        return false;
    }
    @Override
    public boolean startBLEScan( long scan_period) {
        if (mDeviceScanner != null) {
            return  mDeviceScanner.scanLeDevice(true, scan_period);
        }
        return false;
    }
    @Override
    public boolean stopBLEScan() {
        if (mDeviceScanner != null) {
            return mDeviceScanner.scanLeDevice(false);
        }
        return false;
    }

    // =============== Service part ========================
    private void SendMessToBLEservice(Message msg){
        // Drops the message silently when unbound; callers still return 0, so a 0 means the
        // request was handed over, not that it ran.
        if (mIsBound) {
            mBleServiceBinder.IncomingProc(msg);
        }
    }
    /**
     * The address must be 17 characters, the length of a colon-separated Bluetooth address string,
     * and not yet in the connected list. A 0 means the request was queued; the device joins the
     * list only when the service later reports STATE_CONNECTED.
     */
    @Override
    public int connect(String addr, boolean autoReconnect){
        gLogger.putt("LIBHandler:connect to [%s] reconnect=%B\n", addr, autoReconnect);
        if (addr == null || addr.length() != 17) return BleLibError.WRONG_PARAMETER;
        if (isDeviceConnected(addr)) return BleLibError.DEVICE_ALREADY_CONNECTED;

        gLogger.putt("LIBHandler:BLEService.CMD_CONNECT\n");
        Message msg = Message.obtain(null, BLEService.CMD_CONNECT);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putBoolean("autoReconnect", autoReconnect);
        msg.setData(b);
        SendMessToBLEservice(msg);
        return 0;
    }
    /**
     * Sends no address check and needs no existing connection; the service applies the reconnect
     * flag.
     */
    @Override
    public void setAutoConnect(String addr, boolean bReconnect){
        gLogger.putt("LIBHandler:setAutoConnect [%s] reconnect=%B\n", addr, bReconnect);

        Message msg = Message.obtain(null, BLEService.CMD_AUTO_RECONNECT);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putBoolean("autoReconnect", bReconnect);
        msg.setData(b);
        SendMessToBLEservice(msg);

    }

    /**
     * Checks only the address format, not the connected list, so it can be sent for a device the
     * library has already dropped.
     */
    @Override
    public int disconnect(String addr, boolean disableTxNotification){
        gLogger.putt("LIBHandler:disconnect from [%s]\n", addr);

        if (addr == null || addr.length() != 17) return BleLibError.WRONG_PARAMETER;

        Message msg = Message.obtain(null, BLEService.CMD_DISCONNECT);
        Bundle b = new Bundle();
        b.putString("DeviceAddress", addr);
        b.putBoolean("disableTxNotification", disableTxNotification);
        msg.setData(b);
        SendMessToBLEservice(msg);

        return 0;
    }
    /**
     * An empty service string is passed on, leaving the service to choose which service holds the
     * characteristic.
     */
    @Override
    public int writeData(String addr, String btCharact, String data){
        return writeData(addr, "", btCharact, data);
    }
    /**
     * Needs a 17-character address, a non-empty characteristic and a connected device; the text is
     * sent as a string and encoded by the service.
     */
    @Override
    public int writeData(String addr, String btService, String btCharact, String data){
        gLogger.putt("LIBHandler:writeDataS [%s] %s\n", addr, data);
        if (addr == null || addr.length() != 17  || btCharact == null || btCharact.length() < 1) {
            return BleLibError.WRONG_PARAMETER;
        }
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;

        Message msg = Message.obtain(null, BLEService.CMD_WRITE_DATA_STRING);
        Bundle b = new Bundle();
        b.putString("DeviceAddress",    addr);
        b.putString("Service",          btService);
        b.putString("Characteristic",   btCharact);
        b.putString("data",             data);
        msg.setData(b);
        SendMessToBLEservice(msg);

        return 0;
    }
    /**
     * Looser checks than the other calls: any non-null address and a timeout of 0 or more, with no
     * connection required.
     */
    @Override
    public int setWriteTimeout(String addr, long lTimeout){
        gLogger.putt("LIBHandler:setWriteTimeout [%s] %d\n", addr, lTimeout);
        if (addr == null || lTimeout < 0){
            return BleLibError.WRONG_PARAMETER;
        }

        Message msg = Message.obtain(null, BLEService.CMD_WRITE_TIMEOUT);
        Bundle b = new Bundle();
        b.putString("DeviceAddress",    addr);
        b.putLong("WriteTimeout",    lTimeout);
        msg.setData(b);
        SendMessToBLEservice(msg);

        return 0;
    }
    @Override
    public int writeData(String addr, String btCharact, ByteBuffer data){
        return writeData(addr, "", btCharact, data);
    }
    /**
     * Same checks as the string form, but the payload goes as bytes.
     */
    @Override
    public int writeData(String addr, String btService, String btCharact, ByteBuffer data){
        gLogger.putt("LIBHandler:writeDataB [%s]\n", addr);

        if (addr == null || addr.length() != 17  || btCharact == null || btCharact.length() < 1) {
            return BleLibError.WRONG_PARAMETER;
        }
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;

        Message msg = Message.obtain(null, BLEService.CMD_WRITE_DATA_BINARY);
        Bundle b = new Bundle();
        b.putString("DeviceAddress",    addr);
        b.putString("Service",          btService);
        b.putString("Characteristic",   btCharact);
        // array() sends the whole backing array regardless of position or limit, and throws for
        // buffers that have no accessible array.
        b.putByteArray("data",          data.array());
        msg.setData(b);
        SendMessToBLEservice(msg);
        return 0;
    }
    /**
     * Results arrive later through MSG_ACTION_DATA_AVAILABLE_READ and ProcData, not through the
     * return value.
     */
    @Override
    public int readData(String addr, String btCharact){
        return readData(addr, "", btCharact);
    }
    @Override
    public int readData(String addr, String btService, String btCharact){
        gLogger.putt("LIBHandler:readData [%s] from %s\n", addr, BLEGattAttributes.lookup(btCharact, btCharact));
        if (addr == null || addr.length() != 17  || btCharact == null || btCharact.length() < 1){
            return BleLibError.WRONG_PARAMETER;
        }
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;

        Message msg = Message.obtain(null, BLEService.CMD_READ_CHARACTERISTIC);
        Bundle b = new Bundle();
        b.putString("DeviceAddress",    addr);
        b.putString("Service",          btService);
        b.putString("Characteristic",   btCharact);
        msg.setData(b);
        SendMessToBLEservice(msg);
        return 0;
    }
    /**
     * Requests the mode byte; ProcData reads its first byte into the device's TruMode.
     */
    @Override
    public int readMode(String addr){
        if (addr == null || addr.length() != 17 ) {
            return BleLibError.WRONG_PARAMETER;
        }
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;
        // TruConnect mode characteristic
        readData(addr, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
        return 0;
    }
    /**
     * Writes one byte to the mode characteristic and returns 0 whatever writeData returns.
     */
    @Override
    public int writeMode(String addr, int mode){
        if (addr == null || addr.length() != 17 ) {
            return BleLibError.WRONG_PARAMETER;
        }
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;
        byte [] b = new byte[1];
        // The narrowing keeps only the low 8 bits, so for example 300 becomes 44.
        b[0] = (byte )mode;
        // TruConnect mode characteristic
        writeData(addr, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7", ByteBuffer.wrap(b));
        return 0;
    }
    @Override
    public int setNotify(String addr, String btCharact, boolean boolArg){
        return setNotify(addr, "", btCharact, boolArg);
    }
    /**
     * The enable flag is passed on as is; the service performs the actual subscription.
     */
    @Override
    public int setNotify(String addr, String btService, String btCharact, boolean boolArg){

        if (addr == null || addr.length() != 17  || btCharact == null || btCharact.length() < 1) {
            return BleLibError.WRONG_PARAMETER;
        }
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;

        Message msg = Message.obtain(null, BLEService.CMD_SET_NOTIFY);
        Bundle b = new Bundle();
        b.putString("DeviceAddress",    addr);
        b.putString("Service",          btService);
        b.putString("Characteristic",   btCharact);
        b.putBoolean("bEnable",         boolArg);
        msg.setData(b);
        SendMessToBLEservice(msg);
        return 0;
    }
    /**
     * Replaces the static logger used by every method here; the service gets the current logger
     * only when it connects.
     */
    @Override
    public void setLogger(Logger logger){
        gLogger = logger;
        gLogger.putt("\nblelib-infos:\nblelib ver: %s\n\n", "4.75");
        gLogger.putt("LIBHandler:Logging: %B (%s)\n", true, logger.getFilename());
    }
    /**
     * Chained assignment writes both this class's and BLEService's static level.
     */
    @Override
    public void setLoggingMode(int iMode){
        iLogMode = BLEService.iLogMode = iMode;
    }
    /**
     * Returns null when the address is not in the connected list; callers treat null as not
     * connected.
     */
    BLEDevice getBleDevice(String addr){
        BLEDevice bleDev = null;
        for (BLEDevice dev : ListConnectedDevice) {

            if (dev.getAddress().equals(addr)){
                bleDev = dev;
                break;
            }
        }
        return bleDev;
    }
    /**
     * False for malformed addresses as well as for unknown or non-TruConnect devices.
     */
    private boolean isTruConnectDevice(String addr){
        if (addr == null || addr.length() != 17 ) {
            return false;
        }
        boolean bRet = false;
        for (BLEDevice dev : ListConnectedDevice) {

            if (dev.getAddress().equals(addr) && dev.isTruConnectDevice()){
                bRet = true;
                break;
            }
        }

        return bRet;
    }
    /**
     * Turns headers off, then echo on, then prompt on, stopping at the first non-zero code. Only
     * setResponseHeader checks for TruConnect, so a non-TruConnect device fails at the first step
     * and gets no writes.
     */
    @Override
    public int prepareForTilt(String addr){
        gLogger.putt("LIBHandler:prepForTilt[%s]\n", addr);
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;

        int retVal = setResponseHeader(addr, false);
        if (retVal != 0 ) return retVal;
        retVal = setEcho (addr, true);
        if (retVal != 0 ) return retVal;
        return  setPrompt(addr, true);

    }
    /**
     * Writes the prompt command text to the command characteristic; there is no TruConnect check
     * here.
     */
    @Override
    public int setPrompt(String addr, boolean promptOn){
        if (addr == null || addr.length() != 17 ) {
            return BleLibError.WRONG_PARAMETER;
        }
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;

        gLogger.putt("LIBHandler:setPrompt[%s] = %B\n", addr, promptOn);
        return writeData(addr, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", TruCommands.PromptStr(promptOn));
    }

    @Override
    public int setEcho(String addr, boolean echoOn){
        if (addr == null || addr.length() != 17 ) {
            return BleLibError.WRONG_PARAMETER;
        }
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;

        gLogger.putt("LIBHandler:setEcho[%s] = %B\n", addr, echoOn);
        return writeData(addr, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", TruCommands.EchoStr(echoOn));
    }
    /**
     * The only single-setting command that also rejects non-TruConnect devices, with
     * NO_TRUCONNECT_DEVICE.
     */
    @Override
    public int setResponseHeader(String addr, boolean headerOn) {
        if (addr == null || addr.length() != 17) {
            return BleLibError.WRONG_PARAMETER;
        }
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;
        if (!isTruConnectDevice(addr))return BleLibError.NO_TRUCONNECT_DEVICE;
        gLogger.putt("LIBHandler:setResponseHeader[%s] = %B\n", addr, headerOn );

        return writeData(addr, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", TruCommands.ResponseHeaderStr(headerOn));
    }
    /**
     * Headers on, then echo on; the second step runs only if the first returned 0.
     */
    @Override
    public int prepareForConsole(String addr){
        if (addr == null || addr.length() != 17 ) {
            return BleLibError.WRONG_PARAMETER;
        }
        if (!isDeviceConnected(addr)) return BleLibError.DEVICE_NOT_CONNECTED;
        if (!isTruConnectDevice(addr))return BleLibError.NO_TRUCONNECT_DEVICE;
        gLogger.putt("LIBHandler:prepForConsole\n");
        int retVal = setResponseHeader(addr, true);
        if (retVal != 0)return retVal;

        return setEcho(addr, true);
    }
    /**
     * Applies the filter flag both to the local scanner and, when present, to the service's
     * scanner settings.
     */
    @Override
    public void seScanFilter(boolean bEnable){
        gLogger.putt("LIBHandler:seScanFilter: %B\n",      bEnable );
        if (mDeviceScanner != null){
            mDeviceScanner.seScanFilter(bEnable);
        }
        if (mBleServiceBinder != null){
            mBleServiceBinder.setDevScannerParams(bEnable);
        }
    }
    @Override
    public void seScanRecordLogging(boolean bEnable){
        gLogger.putt("LIBHandler:seScanRecordLogging: %B\n",      bEnable );
        if (mDeviceScanner != null){
            mDeviceScanner.seScanRecordLogging(bEnable);
        }
    }

    /**
     * One shared handler and runnable: each new name read cancels the pending timeout before
     * posting its own, so only the latest read is timed.
     */
    private final Handler mHandlerBleName;
    Runnable rWaitingBleName;

    /**
     * Starts the name-read state machine. If the device is not in command mode it switches the
     * mode first, and ParseResBle moves the device to stage 1; if it already is, it sends the
     * header command and moves to stage 2. The rest runs in ProcData as replies arrive, and the
     * 6500 ms timeout fails the read if it stalls.
     */
    @Override
    public int getTruBleName(String addr){
        gLogger.putt("LIBHandler:getTruBleName[%s]\n", addr);
        if (addr == null || addr.length() != 17) {
            return BleLibError.WRONG_PARAMETER;
        }
        BLEDevice bleDev = getBleDevice(addr);
        if (bleDev == null) return BleLibError.DEVICE_NOT_CONNECTED;
        if (!bleDev.isTruConnectDevice()) return BleLibError.NO_TRUCONNECT_DEVICE;

        // Drops leftover partial responses so earlier text cannot be parsed as part of this read.
        bleDev.truParcer.m_strTotalBuffer = "";
        SendCallbackCmdToClient( 8, addr, BLENAME_START, null);
        bleDev.setTruStatus(0);
        int iTruMode = bleDev.getTruMode();

        gLogger.putt("LIBHandler:Current TruMode: %d\n", iTruMode);

        int retValue;
        // Both branches pass retValue to ParseResBle, so a failed write fails the read at once and
        // no timeout is armed.
        if (iTruMode != ConstBleLib.TruConnDev.REMOTE_COMMAND_MODE) {
            bleDev.setTruName("");
            retValue = writeMode(addr, ConstBleLib.TruConnDev.REMOTE_COMMAND_MODE);
            ParseResBle(addr, bleDev, 0, retValue, null);
        }
        else if (iTruMode == ConstBleLib.TruConnDev.REMOTE_COMMAND_MODE){
            retValue = setResponseHeader(addr, true);
            ParseResBle(addr, bleDev, 1, retValue, null);
        }
        else
            retValue = 1;

        // The timeout is armed only after the first step succeeds, and AdressBleName tells the
        // runnable which device to fail.
        if (retValue == 0) {
            gLogger.putt("LIBHandler:postDelayed(rWaitingBleName, 6500) [%s]\n", addr);
            AdressBleName = addr;
            mHandlerBleName.removeCallbacks(rWaitingBleName);
            mHandlerBleName.postDelayed(rWaitingBleName, 6500);
        }

        return retValue;
    }
    /**
     * Address checked by the name-read timeout; it is overwritten by each new getTruBleName call.
     */
    String AdressBleName = "";

    /**
     * Routes incoming characteristic data. Unknown addresses are dropped. While a TruConnect
     * device has a stage above 0, mode and command-response traffic drives the name read;
     * otherwise the data goes to clients as a data-read event.
     */
    void ProcData(String addr, String btCharact, byte[] data){
        BLEDevice bleDev = getBleDevice(addr);
        if (bleDev == null){
            int l = (data == null)? 0 : data.length;
            gLogger.putt("LIBHandler:ProcData. bleDev == null (addr: %s, Len = %d,  Charact: %s)\n", addr, l, btCharact);
            return;
        }
        // Stage 0 means no name read is running, so data takes the plain path at the end.
        int TruStatus = bleDev.getTruStatus();

        // Get incoming data for TruConnect BLE Name operation
        if (bleDev.isTruConnectDevice() && TruStatus > 0){

            int retValue;
            // TruConnect mode characteristic
            if ( "20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(btCharact) && data != null && data.length > 0){
                // Keeps the stored mode current before the stage logic reads it.
                bleDev.setTruMode(data[0]);
            }
            int TruMode = bleDev.getTruMode();
            gLogger.putt("LIBHandler:ProcData[%s] TruStatus=%d TruMode=%d\n", addr, TruStatus, TruMode);
            // During stages 1 to 5, data on characteristics other than the mode and response ones
            // is neither parsed nor forwarded to clients.
            if (TruStatus >= 1 && TruStatus <= 5) {
                if ( "20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(btCharact)){

                    if (data != null && data.length > 0) {
                        switch (data[0]) {

                            case ConstBleLib.TruConnDev.STREAM_MODE:
                                gLogger.putt("LIBHandler:ProcData.Received STREAM_MODE\n");
                                // Stage 5 waits for the switch back to stream mode; confirming it
                                // finishes the read, and ParseResBle wraps the stage back to 0.
                                if (TruStatus == 5) {
                                    ParseResBle(addr, bleDev, TruStatus, 0, null);
                                    bleDev.truParcer.m_strTotalBuffer = "";
                                }
                                else if (TruStatus == 1) {
                                    // strange situation
                                    gLogger.putt("LIBHandler:ProcData.Received STREAM_MODE. But we tried to set REMOTE_COMMAND_MODE!!!!\n");
                                    BleNameFailed(bleDev);
                                }
                                break;
                            case ConstBleLib.TruConnDev.REMOTE_COMMAND_MODE:
                                gLogger.putt("LIBHandler:ProcData.Received REMOTE_COMMAND_MODE\n");
                                // Stage 1 was waiting for command mode; once confirmed, header
                                // output is enabled and the stage moves to 2.
                                if (TruStatus == 1) {
                                    retValue = setResponseHeader(addr, true);
                                    ParseResBle(addr, bleDev, TruStatus, retValue, null);
                                }
                                break;
                        }
                    }
                }
                else
                    if ("cacc07ff-ffff-4c48-8fae-a9ef71b75e26".equals(btCharact)) {
                    // Response text is decoded with the platform's default charset.
                    String strData = new String(data);
                    gLogger.putt("LIBHandler:ProcData. Received string: %s\n", strData);
                    if (TruMode == ConstBleLib.TruConnDev.REMOTE_COMMAND_MODE) {
                        // Replies may arrive in several notifications, so text is appended until
                        // the parser can return a full response.
                        bleDev.truParcer.m_strTotalBuffer += strData;

                        String[] strParsedData = bleDev.truParcer.parseResponse(TruStatus, bleDev.truParcer.m_strTotalBuffer);
                        // A null result means the reply is not complete yet; the buffer is kept
                        // and the stage does not change.
                        if (strParsedData != null) {
                            bleDev.truParcer.m_strTotalBuffer = "";

                            switch (TruStatus) {


                                // The first full reply shows the command channel answers, so the
                                // timeout is cancelled and echo is turned on; from here on only
                                // the parser's result codes can fail the read.
                                case 2: //SET_CMD_MODE,
                                    mHandlerBleName.removeCallbacks(rWaitingBleName);
                                    retValue = setEcho(addr, true);
                                    ParseResBle(addr, bleDev, TruStatus, retValue, strParsedData);
                                    break;
                                case 3:// CMD_GET_US:
                                    // Stage 3 sends the command that asks the device for its name;
                                    // its reply is handled at stage 4.
                                    retValue = writeData(addr, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", "get us v\r\n");
                                    ParseResBle(addr, bleDev, TruStatus, retValue, strParsedData);
                                    break;
                                case 4: //CMD_SET_STREAM_MODE:
                                    // The parser yields the reply value in element 0 and its
                                    // status text in element 1; the name is stored only when the
                                    // status matches the success string. Stream mode is restored
                                    // in either case.
                                    if (strParsedData[1].equals(TruconnectParser.CODE_STRING[TruconnectParser.CODE_SUCCESS])) {
                                        bleDev.setTruName(strParsedData[0]);
                                        SendCallbackCmdToClient(8, addr, BLENAME_RECEIVED, strParsedData[0]);
                                    } else
                                        SendCallbackCmdToClient(8, addr, BLENAME_BAD_RESULT, strParsedData[1]);
                                    retValue = writeMode(addr, ConstBleLib.TruConnDev.STREAM_MODE);
                                    ParseResBle(addr, bleDev, TruStatus, retValue, strParsedData);

                                    break;
                            }
                        }
                    } else if (TruMode == 0) {
                        // Data arrived on the response characteristic before any mode was
                        // recorded, so the read is abandoned.
                        gLogger.putt("LIBHandler:ProcData.MODE still = 0\n");
                        BleNameFailed(bleDev);
                    }

                }
            } else {
                // A stage above 5 passes the data to clients unchanged.
                gLogger.putt("LIBHandler:ProcData[%s] --------\n", addr);
                SendCallbackCmdToClient(6, addr, btCharact, data);
            }
        }
        else{
            SendCallbackCmdToClient(6, addr, btCharact, data);
        }


    }
    /**
     * Moves the name read on after a step: on success it reports the matching progress stage and
     * stores the next stage; on failure it calls BleNameFailed, which resets the stage to 0.
     */
    private void ParseResBle(String addr, BLEDevice bleDev,int CurCmd, int retValue, String[] strParsedData ){
        gLogger.putt("LIBHandler:ParseResBle[%s] CurCmd=%d retValue=%d\n", addr, CurCmd, retValue );
        if (retValue == 0){

            // CurCmd is the stage that just ran; the reported code is the next step, for example
            // stage 1 reports BLENAME_READ_NAME.
            switch(CurCmd){
                case BLENAME_FAILED:        SendCallbackCmdToClient( 8, addr, BLENAME_SEND_CMD, null); break;
                case BLENAME_START:         SendCallbackCmdToClient( 8, addr, BLENAME_READ_NAME, null); break;
                case BLENAME_SEND_CMD:
                case BLENAME_READ_NAME:
                    // Stages 2 and 3 report a bad result when the parser's status text is not the
                    // success string, yet still go on to the next stage.
                    if (!strParsedData[1].equals(TruconnectParser.CODE_STRING[TruconnectParser.CODE_SUCCESS]))
                        SendCallbackCmdToClient(8, addr, BLENAME_BAD_RESULT, strParsedData[1]);
                    break;
                case BLENAME_RECEIVED:      SendCallbackCmdToClient( 8, addr, BLENAME_SEND_STREAM, null); break;
                case BLENAME_SEND_STREAM:
                    SendCallbackCmdToClient(8, addr, BLENAME_FINISHED, null);
                    mHandlerBleName.removeCallbacks(rWaitingBleName);
            }
            // Wraps after the last stage: for CurCmd 4 the new stage is 5 % 6 = 5, and for CurCmd
            // 5 it is 6 % 6 = 0, ending the read.
            int newStatus = (CurCmd + 1) % (BLENAME_SEND_STREAM+1); // number of commands
            bleDev.setTruStatus(newStatus);
        }
        else {
            BleNameFailed(bleDev);
        }
        gLogger.putt("LIBHandler:end__ParseResBle[%s] CurCmd=%d retValue=%d\n", addr, CurCmd, retValue);
    }
    /**
     * Resets the stage to 0, so later data takes the plain path, cancels the timeout and reports
     * FAILED and then FINISHED, so clients always see a final stage.
     */
    void BleNameFailed(BLEDevice bleDev){
        if (bleDev != null) {
            String addr = bleDev.getAddress();
            gLogger.putt("LIBHandler:BleNameFailed [%s] \n", addr);

            bleDev.setTruStatus(0);
            SendCallbackCmdToClient(8, addr, BLENAME_FAILED, null);
            mHandlerBleName.removeCallbacks(rWaitingBleName);
            SendCallbackCmdToClient(8, addr, BLENAME_FINISHED, null);
        }
    }
    /**
     * True for stages 1 to 3, the stages in which writes serve the name read; the write-complete
     * handler uses this to hide those writes from clients.
     */
    boolean isReadingBLEname(String addr){
        BLEDevice bleDev = getBleDevice(addr);
        if (bleDev == null) return false;
        if (bleDev.isTruConnectDevice()){
            int TruStatus = bleDev.getTruStatus();
            if (TruStatus >= BLENAME_START && TruStatus <= BLENAME_READ_NAME){
                gLogger.putt("LIBHandler:isReadingBLEname [%s]: TRUE\n", addr);
                return  true;
            }
        }
        gLogger.putt("LIBHandler:isReadingBLEname [%s]: FALSE\n", addr);
        return false;
    }


    // Service's part
    private final ServiceConnection mConnection = new ServiceConnection() {

        // Takes the service object, generates a new client ID from the current time in
        // milliseconds and hands the service the message interface together with that ID. It then
        // tells clients the service connected and asks the service to register this client; the
        // service's reply becomes the registered callback.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

                gLogger.putt("LIBHandler:onServiceConnected !!!!\n" );
                // Set before the register message is sent, since SendMessToBLEservice drops
                // messages while unbound.
                mIsBound = true;
                mBleServiceBinder = ((BLEService.BLEBinder) service).getService();

                if(mBleServiceBinder != null) {
                    Cal = Calendar.getInstance();
                    CurrentID = Cal.getTimeInMillis();
                    gLogger.putt("LIBHandler:Set client ID: %d\n", CurrentID);

                    mBleServiceBinder.SetDeviceHandlerInterface(mBleInterface, CurrentID);

                    mBleServiceBinder.setLogger(gLogger);
                    gLogger.putt("LIBHandler. onBleServiceConnected\n");
                }
                else
                    gLogger.putt("LIBHandler. BleServiceBinder == null !!!\n");
                SendCallbackCmdToClient(2, null, null, null);
                // A client is connecting to the service, hence register it.
                Message msg = Message.obtain(null, BLEService.CMD_REGISTER_CLIENT);
                SendMessToBLEservice(msg);

        }

        // Runs when the service process dies unexpectedly, not on a normal unbind.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called if the service is killed
            mIsBound = false;
            gLogger.putt("LIBHandler:onServiceDisconnected\n");
            ServiceDisconnected();
        }

    };
    /**
     * ID of the current service registration; messages carrying any other ID are ignored, so
     * replies meant for an earlier registration are dropped.
     */
    long CurrentID = 1L;
    /**
     * Receives messages from the service. It checks the client ID on the calling thread, then does
     * all state changes and callbacks on the main looper.
     */
    BleServiceCmdHandlerInterface mBleInterface = new BleServiceCmdHandlerInterface() {
        @Override
        public void BleCmdProcData(Message msg){
            gLogger.putt("LIBHandler:BleCmdProcData. Msg=%d\n",msg.what);
            Bundle bundle = msg.getData();
            String addr = bundle.getString("address");
            int status = bundle.getInt("status");
            String info = bundle.getString("info");
            byte [] data =  bundle.getByteArray("data");
            long CurClientID = bundle.getLong("id", 0);

            // A missing ID reads as 0, which never matches an ID taken from the clock.
            if ( CurClientID != CurrentID){
                gLogger.putt("LIBHandler:Wrong ID: our id=%d, recieved id=%d\n", CurrentID, CurClientID);
                return;
            }
            // Process the service message on the main thread
            mainLoopHandler.post(()->{
                switch (msg.what) {
                    case BLEService.CMD_REGISTER_CLIENT:
                        gLogger.putt("LIBHandler:MSG_REGISTER_CLIENT\n");
                        SendCallbackCmdToClient(1, null, null, null);
                        break;
                    case BLEService.CMD_UNREGISTER_CLIENT:
                        gLogger.putt("LIBHandler:MSG_UNREGISTER_CLIENT\n");
                        break;
                    case BLEService.CMD_STOP_SERVICE:
                        gLogger.putt("LIBHandler:MSG_STOP_SERVICE\n");
                        ServiceDisconnected();
                        mIsBound = false;
                        break;
                    case BLEService.MSG_ACTION_STATE:
                        gLogger.putt("LIBHandler:MSG_ACTION_STATE Status:%d\n", status);
                        // Connection states are applied only while a client is registered, so with
                        // no client a connected device never enters the list and later calls
                        // report it as not connected.
                        if (LIBCallbacksList.size() > 0) {
                            boolean bNeedSendStatus = true;
                            BLEDevice bleDev = getBleDevice(addr);

                            switch (status) {
                                case ConstBleLib.STATE_NONE:
                                case ConstBleLib.STATE_CONNECTION_FAIL:

                                    // No-connection and failed-connection states remove the device
                                    // from the list.
                                    RemoveDeviceFromList(addr);
                                    break;
                                case ConstBleLib.STATE_CONNECTED:
                                    // Each STATE_CONNECTED adds a fresh entry holding the reported
                                    // name, even if the address is already listed.
                                    bleDev = new BLEDevice(addr, info); // save name !!
                                    ListConnectedDevice.add(bleDev);
                                    bleDev.setConnectionStatus(status);
                                    break;
                                // A loss report for a device not in the list is not forwarded to
                                // clients.
                                case ConstBleLib.STATE_CONNECTION_LOST:
                                    if (bleDev == null){
                                        gLogger.putt("--- LIBHandler:STATE_CONNECTION_LOST when device not connected\n");
                                        bNeedSendStatus = false;
                                    }
                                    RemoveDeviceFromList(addr);
                                    break;
                            }

                            if (bNeedSendStatus)
                                SendCallbackCmdToClient(4, addr, info, status);
                        }

                        break;
                    case BLEService.MSG_ACTION_GATT_SERVICES_DISCOVERED:
                        gLogger.putt("LIBHandler:STATE_SERVICES_DISCOVERED\n");
                        break;
                    case BLEService.MSG_ACTION_GATT_ERROR:
                        gLogger.putt("LIBHandler:MSG_ACTION_GATT_ERROR: %d\n", status);
                        RemoveDeviceFromList(addr);
                        // A GATT error drops the device and reaches clients as error code
                        // GATT_ERROR with the service's text.
                        SendCallbackCmdToClient(0, addr, BleLibError.GATT_ERROR, info);
                        break;
                    case BLEService.MSG_CONNECTION_ERROR:
                        gLogger.putt("LIBHandler:MSG_CONNECTION_ERROR\n");
                        SendCallbackCmdToClient(0, addr, BleLibError.MSG_CONNECTION_ERROR, info);
                        break;
                    case BLEService.MSG_ACTION_DATA_AVAILABLE_CHANGED:
                        ProcData(addr, info, data);
                        break;

                    case BLEService.MSG_ACTION_DATA_AVAILABLE_READ:
                        gLogger.putt("LIBHandler:MSG_ACTION_DATA_AVAILABLE_READ\n");
                        ProcData(addr, info, data);
                        break;
                    case BLEService.MSG_ACTION_GATT_CHARACTERISTIC_WRITE:
                        gLogger.putt("LIBHandler:MSG_ACTION_GATT_CHARACTERISTIC_WRITE\n");
                        // Write completions that belong to an early stage of a name read are
                        // hidden, so clients see only their own writes.
                        if (!isReadingBLEname(addr)){
                            SendCallbackCmdToClient( 7, addr, info, null);
                        }
                        break;
                    case BLEService.MSG_ACTION_DATA_DESCRIPTION_WRITE:
                        gLogger.putt("LIBHandler:MSG_ACTION_DATA_DESCRIPTION_WRITE\n");

                        break;
                    case BLEService.MSG_ON_READ_CHARACTERISTICS:
                        gLogger.putt("LIBHandler:MSG_ON_READ_CHARACTERISTICS\n");
                        if (bundle != null) {

                            ArrayList<ServiceCharacteristic> SChList = (ArrayList<ServiceCharacteristic>) bundle.getSerializable("CharacteristicsList");
                            // A connection whose characteristics cannot be read is reported as an
                            // error and then disconnected.
                            if (SChList == null || SChList.size() == 0) {
                                gLogger.putt("LIBHandler:Couldn't read characteristics\n");
                                SendCallbackCmdToClient(0, addr, BleLibError.MSG_CONNECTION_ERROR, "Couldn't read characteristics");
                                disconnect(addr, false);
                            } else {
                                BLEDevice bleDev = getBleDevice(addr);
                                if (bleDev != null) {
                                    bleDev.setServiceCharacteristic(SChList);
                                }
                                SendCallbackCmdToClient(5, addr, SChList, null);
                            }
                        }
                        break;
                    case BLEService.MSG_RESULT_OF_COMMAND:

                        String address = bundle.getString("address");
                        // The stored int is used as an index into the enum's constants; if the key
                        // is absent it reads as 0 and picks the first constant.
                        BLEcmdType cmd_type = BLEcmdType.values()[bundle.getInt("cmd_type")];
                        int istatus = bundle.getInt("status");
                        String error_message = bundle.getString("error_message");
                        String service = bundle.getString("service");
                        String characteristic = bundle.getString("characteristic");
                        String data_str = bundle.getString("data_str");
                        bundle.getBoolean("data_bool");
                        byte[] bb = bundle.getByteArray("data_bytes");
                        ByteBuffer data_bytes = null;
                        if (bb != null) data_bytes = ByteBuffer.wrap(bb);

                        BLECommand cmd = new BLECommand(address, cmd_type, service, characteristic, data_str);
                        cmd.setErrorMessage(error_message);
                        cmd.setStatus(istatus);
                        cmd.setBinaryData(data_bytes);

                        gLogger.putt("LIBHandler:MSG_RESULT_OF_COMMAND:\n[%s] type:%d status:%d\n", address, cmd_type.ordinal(), istatus);

                        // The status passed to the client is the one read from the same "status"
                        // key at the top.
                        SendCallbackCmdToClient(10, addr, status, cmd);

                        break;
                    case BLEService.MSG_NOTIFICATION_OF_CONNECT:
                        if (bundle != null) {
                            int cound_device = bundle.getInt("cound_device", 0);

                            gLogger.putt("LIBHandler:MSG_NOTIFICATION_OF_CONNECT. status=%d cound_device=%d\n", status, cound_device);

                            ArrayList<DeviceSerializable> ConnectDevices = (ArrayList<DeviceSerializable>) bundle.getSerializable("devices");

                            SendCallbackCmdToClient(9, addr, status, ConnectDevices);
                        }
                        break;

                }
                // The message is recycled only after the posted work has read its fields.
                msg.recycle();
            });

        }
    };

    /**
     * Compares class names against the system's list of running services.
     */
    private boolean isMyServiceRunning(Context ctx, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * With an empty or null service name, the first characteristic match is enough. Otherwise both
     * must match in the same entry: for entries (S1,C) and (S2,C), a query for (S2,C) passes the
     * first entry and succeeds on the second, while (S3,C) finds the characteristic but fails.
     */
    public boolean isCharacteristicPresent(String sService, String sCharacteristic, ArrayList<ServiceCharacteristic> sList){
        boolean bRet = false;
        boolean bServ = false, bChar = false;
        boolean bWithServ = (sService != null && sService.length() > 0);
        if (sList != null) {
            for (ServiceCharacteristic charact : sList) {
                String sServ = charact.getService();
                String sChar = charact.getCharacteristic();
                // Characteristic and service strings are compared exactly, so letter case must
                // match.
                if (sChar.equals(sCharacteristic)){
                    bChar = true;
                    if (!bWithServ) break;
                    if (sServ.equals(sService)){
                        bServ = true;
                        break;
                    }
                }
            }
            if(bChar && bServ || bChar && !bWithServ){
                bRet = true;
            }
        }
        gLogger.putt("LIBHandler:isCharacteristicPresent[serv:%B, char:%B]:res:%B  char: %s\n", bServ, bChar, bRet, BLEGattAttributes.lookup(sCharacteristic, sCharacteristic));
        return bRet;
    }
    /**
     * Characteristic-only form: true at the first exact match, false for a null list.
     */
    boolean isCharacteristicPresent(String sCharacteristic, ArrayList<ServiceCharacteristic> sList){
        boolean bPresent = false;
        if (sList != null) {
            for (int i = 0; i < sList.size(); i++) {
                if (sList.get(i).getCharacteristic().equals(sCharacteristic)) {
                    bPresent = true;
                    break;
                }
            }
        }
        gLogger.putt("LIBHandler:isCharacterisicPresent [%s] : %B\n", BLEGattAttributes.lookup(sCharacteristic, sCharacteristic), bPresent );
        return bPresent;
    }
}
