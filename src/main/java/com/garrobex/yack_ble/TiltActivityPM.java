/*
 * Shows whether a BLE device whose advertised name starts with TILT or TLT is in range, by running
 * back-to-back scan windows while the screen is resumed. onResume either asks the user to enable
 * Bluetooth or starts scanning. scanLeDevice(true) posts mStopRunnable on mHandler to end the
 * window, and scanLeDevice(false) stops the scan and, while still resumed, opens the next one. A
 * matching result from either scan callback shows UP and ends the window early; a window that
 * times out after an earlier match shows DOWN. onPause cancels the pending runnables and stops the
 * scan.
 */
package com.garrobex.yack_ble;

import static com.garrobex.yack_ble.MainActivity_BLE.gLogger;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import java.util.List;

public class TiltActivityPM extends AppCompatActivity {
    protected ApplicationYACK app;
    private Handler mHandler;
    /**
     * Length in milliseconds of a scan window when the previous window did not end on a match;
     * after a match the next window lasts 1500 ms instead.
     */
    private static final long SCAN_PERIOD = 5000;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * True from the start of a scan until its stop; both callbacks only act on a match while it is
     * set, so a result arriving after the stop is not counted again.
     */
    private boolean mScanning;
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;
    Intent intent_result;
    /**
     * Set whenever an adapter is obtained; together with a non-null mBluetoothLeScanner it selects
     * the BluetoothLeScanner path over the startLeScan path.
     */
    boolean bLOLLIPOP = false;
    /**
     * True when the current window ended on a match; mStopRunnable clears it, so a window that
     * times out can report DOWN and the next window gets the full SCAN_PERIOD.
     */
    boolean mWasFoundTiltDevice = false;
    /**
     * Number of matches seen; once above zero, a timed-out window shows DOWN instead of leaving
     * the display untouched. Only onScanFailed resets it.
     */
    int CountFoundTiltDevice = 0;
    TextView tvTilt;
    TextView tvDeviceName;


    /**
     * Fires when a scan window times out with no match; clearing the flag before stopping makes
     * scanLeDevice(false) show DOWN (if a match was ever seen) and makes the next window last
     * SCAN_PERIOD.
     */
    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            mWasFoundTiltDevice = false;
            scanLeDevice(false);
        }
    };

    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(true);
        }
    };


/**
 * Builds the view, applies the keep-screen-on setting from the application object, presets a
 * cancelled result, and prepares the adapter and scan callbacks; scanning itself only begins in
 * onResume or onActivityResult.
 */
@Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            gLogger.putt("TiltActivityPM. onCreate\n");;
            setContentView(R.layout.activity_tilt_pm);

            app = (ApplicationYACK) getApplication();

            tvTilt = (TextView) findViewById(R.id.tvTilt);
            tvDeviceName = findViewById(R.id.tv_DeviceName);

            if(app.bKeep_Screen_On)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Created on the main thread here, so the stop runnable it posts runs on the main
            // looper, where the TextViews can be updated.
            mHandler = new Handler();

            // prepare an intent with result:
            intent_result = new Intent();
            // set the result of this activity:
            setResult(RESULT_CANCELED, intent_result);



            // Use this check to determine whether BLE is supported on the device.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Missing LE support is only reported; setup continues and getBluetoothAdapter
                // runs regardless.
                gLogger.putt("TiltActivityPM. Toast: %s\n", getResources().getString(R.string.ble_not_supported));
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            }

            getBluetoothAdapter();
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        /**
         * Looks up the adapter and, if one exists, creates both scan callbacks; with no adapter it
         * returns early, leaving the adapter and both callbacks null, so onResume will ask to
         * enable Bluetooth.
         */
        private void getBluetoothAdapter() {
            // Initializes a Bluetooth adapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                gLogger.putt("TiltActivityPM. Toast: %s\n", getResources().getString(R.string.error_bluetooth_not_supported));
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
                return;
            }
                // The work of this callback is posted to the main looper, so the view changes and
                // the scan state it touches are handled on the main thread.
                mLeScanCallback =
                        new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        String sBtName = device.getName();
                                        // Only names starting with TILT or TLT count; devices that
                                        // report no name are skipped.
                                        if (sBtName != null && (sBtName.startsWith("TILT") || sBtName.startsWith("TLT"))) {
                                            gLogger.putt("Found device '%s' (mScanning = %B)\n", sBtName, mScanning);
                                            tvDeviceName.setText(sBtName);
                                            // Acting only while mScanning is set keeps a result
                                            // delivered after the stop from producing a second UP
                                            // or a second restart.
                                            if (mScanning) {
                                                SetTilt(1);

                                                CountFoundTiltDevice++;
                                                mWasFoundTiltDevice = true;
                                                mHandler.removeCallbacks(mStartRunnable);
                                                mHandler.removeCallbacks(mStopRunnable);
                                                // Stopping with mWasFoundTiltDevice true skips DOWN,
                                                // and the restart that follows uses the 1500 ms
                                                // window.
                                                scanLeDevice(false);
                                            }
                                        }
                                    }
                                };
                                mainHandler.post(myRunnable);
                            }
                        };
                gLogger.putt("TiltActivityPM. LOLLIPOP");
                // Set whenever an adapter exists, so the legacy callback is only used when
                // getBluetoothLeScanner returns null.
                bLOLLIPOP = true;
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // A null scanner is only logged; scanLeDevice then falls back to startLeScan with
                // the legacy callback.
                if (mBluetoothLeScanner == null)
                    gLogger.putt("mBluetoothLeScanner == null!!!\n");
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        gLogger.putt("TiltActivityPM. onScanResult\n");
                        processResult(result);
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        gLogger.putt("TiltActivityPM. onBatchScanResults: %d results\n", results.size());
                        for (ScanResult result : results) {
                            processResult(result);
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        gLogger.putt("TiltActivityPM. LE Scan Failed: %d\n", errorCode);
                        gLogger.putt("TiltActivityPM. mWasFoundTiltDevice=%B  CountFoundTiltDevice=%d\n", mWasFoundTiltDevice, CountFoundTiltDevice);
                        // The display is reset to no reading only if a Tilt was seen before but
                        // not in the current window; the count is then zeroed, so later timed-out
                        // windows leave the display alone until a new match.
                        if (!mWasFoundTiltDevice && CountFoundTiltDevice > 0) {
                            tvDeviceName.setText("");
                            tvTilt.setText("--");
                        }
                        CountFoundTiltDevice = 0;

                    }

                    // Same matching rule as the legacy callback: a TILT or TLT name while scanning
                    // shows UP, marks the window as matched and ends it early, which opens a 1500
                    // ms follow-up window.
                    private void processResult(ScanResult result) {
                        gLogger.putt("TiltActivityPM. New LE Device: %s @ %d\n", result.getDevice().getName(), result.getRssi());
                        BluetoothDevice device = result.getDevice();
                        String sBtName = device.getName();
                        if (sBtName != null && (sBtName.startsWith("TILT") || sBtName.startsWith("TLT"))) {
                            gLogger.putt("Found device '%s' (mScanning = %B)\n", sBtName, mScanning);
                            tvDeviceName.setText(sBtName);
                            if (mScanning) {
                                SetTilt(1);
                                mWasFoundTiltDevice = true;
                                CountFoundTiltDevice++;
                                mHandler.removeCallbacks(mStartRunnable);
                                mHandler.removeCallbacks(mStopRunnable);
                                scanLeDevice(false);
                            }
                        }
                    }
                };


        }


        /**
         * Cancelling both runnables and stopping the scan before nulling the adapter ends the scan
         * cycle: the scanner path sees the activity is no longer resumed, and the legacy posted
         * stop finds a null adapter.
         */
        @Override
        protected void onPause() {
            super.onPause();
            gLogger.putt("TiltActivityPM. onPause\n");;
            mHandler.removeCallbacks(mStopRunnable);
            mHandler.removeCallbacks(mStartRunnable);
            if(mScanning) scanLeDevice(false);
            mBluetoothAdapter = null;
        }

        /**
         * After any pause the adapter is null, so the enable request is launched and scanning
         * restarts from onActivityResult.
         */
        @Override
        protected void onResume() {
            super.onResume();
            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                scanLeDevice(true);
            }

        }

        /**
         * Re-acquires the adapter once the enable request returns; a refusal finishes the activity
         * with the RESULT_CANCELED set in onCreate. The scanner and callbacks created in onCreate
         * are reused.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // User chose not to enable Bluetooth.
            switch (requestCode) {
                case REQUEST_ENABLE_BT:
                    gLogger.putt("TiltActivityPM. onActivityResult REQUEST_ENABLE_BT\n");
                    if (requestCode == REQUEST_ENABLE_BT) {
                        if (resultCode != Activity.RESULT_OK) {
                            Toast.makeText(this, "User decided not to enable Bluetooth - exiting...", Toast.LENGTH_LONG).show();
                            finish();
                            // break leaves the switch, so super.onActivityResult still runs after
                            // finish().
                            break;
                        }
                        BluetoothManager bluetoothManager =
                                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = bluetoothManager.getAdapter();
                        if (mBluetoothAdapter == null) {
                            gLogger.putt("TiltActivityPM. Toast: %s\n", getResources().getString(R.string.error_bluetooth_not_supported));
                            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
                            // Returning here skips super.onActivityResult and leaves scanning off.
                            return;
                        }
                        scanLeDevice(true);
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Starts or stops one scan window. Both branches first cancel pending runnables, so only
         * one stop is queued at a time. Starting queues mStopRunnable after SCAN_PERIOD, or 1500
         * ms after a matched window; stopping shows DOWN when this window had no match but an
         * earlier one did, then restarts scanning so windows repeat.
         */
        private void scanLeDevice(final boolean enable) {
            gLogger.putt("TiltActivityPM. scanLeDevice enable=%B\n", enable);;
            mHandler.removeCallbacks(mStopRunnable);
            mHandler.removeCallbacks(mStartRunnable);
            if (enable) {
                long mTime = SCAN_PERIOD;
                // Stops scanning after a pre-defined scan period.
                if (mWasFoundTiltDevice) mTime = 1500;
                gLogger.putt("TiltActivityPM. Wait period enable=%B\n", enable);
                // The timeout is queued before the adapter check; with a null adapter it later
                // runs scanLeDevice(false), which then does nothing.
                mHandler.postDelayed(mStopRunnable, mTime);
                if (mBluetoothAdapter != null) {
                    if (bLOLLIPOP && mBluetoothLeScanner != null) {
                        gLogger.putt("TiltActivityPM. bLOLLIPOP startLeScan\n");
                        mScanning = true;
                        mBluetoothLeScanner.startScan(mScanCallback);
                    } else {
                        gLogger.putt("TiltActivityPM. startLeScan\n");
                        // mScanning is set now although startLeScan runs later on the main looper;
                        // the posted runnable rechecks the adapter because onPause may null it in
                        // between.
                        mScanning = true;
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (mBluetoothAdapter != null)
                                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
            } else {
                if (mBluetoothAdapter != null) {
                    gLogger.putt("TiltActivityPM. mWasFoundTiltDevice=%B  CountFoundTiltDevice=%d\n", mWasFoundTiltDevice, CountFoundTiltDevice);
                    // Example: a match in an earlier window (count 3) and a timeout now (flag
                    // cleared by mStopRunnable) gives DOWN; before any match (count 0) the display
                    // stays unchanged.
                    if (!mWasFoundTiltDevice && CountFoundTiltDevice > 0) SetTilt(0);
                    if (bLOLLIPOP && mBluetoothLeScanner != null) {
                        gLogger.putt("TiltActivityPM. bLOLLIPOP  stopLeScan\n");
                        mScanning = false;
                        mBluetoothLeScanner.stopScan(mScanCallback);
                        // A stop is followed right away by the next scan window while the screen
                        // is resumed. This keeps scanning in a repeating cycle until onPause.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            scanLeDevice(true);
                        }
                    } else {
                        gLogger.putt("TiltActivityPM. stopLeScan\n");
                        mScanning = false;
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // The adapter is captured so the posted stop still reaches it if onPause
                        // nulls the field before the runnable runs.
                        final BluetoothAdapter adapter = mBluetoothAdapter;
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                adapter.stopLeScan(mLeScanCallback);
                                if (mBluetoothAdapter != null) {
                                    // Same restart as the scanner path, done after the legacy stop
                                    // has run on the main looper; onPause clears the adapter.
                                    if (!mScanning) {
                                        scanLeDevice(true);
                                    }
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
            }
        }

        /**
         * Maps 0 to DOWN and 1 to UP; other non-negative values show --, and negative values leave
         * the text unchanged.
         */
        public void SetTilt(int value)
        {
            if(value < 0)return;
            String sTilt = "--";
            if(value == 0) sTilt = "DOWN";
            else if(value == 1) sTilt = "UP";
            tvTilt.setText(sTilt);
            gLogger.putt("sTilt = %s\n", sTilt);

        }

        /**
         * The Up arrow closes the activity; true is returned for every item id, so each selection
         * counts as handled.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            switch(item.getItemId())
            {
                case android.R.id.home:
                    gLogger.putt("TiltActivityPM. Selected home\n");
                    this.finish();
                    break;
            }
            return true;
        }


}
