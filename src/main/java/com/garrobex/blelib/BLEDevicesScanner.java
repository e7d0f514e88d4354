/*
 * Runs timed BLE scans, stores named devices in the shared BLEDeviceList and reports them through
 * iBLEScanner. The constructor builds two callbacks: the platform ScanCallback, used when a
 * BluetoothLeScanner is available, and the legacy LeScanCallback, used when it is not. Each result
 * is posted to the main looper, where devices with both a non-empty address and name are added and
 * reported, and the rest are only logged and flagged. scanLeDevice(true) starts a scan and posts
 * mStopRunnable after the period. That runnable calls scanLeDevice(false), which stops the scan
 * and fires onSFinishedScann.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class BLEDevicesScanner {

    /**
     * Static, so every scanner instance shares this flag; each construction resets it to false in
     * InitBLEscanner.
     */
    private static boolean mScanning=false;

    /**
     * Set through seScanRecordLogging; when true, sr keeps the latest scan record and each
     * accepted result's record is logged.
     */
    boolean bScanRecord=false;
    ScanRecord sr;

    private BluetoothAdapter mBluetoothAdapter=null;
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Handler() binds to the looper of the thread that runs the constructor, so that thread needs
     * a Looper, and mStopRunnable runs on it.
     */
    private Handler mHandler;

    /**
     * Becomes true whenever an adapter exists. The platform API is then used if
     * mBluetoothLeScanner is non-null, and the legacy API otherwise.
     */
    boolean bLOLLIPOP=false;

    private iBLEScanner iBleScanner;

    // Default scan period before scanning stops (7 seconds).
    private static final long SCAN_PERIOD = 7000;
    boolean bResult=false;
    BLEDeviceList DeviceList;

    private ScanSettings settings;
    private List<ScanFilter> filters;
    private List<ScanFilter> filters_empty;

    private BluetoothAdapter.LeScanCallback    mLeScanCallback; //  LEGACY
    private ScanCallback              mScanCallback;   //  LOLLIPOP
    /**
     * Set when a result lacks a name or an address; cleared each time scanning stops.
     */
    boolean bFoundNonameDevice;
    /**
     * Off by default, so scans start without service filters until seScanFilter(true) is called.
     */
    boolean bEnableScanFilter = false;

    public BLEDevicesScanner(BluetoothAdapter btAdapter, BLEDeviceList DevList, iBLEScanner iBleScanner){

        mBluetoothAdapter = btAdapter;
        DeviceList = DevList;
        this.iBleScanner = iBleScanner;
        mHandler = new Handler();
        InitBLEscanner();
    }

    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    /**
     * Fallback name from the adapter's remote device for that address; returns null when Address
     * is null.
     */
    String tryToGetName(String Address){
        String sName=null;
        if( Address != null) {
            BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(Address);
            if (dev != null) {
                sName = dev.getName();
            }
        }
        return sName;
    }

    private void InitBLEscanner() {

            mScanning=false;

            // Without an adapter it reports NO_BLUETOOTH_ADAPTER and builds no callbacks. Later
            // scanLeDevice calls then return false at their adapter checks.
            if (mBluetoothAdapter == null) {

                if (LIBHandler.gLogger != null)
                    LIBHandler.gLogger.putt("BLEDevicesScanner. Toast: %s\n", "Bluetooth not supported");

                iBleScanner.onSError(BleLibError.NO_BLUETOOTH_ADAPTER,"Bluetooth not supported");
                return;
            }

            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

                        // Posts to the main looper, so DeviceList changes and listener calls run
                        // on the main thread whatever thread delivered the scan.
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {

                                DeviceList.size();

                                String Address = device.getAddress();
                                String Name = device.getName();
                                if ((Name == null) || (0 == Name.length()))
                                    Name =tryToGetName(Address);

                                // A device needs both a non-empty address and a non-empty name.
                                // DeviceList ignores duplicate addresses, but onSFoundBLEDevice
                                // still fires for every advertisement.
                                if( (Address != null) && (Address.length() > 0) && (Name != null) && (Name.length() > 0) ) {
                                    DeviceList.add(device);
                                    LIBHandler.gLogger.putt("BLEDevicesScanner(onLeScan):discovered device[%d]: %s [%s] rssi=%d\nscanRecord:", DeviceList.size(), device.getName(), device.getAddress(), rssi);
                                    LIBHandler.gLogger.putHex(scanRecord);

                                    iBleScanner.onSFoundBLEDevice(device, rssi);
                                }
                                else{
                                    bFoundNonameDevice=true;
                                    String strName ="null";
                                    if(Name != null) strName = Name;
                                    String strAddres ="null";
                                    if(Address != null) strAddres = Address;
                                    LIBHandler.gLogger.putt("***** BLEDevicesScanner:found device without Name or Address: Addr:%s  Name:%s  *****\n",strAddres,strName);

                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                };

            if (LIBHandler.gLogger != null)
                LIBHandler.gLogger.putt("BLEDevicesScanner. LOLLIPOP\n");
            bLOLLIPOP=true;

            // If this returns null, scanLeDevice uses the legacy startLeScan and stopLeScan calls
            // instead.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if(mBluetoothLeScanner == null && LIBHandler.gLogger != null) LIBHandler.gLogger.putt("BLEDevicesScanner.mBluetoothLeScanner == null!!!\n");

            // The filters are built once from ConstBleLib.mServiceUuids, so later changes to that
            // array do not affect this scanner.
            makeBleFilters();

            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    processResult(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    LIBHandler.gLogger.putt("BLEDevicesScanner. onBatchScanResults: %d results\n", results.size());

                    // Batch results go through the same processResult path as single results.
                    for (ScanResult result : results) {
                        processResult(result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                     // mScanning is not changed here; the pending mStopRunnable still ends the
                     // scan period and fires onSFinishedScann.
                     iBleScanner.onSError(BleLibError.SCAN_FAILED,String.format("BLE.ScanCallback error code: %s", errorCode));
                     LIBHandler.gLogger.putt("BLEDevicesScanner. LE Scan Failed: %d\n",errorCode);
                }

                private void processResult(ScanResult result) {

                    final BluetoothDevice device = result.getDevice();
                    final int rssi = result.getRssi();

                    // sr is overwritten by every result, so it holds only the most recent record.
                    if(bScanRecord)
                        sr = result.getScanRecord();

                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {

                            String Address = device.getAddress();
                            String Name = device.getName();
                            if ( (Name  == null) || (0 == Name.length()))
                                Name = tryToGetName(Address);

                            if( (Address != null) && (Address.length() > 0) && (Name != null) && (Name.length() > 0) ) {

                                DeviceList.add(device);

                                LIBHandler.gLogger.putt("BLEDevicesScanner(processResult):discovered[%d]: %s [%s] rssi=%d\n", DeviceList.size(), Name, Address, rssi);

                                if(bScanRecord && result.getScanRecord() != null)
                                    showScanRecord(result.getScanRecord());

                                iBleScanner.onSFoundBLEDevice(device, rssi);
                                // Each accepted result reaches the listener twice: once as device
                                // and rssi, and once as the full ScanResult.
                                iBleScanner.onSFoundBLEDevice(result);
                            }
                            else{
                                bFoundNonameDevice=true;
                                String strName ="null";
                                if(Name != null) strName = Name;
                                String strAddres ="null";
                                if(Address != null) strAddres = Address;

                                LIBHandler.gLogger.putt("***** BLEDevicesScanner:found device without Name or Address: Addr:%s  Name:%s  *****\n",strAddres,strName);
                            }
                        };
                    };
                    mainHandler.post(myRunnable);
                }
            };
    }

    /**
     * Logs the record's device name, advertise flags, TX power and service UUIDs, one per line,
     * followed by its raw bytes as hex.
     */
    void showScanRecord(ScanRecord sr){

        String name = sr.getDeviceName();
        int    iAdvFlag = sr.getAdvertiseFlags();
        int    iPower = sr.getTxPowerLevel();
        List<ParcelUuid> pus = sr.getServiceUuids();
          byte []RawData = sr.getBytes();

        sr.getManufacturerSpecificData();
        SparseArray<byte[]>  dataArray = sr.getManufacturerSpecificData();
        for (int i = 0; i < dataArray.size() ; i++ ) {
            int id = dataArray.keyAt(i);
            byte[] data = dataArray.get(id);
            byte[] rawData = new byte[data.length + 2];
            rawData[0] = (byte) (id & 0xff);
            rawData[1] = (byte) ((id >> 8) & 0xff);
            System.arraycopy(data, 0, rawData, 2, data.length);
        }

        String strPU = "";
        if( pus != null) {
            for (ParcelUuid pu : pus) {
                strPU += pu.toString() + "\n";
            }
        }
        LIBHandler.gLogger.putt("ScanResult: name=%s AdvertiseFlags=%d TxPowerLevel=%d ServiceUuids:\n%s",name,iAdvFlag,iPower,strPU);
        LIBHandler.gLogger.putHex(RawData);
    }

    private void makeBleFilters(){

        // Low-latency mode is used for both the filtered and the unfiltered start paths.
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters_empty = new ArrayList<ScanFilter>(0);

        filters = new ArrayList<ScanFilter>();

        if( ConstBleLib.mServiceUuids != null) {
            if (ConstBleLib.mServiceUuids.length > 0) {

                String strFilters = String.format("BLEDevicesScanner.makeBleFilters[%d]:\n",ConstBleLib.mServiceUuids.length);
                for (String uuid : ConstBleLib.mServiceUuids) {

                    strFilters += String.format("%s\n", uuid);

                    // ParcelUuid.fromString throws IllegalArgumentException for a malformed UUID
                    // string, which would abort construction.
                    ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build();
                    filters.add(filter);
                }

                if (LIBHandler.gLogger != null)
                    LIBHandler.gLogger.putt(strFilters);
            }
        }
    }

    public boolean isScanning(){
        return mScanning;
    }
    /**
     * Uses the default 7000 ms period and clears the device list before starting.
     */
    public boolean scanLeDevice(boolean enable){

        return scanLeDevice(enable,SCAN_PERIOD);
    }
    public boolean scanLeDevice(boolean enable, long scan_period){

        return scanLeDevice(enable,scan_period,true);
    }
    /**
     * Removing mStopRunnable first means each call cancels any pending stop. When a scan is
     * already running, enable=true clears the list, reposts the stop with the new period and
     * returns false without restarting. For example, a scan started with 7000 ms and called again
     * at 5000 ms with 3000 ms now stops at 8000 ms.
     */
    private boolean scanLeDevice(boolean enable, long scan_retiod, boolean clearlist) {

        long mTime=SCAN_PERIOD;

        bResult=false;
        LIBHandler.gLogger.putt("BLEDevicesScanner. scanLeDevice [enable=%B] [T=%d] [clearlist=%B]\n", enable, scan_retiod, clearlist);

        mHandler.removeCallbacks(mStopRunnable);

        if (enable) {

            // The list is cleared before the adapter check, so even a call that returns false
            // empties it.
            if(clearlist) DeviceList.clear() ;

            mTime = scan_retiod;

            if( mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {

                LIBHandler.gLogger.putt("BLEDevicesScanner. BluetoothAdapter is disabled !!!\n");
                return false;
            }

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(mStopRunnable, mTime);

            if ((mBluetoothAdapter != null) && !mScanning) {

                if( bLOLLIPOP && (mBluetoothLeScanner != null)) {

                    LIBHandler.gLogger.putt("BLEDevicesScanner. bLOLLIPOP startLeScan[filter=%B]\n",bEnableScanFilter);

                    // The filter list is used only when filtering is enabled; otherwise every
                    // advertising device is reported.
                    if(bEnableScanFilter)
                        mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
                    else {
                        LIBHandler.gLogger.putt("BLEDevicesScanner. mBluetoothLeScanner.startScan(no filter)\n");
                        mBluetoothLeScanner.startScan(mScanCallback);
                    }
                    mScanning = true;
                    bResult=true;

                } else {

                    LIBHandler.gLogger.putt("BLEDevicesScanner. startLeScan\n");

                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                        mScanning = true;
                        bResult=true;
                    }
                }
            }
        } else {
            this.bFoundNonameDevice=false;

            if (mBluetoothAdapter != null) {

                if (bLOLLIPOP && (mBluetoothLeScanner != null)) {

                    LIBHandler.gLogger.putt("BLEDevicesScanner. bLOLLIPOP  stopLeScan\n");

                    // With the adapter disabled, the stop call is skipped, but mScanning is still
                    // reset and onSFinishedScann still fires.
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothLeScanner.stopScan(mScanCallback);
                    }
                    else{
                        LIBHandler.gLogger.putt("BLEDevicesScanner. Not need stopLeScan. BluetoothAdapter is disabled !!!\n");
                    }

                    mScanning = false;
                    bResult=true;
                    // This fires on every stop call that has an adapter, even if no scan was
                    // running.
                    iBleScanner.onSFinishedScann();
                }
                else {

                    LIBHandler.gLogger.putt("BLEDevicesScanner. stopLeScan\n");

                    if (mBluetoothAdapter != null) {

                        if (mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                        else{
                            LIBHandler.gLogger.putt("BLEDevicesScanner. Not need stopLeScan. BluetoothAdapter is disabled !!!\n");
                        }

                        mScanning = false;
                        bResult=true;
                        iBleScanner.onSFinishedScann();
                    }
                }
            }

        }

        return bResult;
    }

    /**
     * Takes effect on the next start; a scan already running keeps its current filter choice.
     */
    public void seScanFilter(boolean bEnable){

        LIBHandler.gLogger.putt("BLEDevicesScanner:seScanFilter: %B\n",bEnable);
        bEnableScanFilter = bEnable;
    }

    /**
     * Applies to results processed after this call, including those from a scan already running.
     */
    public void seScanRecordLogging(boolean bEnable){

        LIBHandler.gLogger.putt("BLEDevicesScanner:seScanRecordLogging: %B\n",bEnable);
        bScanRecord = bEnable;
    }

}
