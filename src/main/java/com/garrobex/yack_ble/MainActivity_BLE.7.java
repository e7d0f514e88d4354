package com.garrobex.yack_ble;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.loggerlib.Logger;
import com.garrobex.yack_ble.utils.CheckPermissions;
import com.garrobex.yack_ble.utils.MoveFiles;
import java.lang.reflect.Method;

/**
 * Activity that lists BLE devices and connects to them, directly or through a QR scan. It also
 * drives the GPIO switches, the command macro and the wireless (HID) mode dialog, and receives the
 * library's connection and scanner callbacks.
 */
public class MainActivity_BLE extends AppCompatActivity implements BLEDevice.iDeviceBLE, DeviceAdapter.iDevAdapter, View.OnClickListener, LIBCallbacks, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, LIBCallbacksScanner, CheckPermissions.iCheckPermission, MoveFiles.iMoveFiles {

    BLEDevice curDevice;
    Drawable BackgroundSelConnDev;
    TextView tvSelConnDev;

    boolean bManualStart;

    static ProgressDialog ProgressConnBT;
    LIBHandlerAPI mBLEHandler = null;
    LIBHandlerAPIscanner mBLEHandler_scan;

    String m_strName, m_strAddress;

    public static final String TAG = MainActivity_BLE.class.getSimpleName();
    public enum TYPE_LOG { SEND, RECEIVE, INFO, ERROR, INFO_BOLD }
    public static Logger gLogger;
    String last_address = "";
    SearchableList<DeviceItem> devices = new SearchableList<>();

    boolean bservice_has = false;

    boolean session_key_password_enable;



    private BluetoothAdapter m_BtAdapter = null;

    int CountAttemptConnection = 0;

    EditText etSendData;

    String sAutoScanningAddress = "";

    boolean bGPIO3, bGPIO4;
    TextView tvGPIO3;
    TextView tvGPIO4;
    int iCurrentGPIO = 0;

    TextView tvCurrentHidMode = null;
    HidModeEngine hidModeEngine;
    HidModeEngine.HidModeInterface hidModeInterface;
    AlertDialog.Builder dialogHidMode;
    int iReadHidMode = -1;
    String strLastCommand = "";

    AlertDialog copyRowDialog = null;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A switch change sends a command only while at least one listed device has status 3.
        // Otherwise the switch is forced off. That setChecked(false) calls this listener again,
        // finds no such device, and returns without sending anything.
        boolean b = false;
        for (int i=0; i<devices.size(); i++) {
            DeviceItem dev = devices.get(i);
            if (dev.getStatus() == 3) {
                b = true;
            }
        }
        if (!b) {
            buttonView.setChecked(false);
            return;
        }
        if (b) {
            int id = buttonView.getId();
            if (id == R.id.switch1) {
                // Checked sends "olo" and unchecked sends "ohi" for GPIO 3. iCurrentGPIO becomes 1
                // for switch1 and 2 for switch2.
                if (buttonView.isChecked()) {
                    strLastCommand = "gdi 3 olo";
                } else {
                    strLastCommand = "gdi 3 ohi";
                }
                // The pending marker is set before sending, so ResponseText treats the next reply
                // as the answer to this GPIO command.
                iCurrentGPIO = 1;
                SendCommand(strLastCommand);
            }
            else if (id == R.id.switch2) {
                if (buttonView.isChecked()) {
                    strLastCommand = "gdi 4 olo";
                } else {
                    strLastCommand = "gdi 4 ohi";
                }
                iCurrentGPIO = 2;
                SendCommand(strLastCommand);
            }
        }
    }

    @Override
    public void ResponseText(String addr, String strResponse) {
        // Replies are ignored unless a GPIO command is pending. An empty reply leaves the command
        // pending, and the first non-empty reply clears it.
        if (iCurrentGPIO > 0) {
            gLogger.putt("*** GPIO MODE.ParseGPIO: %s (last cmd: %s) (bGPIO3=%B, bGPIO4=%B)\n", strResponse, strLastCommand, bGPIO3, bGPIO4);

            if (strResponse.length() > 0) {
                // normal result
                if (strResponse.equals("Success")) {
                    // Only the four "gfu" commands change bGPIO3/bGPIO4 and the label colours. A
                    // "Success" reply to a "gdi" command from the switches changes no stored
                    // state.
                    if (strLastCommand.equals("gfu 3 none")) {
                        bGPIO3 = false;
                        tvGPIO3.setTextColor(Color.BLACK);
                    }

                    if (strLastCommand.equals("gfu 3 stdio")) {
                        bGPIO3 = true;
                        tvGPIO3.setTextColor(Color.GREEN);
                    }

                    if (strLastCommand.equals("gfu 4 none")) {
                        bGPIO4 = false;
                        tvGPIO4.setTextColor(Color.BLACK);
                    }

                    if (strLastCommand.equals("gfu 4 stdio")) {
                        bGPIO4 = true;
                        tvGPIO4.setTextColor(Color.GREEN);
                    }
                } else {
                    // Any reply other than "Success" is shown in a toast together with the command
                    // that caused it.
                    Toast.makeText(this, String.format("cmd: %s\n%s", strLastCommand, strResponse), Toast.LENGTH_SHORT).show();
                }

                // Clears the pending state so later replies are not parsed as GPIO answers.
                strLastCommand = "";
                iCurrentGPIO = 0;
            }

        }
    }

    @Override
    public void showAlertToDisableSessionKey() {
        gLogger.putt("showAlertToDisableSessionKey\n");
        android.app.AlertDialog.Builder alertDlg = new android.app.AlertDialog.Builder(this);
        alertDlg.setTitle("Session Key");
        alertDlg.setMessage("Session Key is enabled. Do you want to disable this option in yACK FAST app?");

        // The setting is turned off both in default shared preferences and in the field. commit()
        // writes synchronously. Cancel leaves the option enabled.
        alertDlg.setPositiveButton(android.R.string.ok, (dialog, which) -> {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();
            editor.putBoolean("session_key_password_enable", false);
            editor.commit();
            session_key_password_enable = false;
        });

        alertDlg.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });
        alertDlg.show();
    }

    private void startBluetoothPairing(BluetoothDevice device) {
        // Builds a pairing request with the passkey confirmation variant and key 0. It is launched
        // with request code 0x0f only when BLUETOOTH_CONNECT is granted; otherwise the method
        // returns silently.
        Intent pairingIntent = new Intent("android.bluetooth.device.action.PAIRING_REQUEST");
        pairingIntent.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device);

        pairingIntent.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
        pairingIntent.putExtra(android.bluetooth.BluetoothDevice.EXTRA_PAIRING_KEY, 0);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return;

        this.startActivityForResult(pairingIntent, (int) 0x0f);
    }

    /**
     * Calls setPin and setPairingConfirmation through reflection, using the fixed PIN "0000" as
     * default-charset bytes. Confirmation is tried only if setPin succeeded. Every failure is
     * logged and not rethrown.
     */
    public void setBluetoothPairingPin(BluetoothDevice device) {
        String sPin = "0000";
        byte[] pinBytes = sPin.getBytes();
        try {
            Log.d(TAG,"Try to set the PIN");
            Method m = device.getClass().getMethod("setPin", byte[].class);
            m.invoke(device, (Object) pinBytes);
            Log.d(TAG,"Success to add the PIN.");
            try {
                device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
                Log.d(TAG,"Success to setPairingConfirmation.");
            } catch (Exception e) {
                Log.e(TAG,e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
            e.printStackTrace();
        }
    }

    boolean CheckBTPermission() {
        return true;
    }

    private void doConnectViaScanQR() {
        // The scan result comes back under request code 0xC0DE. Without camera permission, the
        // permission is requested instead and no scan starts in this call.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            IntentIntegrator integrator = new IntentIntegrator(this);

            integrator.setRequestCode(0xC0DE);
            integrator.setOrientationLocked(false);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setPrompt("Connect wireless device via QR code");
            integrator.setCameraId(0);
            integrator.setBeepEnabled(true);
            integrator.setBarcodeImageEnabled(true);
            integrator.initiateScan();
        } else {
            requesCameraPermission(MainActivity_BLE.this);
        }
    }

    private static void requesCameraPermission(Context context) {
        // The rationale dialog is shown only when the system asks for one. Both branches request
        // the permission with code 1. The context must be an Activity because of the casts.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(context)
            .setMessage("This app needs permission to use The phone Camera in order to activate the Scanner")
                    .setPositiveButton("Allow", (dialog, which) -> ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.CAMERA}, 1)
            ).show();
        } else {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    protected void askForDownloadCameraApp() {
        gLogger.putt("askForDownloadCameraApp\n");
        android.app.AlertDialog.Builder downloadDialog = new android.app.AlertDialog.Builder(this);
        downloadDialog.setTitle("yACK FAST");
        downloadDialog.setMessage("Market app not found on this device"+"\n"+"Do you want to download scanner app directly using the browser app?");
        downloadDialog.setPositiveButton("Download", (dialogInterface, i) -> {
                    Uri uri = Uri.parse("http://zxing.googlecode.com/files/BarcodeScanner4.31.apk");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), "Note: Default browser not found!", Toast.LENGTH_LONG).show();
                    }
                });
        downloadDialog.setNegativeButton("Discard", null);
        downloadDialog.show();
    }

    /**
     * A fresh scanner handler is fetched only when the adapter is non-null; otherwise any earlier
     * mBLEHandler_scan is reused. The target address is stored even when the scan does not start
     * for lack of Bluetooth permission.
     */
    private void startAutoDeviceScanning(String address) {
        gLogger.putt("MainActivity startAutoDeviceScanning: %s\n", address);
        if (m_BtAdapter != null) {
            mBLEHandler_scan = BLEHandlerSingleton.getInstance();
        }

        if (mBLEHandler_scan != null) {
            sAutoScanningAddress = address;
            gLogger.putt("MainActivity startAutoDeviceScanning startBLEScan\n");
            mBLEHandler_scan.SetCallbacksScanner(this);
            mBLEHandler_scan.seScanFilter(true);
            if (CheckPermissions.hasBluetoothPermissions(this)) {
                mBLEHandler_scan.startBLEScan();
            }
        }
    }

    private void stopAutoDeviceScanning() {
        gLogger.putt("MainActivity stopAutoDeviceScanning\n");
        // Clearing the target first stops onFoundBLEDevice from matching again and keeps
        // onScanFinished silent.
        sAutoScanningAddress = "";
        if (m_BtAdapter != null) {
            mBLEHandler_scan = BLEHandlerSingleton.getInstance();
            if (mBLEHandler_scan != null) {
                gLogger.putt("MainActivity stopAutoDeviceScanning stopBLEScan\n");
                mBLEHandler_scan.stopBLEScan();
                mBLEHandler_scan.UnregisterCallbacksScanner(this);
            }
        }
    }

    /**
     * Blocks the calling thread for 100 ms before updating the views. It resets the attempt
     * counter and sets bManualStart before connecting. If connecting throws, the progress dialog
     * is dismissed.
     */
    void connectSelectedDevice(String sAddress, String sName) {
        last_address = sAddress;
        String strName = sName;
        SystemClock.sleep(100);
        m_strAddress = last_address;
        m_strName = strName;
        tvSelConnDev.setText(String.format("BLE device: %s (%s)", strName, last_address));

        try {
            tvSelConnDev.setBackgroundDrawable(BackgroundSelConnDev);

            gLogger.putt("Main: BluetoothLeService.connect\n");
            bservice_has = false;

            CountAttemptConnection = 0;
            bManualStart = true;
            ConnectDisconnect(1, last_address, m_strName);
        } catch (Exception e) {
            gLogger.putt("exception try to connect to device: %s\n", last_address);
            ProgressConnBT.dismiss();
        }
    }

    @Override
    public void onFoundBLEDevice(BluetoothDevice bleDev, int rssi, com.garrobex.blelib.BLEDeviceList bleDevList) {
        gLogger.putt("MainActivity onFoundBLEDevice\n");
        String strAddress = bleDev.getAddress();
        String strName = bleDev.getName();
        gLogger.putt("MainActivity onFoundBLEDevice addr =%s, name = %s\n", strAddress, strName);
        // The address must match the stored target exactly. Scanning stops first, then the connect
        // runs on the main looper 200 ms later, because connectSelectedDevice updates views.
        if (strAddress.equals(sAutoScanningAddress)) {
            stopAutoDeviceScanning();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectSelectedDevice(strAddress, strName);
                }
            }, 200);
        }
    }

    @Override
    public void onFoundBLEDevice(ScanResult pScanResult, com.garrobex.blelib.BLEDeviceList bleDevList) {

    }

    @Override
    public void onScanFinished() {
        gLogger.putt("MainActivity onScanFinished\n");
        // A non-empty target here means the scan ended without a match, since a match clears the
        // target.
        if (sAutoScanningAddress.length() > 0) {
            String sMessage = String.format("Device %s did not discovered.\nTry to scan QR again.", sAutoScanningAddress);
            Toast.makeText(this, sMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onErrorScanner(String data) {

    }

    /**
     * Looks up and invokes fetchUuidsWithSdp through reflection. Each failed step is logged and
     * ends the attempt, and no exception leaves the method.
     */
    public static void startFetch(BluetoothDevice device) {
        Method method = null;
        Class cl = null;
        try {
            cl = Class.forName("android.bluetooth.BluetoothDevice");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "android.bluetooth.BluetoothDevice not found.");
        }
        if(cl != null) {
            final Class[] param = {};
            try {
                method = cl.getMethod("fetchUuidsWithSdp", param);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "fetchUuidsWithSdp not found.");
            }
            if(method != null) {
                final Object[] args = {};
                try {
                    method.invoke(device, args);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to invoke fetchUuidsWithSdp method.");
                }
            }
        }
    }

    void set_session_key_password(BLEDevice device, String password)
    {
        gLogger.putt("MainActivity.session_key_password_value[%s]: %s\n", device.Address, password);
        device.session_key_password(password);
    }

    public void showCommandMacroDialog() {
        gLogger.putt("showCommandMacroDialog\n");
        AlertDialog.Builder alertCommandDlg = new AlertDialog.Builder(this);
        alertCommandDlg.setCancelable(true);
        EditText editCommand = new EditText(this);
        editCommand.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editCommand.setBackgroundColor(getResources().getColor(R.color.editBackground));
        alertCommandDlg.setView(editCommand);

        String cCommandMacro = loadCommandMacroFromPreferences();
        editCommand.setText(cCommandMacro);

        alertCommandDlg.setTitle("Command Macro");
        alertCommandDlg.setMessage("Please make RN42 Command");
        // OK copies the macro into the send field and stores it. Cancel discards the edits.
        alertCommandDlg.setPositiveButton("OK", (dialog, which) -> {
            etSendData.setText(editCommand.getText());
            saveloadCommandMacroToPreferences(editCommand.getText().toString());
        });
        alertCommandDlg.setNegativeButton("Cancel", (dialog, which) -> {
        });
        alertCommandDlg.show();
    }

    public String loadCommandMacroFromPreferences() {
        gLogger.putt("loadCommandMacroFromPreferences\n");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This default is returned until a macro has been saved.
        String cCommandMacro = sharedPreferences.getString("command_macro", "Go-RN42-Command-Mode\ns-,BlueSnapAAA\nd\nr,1");
        return cCommandMacro;
    }

    void saveloadCommandMacroToPreferences(String sMacroCommand) {
        gLogger.putt("saveloadCommandMacroToPreferences: %s\n", sMacroCommand);
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putString("command_macro", sMacroCommand);
        // apply() writes asynchronously, unlike the commit() used for the session key setting.
        editor.apply();
    }

    void showCopyRowDialog(String s) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        CutCopyPasteEditText view_edit = new CutCopyPasteEditText(this);
        view_edit.setText(s);
        view_edit.setBackgroundColor(Color.BLACK);
        view_edit.setTextColor(Color.WHITE);

        // Cut or copy closes the dialog; paste leaves it open.
        view_edit.setOnCutCopyPasteListener(new CutCopyPasteEditText.OnCutCopyPasteListener() {
            @Override
            public void onCut() {
                if (copyRowDialog != null && copyRowDialog.isShowing()) {
                    copyRowDialog.dismiss();
                }
            }
            @Override
            public void onCopy() {
                if (copyRowDialog != null && copyRowDialog.isShowing()) {
                    copyRowDialog.dismiss();
                }
            }
            @Override
            public void onPaste() {
            }
        });
        dialogBuilder.setView(view_edit);
        copyRowDialog = dialogBuilder.create();
        copyRowDialog.setCanceledOnTouchOutside(true);
        // The soft keyboard is hidden however the dialog is dismissed.
        copyRowDialog.setOnDismissListener(dialog -> {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        copyRowDialog.show();
    }

    void showHidDialog() {
        dialogHidMode = new AlertDialog.Builder(this);
        // Not cancelable, so only the two buttons close the dialog and run their cleanup.
        dialogHidMode.setCancelable(false);

        ConstraintLayout dialog_hid_mode = (ConstraintLayout) getLayoutInflater().inflate(R.layout.dialog_hid_mode, null);
        dialogHidMode.setView(dialog_hid_mode);

        tvCurrentHidMode = dialog_hid_mode.findViewById(R.id.tvMessage);

        TextView tvNewModeCaption = dialog_hid_mode.findViewById(R.id.tvCurBaudCaption);
        RadioGroup rgHID = dialog_hid_mode.findViewById(R.id.rgHID);
        RadioButton rbIOS = dialog_hid_mode.findViewById(R.id.rbIOS);
        RadioButton rbWin = dialog_hid_mode.findViewById(R.id.rbWin);
        RadioButton rbBLE = dialog_hid_mode.findViewById(R.id.rbBLE);

        // mode selection stays disabled until the current mode has been read
        tvNewModeCaption.setEnabled(false);
        rgHID.setEnabled(false);
        rbIOS.setEnabled(false);
        rbWin.setEnabled(false);
        rbBLE.setEnabled(false);

        dialogHidMode.setTitle("Set Wireless Mode");
        HidModeSetClickListener setModeListener;

        dialogHidMode.setPositiveButton("Set Mode", setModeListener = new HidModeSetClickListener(this, rgHID, rbBLE, rbIOS, rbWin));

        // Cancel stops the response timer and drops the engine and the label reference, so later
        // callbacks do not update this dialog's text.
        dialogHidMode.setNegativeButton("Cancel",
                (arg0, arg1) -> {
                    tvCurrentHidMode = null;
                    stopTaskTimerHidResponse();
                    hidModeEngine = null;
                    showHIDModeLabel(false);
                });

        dialogHidMode.setOnDismissListener(dialog -> {});

        dialogHidMode.show();

        // Assigned before the engine is built below, because the engine receives this interface
        // when it is constructed.
        hidModeInterface = new HidModeEngine.HidModeInterface() {
            @Override
            public void onReadHidMode(String address, int iHidMode) {
                stopTaskTimerHidResponse();

                if (dialogHidMode != null) {
                    String sName = "";
                    if (devices != null) {
                        DeviceItem di = devices.get(address);
                        sName = di.getName();
                    }

                    iReadHidMode = iHidMode;
                    String sHidMode;
                    // Codes 1 and 10 both map to label 1, and codes 2 and 20 both map to label 2.
                    // Any other code is reported as unsupported and leaves the selection disabled.
                    switch (iHidMode) {
                        case 0:
                            sHidMode = String.format("Device %s in '%s' mode", sName, HidModeEngine.HID_MODE_LABELS[0]);
                            rbBLE.setChecked(true);
                            break;
                        case 1:
                        case 10:
                            sHidMode = String.format("Device %s in '%s' mode", sName, HidModeEngine.HID_MODE_LABELS[1]);
                            rbIOS.setChecked(true);
                            break;
                        case 2:
                        case 20:
                            sHidMode = String.format("Device %s in '%s' mode", sName, HidModeEngine.HID_MODE_LABELS[2]);
                            rbWin.setChecked(true);
                            break;
                        default:
                            sHidMode = String.format("Device %s does not support this option", sName);
                            break;
                    }
                    tvCurrentHidMode.setText(sHidMode);
                    AddStrToLog("", TYPE_LOG.INFO, String.format("Wireless Mode:\n %s", sHidMode), true);

                    // The controls are enabled only for the five codes recognised above.
                    if (iHidMode == 0 || iHidMode == 1 || iHidMode == 2 || iHidMode == 10 || iHidMode == 20) {
                        tvNewModeCaption.setEnabled(true);
                        rgHID.setEnabled(true);
                        rbIOS.setEnabled(true);
                        rbWin.setEnabled(true);
                        rbBLE.setEnabled(true);
                    }
                }
            }

            @Override
            public void onSessionResult(String address, int session, int result) {
                stopTaskTimerHidResponse();
                showHidProgress(2, "", "");

                // A session result of 2 disconnects the device.
                if (result == 2) {
                    mBLEHandler.disconnect(address, false);

                }
            }

            @Override
            public void onShowDialog(String address, String message) {
                showAlertHid("Wireless Mode", message);
                mBLEHandler.disconnect(address, false);
            }

            @Override
            public void onFinish(String address, String message, boolean bShowDialog) {
                stopTaskTimerHidResponse();
                showHidProgress(2, "", "");

                AddStrToLog("", TYPE_LOG.INFO, String.format("Wireless Mode:\n %s", message), true);
                if (bShowDialog) {
                    showAlert("Wireless Mode", message);
                }

                hidModeEngine = null;
                showHIDModeLabel(false);
            }

            @Override
            public void onRebootDialog(String address, int iHidMode) {
                showAutoDissmissDialog(address, iHidMode);
            }
        };

        // With no current device, the dialog still shows but nothing is read, so mode selection
        // stays disabled. The timer is started before the read request is sent.
        if (curDevice != null) {
            hidModeEngine = new HidModeEngine(curDevice.getAddress(), mBLEHandler, this, hidModeInterface);
            startTimerHidResponse();
            hidModeEngine.readHidMode();
            showHidProgress(0, "Wireless Mode", "Reading  HID mode...");
        }
    }

}
