/*
 * Manages one BLE GATT connection to a single BluetoothDevice and turns Android GATT callbacks
 * into calls on an iBLEConnection listener. connect() opens or reuses a BluetoothGatt and arms one
 * timeout runnable on mHandler, and bProc picks whether it acts as a connect, disconnect or
 * service-discovery wait. The inner BLEBluetoothGattCallback cancels or re-arms that runnable as
 * connection states arrive, starts service discovery once connected and closes the gatt on
 * disconnect. Reads, writes and descriptor writes each set a bit in a pending-operation mask and
 * start a java.util.Timer; the matching callback clears its bit, and if the timer fires first the
 * listener gets OnBleOperationTimeout. Handlers are built when the object is constructed, so it
 * must be created on a thread that has a Looper.
 */
package com.garrobex.blelib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class BLEConnection {

    final private static String TAG = BLEService.class.getSimpleName();

    /**
     * Receives everything this class reports: connection state codes, GATT events tagged with one
     * of the ACTION_* strings, and the expiry of the pending-operation timer.
     */
    public interface iBLEConnection {
        void OnBleConnectionStatus(String addr, String name, int state);
        /**
         * The characteristic argument carries a UUID string for data and descriptor events, the
         * device name for connect and disconnect events, and the error text for ACTION_GATT_ERROR.
         */
        void OnBLEData(String addr, String action, String characteristic, int status, byte[] value);
        /**
         * Posted on the main looper when the operation timer fires while a pending bit is still
         * set; addr is mBTDeviceAddr at that moment, so it is empty while a disconnect is under
         * way.
         */
        void OnBleOperationTimeout(String addr);
    }

    /**
     * Action tags passed as the action argument of OnBLEData to say which GATT event is being
     * reported.
     */
    public static final String ACTION_GATT_CONNECTING = "com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_CONNECTED = "com.garrobex.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE_READ = "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ";
    public static final String ACTION_GATT_CHARACTERISTIC_WRITE = "com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE";
    public static final String ACTION_DATA_AVAILABLE_CHANGED = "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED";
    public static final String ACTION_GATT_FAIL = "com.garrobex.bluetooth.le.ACTION_GATT_FAIL";
    public static final String ACTION_GATT_ERROR = "com.garrobex.bluetooth.le.ACTION_GATT_ERROR";
    public static final String ACTION_GATT_LOST = "com.garrobex.bluetooth.le.ACTION_GATT_LOST";

    public static final String ACTION_GATT_STATE = "com.garrobex.ACTION_GATT_STATE";
    public static final String ACTION_DATA_DESCRIPTION_READ = "com.garrobex.ACTION_DATA_DESCRIPTION_READ";
    public static final String ACTION_DATA_DESCRIPTION_WRITE = "com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE";


    /**
     * Address of the device being connected. disconnect() and f_close() move it into
     * mBTDeviceAddrDisconnecting and leave it empty, and both reconnect() and the CONNECTED branch
     * of onConnectionStateChange test for that empty value.
     */
    private String mBTDeviceAddr = "";
    /**
     * Last newState seen in onConnectionStateChange; -1 until the first callback of a new gatt.
     */
    private int  iCurrentConnectState = -1;
    /**
     * Holds the address during a disconnect so the 700 ms wait can still say which device went
     * away; reset to empty once a disconnect or failure is reported.
     */
    private String mBTDeviceAddrDisconnecting = "";

    BluetoothGatt getBluetoothGatt() {
        return  mBluetoothGatt;
    }

    /**
     * The live GATT handle, null when no connection object exists; most operations below return
     * false or do nothing while it is null.
     */
    private BluetoothGatt mBluetoothGatt = null;

    /**
     * Set by getREMOTE_COMMAND_MODE from one characteristic's value and cleared by every
     * connection state callback.
     */
    boolean bTruConnectRemoteCommandMode = false;

    /**
     * Bitmask of operations still waiting for their GATT callback, built from the OPERATION_*
     * bits; a pending write and a pending read together give 1 | 4 = 5. Changed only while holding
     * lock.
     */
    private int bWaitingOperationComplete = 0;

    /**
     * Timer and task that time out pending operations; both are replaced on each
     * doTimerWaitingForWrite call and cancelled by stopTimerWaiting.
     */
    volatile Timer WaitingForWriteTimer = null;

    volatile TimerTask task_timer_WaitingForWrite = null;

    /**
     * Bound to the constructing thread's looper, so the timer's expiry runs on that thread and not
     * on the Timer thread.
     */
    final Handler handler_timer_WaitingForWrite = new Handler();

    /**
     * Reports whether the gatt exposes the service with the fixed UUID below. getService searches
     * only discovered services, so the result is false until discovery has finished, and a gatt
     * must exist.
     */
    public boolean isTruconnectDevice(){

        boolean res = false;
        UUID serv_uuid = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");

        BluetoothGattService btService = mBluetoothGatt.getService(serv_uuid);
        if (btService != null) {
           res = true;
        }

        return  res;
    }

    public boolean isTruConnectRemoteCommandMode(){
        return  (bTruConnectRemoteCommandMode == true);
    }

    /**
     * Returns the raw pending-operation mask; 0 means nothing is awaited.
     */
    public int getWaitingOperations(){
        return  (bWaitingOperationComplete);
    }

    /**
     * Distinct bits, so several pending operations can be recorded in the one mask at once.
     */
    private final static int OPERATION_CHARACTERISTIC_WRITE = 1;
    private final static int OPERATION_DESCRIPTOR_WRITE = 2;
    private final static int OPERATION_CHARASTERISTIC_READ        = 4;

    /**
     * Passed as autoConnect to connectGatt; SendError also uses it to decide whether the gatt is
     * kept open (true) or closed (false).
     */
    private boolean bAutoReconnect;
    /**
     * Selects what rConnDisconn does when it fires: 1 connect wait, 2 disconnect wait, 3
     * service-discovery wait, 0 once a wait has run its course.
     */
    int bProc = 0;
    /**
     * Delay of the connect wait armed by WaitingConnDisconn().
     */
    private long CONNECT_PERIOD = 7000; //7sec
    private Handler mHandler;

    /**
     * Counts discoverServices calls since the last onServicesDiscovered; it is only logged.
     */
    int iCountAttemptsDiscoverServices = 0;
    /**
     * True after f_connect has produced a gatt, until a state callback, error, disconnect or close
     * clears it.
     */
    private boolean bProcConnecting = false;


    /**
     * Fixed at construction and never cleared, unlike mBTDeviceAddr; getAddr, toString and the
     * repeat-state check use it.
     */
    private String mAddr;
    /**
     * Last reported connection state, assigned from both ConstBleLib STATE_* and BluetoothProfile
     * STATE_* constants.
     */
    int mState;

    Context mContext;

    private BluetoothDevice mDevice;

    /**
     * One callback object shared by every connectGatt call of this instance; f_close sets it to
     * null.
     */
    private BLEBluetoothGattCallback mGattCallback;
    iBLEConnection m_iBLEConn = null;

    /**
     * Set when the service-discovery wait expires; the next disconnect report then goes out as
     * ACTION_GATT_FAIL with state BluetoothProfile.STATE_CONNECTING instead of
     * ACTION_GATT_DISCONNECTED.
     */
    boolean bTimeoutDiscoveringServices = false;

    /**
     * Stores the device and listener and builds the callback and handler without connecting;
     * connect() starts the link. Both address fields start as the device address, and mName falls
     * back to that address when the device has no name.
     */
    public BLEConnection(BluetoothDevice device, Context cont, iBLEConnection iBleConn, boolean bAutoReconn){
        mContext = cont;
        mDevice = device;
        m_iBLEConn = iBleConn;

        mName = getNameFromDevice(device);
        mBTDeviceAddr = device.getAddress();
        mAddr = mBTDeviceAddr;
        BLEService.gLogger.putt("*** created BLEConnection [%s] %s\n", mBTDeviceAddr, mName);
        CharactList = new ArrayList<ServiceCharacteristic>();
        mGattCallback = new  BLEBluetoothGattCallback();

        bAutoReconnect = bAutoReconn;

        mHandler = new Handler();
    }

    private String mName;

    @Override
    public String toString(){
        return  getAddr();
    }

    String getName(){
        return  mName;
    }

    BluetoothDevice getDevice(){
        return  mDevice;
    }

    boolean getAutoReconnect(){ return  bAutoReconnect; }

    void  setAutoReconnect(boolean bReconn) {
        bAutoReconnect = bReconn;
    }

    boolean isProcConnecting(){
        return (bProcConnecting);
    }
    /**
     * Clears only the connecting flag; no wait is cancelled and the gatt stays open.
     */
    public void ResetProcReconnect(){
        bProcConnecting = false;
    }

    public BluetoothGatt getGatt(){
        return (mBluetoothGatt);
    }

    public String getAddr(){
        return (mAddr);
    }
    public int getConnectionState(){
        return (mState);
    }

    /**
     * Returns null when BLUETOOTH_CONNECT is not granted; otherwise it opens a gatt on mDevice
     * with the caller's callback and autoConnect value.
     */
    BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        return mDevice.connectGatt(context, autoConnect, callback);
    }


    //сетим имя прибора если есть, иначе адрес
    static String getNameFromDevice(BluetoothDevice device){
        // A null device, or one with neither a name nor an address, yields an empty string.
        String name = "";
        if (device != null){
            String sName = device.getName();
            if (sName != null){
                name = sName;
            }else {
                String sAddr = device.getAddress();
                if (sAddr !=  null)
                    name = sAddr;
            }
        }
        return  name;
    }


    /**
     * Connects again to mBTDeviceAddr with the current auto-reconnect setting; once disconnect()
     * or close() has emptied that address, it returns false without trying.
     */
    boolean reconnect(){
        BLEService.gLogger.putt("BLEConnection.reconnect\n");
        boolean bSrartConnection = false;
        if (mBTDeviceAddr != null && mBTDeviceAddr.length() > 0) {
            bSrartConnection = connect(mBTDeviceAddr, bAutoReconnect);
        }

        return  bSrartConnection;
    }

    /**
     * One runnable serves three timeouts, and bProc at the moment it runs picks the branch. Each
     * removeCallbacks(rConnDisconn) cancels every pending post of it, whichever wait armed it. The
     * address falls back to mBTDeviceAddrDisconnecting because disconnect() empties mBTDeviceAddr
     * before this runs.
     */
    Runnable rConnDisconn = () -> {
        bProcConnecting = false;
        String addr = mBTDeviceAddr;
        if (addr.equals("")){
            addr = mBTDeviceAddrDisconnecting;
        }
        // Connect wait expired: a CONNECTED callback would have removed this post within
        // CONNECT_PERIOD.
        if(bProc == 1) {
            BLEService.gLogger.putt("BLEConnection.rConnDisconn.ACTION_CONNECTING_FAIL.\n");
            // After a connect timeout, state 3 becomes 4 and any other state becomes 1. Only the 4
            // case goes on to call disconnect() below, and returns to leave it its 700 ms wait.
            if (mState == ConstBleLib.STATE_CONNECTED) {
                mState = ConstBleLib.STATE_CONNECTION_LOST;
            }else{
                mState = ConstBleLib.STATE_CONNECTION_FAIL;
            }
            m_iBLEConn.OnBleConnectionStatus(addr, mName, mState);
            m_iBLEConn.OnBLEData(addr, BLEConnection.ACTION_GATT_FAIL, mName, 0, null);

            mBTDeviceAddrDisconnecting = "";
            if (mState == ConstBleLib.STATE_CONNECTION_LOST){
                BLEService.gLogger.putt("BLEConnection.rConnDisconn.ACTION_CONNECTING_FAIL. Device no response after connect. Do disconnect\n");
                disconnect();
                return;
            }

        }else if(bProc == 2) {
            // Disconnect wait expired with no DISCONNECTED callback; it sends the same reports
            // that callback would, then falls through to close the gatt.
            BLEService.gLogger.putt("BLEConnection.rConnDisconn.ACTION_GATT_DISCONNECTED.\n");
            //таймер на ждущий дисконнект
            mState = BluetoothProfile.STATE_DISCONNECTED;
            String sAction = BLEConnection.ACTION_GATT_DISCONNECTED;
            //Ошибка выставляется, если не удалось обнаружить службы после коннекта.
            if (bTimeoutDiscoveringServices){
                bTimeoutDiscoveringServices = false;
                mState = BluetoothProfile.STATE_CONNECTING;
                sAction = BLEConnection.ACTION_GATT_FAIL;
                BLEService.gLogger.putt("BLeService.rConnDisconn.Disconnected changed to FAIL(TimeoutDiscoveringServices).\n");
            }
            m_iBLEConn.OnBleConnectionStatus(addr, mName, mState);
            m_iBLEConn.OnBLEData(addr, sAction, mName, 0, null);

            mBTDeviceAddrDisconnecting = "";
        }else if(bProc == 3) {
            BLEService.gLogger.putt("BLEConnection.rConnDisconn.WaitingReadingServices[attempt:%d].\n", iCountAttemptsDiscoverServices);
            BLEConnection.this.m_iBLEConn.OnBLEData(mBTDeviceAddr, BLEConnection.ACTION_GATT_ERROR, "TIMEOUT_DISCOVERING_BLE_SERVICE", -158, null);
            bTimeoutDiscoveringServices = true;
            disconnect();
            return;
        }
        // Reached for a failed connect whose state is not STATE_CONNECTION_LOST, or for an expired
        // disconnect wait; the gatt is disconnected and closed here.
        bProc = 0;

        if (mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            mBluetoothGatt = null;
        }
        // Drops the operation timer and all pending bits together with the gatt.
        stopTimerWaitingForWrite();
    };

    private boolean connect(final String address){
        return connect(address,true);
    }
    /**
     * Starts a connection attempt and arms the 7000 ms connect wait. With the same address and an
     * existing gatt, it reuses that gatt through BluetoothGatt.connect(); otherwise f_connect
     * builds a new one. In the new-gatt path the return is true even if f_connect got no gatt:
     * that result goes to bProcConnecting, and the connect wait later reports the failure.
     */
    public boolean connect(final String address, boolean bReconnect) {
        BLEService.gLogger.putt("BLEConnection.connect. addr=%s, Reconnect=%B\n",
                address, bReconnect);

        bAutoReconnect = bReconnect;

        // Cancels any pending wait first, so an earlier timeout cannot fire into this attempt.
        mHandler.removeCallbacks(rConnDisconn);

        if (address == null || address.length() == 0) {
            BLEService.gLogger.putt("BLEConnection.BluetoothAdapter not initialized or unspecified address.\n");
            return false;
        }

        // A gatt bound to another address is closed first, and the calling thread then blocks for
        // up to 500 ms before going on.
        if (mBluetoothGatt != null){
            String gattAddr = mBluetoothGatt.getDevice().getAddress();
            if (! gattAddr.equals(address) ){
                BLEService.gLogger.putt("BLEConnection.connect.close() mBluetoothGatt!=null.\n");
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                Wait_func(500);
            }
        }
        /*
         * Previously connected device.  Try to reconnect.
         */
        if (address.equals(mBTDeviceAddr)
                && mBluetoothGatt != null) {
            BLEService.gLogger.putt("BLeService.Trying to use an existing mBluetoothGatt for connection.\n");
                if (mBluetoothGatt != null && mBluetoothGatt.connect()) {
                    BLEService.gLogger.putt("mBluetoothGatt.connect() = TRUE\n");
                    mState = ConstBleLib.STATE_CONNECTING;
                    m_iBLEConn.OnBleConnectionStatus(address, mName, mState);

                    m_iBLEConn.OnBLEData(mBTDeviceAddr, ACTION_GATT_CONNECTING, mName, 0, null);
                    WaitingConnDisconn();

                    return true;
                } else {
                    BLEService.gLogger.putt("mBluetoothGatt.connect() = FALSE\n");
                    return false;
                }

        } else {
            BLEService.gLogger.putt("BLEConnection.Trying to create a new connection.\n");
            mBTDeviceAddr = address;
            // Reset so the first state callback of the new gatt is never dropped as a repeat.
            iCurrentConnectState = -1;
            mState = ConstBleLib.STATE_CONNECTING;
            m_iBLEConn.OnBleConnectionStatus(address, mName, mState);

            m_iBLEConn.OnBLEData(mBTDeviceAddr, ACTION_GATT_CONNECTING, mName, 0, null);
            WaitingConnDisconn();

            bProcConnecting = f_connect(mDevice, bReconnect);

            return true;
        }

    }

    /**
     * Opens a gatt over the LE transport. It first tries connectGatt(Context, boolean, callback,
     * int) by reflection, with the value read from the TRANSPORT_LE field. If the lookup or the
     * invoke fails, it calls the four-argument connectGatt directly. Returns whether
     * mBluetoothGatt ended up non-null.
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    private boolean f_connect(BluetoothDevice device, boolean bReconnect) {

        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = null;

        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        // An ongoing adapter discovery is cancelled and the thread sleeps 100 ms before
        // connectGatt is called.
        if (mBluetoothAdapter != null &&  mBluetoothAdapter.isDiscovering()) {
            BLEService.gLogger.putt("*** BLEConnection.cancelDiscovery!!! ***\n");
            mBluetoothAdapter.cancelDiscovery();
            SystemClock.sleep(100);
        }

        Method mMethodGattConnect = null;
        String s = android.os.Build.MODEL + android.os.Build.PRODUCT;
        BLEService.gLogger.putt("LOLLIPOP\n");
        // Used as the transport only when the method is found but the TRANSPORT_LE field cannot be
        // read.
        int transport = 2;
        BLEService.gLogger.putt("f_connect. [%s] [autoConnect: %B]\n", Build.MODEL, bReconnect);

        try {
            mMethodGattConnect = device.getClass().getMethod("connectGatt", Context.class,
                    boolean.class, BluetoothGattCallback.class, int.class);
                transport = device.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
                BLEService.gLogger.putt("*** transport = %d\n", transport);
        } catch (NoSuchMethodException e) {
            BLEService.gLogger.putt("LOLLIPOP NoSuchMethodException: %s\n", e.getMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            BLEService.gLogger.putt("LOLLIPOP NoSuchFieldException: %s\n", e.getMessage());
            e.printStackTrace();
        }

        if (mMethodGattConnect != null) {
            try {
                BLEService.gLogger.putt("connectGattMethod.invoke. transport = %d\n", transport);
                mBluetoothGatt = (BluetoothGatt) mMethodGattConnect.invoke(
                        device, mContext, bReconnect,
                        mGattCallback, transport);
            } catch (IllegalAccessException e) {
                BLEService.gLogger.putt("LOLLIPOP IllegalAccessException: %s\n", e.getMessage());
                e.printStackTrace();
                mMethodGattConnect = null;
            } catch (IllegalArgumentException e) {
                BLEService.gLogger.putt("LOLLIPOP IllegalArgumentException: %s\n", e.getMessage());
                e.printStackTrace();
                mMethodGattConnect = null;
            } catch (InvocationTargetException e) {
                BLEService.gLogger.putt("LOLLIPOP InvocationTargetException: %s\n", e.getMessage());
                e.printStackTrace();
                mMethodGattConnect = null;
            }

        }

        // Reached when reflection found no method or when its invoke threw, since each catch above
        // clears the method.
        if (mMethodGattConnect == null) {
            BLEService.gLogger.putt("NORMAL CONNECT. TRANSPORT_LE. transport = %d\n", transport);
            mBluetoothGatt = device.connectGatt(mContext, bReconnect, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }

        if (mBluetoothGatt == null) {
            BLEService.gLogger.putt("connectGatt returned NULL\n");
            return false;
        }else
        {
            return true;
        }
    }

    /**
     * Arms the connect wait (bProc 1) for CONNECT_PERIOD ms; earlier posts are not removed here.
     */
    private void WaitingConnDisconn(){
        bProc = 1;
        BLEService.gLogger.putt("BLeService.Start waiting timer: %d\n", CONNECT_PERIOD);
        mHandler.postDelayed(rConnDisconn, CONNECT_PERIOD);
    }
    /**
     * Arms the service-discovery wait (bProc 3) for 3500 ms.
     */
    private void WaitingReadingServices(){
        final int WAITING_READING_SERVICES = 3500;
        bProc = 3;
        BLEService.gLogger.putt("BLeService.Start waiting timer[WaitingReadingServices]: %d\n", WAITING_READING_SERVICES);
        mHandler.postDelayed(rConnDisconn, WAITING_READING_SERVICES);
    }

    /**
     * Arms the disconnect wait (bProc 2) for the given number of ms; disconnect() passes 700.
     */
    private void WaitingConnDisconn(long periog){
        bProc = 2;
        BLEService.gLogger.putt("BLeService.Start waiting timer: %d\n", periog);
        mHandler.postDelayed(rConnDisconn, periog);
    }

    /**
     * Without a gatt, this reports disconnected at once and returns false. With a gatt, it starts
     * a 700 ms wait so a missing DISCONNECTED callback is still reported. It moves the address to
     * mBTDeviceAddrDisconnecting, sets state 5, clears the services cache and requests the
     * disconnect. The reference is kept: onConnectionStateChange closes it, or the 700 ms wait
     * does when no callback comes.
     */
    @SuppressLint("MissingPermission")
    public boolean disconnect() {
        // Pending bits and the timer are dropped first, so a timer that has not yet fired can no
        // longer report an operation timeout.
        stopTimerWaitingForWrite();

        if (mBluetoothGatt == null) {
            BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
            mHandler.removeCallbacks(rConnDisconn);
            mState = BluetoothProfile.STATE_DISCONNECTED;
            m_iBLEConn.OnBleConnectionStatus(mBTDeviceAddr, mName, mState);
            m_iBLEConn.OnBLEData(mBTDeviceAddr, ACTION_GATT_DISCONNECTED, mName, 0, null);

            mBTDeviceAddrDisconnecting = "";
            return false;
        }
        // The wait is armed before the address moves; rConnDisconn reads
        // mBTDeviceAddrDisconnecting whenever mBTDeviceAddr is empty.
        WaitingConnDisconn(700);
        mBTDeviceAddrDisconnecting = mBTDeviceAddr;
        mBTDeviceAddr = "";

        mState = ConstBleLib.STATE_DISCONNECTING;
        m_iBLEConn.OnBleConnectionStatus(mBTDeviceAddrDisconnecting, mName, mState);

        if (mBluetoothGatt != null) {
            refreshDeviceCache(mBluetoothGatt);
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }

        // The gatt field stays set: onConnectionStateChange or the 700 ms wait will close it.
        bProcConnecting = false;

        return true;
    }

    /**
     * Final teardown: stops the test-data timer and any pending wait, then f_close reports the
     * disconnect and closes the gatt.
     */
    public void close() {
        stopTestDataTimer();
        mHandler.removeCallbacks(rConnDisconn);

        f_close();
    }

    /**
     * Does nothing without a gatt. Otherwise it reports BluetoothProfile.STATE_DISCONNECTED with
     * no OnBLEData event, requests the disconnect, sleeps 5 ms, closes, and drops both the gatt
     * and the callback reference.
     */
    private void f_close() {
        if (mBluetoothGatt != null) {
            mState = BluetoothProfile.STATE_DISCONNECTED;
            m_iBLEConn.OnBleConnectionStatus(mBTDeviceAddr, mName, mState);
            mBTDeviceAddrDisconnecting = mBTDeviceAddr;
            mBTDeviceAddr = "";

            mBluetoothGatt.disconnect();


            SystemClock.sleep(5);
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            mBluetoothGatt = null;
            mGattCallback = null;
            bProcConnecting = false;
        }
    }

    /**
     * Called when the adapter turns off. It cancels any wait and reports STATE_CONNECTION_LOST and
     * ACTION_GATT_LOST even when there is no gatt. mBTDeviceAddr is kept, so reconnect() can later
     * try the same device.
     */
    public void onBT_STATE_OFF(){

        mHandler.removeCallbacks(rConnDisconn);
        mState = ConstBleLib.STATE_CONNECTION_LOST;
        m_iBLEConn.OnBleConnectionStatus(mBTDeviceAddr, mName, mState);
        m_iBLEConn.OnBLEData(mBTDeviceAddr, ACTION_GATT_LOST, mName, 0, null);

        if (mBluetoothGatt != null) {
            mBTDeviceAddrDisconnecting = "";

            mBluetoothGatt.disconnect();
            SystemClock.sleep(5);
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            bProcConnecting = false;
        }
    }

    /**
     * Starts a read only when the characteristic has the READ property. Each attempt sets the read
     * bit with a 1000 ms timeout, whatever readCharacteristic returned; an exception from the
     * stack yields false.
     */
    @SuppressLint("MissingPermission")
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
            return false;
        }

        if (isCharacterisitcReadable(characteristic))  {
            try {
                boolean bRet = mBluetoothGatt.readCharacteristic(characteristic);
                BLEService.gLogger.putt("BLeService.readCharacteristic: %B\n", bRet);
                doTimerWaitingForWrite(OPERATION_CHARASTERISTIC_READ, 1000);
                return (bRet);
            }catch(Exception ex) {
                BLEService.gLogger.putt("Exception readCharacteristic: %s\n", ex.getMessage().toString());
                return false;
            }
        }
        else {
        BLEService.gLogger.putt("isCharacteristicReadable = false\n");
        return false;
        }
    }

    /**
     * Writes the value already stored in the characteristic. The seven listed UUIDs get
     * WRITE_TYPE_NO_RESPONSE and every other UUID gets WRITE_TYPE_DEFAULT, whatever the
     * characteristic's own properties are. An accepted write sets the write bit with a 750 ms
     * timeout; a refused one clears every pending bit and the timer.
     */
    @SuppressLint("MissingPermission")
    public boolean writeCharacteristicValue(BluetoothGattCharacteristic characteristica) {

        if (mBluetoothGatt == null) {
            BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
            return false;
        }

        if (! isCharacteristicWriteable(characteristica)) {
            BLEService.gLogger.putt("BLeService.isCharacteristicWriteable = false\n");
            return false;
        }
        // Only the label for the log line below.
        java.lang.String sTypeWrite = "WRITE_TYPE_DEFAULT";
        if ("1cce1ea8-bd34-4813-a00a-c76e028fadcb".equals(characteristica.getUuid().toString()) ||
                "43c29edf-2f0a-4c43-aa22-489d169ec752".equals(characteristica.getUuid().toString()) ||
                "00002a06-0000-1000-8000-00805f9b34fb".equals(characteristica.getUuid().toString()) ||
                "90f80002-137b-4adb-b340-fcac2437cd55".equals(characteristica.getUuid().toString()) ||
                "0000ffe1-0000-1000-8000-00805f9b34fb".equals(characteristica.getUuid().toString()) ||
                "3cc30002-cb91-4947-bd12-80d2f0535a30".equals(characteristica.getUuid().toString()) ||
                "c1ff0002-c47e-424d-9495-fb504404b8f5".equals(characteristica.getUuid().toString())
        )
        {
            sTypeWrite = "WRITE_TYPE_NO_RESPONSE";
            characteristica.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }else {
            characteristica.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }


        boolean status = mBluetoothGatt.writeCharacteristic(characteristica);

        BLEService.gLogger.putt("BLeService.writeCharacteristic status[%s] = %B\n", sTypeWrite, status);
        if (status) {
            doTimerWaitingForWrite(OPERATION_CHARACTERISTIC_WRITE, 750);
        }else{
            stopTimerWaitingForWrite();
        }

        return (status);
    }

    /**
     * Changes the remote-command flag only for the one UUID below; other characteristics leave it
     * as it is. A null or empty value clears it, and it is set only when the first byte equals
     * ConstBleLib.TruConnDev.REMOTE_COMMAND_MODE.
     */
    void getREMOTE_COMMAND_MODE(BluetoothGattCharacteristic characteristica){
        java.lang.String s = characteristica.getUuid().toString();

        if (s.equals("20b9794f-da1a-4d14-8014-a0fb9cefb2f7")){
            //REMOTE_COMMAND_MODE attribute
            byte[] data = characteristica.getValue();
            if (data != null && data.length > 0 && data[0] == ConstBleLib.TruConnDev.REMOTE_COMMAND_MODE){
                bTruConnectRemoteCommandMode = true;
            }else {
                bTruConnectRemoteCommandMode = false;
            }
        }
    }

    /**
     * Checks for a gatt, then hands the work to f_notif.
     */
    @SuppressLint("MissingPermission")
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        BLEService.gLogger.putt("[addr=%s] BLeService.BluetoothAdapter setCharacteristicNotification\n", mBTDeviceAddr);

        if (mBluetoothGatt == null) {
            BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
            return false;
        }

        return f_notif(characteristic, enabled);
    }

    /**
     * Enables or disables delivery locally, then writes the configuration descriptor so the device
     * starts or stops sending. A characteristic with neither NOTIFY nor INDICATE gives false. When
     * enabling, NOTIFY wins if both are set; disabling always writes DISABLE_NOTIFICATION_VALUE.
     * The descriptor bit is set with a 2000 ms timeout whatever writeDescriptor returned.
     */
    @SuppressLint("MissingPermission")
    private boolean f_notif(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        if (mBluetoothGatt == null) {
            BLEService.gLogger.putt("BLeService.f_notif.mBluetoothGatt[%s] = null\n", mBTDeviceAddr);
            return false;
        }

        boolean bNotification = isCharacteristicNotifiable(characteristic);
        boolean bIndication = isCharacteristicIndication(characteristic);
        String uuid = characteristic.getUuid().toString();
        String chrtc_lokup = BLEGattAttributes.lookup(uuid, uuid);
        BLEService.gLogger.putt("BLeService[%s]. isCharacteristicNotifiable=%B isCharacteristicIndication=%B\n",
                chrtc_lokup, bNotification, bIndication);

        if (!bNotification && !bIndication) {
            BLEService.gLogger.putt("isCharacteristicNotifiable = false\n");
            return false;
        }

        try {
            boolean bRetSet = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            BLEService.gLogger.putt("BLeService.setCharacteristicNotification [addr=%s] return = %B\n",
                    mBTDeviceAddr, bRetSet);
        }catch (Exception ex)
        {
            BLEService.gLogger.putt("BLeService.setCharacteristicNotification Exception: %s\n", ex.getMessage());
            return false;
        }
        // Client Characteristic Configuration descriptor
        final UUID confDescr = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor charNotifyDescriptor = characteristic.getDescriptor(confDescr);
        // When the characteristic lacks the descriptor, its descriptors are logged and a new one
        // with that UUID is created and attached, and the write then targets that new object.
        if (charNotifyDescriptor == null) {
            int i = 0;
            for(BluetoothGattDescriptor descriptor: characteristic.getDescriptors()){
                BLEService.gLogger.putt("%d. BluetoothGattDescriptor: %s", i++, descriptor.getUuid().toString());
            }
            BLEService.gLogger.putt("BLeService.setCharacteristicNotification.charNotifyDescriptor=null. try via new\n");
            charNotifyDescriptor = new BluetoothGattDescriptor(confDescr, BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED);
        }
        if (charNotifyDescriptor != null) {
            characteristic.addDescriptor(charNotifyDescriptor);

            if (enabled) {
                if (bNotification){
                    charNotifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }else if(bIndication){
                    charNotifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
            } else {
                charNotifyDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            try {
                boolean bRet = mBluetoothGatt.writeDescriptor(charNotifyDescriptor);
                BLEService.gLogger.putt("BLeService.setCharacteristicNotification.writeDescriptor: %B\n", bRet);
                doTimerWaitingForWrite(OPERATION_DESCRIPTOR_WRITE, 2000);
                return (bRet);
            }catch(Exception ex) {
                BLEService.gLogger.putt("Exception writeDescriptor: %s\n", ex.getMessage().toString());
                return false;
            }
        }else {
            BLEService.gLogger.putt("charNotifyDescriptor = false\n");
            return false;
        }
    }

    /**
     * The result arrives only in onReadRemoteRssi, which just logs it; no listener call and no
     * operation timer are involved.
     */
    @SuppressLint("MissingPermission")
    public void readRssi() {
        if (mBluetoothGatt == null) {
            BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
            return;
        }
        mBluetoothGatt.readRemoteRssi();
    }

    /**
     * True when either the WRITE or the WRITE_NO_RESPONSE property bit is set.
     */
    public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic pChar) {
        return ((pChar.getProperties() &
                (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0);
    }

    public static boolean isCharacterisitcReadable(BluetoothGattCharacteristic pChar) {
        return ((pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ)
                != 0);
    }

    public boolean isCharacteristicNotifiable(BluetoothGattCharacteristic pChar) {
        return (pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    public boolean isCharacteristicIndication(BluetoothGattCharacteristic pChar) {
        return (pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    /**
     * Needs a non-null gatt; the list holds only services found by the last discovery.
     */
    @SuppressLint("MissingPermission")
    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt.getServices();
    }


    /**
     * Returns the Boolean from the reflective refresh() call, or false when the method is missing
     * or any exception occurs.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        BLEService.gLogger.putt("BLEConnection.refreshDeviceCache\n");

        BluetoothGatt localBluetoothGatt = gatt;
        try {
            // hidden BluetoothGatt.refresh() clears the cached services
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
            }
        } catch (Exception localException) {
            BLEService.gLogger.putt("BLEConnection.refreshDeviceCache: An exception occured while refreshing device\n");
        }
        return false;
    }


    /**
     * Blocks the calling thread on this object's monitor for up to milis ms; an interrupt ends the
     * wait early and is only printed. connect() calls it, so the thread that calls connect is the
     * one that blocks.
     */
    public  void Wait_func (int milis){
        synchronized(this){
            try {
                this.wait(milis);
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the standard Battery Level characteristic of the Battery service; the value comes back
     * through onCharacteristicRead as ACTION_DATA_AVAILABLE_READ. A missing gatt, service or
     * characteristic is only logged.
     */
    public void getBattery() {

        BLEService.gLogger.putt("=== BLEConnection.getBattery===.\n");

        if (mBluetoothGatt == null) {
            BLEService.gLogger.putt("BLEConnection.getBattery. BluetoothAdapter not initialized\n");
            return;
        }

        BluetoothGattService  btService = mBluetoothGatt.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")) ;
        if (btService == null) {
            BLEService.gLogger.putt("BLEConnection.getBattery. Battery service not found!");
            return;
        }
        BluetoothGattCharacteristic batteryLevel = btService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
        if (batteryLevel == null) {
            BLEService.gLogger.putt("BLEConnection.getBattery. Battery level not found!");
            return;
        }

        readCharacteristic(batteryLevel);
    }

    /**
     * Rebuilds CharactList with one entry per service/characteristic pair and returns the field
     * itself, so a later call changes a list an earlier caller still holds. Example: two services
     * with 3 and 4 characteristics give 7 entries and log services: 2, characteristics: 7.
     */
    public ArrayList<ServiceCharacteristic> getServices(BluetoothGatt gatt) {
        int servs = -1;
        int chars = -1;
        CharactList.clear();

        List<BluetoothGattService> services = gatt.getServices();
        if (services != null) {
            servs = services.size();
            chars = 0;
        }
        for (BluetoothGattService service : services) {
            String strService = service.getUuid().toString();
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                String strChatactristic = characteristic.getUuid().toString();
                CharactList.add (new ServiceCharacteristic(strService, strChatactristic));
                chars += 1;
            }

        }
        BLEService.gLogger.putt("BLECallbackgetServices: services: %d, characteristics: %d\n", servs, chars);
        return CharactList;
    }

    /**
     * UUID pairs from the last getServices call; getCharacteristic(String) finds the service
     * through this list.
     */
    ArrayList<ServiceCharacteristic> CharactList = null;

    /**
     * Finds the service of a characteristic UUID in CharactList, then fetches the live
     * characteristic from the gatt. If the UUID sits under several services, the last one listed
     * wins. Returns null when the UUID is not listed, when there is no gatt, or when parsing or
     * lookup throws.
     */
    public BluetoothGattCharacteristic getCharacteristic(String strChatacteristic) {
        BluetoothGattCharacteristic gattCharact = null;
        String strService = null;

        for (ServiceCharacteristic serv_char : CharactList){
            if (serv_char.getCharacteristic().equals(strChatacteristic)){
                strService = serv_char.getService();
            }
        }

        try {
            if (mBluetoothGatt != null && strService != null && strChatacteristic != null) {
                BluetoothGattService btService = mBluetoothGatt.getService(UUID.fromString(strService));
                if (btService != null) {
                    gattCharact = btService.getCharacteristic(UUID.fromString(strChatacteristic));
                }
            }
        }
        catch (Exception ex)
        {
            BLEService.gLogger.putt("getCharacteristic exceeption: %s\n", ex.toString());
            BLEService.gLogger.putt("stack: %s\n", Log.getStackTraceString(ex));
        }
        return gattCharact;
    }

    /**
     * Looks the pair up in the gatt directly. An absent service makes the call on it throw into
     * the catch, so the result is still null.
     */
    public BluetoothGattCharacteristic getCharacteristic(String strService, String strChatacteristic) {
        BluetoothGattCharacteristic gattCharact = null;

        try {
            if (mBluetoothGatt != null && strService != null && strChatacteristic != null) {
                BluetoothGattService btService = mBluetoothGatt.getService(UUID.fromString(strService));
                gattCharact = btService.getCharacteristic(UUID.fromString(strChatacteristic));
            }
        }
        catch (Exception ex)
        {
            BLEService.gLogger.putt("getCharacteristic exceeption: %s\n", ex.toString());
            BLEService.gLogger.putt("stack: %s\n", Log.getStackTraceString(ex));
        }
        return gattCharact;
    }

    /**
     * Timeout 0 is turned into the 300 ms default by the scheduling code.
     */
    public void doTimerWaitingForWrite(int OPERATION_TYPE){
        doTimerWaitingForWrite(OPERATION_TYPE, 0);
    }

    /**
     * Both are shared by all instances: the digit counter for test data and the lock that guards
     * each instance's pending-operation mask.
     */
    static int iCounter = 0;
    private static final Lock lock = new ReentrantLock();
    /**
     * Marks an operation as pending and restarts the single operation timer. A running timer is
     * cancelled first, so the newest call's timeout covers every pending bit: a read (1000 ms)
     * then a write (750 ms) leaves mask 5 under one 750 ms timer.
     */
    public void doTimerWaitingForWrite(int OPERATION_TYPE, int timeout){

        lock.lock();
        try {
            bWaitingOperationComplete |= OPERATION_TYPE;
            if (task_timer_WaitingForWrite != null) {
                stopTimerWaiting();
            }
        }finally
        {
            lock.unlock();
        }
        BLEService.gLogger.putt("BLEConnection:doTimerWaitingForWrite: %d. Time: %d ms\nOperationComplete:%d\n",
                OPERATION_TYPE, timeout,bWaitingOperationComplete);

        task_timer_WaitingForWrite = new TimerTask() {
            public void run() {
                // Moves from the Timer thread to handler_timer_WaitingForWrite. There the timer is
                // cancelled, and if any bit is still set the mask is cleared and
                // OnBleOperationTimeout is posted to the main looper.
                handler_timer_WaitingForWrite .post(() -> {
                    BLEService.gLogger.putt("BLEConnection:doTimerWaitingForWrite.run().  OperationComplete:%d\n",
                            bWaitingOperationComplete);

                    boolean bBleTimeout = false;
                    lock.lock();
                    try {
                        int localbWaitingOperationComplete = bWaitingOperationComplete;
                        stopTimerWaiting();
                        if (localbWaitingOperationComplete > 0) {
                            bBleTimeout = true;
                            bWaitingOperationComplete = 0;
                        }
                    }
                    finally {
                        lock.unlock();
                    }

                    if (bBleTimeout) {
                        Handler uiThreadHandler = new Handler(Looper.getMainLooper());
                        uiThreadHandler.post(() -> {
                            m_iBLEConn.OnBleOperationTimeout(mBTDeviceAddr);
                        });
                    }

                });
            }
        };

        try {
            if (task_timer_WaitingForWrite != null) {
                // The same value is both first delay and period, but the first run cancels the
                // timer, so it reports at most once.
                int periodMs = 300;
                if (timeout != 0){
                    periodMs = timeout;
                }
                WaitingForWriteTimer = new Timer();
                WaitingForWriteTimer.schedule(task_timer_WaitingForWrite, periodMs, periodMs);
            }
        }
        catch (Exception ex)
        {
            BLEService.gLogger.putt("BLEConnection:doTimerWaitingForWrite: Exception: %s\n", ex.getMessage());
            stopTimerWaitingForWrite();
        }
    }

    /**
     * Abandons every pending operation: clears the whole mask and cancels the timer under the
     * lock, so no timeout is reported for them.
     */
    public void stopTimerWaitingForWrite(){
        int b =  bWaitingOperationComplete ;
        lock.lock();
        try {
            if (bWaitingOperationComplete > 0) {
                 bWaitingOperationComplete = 0;
            }
            stopTimerWaiting();
        }finally
        {
            lock.unlock();
        }

        BLEService.gLogger.putt("*** BLEConnection:stopTimerWaitingForWrite. OperationComplete:%d [%d]\n", bWaitingOperationComplete, b);
    }
    /**
     * Cancels task and timer without touching the mask; every call inside this class is made while
     * holding lock.
     */
    public void stopTimerWaiting(){
        if(task_timer_WaitingForWrite != null) {
            BLEService.gLogger.putt("*** BLEConnection:stopTimerWaiting()\n");
            task_timer_WaitingForWrite.cancel();
            task_timer_WaitingForWrite = null;
        }
        if (WaitingForWriteTimer != null) {
            WaitingForWriteTimer.cancel();
            WaitingForWriteTimer = null;
        }
    }

//test data
///////////////////////////////////////////////////////////////////
    TimerTask task_timer_testData = null;
    Timer testDataTimer = null;
    final Handler handler_timer_testData = new Handler();

    /**
     * Sends made-up notification data for the given UUID every 5 ms through OnBLEData as
     * ACTION_DATA_AVAILABLE_CHANGED. Each packet is ten copies of the ASCII digit for iCounter
     * followed by a carriage return: with iCounter 3 it is 3333333333 and \r, and iCounter becomes
     * 4, going from 9 back to 0.
     */
    public void startTestDataTimer(String uuid){
        BLEService.gLogger.putt("BLEConnection:startTestDataTimer\n");

        stopTestDataTimer();

        task_timer_testData = new TimerTask() {
            public void run() {
                handler_timer_testData .post (new Runnable() {
                    public void run() {
                        BLEService.gLogger.putt("BLEConnection:startTestDataTimer.run()\n");
                        byte [] data = new byte[11];
                        for (int i = 0; i < 10; i++){
                            data[i] = (byte)('0' + iCounter);
                        }
                        data[10] = '\r';
                        iCounter = (iCounter + 1) % 10;
                        m_iBLEConn.OnBLEData(mBTDeviceAddr, BLEConnection.ACTION_DATA_AVAILABLE_CHANGED, uuid, 0, data);
                    }
                });
            }
        };

        try {
            if (task_timer_testData != null) {
                int periodMs = 5;

                testDataTimer = new Timer();
                testDataTimer.schedule(task_timer_testData, periodMs, periodMs);
            }
        }
        catch (Exception ex)
        {
            BLEService.gLogger.putt("BLEConnection:startTestDataTimer: Exception: %s\n", ex.getMessage());
            stopTimerWaitingForWrite();
        }
    }
    /**
     * Cancels the test-data task and timer; it does nothing when neither is running.
     */
    public void stopTestDataTimer(){
        BLEService.gLogger.putt("BLEConnection:startTestDataTimer\n");
        if(task_timer_testData != null) {
            task_timer_testData.cancel();
            task_timer_testData = null;
        }
        if (testDataTimer != null) {
            testDataTimer.cancel();
            testDataTimer = null;
        }
    }


    /**
     * Receives GATT events for gatts this object creates, updates the connection fields and the
     * pending mask, and forwards results to the listener.
     */
    public class BLEBluetoothGattCallback extends BluetoothGattCallback {
        /**
         * Turns a GATT status into readable text and reports a failure. It cancels any pending
         * wait and sets STATE_CONNECTION_LOST if the link was connected, STATE_CONNECTION_FAIL
         * otherwise. An empty address is replaced by mBTDeviceAddr. The gatt is closed and dropped
         * only when auto-reconnect is off.
         */
        public void SendError(String sAddress, int status) {
            BLEService.gLogger.putt("SendError\n");
            String sStatus = String.format("Bluetooth LE error[%d]", status);

            switch (status) {
                case 8://	GATT CONN TIMEOUT
                    sStatus += ": Could not establish a connection in specified period.";
                    break;
                case 15: //GATT INSUFFICIENT ENCRYPTION
                    sStatus += ": GATT INSUFFICIENT ENCRYPTION(you need to pair with the remote BLE device)";
                    break;
                // Each negative case is the positive code read as a signed byte: 133 - 256 = -123,
                // 128 - 256 = -128, 129 - 256 = -127, 141 - 256 = -115.
                case 133://GATT ERROR
                case -123://GATT ERROR
                    sStatus += ": GATT_ERROR";
                    break;
                case 128:
                case -128:
                    sStatus += ": GATT no resources";
                    break;
                case 129:
                case -127:
                    sStatus += ": GATT internal error";
                    break;
                case 141:
                case -115:
                    sStatus += ": GATT already open";
                    break;
                case 19: //GATT_CONN_TERMINATE_PEER_USER
                    sStatus += ": Remote device has forced a disconnect.";
                    break;

                // -157 is this class's own code for a null gatt or characteristic in a callback;
                // codes with no case keep only the generic prefix.
                case -157:
                    sStatus += ": GATT is null or BLE characteristic is null";
                    break;
            }
            BLEService.gLogger.putt(sStatus+"\n");
            mHandler.removeCallbacks(rConnDisconn);
            if (mState == ConstBleLib.STATE_CONNECTED)
            {
                mState = ConstBleLib.STATE_CONNECTION_LOST;
            }else{
                mState = ConstBleLib.STATE_CONNECTION_FAIL;
            }
            if (sAddress.length() == 0){
                sAddress = mBTDeviceAddr;
            }

            m_iBLEConn.OnBleConnectionStatus(sAddress, mName,  mState);
            m_iBLEConn.OnBLEData(sAddress, ACTION_GATT_ERROR, sStatus, status, null);

            if (mBluetoothGatt != null && bAutoReconnect == false) {
                BLEService.gLogger.putt("BLECallback: refreshDeviceCache & close Gatt\n");
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                bProcConnecting = false;
            }
        }

        /**
         * Each call with a gatt first clears the remote-command flag, all pending operations and
         * the connecting flag. With status 0, a repeat of the last state for this device is
         * ignored. CONNECTED arms the 3500 ms discovery wait before discovery starts, and
         * DISCONNECTED reports and closes the gatt. Any other status records the state and goes to
         * SendError.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            /*
                Этот коллбэк можно получить из двух мест - либо из коннектгат,
                 либо дисконнектгат или вообще показывает изменения
                 от устройства - типа удаленно разорвали коннект.

                 если статус STATE_CONNECTED, то следует начать обнаружение сервисов.
                 если статус STATE_DISCONNECTED, то закрыть gatt.
            */

            if (gatt != null) {
                String gattAddr = gatt.getDevice().getAddress();
                String gattName = gatt.getDevice().getName();
                int bondstate = gatt.getDevice().getBondState();
                BLEService.gLogger.putt(
                        "BLECallback:onConnectionStateChange.[%s] %s BOUND_STATE:%d status=%d newState=%d currState=%d, bAutoReconnect=%B\n",
                        gattAddr, gattName, bondstate, status, newState, iCurrentConnectState, bAutoReconnect);

                    bTruConnectRemoteCommandMode = false;
                    stopTimerWaitingForWrite();
                    bProcConnecting = false;

                    if (status == 0) {

                        if (iCurrentConnectState == newState) {
                            // A repeat is dropped only when the address or the name matches this
                            // connection.
                            if (gattAddr.equals(mAddr) || gattName.equals(mName)) {
                                BLEService.gLogger.putt("BLECallback:onConnectionStateChange.The same state!!!!\n");
                                return;
                            }
                        }

                        iCurrentConnectState = newState;
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            bTimeoutDiscoveringServices = false;
                            // Removes the connect wait (bProc 1) before the discovery wait takes
                            // its place.
                            mHandler.removeCallbacks(rConnDisconn);

                            BLEService.gLogger.putt("mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)\n");
                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            }

                            // An empty address means disconnect() or close() has already run, so a
                            // late CONNECTED becomes error 100 and not a connection.
                            if (mBTDeviceAddr.length() > 0) {
                                BLEService.gLogger.putt("BLECallback:onConnectionStateChange.Connected to GATT server.\n");
                                mName = getNameFromDevice(gatt.getDevice());
                                mState = ConstBleLib.STATE_CONNECTED;
                                m_iBLEConn.OnBLEData(mBTDeviceAddr, ACTION_GATT_CONNECTED, mName, 0, null);
                                m_iBLEConn.OnBleConnectionStatus(mBTDeviceAddr, mName, mState);

                                // Armed before discoverServices, so a discovery that never calls
                                // back still ends in the bProc 3 branch.
                                WaitingReadingServices();

                                iCountAttemptsDiscoverServices++;
                                boolean bDiscover = false;
                                if (mBluetoothGatt != null) {
                                    bDiscover = mBluetoothGatt.discoverServices();
                                }
                                BLEService.gLogger.putt("BLECallback:onConnectionStateChange.Attempting to read services[attempt: %d]:%B\n",
                                        iCountAttemptsDiscoverServices, bDiscover);
                            } else {
                                BLEService.gLogger.putt("BLECallback:onConnectionStateChange.Connected but mBluetoothDeviceAddress == Empty.\n");
                                SendError(gattAddr, 100);
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            BLEService.gLogger.putt("BLeService.Disconnected from GATT server.\n");

                            mHandler.removeCallbacks(rConnDisconn);
                            // The address normally comes from the gatt; mBTDeviceAddr is used only
                            // when the gatt reports an empty one.
                            String addr = gattAddr;
                            if (addr.length() == 0) {
                                addr = mBTDeviceAddr;
                            } else if (addr.length() == 0) {
                                addr = mBTDeviceAddrDisconnecting;
                            }

                            mState = BluetoothProfile.STATE_DISCONNECTED;
                            String sAction = BLEConnection.ACTION_GATT_DISCONNECTED;
                            //Ошибка выставляется, если не удалось обнаружить службы после коннекта.
                            if (bTimeoutDiscoveringServices){
                                bTimeoutDiscoveringServices = false;
                                mState = BluetoothProfile.STATE_CONNECTING;
                                sAction = BLEConnection.ACTION_GATT_FAIL;
                                BLEService.gLogger.putt("BLeService.Disconnected changed to FAIL(TimeoutDiscoveringServices).\n");
                            }

                            m_iBLEConn.OnBleConnectionStatus(addr, mName, mState);
                            m_iBLEConn.OnBLEData(addr, sAction, mName, 0, null);

                            mBTDeviceAddrDisconnecting = "";
                            if (mBluetoothGatt != null) {
                                refreshDeviceCache(mBluetoothGatt);
                            }

                            // Closes the gatt passed in, then drops the field, so a later
                            // connect() for this address takes the new-gatt path.
                            gatt.close();

                            if (mBluetoothGatt != null) {
                                mBluetoothGatt = null;
                            }
                            bProcConnecting = false;
                        }
                    } else {
                        // Recorded even on error, so a following status-0 callback with the same
                        // state is dropped as a repeat.
                        iCurrentConnectState = newState;
                        BLEService.gLogger.putt("BLeService.Bad connection Status [%d].\n", status);
                        SendError(gattAddr, status);
                    }
                } else {
                    BLEService.gLogger.putt("BLECallback:BLeService.onConnectionStateChange. Null!!!!\n");
                    // Sent with an empty address, which SendError replaces with mBTDeviceAddr.
                    SendError("", -157);
                }
            }


            /**
             * Clears the write bit and stops the timer only when no other bit remains; mask 5
             * becomes 4 and the read timeout keeps running. Success forwards the written value;
             * any other status goes to SendError, which may close the gatt.
             */
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
                String sAddr = "";
                if (gatt != null && gatt.getDevice() != null) {
                    sAddr = gatt.getDevice().getAddress();
                }
                String uuid = characteristic.getUuid().toString();
                BLEService.gLogger.putt("BLECallback:onCharacteristicWrite_1. Addr=%s status=%d OperationComplete:%d\n",
                        gatt.getDevice().getAddress(), status, bWaitingOperationComplete);

                lock.lock();
                try {
                    bWaitingOperationComplete &= ~OPERATION_CHARACTERISTIC_WRITE;
                    if (bWaitingOperationComplete == 0) {
                        stopTimerWaiting();
                    }
                } finally {
                    lock.unlock();
                }
                BLEService.gLogger.putt("BLECallback:onCharacteristicWrite_2. OperationComplete:%d\n", bWaitingOperationComplete);

                getREMOTE_COMMAND_MODE(characteristic);

                if (LIBHandler.iLogMode == LIBHandler.LOG_MORE) {
                    BLEService.gLogger.putt("*** BLECallback:bWaitingOperationComplete = false\n");
                }

                if (status == BluetoothGatt.GATT_SUCCESS){
                    byte[] data = characteristic.getValue();
                    m_iBLEConn.OnBLEData(sAddr, ACTION_GATT_CHARACTERISTIC_WRITE, uuid, status, data );
                }else {
                    SendError(sAddr, status);
                }

            }

            /**
             * Success cancels the discovery wait, so no disconnect follows, and reports
             * ACTION_GATT_SERVICES_DISCOVERED; a failing status goes to SendError. The attempt
             * counter is reset in both cases.
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                String sAddr = "";
                if (gatt != null && gatt.getDevice() != null) {
                    sAddr = gatt.getDevice().getAddress();
                }
                BLEService.gLogger.putt("BLECallback:onServicesDiscovered[attempts:%d]. Addr=%s status=%d\n",
                        iCountAttemptsDiscoverServices, sAddr, status);
                iCountAttemptsDiscoverServices = 0;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.removeCallbacks(rConnDisconn);
                    m_iBLEConn.OnBLEData(sAddr, ACTION_GATT_SERVICES_DISCOVERED, mName, status, null);
                }else{
                    SendError(sAddr, status);
                }
            }

            /**
             * Clears the read bit the same way; the remote-command flag is updated before the data
             * is forwarded.
             */
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                String sAddr = "";
                if (gatt != null && gatt.getDevice() != null) {
                    sAddr = gatt.getDevice().getAddress();
                }

                if (characteristic != null) {
                    String uuid = characteristic.getUuid().toString();
                    byte [] data = characteristic.getValue();
                    int L = -1;
                    if (data != null){
                        L = data.length;
                    }

                    BLEService.gLogger.putt("BLECallback:onCharacteristicRead_1. Addr=%s status=%d Len=%d characteristic=%s\nOperationComplete:%d\n",
                            gatt.getDevice().getAddress(),
                            status, L,
                            BLEGattAttributes.lookup(uuid, uuid),
                            bWaitingOperationComplete);
                    lock.lock();
                    try {
                        bWaitingOperationComplete &= ~OPERATION_CHARASTERISTIC_READ;
                        if (bWaitingOperationComplete == 0) {
                            stopTimerWaiting();
                        }
                    } finally {
                        lock.unlock();
                    }
                    BLEService.gLogger.putt("BLECallback:onCharacteristicRead_2. OperationComplete:%d\n", bWaitingOperationComplete);

                    getREMOTE_COMMAND_MODE(characteristic);

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        m_iBLEConn.OnBLEData(sAddr, ACTION_DATA_AVAILABLE_READ, characteristic.getUuid().toString(), status, data);
                    }else {
                        SendError(sAddr, status);
                    }
                }
                else
                {
                    BLEService.gLogger.putt("BLECallback:onCharacteristicChanged. Null!!!!\n");
                    SendError(sAddr, -157);
                }
            }

            /**
             * A notification clears the read bit too, so it ends a pending read wait as a read
             * reply would. The status sent to the listener is always 0.
             */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                String sAddr = "";
                if (gatt != null && gatt.getDevice() != null) {
                    sAddr = gatt.getDevice().getAddress();
                }

                if (characteristic != null) {
                    String uuid = characteristic.getUuid().toString();
                    byte[] data = characteristic.getValue();
                    int L = -1;
                    if (data != null) {
                        L = data.length;
                    }

                    BLEService.gLogger.putt("BLECallback:onCharacteristicChanged_1. Addr=%s Len=%d characteristic=%s\nOperationComplete:%d\n",
                            gatt.getDevice().getAddress(),
                            L,
                            BLEGattAttributes.lookup(uuid, uuid),
                            bWaitingOperationComplete);
                    lock.lock();
                    try {
                        bWaitingOperationComplete &= ~OPERATION_CHARASTERISTIC_READ;
                        if (bWaitingOperationComplete == 0) {
                            stopTimerWaiting();
                        }
                    } finally {
                        lock.unlock();
                    }
                    BLEService.gLogger.putt("BLECallback:onCharacteristicChanged_2. OperationComplete:%d\n", bWaitingOperationComplete);

                    getREMOTE_COMMAND_MODE(characteristic);

                    m_iBLEConn.OnBLEData(sAddr, ACTION_DATA_AVAILABLE_CHANGED, uuid, 0, data);
                }
                else
                {
                    BLEService.gLogger.putt("BLECallback:onCharacteristicChanged. Null!!!!\n");
                    SendError(sAddr, -157);
                }
            }

            /**
             * Forwards only the descriptor UUID and status, with no value, under mBTDeviceAddr
             * rather than the gatt's address, and leaves the pending mask alone.
             */
            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

                final String uuid = descriptor.getUuid().toString();
                String lookup = BLEGattAttributes.lookup(uuid, uuid);

                BLEService.gLogger.putt("BLECallback:onDescriptorRead status=%d descriptor=%s\n", status, lookup);

                m_iBLEConn.OnBLEData(mBTDeviceAddr, ACTION_DATA_DESCRIPTION_READ, uuid, status, null);

            }

            /**
             * Clears the descriptor bit. Status 15 goes to SendError as an encryption error, with
             * its state change and possible gatt close; any other status, failures included, is
             * forwarded as ACTION_DATA_DESCRIPTION_WRITE.
             */
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                String sAddr = "";
                if (gatt != null && gatt.getDevice() != null) {
                    sAddr = gatt.getDevice().getAddress();
                }

                final String uuid = descriptor.getUuid().toString();
                String lookup = BLEGattAttributes.lookup(uuid, uuid);
                BLEService.gLogger.putt("BLECallback:onDescriptorWrite_1 status=%d descriptor=%s\nOperationComplete:%d\n",
                        status,
                        lookup,
                        bWaitingOperationComplete);
                lock.lock();
                try {
                    bWaitingOperationComplete &= ~OPERATION_DESCRIPTOR_WRITE;
                    if (bWaitingOperationComplete == 0) {
                        stopTimerWaiting();
                    }
                } finally {
                    lock.unlock();
                }
                BLEService.gLogger.putt("BLECallback:onDescriptorWrite_2 OperationComplete:%d\n", bWaitingOperationComplete);

                if (status != 15) {
                    m_iBLEConn.OnBLEData(sAddr, ACTION_DATA_DESCRIPTION_WRITE, uuid, status, null);
                }else
                {
                    SendError(sAddr, 15);
                }

            }

            /**
             * Only logs; the listener is not told about MTU changes.
             */
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
            {
                super.onMtuChanged(gatt, mtu, status);
                BLEService.gLogger.putt("BLECallback:onMtuChanged status=%d mtu=%d\n", status, mtu);
            }

            /**
             * Only logs the new PHY values; nothing is forwarded.
             */
            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status)
            {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                BLEService.gLogger.putt("BLECallback:onPhyUpdate status=%d txPhy=%d rxPhy=%d\n", status, txPhy, rxPhy);
            }

            /**
             * The only place a readRssi result arrives; it is logged and not forwarded.
             */
            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt,int rssi,	int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                BLEService.gLogger.putt("BLECallback:onReadRemoteRssi status=%d rssi=%d\n", status, rssi);
            }
        }
}
