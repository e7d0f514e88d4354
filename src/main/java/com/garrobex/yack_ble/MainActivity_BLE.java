/*
 * The app's main Bluetooth LE screen. It connects to devices, sends typed command lines to them,
 * and shows every exchange in a colour-coded log list. Two parallel structures describe devices:
 * `devices` holds the DeviceItem rows the DeviceAdapter draws (status and checked flags), and
 * `DeviceList` holds the BLEDevice objects keyed by address that actually talk to the library. A
 * connection request goes from ConnectDisconnect to the shared BLE handler; the library answers
 * through onConnectionStatus (ProcConnect or ProcDisconnect), then onCharacteristics
 * (configuration), then onDataRead and onDataWrite. Settings are read into fields by
 * loadPreferences and packed into the iPatam, bParam and sParam arrays that every BLEDevice
 * receives. Startup runs loadLoggingSettings, StartLogging, loadPreferences and uiConfig in that
 * order, and teardown happens once through releaseResource, which ends the process.
 */
package com.garrobex.yack_ble;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import com.garrobex.blelib.BLECommand;
import com.garrobex.blelib.BLEGattAttributes;
import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.BleLibError;
import com.garrobex.blelib.ConstBleLib;
import com.garrobex.blelib.DeviceSerializable;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandler;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.blelib.LIBHandlerAPItruconnect;
import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.yack_ble.settings.MainPreferenceActivity;
import com.garrobex.yack_ble.utils.AesEncrypt;
import com.garrobex.yack_ble.utils.CheckPermissions;
import com.garrobex.yack_ble.utils.DeviceID;
import com.garrobex.yack_ble.utils.GlobalExceptionHandler;
import com.garrobex.yack_ble.utils.MoveFiles;
import com.garrobex.yack_ble.utils.SQLiteHelper;
import com.garrobex.yack_ble.utils.ScannerTypeDetector;
import com.garrobex.yack_ble.utils.StringFormatter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is the callback target for the BLE library (LIBCallbacks, LIBCallbacksScanner), for
 * each BLEDevice (iDeviceBLE), for the device list adapter and for the permission and file-move
 * helpers. Results from all of them arrive in the overridden methods below, which may run on the
 * library's threads or the UI thread as the library decides.
 */
public class MainActivity_BLE extends AppCompatActivity implements BLEDevice.iDeviceBLE, DeviceAdapter.iDevAdapter,
        View.OnClickListener, LIBCallbacks, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, LIBCallbacksScanner, CheckPermissions.iCheckPermission,
        MoveFiles.iMoveFiles {

    /**
     * Kind of a log line. AddStrToLog turns each kind into a one-letter colour tag that
     * LogStringAdaptor reads back: SEND becomes P, RECEIVE G, INFO B, ERROR R and INFO_BOLD I.
     * SEND adds a '>' direction marker and RECEIVE adds '<'.
     */
    public enum TYPE_LOG {
        SEND,
        RECEIVE,
        INFO,
        ERROR,
        INFO_BOLD,
    }

    /**
     * Address and name of a device connected at some point. Entries live in LastDevices, are
     * written by savePreferences under the keys last_addrN and last_nameN, and are read back by
     * loadPreferences through addLastDevice.
     */
    static class LastDevice {
        String addr;
        String name;

        LastDevice(String addr, String name) {
            this.addr = addr;
            this.name = name;
        }
    }

    /**
     * These values 0, 1 and 2 match the show, update-message and dismiss cases that
     * showHidProgress switches on with literal numbers.
     */
    private final static int CMD_SHOW       = 0;
    private final static int CMD_UPDATE     = 1;
    private final static int CMD_DISMISS    = 2;

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them. The
     * sensor-mode codes also double as the mode number given to BLEDevice.StartMode, so
     * TEMPERATURE is 4 in both places.
     */
    public static final int REQUEST_PREF = 1;
    public static final int REQUEST_SELECT_DEVICE = 2;
    public static final int REQUEST_ENABLE_BT = 3;
    public final static int REQUEST_TEMPERATURE = 4;
    public final static int REQUEST_COLOR = 5;
    public final static int REQUEST_SOUND = 6;
    public final static int REQUEST_FIRMWARE_UPGRADE = 7;
    public final static int REQUEST_HISTORY = 8;
    public final static int REQUEST_ISL_UPLOAD_FILE = 9;
    public final static int REQUEST_SPLASH = 10;
    public final static int REQUEST_TILT = 11;
    public final static int REQUEST_TILT_PM = 12;
    public final static int REQUEST_RN24_SWITCH = 13;
    public final static int REQUEST_SETUP_S4 = 14;
    public final static int REQUEST_BT_SETTINGS = 15;
    public final static int REQUEST_RN24_COMMAND_MACRO = 17;

    /**
     * Handed to IntentIntegrator.setRequestCode, so the QR scan result returns to onActivityResult
     * under this code rather than the integrator's default.
     */
    public final static int REQUEST_BARCODE_SCAN_CONNECT = 0xC0DE;
    public static final String TAG = MainActivity_BLE.class.getSimpleName();
    /**
     * Shared logger taken from LoggerSinglton in onCreate. Nearly every method writes to it, so it
     * must be set before any other step of onCreate runs.
     */
    public static Logger gLogger;       // get from singleton
    public static String sAppInfo = "";
    static String m_strDeviceID = "";
    /**
     * Static handle to the live activity, set in onCreate. Timer callbacks and the HID click
     * handler use it as the Context for Toasts.
     */
    public static MainActivity_BLE gMainctivity = null;

    protected ApplicationYACK app;

    // UI
    int iCurrentGPIO = 0;

    /**
     * BLEDevice objects looked up by address string or by index. ConnectDisconnect adds one only
     * when the library accepts a connect request. releaseResource and "delete all" deinit and
     * clear them.
     */
    BLEDeviceList DeviceList;
    /**
     * Device that menu actions act on. setCheckedDevice picks it from the connected rows; it is
     * null when no row is connected.
     */
    BLEDevice curDevice;
    AlertDialog.Builder dialogHidMode;

    EditText etSendData;

    Button ButtonSelectDeviceBLE;
    Button ButtonSendBLE;
    Button ButtonClear;
    Button ButtonHistory;

    SwitchCompat toggleButtonHex;

    Button button_bb3_boot_keyboard;
    Button button_bb3_boot_serial;
    Button button_bb3_boot_read_state;

    /**
     * Device waiting for configuration after bonding. runnableStartCofig configures it once and
     * then resets the field to null, so a late second run does nothing.
     */
    BLEDevice leDevConf;
    Handler handlerStartCofig;
    Runnable runnableStartCofig;

    LinearLayout GPIO_Panel;

    LinearLayout bb3_botloader_panel;

    TextView tvHidMode;
    TextView tvSelConnDev;
    Drawable BackgroundSelConnDev;

    /**
     * One connection-progress dialog, shared by connect, disconnect, bonding and configuration.
     * Its cancel listener clears bManualStart, which stops further automatic reconnects.
     */
    static ProgressDialog ProgressConnBT;

    boolean bMultiWindowMode = false;

    /**
     * Rows shown in the device list. The list is looked up both by index and by address, and its
     * order is the display order.
     */
    SearchableList<DeviceItem> devices = new SearchableList<>();
    /**
     * Snapshot of the connected rows, rebuilt by updateListConnected after each connection status
     * change. Only the menu checks checkDeviceM6A and checkDeviceBB3 read it.
     */
    SearchableList<DeviceItem> connected_devices = new SearchableList<>();
    /**
     * History of connected devices, in the order each address was first added. savePreferences
     * keeps only the newest Constants.CountDeviceList entries.
     */
    ArrayList<LastDevice> LastDevices;

    AlertDialog.Builder alertDlgSF = null;
    AlertDialog.Builder alertDlg = null;

    Boolean logging_on = true;

    ListView listDeviceBLE;
    ListView ListLoger;

    static Ringtone ringtone = null;
    String Sringtone;

    long logging_size = 0;

    /**
     * Maximum BLE block size. loadPreferences clamps it to the range 5 to Constants.MAX_BLOCK_BLE,
     * and it reaches each BLEDevice as iPatam[0].
     */
    int max_block_ble = Constants.MAX_BLOCK_BLE;
    int delay_write_data = 0;

    // preferences
    boolean bKeep_Screen_On;

    boolean session_key_password_enable;
    boolean bAutoReconnectProcess;
    boolean timestamp_for_commands;
    String session_key_password_value;

    boolean hex_format_show_data;
    boolean raw_data_format;

    boolean bManualStart;
    boolean bNotific;
    boolean bVibrate;
    boolean bPairing;
    boolean post_chas_data;
    String str_command_suffix;

    /**
     * HID response watchdog started by startTimerHidResponse. It is cancelled as soon as the
     * engine reports back.
     */
    Timer hidResponseTimer;
    TimerTask task_timer_hidResponse;

    /**
     * Timer behind a "wait N" line in a multi-line send. While task_timer_Silence is non-null,
     * CheckWait sends nothing.
     */
    Timer SilenceTimer;
    TimerTask task_timer_Silence;

    Calendar Cal;
    AsyncTask task;

    MediaPlayer mMediaPlayer = null;

    String last_address = "";

    ProgressDialog mProgressDlg;
    DeviceAdapter deviceAdapter;
    private LogStringAdaptor adaptor = null;
    private ArrayList<String> logarray = null;

    /**
     * When true, AddStrToLog scrolls the log list to its end after every displayed line.
     */
    boolean bAuto_Scroll = true;
    CheckPermissions mCheckPermissions;
    LIBHandlerAPI mBLEHandler;
    LIBHandlerAPItruconnect mBLEHandler_tru;
    LIBHandlerAPIscanner mBLEHandler_scan;
    String encrypt_key_value;
    /**
     * True while at least one row is STATE_CONNECTED. ProcConnect sets it and ProcDisconnect
     * recomputes it over all rows. It drives menu visibility.
     */
    private boolean mConnected = false;
    /**
     * Whether the most recently configured device exposed a usable service, as reported by
     * BLEDevice.getGattCharacteristics. It is the enabled state of the Send button.
     */
    boolean bservice_has = false;
    /**
     * Set when a connect had to wait for the user to turn Bluetooth on. The REQUEST_ENABLE_BT
     * result then performs the connect to last_address.
     */
    boolean m_bWaitingForBluetooth;
    String m_strAddress;
    String m_strName;

    private BluetoothAdapter m_BtAdapter = null;

    boolean bAdvanced;

    String strSendDataText = "get al";

    String et_message;
    String[] Texts;

    HidModeEngine hidModeEngine;
    HidModeEngine.HidModeInterface hidModeInterface;

    boolean chBox_fw_check;
    boolean non_printing_chars;

    boolean bGPIO3;
    boolean bGPIO4;
    boolean chBox_getbatt;
    TextView tvGPIO3;
    TextView tvGPIO4;
    SwitchCompat SwitchGPIO3;
    SwitchCompat SwitchGPIO4;

    AlertDialog.Builder dialogStrToHex;
    boolean checkBoxCR;
    boolean checkBox_batt_service;
    int inter_character_delay;

    /**
     * Command lines still queued after the first line of a send. CheckWait drains it one line at a
     * time; every connection status change clears it.
     */
    ArrayList<String> listTexts = new ArrayList<>();
    SQLiteHelper sqlHelperHistory = null;
    boolean toggle_Hex = false;
    boolean encrypt_aes = false;
    boolean bReconnect = false;
    boolean bSedStreemText = false;
    /**
     * Taps on the home icon counted during a 2 s window by AsyncTaskAdv. Four or more taps toggle
     * advanced mode.
     */
    int iAdvancedClick = 0;
    int period_send_data = 0;
    int period_check_batt = 5;
    boolean install_shortcut = true;
    int wahoo_color = 255;
    /**
     * Settings packed for BLEDevice.SetParam, in a fixed slot order set in loadPreferences. A new
     * ordering must change both sides together.
     */
    int[] iPatam = new int[4];
    boolean[] bParam = new boolean[8];
    String[] sParam = new String[1];
    TimerTask taskReconect = null;
    Timer timerReconnect = null;
    /**
     * Automatic reconnect attempts for the current connection. It is reset by every manual connect
     * and capped in ConnectDisconnect and TryToReconnectAfterFail.
     */
    int CountAttemptConnection = 0;
    /**
     * Makes releaseResource run once, although both onDestroy and the quit dialog call it.
     */
    boolean bReleaseResource = false;
    boolean bBLEHandlerInit = false;
    boolean bShow_gpio = false;
    boolean bShow_bb3_bootloader = false;
    int cnt_failed_get_ble_name = 0;
    private AlertDialog.Builder dlgDeviceInfo = null;
    /**
     * While the save-factory prompt is showing, AddStrToLog collects a "get al" parameter dump.
     * bSentSaveFactoryPrompt records that the save command went out, so the next "Success" line
     * produces the confirmation toast.
     */
    boolean bPresentSaveFactoryPrompt = false;
    boolean bSentSaveFactoryPrompt = false;
    /**
     * Firmware-info state. -1 means idle. readFW sets 0, or 1 when it first switched the device to
     * mode 1, and the delayed "get sy v" adds one more. A value above 0 makes AddStrToLog collect
     * lines. A value above 1 switches the device back to mode 0 once the info is shown.
     */
    int iShowFWAutomat = -1;
    String sFWData = "";
    String sGetAllData = "";
    /**
     * When set, onDataRead calls CheckWait after every read, so queued lines continue as replies
     * arrive.
     */
    boolean isThereWaitCommand = false;
    boolean bBleFilter = true;
    boolean bIndivisible_suffix = false;
    boolean m_bActive = false;
    boolean bScanRecord = false;
    /**
     * Address a QR scan is searching for. It is empty when no such scan runs; onScanFinished uses
     * a non-empty value to report that the device was not found.
     */
    String sAutoScanningAddress = "";
    TextView tvCurrentHidMode = null;
    /**
     * HID mode last reported by the device. It is passed back to writeHidMode as the old mode.
     */
    int iReadHidMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Exception handling
        Thread.setDefaultUncaughtExceptionHandler(
                new GlobalExceptionHandler(this));

        gMainctivity = this;
        app = (ApplicationYACK)this.getApplication();

        gLogger = LoggerSinglton.getInstance();

        // Logging settings must be loaded first, because StartLogging reads logging_on and
        // logging_size.
        loadLoggingSettings();  // get logging parameters
        StartLogging();

        openHistoryDatabase();


        m_strDeviceID = DeviceID.detectDeviceID(this);

        // DeviceList and LastDevices must exist before loadPreferences. loadPreferences loops over
        // DeviceList to push parameters, and addLastDevice throws AssertionError when LastDevices
        // is null.
        DeviceList = new BLEDeviceList();

        LastDevices = new ArrayList<>();

        logarray = new ArrayList<>();
        adaptor = new LogStringAdaptor(this, R.id.txtLogString, logarray);

        ProgressConnBT = new ProgressDialog(this);
        ProgressConnBT.setCanceledOnTouchOutside(false);
        // Cancelling the progress dialog clears bManualStart. TryToReconnectAfterFail then
        // schedules no more retries for the lost connection.
        ProgressConnBT.setOnCancelListener(dialog -> bManualStart = false);

        addToolbar();

        // Needs `app`, set above, because it copies the keep-screen-on flag into the application
        // object.
        loadPreferences();
        // From Android 13 on, the flag marks the mode broadcasts as app-internal. Older versions
        // use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(BLEBroadcastReceiver, MainActivity_BLE.makeMainIntentFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(BLEBroadcastReceiver, MainActivity_BLE.makeMainIntentFilter());
        }

        // Seeds the list with remembered devices in state STATE_NONE, so they can be tapped to
        // connect before any scan.
        for (int i = 0; i < LastDevices.size(); i++) {
            devices.add(new DeviceItem(LastDevices.get(i).addr, LastDevices.get(i).name, DeviceItem.STATE_NONE, false/*force_service*/));
        }

        deviceAdapter = new DeviceAdapter(this, devices, this);

        // The same library singleton, seen through its general, truconnect and scanner interfaces.
        mBLEHandler = BLEHandlerSingleton.getInstance();
        mBLEHandler_tru = BLEHandlerSingleton.getInstance();
        mBLEHandler_scan = BLEHandlerSingleton.getInstance();
        if (mBLEHandler != null) {
            mBLEHandler.setLogger(gLogger);
            mBLEHandler.SetCallbacks(this);

            // A non-zero init result is shown with its library error text, and bBLEHandlerInit
            // stays false.
            int iInitRes = mBLEHandler.init(this);
            gLogger.putt("BLE.init = %d\n", iInitRes);
            if (iInitRes != 0) {
                String sError = String.format(
                        "blelib error: %s",
                        BleLibError.getErrorString(iInitRes));
                showAlert("BLE initialization", sError);
            } else {
                bBLEHandlerInit = true;
            }
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // A null adapter only produces a toast. enableBluetooth later treats a null adapter as
        // ready.
        m_BtAdapter = bluetoothManager.getAdapter();
        // Report when the device has no Bluetooth adapter
        if (m_BtAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
        }

        // Second receiver, for bonding progress only. BOND_BONDED is what starts configuration of
        // a device that was bonding during onCharacteristics.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBTReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBTReceiver, intentFilter);
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
        }


        leDevConf = null;
        handlerStartCofig = new Handler();
        // Runs 600 ms after BOND_BONDED. It configures leDevConf once and then drops the
        // reference.
        runnableStartCofig = () -> {
            gLogger.putt("BOND_BONDED. ConfigBLEdevice.postDelayed.run()\n");
            if (leDevConf != null) {
                leDevConf.ConfigBLEdevice();
                leDevConf = null;
            } else {
                gLogger.putt("BOND_BONDED. ConfigBLEdevice.postDelayed.run()  leDevConf = null;\n");
            }
        };

        // Same screen-on handling as SetSetting, applied here for the first layout.
        if (bKeep_Screen_On) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Must follow loadPreferences, because the layout is filled from toggle_Hex,
        // strSendDataText, bShow_gpio, last_address and m_strName.
        uiConfig();

        hidModeEngine = null;
        showHIDModeLabel(false);

        View v = findViewById(R.id.listDevices);

        mCheckPermissions = new CheckPermissions(this, v, this);

        // With every permission already granted, initApp runs now. Otherwise CheckPermissions
        // later calls endCheckPermissions, which calls initApp.
        if (mCheckPermissions.checkListOfPermissions()) {
            initApp();
        }
    }

    /**
     * Inflates the narrow layout in multi-window mode and the normal one otherwise, then rebinds
     * every view and listener. onConfigurationChanged calls it again, so nothing here may assume
     * it runs only once.
     */
    void uiConfig() {
        bMultiWindowMode = isInMultiWindowMode(this);
        gLogger.putt("uiConfig. MultiWindowMode: %B\n", bMultiWindowMode);

        if (bMultiWindowMode) {
            setContentView(R.layout.activity_main_ble_portrait);
        }else {
            setContentView(R.layout.activity_main_ble);
        }

        // The bootloader panel is absent from some layouts; bb3BootUiInit checks for null before
        // touching it.
        bb3BootUiInit();

        toggleButtonHex = findViewById(R.id.toggleButtonHex);
        ButtonSelectDeviceBLE = findViewById(R.id.button_select_device);
        ButtonSendBLE = findViewById(R.id.button_send);
        ButtonClear = findViewById(R.id.button_clear);
        ButtonHistory = findViewById(R.id.button_history);
        tvHidMode = findViewById(R.id.tvHidMode);

        ButtonSelectDeviceBLE.setOnClickListener(this);
        ButtonSendBLE.setOnClickListener(this);
        ButtonClear.setOnClickListener(this);
        ButtonHistory.setOnClickListener(this);

        etSendData = findViewById(R.id.etSendData);
        etSendData.setOnClickListener(this);
        toggleButtonHex.findViewById(R.id.toggleButtonHex);
        toggleButtonHex.setChecked(toggle_Hex);

        tvSelConnDev = findViewById(R.id.tvConnectDev);

        GPIO_Panel = findViewById(R.id.gpio_panel);
        SwitchGPIO3 = findViewById(R.id.switch1);
        SwitchGPIO4 = findViewById(R.id.switch2);
        // The switches are reset before their listener is attached, so this reset sends no GPIO
        // command.
        SwitchGPIO3.setChecked(false);
        SwitchGPIO4.setChecked(false);
        SwitchGPIO3.setOnCheckedChangeListener(this);
        SwitchGPIO4.setOnCheckedChangeListener(this);

        tvGPIO3 = findViewById(R.id.tvGPIO3);
        tvGPIO4 = findViewById(R.id.tvGPIO4);
        tvGPIO3.setTextColor(Color.BLACK);
        tvGPIO4.setTextColor(Color.BLACK);
        tvGPIO3.setOnClickListener(this);
        tvGPIO4.setOnClickListener(this);

        // The GPIO panel follows the show_gpio preference. REQUEST_PREF updates it again after the
        // settings screen closes.
        if (bShow_gpio)
            GPIO_Panel.setVisibility(View.VISIBLE);
        else
            GPIO_Panel.setVisibility(View.GONE);

        ListLoger = findViewById(R.id.listLog);
        ListLoger.setAdapter(adaptor);

        listDeviceBLE = findViewById(R.id.listDevices);
        listDeviceBLE.setOnItemClickListener(this);  // set listener for click by Item
        listDeviceBLE.setAdapter(deviceAdapter);

        if (tvHidMode != null) {
            // Tapping the HID label abandons the running HID-mode session by dropping the engine.
            tvHidMode.setOnClickListener(v -> {
                hidModeEngine = null;
                showHIDModeLabel(false);
                gLogger.putt("hidModeEngine = null\n");
            });
        }


        // A long press opens the floating action mode with the convert item. A second press while
        // it is open is refused until onDestroyActionMode clears actionMode.
        etSendData.setOnLongClickListener(view -> {
            if (actionMode != null) {
                return false;
            }

            // Start the CAB using the ActionMode.Callback defined below
            actionMode = etSendData.startActionMode(actionModeCallback, ActionMode.TYPE_FLOATING);
            view.setSelected(true);
            return true;
        });

        etSendData.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The original background is kept so that a later connect can restore it after
        // onCharacteristics turned the label green.
        BackgroundSelConnDev = tvSelConnDev.getBackground();

        etSendData.setText(strSendDataText);

        // The label shows the stored name, or the address when no name is known.
        if (last_address.length() > 0)
            tvSelConnDev.setText(String.format("BLE device: %s (%s)", m_strName == null ? last_address : m_strName, last_address));

        // Send stays disabled until a configured device reports a usable service.
        setEnabledComponents(bservice_has);
    }
    /**
     * `type` indexes both sBB3BootCmd (the log text) and the bootloader command sent: 0 serial
     * mode, 1 keyboard mode, 2 read state. Nothing happens when no connected device has the
     * bootloader characteristic pair.
     */
    void onClickLoader(View v,int type){
        BLEDevice device = bb3BootloaderCheck();
        if(device != null) {
            AddStrToLog(device.getAddress(), TYPE_LOG.SEND,sBB3BootCmd[type],true);
            device.sendBootloaderCommand(type);
        }

    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.send_cmd_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        // The only action converts the current send text. It opens the converter in hex or ASCII
        // mode depending on the hex switch, and finishing the mode closes the floating bar.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.action_convert) {
                String sText = MainActivity_BLE.this.etSendData.getText().toString();
                boolean bHex = toggleButtonHex.isChecked();
                showDialogStringToHexCommandConvert(sText, bHex);
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
        }
    };

    AlertDialog copyRowDialog = null;
    ActionMode actionMode;

    /**
     * Each button passes its fixed command index to onClickLoader.
     */
    View.OnClickListener bb3SerialClickListener = v -> onClickLoader(v, 0);
    View.OnClickListener bb3KeyboardClickListener = v -> onClickLoader(v, 1);
    View.OnClickListener bb3ReadStateClickListener = v -> onClickLoader(v, 2);
    // Arrays of Bootloader commands
    public final String[] sBB3BootCmd = {"Set serial emulation mode",
            "Set keyboard emulation mode",
            "Read BB3 Boot Mode",
    };

    /**
     * Receives the mode-activity broadcasts listed in makeMainIntentFilter. It passes each one to
     * the first checked connected device. Broadcasts are dropped when no row is checked; the menu
     * actions check a row before starting a mode screen.
     */
    private final BroadcastReceiver BLEBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            BLEDevice mcurDevice = MainActivity_BLE.this.getFirstCheckedDevice();
            if (mcurDevice != null)
                mcurDevice.ProcModeData(intent);
        }
    };

    String strLastCommand = "";

    /**
     * Tracks bonding progress for any device. It drives the shared progress dialog and bPairing,
     * and on success it schedules configuration of the bonded device.
     */
    private BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (s.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                gLogger.putt("ACTION_BOND_STATE_CHANGED. bActive: %B\n", m_bActive);

                // A missing extra yields -1, which falls to the default branch and is logged as
                // UNDEFINED.
                int iState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String sAddress = "";
                if (dev != null) {
                    sAddress = dev.getAddress();
                }

                String strBondState = "UNDEFINED";
                switch (iState) {
                    // Bonding ended without a bond; the pairing flag clears and the progress
                    // dialog closes.
                    case BluetoothDevice.BOND_NONE:
                        strBondState  = "BOND_NONE";
                        bPairing = false;
                        // Bonding breakdown has ended
                        if (ProgressConnBT != null) {
                            if (ProgressConnBT.isShowing())
                                ProgressConnBT.dismiss();
                        }
                        break;
                    // Only while the activity is in the foreground (m_bActive is set in onResume
                    // and cleared in onPause), the dialog is restarted with a pairing message and
                    // the system pairing screen is launched. CheckBTPermission returns true, so
                    // only a null device skips that launch.
                    case BluetoothDevice.BOND_BONDING:
                        strBondState  = "BOND_BONDING";
                        bPairing = true;
                        // Bonding is initiated
                        if (m_bActive) {
                            if (ProgressConnBT != null) {
                                if (ProgressConnBT.isShowing())
                                    ProgressConnBT.dismiss();
                                ProgressConnBT.setTitle("Bound state");
                                ProgressConnBT.setMessage(String.format("Pairing %s ...", sAddress));
                                ProgressConnBT.show();
                            }

                            if (dev != null && CheckBTPermission()) {
                                try {
                                    startBluetoothPairing(dev);
                                } catch (Exception ex) {
                                    gLogger.putt("setPairingConfirmation. Exception: %s\n", ex.getMessage());
                                }
                            }
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:        // Bonding was done successfully
                        strBondState  = "BOND_BONDED";
                        bPairing = false;

                        // Any pending configuration run is removed before posting a new one, so
                        // repeated BOND_BONDED events for a device lead to one ConfigBLEdevice
                        // call 600 ms after the last event. Devices already configured are left
                        // alone.
                        leDevConf = DeviceList.get(sAddress);
                        if(leDevConf != null) {
                            AddStrToLog(sAddress, TYPE_LOG.INFO_BOLD, "Cofiguration(after pairing)", true);
                            if (!leDevConf.isConfigured()) {
                                gLogger.putt("BOND_BONDED. Need to start ConfigBLEdevice\n");
                                if (handlerStartCofig != null) {
                                    gLogger.putt("BOND_BONDED. removeCallbacks(runnableStartCofig)\n");
                                    handlerStartCofig.removeCallbacks(runnableStartCofig);
                                }

                                handlerStartCofig.postDelayed(runnableStartCofig, 600);
                            }
                        }

                        if (ProgressConnBT != null) {
                            if (ProgressConnBT.isShowing())
                                ProgressConnBT.dismiss();
                        }
                        break;
                    default:
                        break;
                }
                // Every bond event is logged with its address and state name, including those the
                // switch ignores.
                AddStrToLog(sAddress, TYPE_LOG.INFO_BOLD, String.format("BOUND_STATE_CHANGED[%s]: State: %s", sAddress, strBondState), true);
            } else if (s.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                AddStrToLog(device.getAddress(), TYPE_LOG.INFO_BOLD, "ACTION_PAIRING_REQUEST", true);
            }
        }
    };

	/**
	 * The panel exists only in some layouts, so the buttons are looked up and wired only when it
	 * is present. Visibility is then set by updateBB3botloaderUI.
	 */
	private void bb3BootUiInit(){
		bb3_botloader_panel = (LinearLayout) findViewById(R.id.bb3_botloader_panel);
		if (bb3_botloader_panel != null) {

			button_bb3_boot_serial = (Button) findViewById(R.id.button_bb3_boot_serial);
			button_bb3_boot_serial.setOnClickListener(bb3SerialClickListener);

			button_bb3_boot_keyboard = (Button) findViewById(R.id.button_bb3_boot_keyboard);
			button_bb3_boot_keyboard.setOnClickListener(bb3KeyboardClickListener);

			button_bb3_boot_read_state = (Button) findViewById(R.id.button_bb3_boot_read_state);
			button_bb3_boot_read_state.setOnClickListener(bb3ReadStateClickListener);

			updateBB3botloaderUI();
		}
	}

	/**
	 * Shows the splash screen. Its REQUEST_SPLASH result applies settings and may install the
	 * launcher shortcut.
	 */
	private void initApp() {
		Intent intent = new Intent(this, SplashActivity.class);
		startActivityForResult(intent,REQUEST_SPLASH);
	}

	void addToolbar() {
		ActionBar bar_mode = getSupportActionBar();
		if(bar_mode != null){
			bar_mode.setDisplayHomeAsUpEnabled(true);
			bar_mode.setHomeAsUpIndicator(R.drawable.ic_launcher);
		}
	}

	/**
	 * Searches by address. A known entry keeps its place, and its name changes only when the new
	 * name is non-empty and different; an unknown address is appended. Example: [A, B] after
	 * connecting A again stays [A, B], and after connecting C becomes [A, B, C].
	 */
	void addLastDevice(String addr, String name){
		LastDevice device = null;
		int i = 0;
		if(LastDevices != null){
			for(; i < LastDevices.size(); i++){
				LastDevice device_loc = LastDevices.get(i);
				if(addr.equals(device_loc.addr)){
					device = device_loc;
					if(name != null && name.length() > 0 && !device.name.equals(name)){
						device.name = name;
						LastDevices.set(i, device);
					}
					break;
				}
			}
		}

		// LastDevices must have been created first; onCreate does this before loadPreferences
		// makes the first call.
		if(device == null){
			if (LastDevices == null) {
				throw new AssertionError();
			}
			LastDevices.add(new LastDevice(addr,name));
		}
	}

	/**
	 * Linear search by exact address string; returns null when the address is not in the history.
	 */
	LastDevice getLastDevice(String addr){
		if(LastDevices != null){
			for(int i=0; i < LastDevices.size(); i++){
				LastDevice device = LastDevices.get(i);
				if(addr.equals(device.addr)){
					return device;
				}
			}
		}

		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected  void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only records the flag. The matching layout is chosen the next time uiConfig runs.
	 */
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		bMultiWindowMode = isInMultiWindowMode;
		MainActivity_BLE.gLogger.putt("Main:onMultiWindowModeChanged.%B, Orientation: %d\n"
				,isInMultiWindowMode,getResources().getConfiguration().orientation);
	}

	// для обработки Orientation вручную, не пересоздавая активити
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Only logs the new orientation; the rebuild below is the same for both.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			MainActivity_BLE.gLogger.putt("Main: Configuration.ORIENTATION_LANDSCAPE\n");
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			MainActivity_BLE.gLogger.putt("Main: Configuration.ORIENTATION_PORTRAIT\n");
		}

		MainActivity_BLE.gLogger.putt("Main:onConfigurationChanged. MultiWindowMode: %B, Orientation: %d\n"
				,bMultiWindowMode,newConfig.orientation);
		// The layout is rebuilt by uiConfig, which resets the send text and both GPIO switches.
		// They are captured first and restored afterwards. Restoring a checked switch goes through
		// onCheckedChanged with the listener already attached, so it sends the matching gdi
		// command again when a device is connected.
		String strSendText = etSendData.getText().toString();
		boolean bGPIO3 = SwitchGPIO3.isChecked();
		boolean bGPIO4 = SwitchGPIO4.isChecked();

		invalidateOptionsMenu();
		uiConfig();

		SwitchGPIO3.setChecked(bGPIO3);
		SwitchGPIO4.setChecked(bGPIO4);
		etSendData.setText(strSendText);

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Hides the entries that are never offered here and ties the device actions to the connection
	 * state. The advanced ones also need advanced mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MainActivity_BLE.gLogger.putt("Main: onCreateOptionsMenu Connected=%B bservice_has=%B\n",mConnected,bservice_has);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_ble, menu);
		menu.findItem(R.id.btconnect).setVisible(false);
		menu.findItem(R.id.menu_connect).setVisible(false);
		menu.findItem(R.id.menu_disconnect).setVisible(false);

		menu.findItem(R.id.menu_test1).setVisible(false);
		menu.findItem(R.id.menu_test2).setVisible(false);

		menu.findItem(R.id.action_firmwareupgrade).setVisible(false);
		menu.findItem(R.id.action_setup_rn42_idchamp_rs).setVisible(mConnected && bAdvanced );
		menu.findItem(R.id.action_setup_s4).setVisible(mConnected && bAdvanced);
		menu.findItem(R.id.action_command_macro).setVisible(bAdvanced);
		menu.findItem(R.id.action_read_battery).setVisible(mConnected);
		menu.findItem(R.id.action_hid_mode).setVisible(mConnected);
		menu.findItem(R.id.action_read_disto).setVisible(mConnected);
		menu.findItem(R.id.action_save_factory).setVisible(mConnected && bAdvanced);
		menu.findItem(R.id.action_set_m6a_baudrate).setVisible(mConnected);

		// The baud-rate entry is set once above for any connection and then set again here. This
		// later call decides: it needs a connected device whose name ScannerTypeDetector
		// recognises as M6A.
		boolean bM6a = checkDeviceM6A();
		menu.findItem(R.id.action_set_m6a_baudrate).setVisible(mConnected && bM6a);

		boolean bBB3 = checkDeviceBB3();
		menu.findItem(R.id.action_pairing_mode).setVisible(mConnected && bBB3);

		return true;
	}

	/**
	 * Runs each time the menu is about to show, for example after invalidateOptionsMenu from
	 * updateConnectionState. It re-applies the same visibility rules with the current flags.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		gLogger.putt("Main: onPrepareOptionsMenu mConnected=%B bservice_has=%B\n",mConnected,bservice_has);

		menu.findItem(R.id.action_setup_rn42_idchamp_rs).setVisible(mConnected && bAdvanced);
		menu.findItem(R.id.action_setup_s4).setVisible(mConnected && bAdvanced);
		menu.findItem(R.id.action_command_macro).setVisible(bAdvanced);
		menu.findItem(R.id.action_read_battery).setVisible(mConnected);
		menu.findItem(R.id.action_read_disto).setVisible(mConnected);
		menu.findItem(R.id.action_hid_mode).setVisible(mConnected);
		menu.findItem(R.id.action_save_factory).setVisible(mConnected && bAdvanced);

		boolean bM6a = checkDeviceM6A();
		menu.findItem(R.id.action_set_m6a_baudrate).setVisible(mConnected && bM6a);

		boolean bBB3 = checkDeviceBB3();
		menu.findItem(R.id.action_pairing_mode).setVisible(mConnected && bBB3);

		menu.findItem(R.id.menu_connect).setVisible(false);
		menu.findItem(R.id.menu_disconnect).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		gLogger.putt("Main: onOptionsItemSelected\n");

		// Anything not routed straight to ItemSelected goes through setCheckedDevice. With several
		// devices connected, that shows a chooser and runs the action only after the user picks
		// one.
		int id = item.getItemId();

		// On API 26+ the general actions are handled here, any other item selects a device
		if ((id == android.R.id.home || id == R.id.menu_connect || id == R.id.menu_disconnect || id == R.id.action_exit
		|| id == R.id.action_settings || id == R.id.action_about || id == R.id.action_str_hex
		|| id == R.id.action_bluetooth_settings || id == R.id.action_delete_all) && (Build.VERSION.SDK_INT >= 26))
		{
			return ItemSelected(item);
		}

		return setCheckedDevice(item);
	}

	/**
	 * Dispatches one menu action. Most sensor actions check the row of curDevice, call StartMode
	 * with the number equal to their request code, and start a screen. Its onActivityResult case
	 * calls StopMode on the first checked device and clears all checks. Most branches fall through
	 * to the superclass result.
	 */
	boolean ItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Each tap on the home icon counts toward the four taps that toggle advanced mode.
		if (id == android.R.id.home) {
			MainActivity_BLE.gLogger.putt("Main. Selected home\n");
			StartTimerAdv();
		}else if (id == R.id.btconnect)
		{
			// Toggles the connection to last_address depending on mConnected.
			if(mConnected)
			{
				gLogger.putt("Main: menu_disconnect\n");
				bservice_has = false;
				setEnabledComponents(bservice_has);
				ConnectDisconnect(0, last_address, m_strName);
			}else
			{
				gLogger.putt("Main: menu_connect\n");
				tvSelConnDev.setBackgroundDrawable(BackgroundSelConnDev);
				bservice_has = false;
				// When Bluetooth is off, enableBluetooth starts the enable request and returns
				// false. The connect then happens in the REQUEST_ENABLE_BT result because
				// m_bWaitingForBluetooth is set.
				if (enableBluetooth()) {
					if (last_address.length() == 0) {
						Toast.makeText(getApplicationContext(), "Last device address is empty\nUse 'Select device' to connect to device", Toast.LENGTH_LONG).show();
					} else {
						setEnabledComponents(bservice_has);
						CountAttemptConnection = 0;
						bManualStart = true;
						ConnectDisconnect(1, last_address, m_strName);
					}
				} else
					m_bWaitingForBluetooth = true;
			}
		}else if (id == R.id.menu_connect) {
			gLogger.putt("Main: menu_connect\n");
			tvSelConnDev.setBackgroundDrawable(BackgroundSelConnDev);

			bservice_has = false;
			if (enableBluetooth()) {
				if (last_address.length() == 0) {
					Toast.makeText(getApplicationContext(), "Last device address is empty\nUse 'Select device' to connect to device", Toast.LENGTH_LONG).show();
				} else {
					setEnabledComponents(bservice_has);
					CountAttemptConnection = 0;
					bManualStart = true;
					ConnectDisconnect(1, last_address, m_strName);
				}
			} else
				m_bWaitingForBluetooth = true;

			return true;
		} else if (id == R.id.menu_disconnect) {
			gLogger.putt("Main: menu_disconnect\n");
			bservice_has = false;
			setEnabledComponents(bservice_has);
			ConnectDisconnect(0, last_address, m_strName);
			return true;
		} else if (id == R.id.action_exit) {
			gLogger.putt("Main: action_exit\n");
			OpenQuitDialog();
			return true;
		} else if (id == R.id.action_settings) {
			gLogger.putt("Main: open Settings\n");
			Intent settingsIntent = new Intent(this, MainPreferenceActivity.class);
			startActivityForResult(settingsIntent, REQUEST_PREF);
		} else if (id == R.id.action_about) {
			gLogger.putt("Main: open About\n");
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
		} else if (id == R.id.action_str_hex) {
			MainActivity_BLE.gLogger.putt("Main: showDialogStringToHexCommandConvert\n");
			showDialogStringToHexCommandConvert("", false);
		} else if (id == R.id.action_bluetooth_settings) {
			gLogger.putt("Main: open Bluetooth Settings\n");
			Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivityForResult(i, 0);
		} else if (id == R.id.action_temperature) {
			gLogger.putt("Main: open Temperature\n");

			gLogger.putt("set mode TEMPERATURE\n");
			if (curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(4);
				Intent Thermistor = new Intent(this, ThermistorActivity.class);
				startActivityForResult(Thermistor, REQUEST_TEMPERATURE);
			}
		} else if (id == R.id.action_fw_ota) {
			gLogger.putt("Main: Firmware OTA\n");

			// Checks the row of curDevice and starts the device's over-the-air update. No screen
			// or request code is involved.
			if(curDevice != null) {
				devices.get(curDevice.getAddress()).setChecked(true);
				curDevice.StartOTAupdate();
			}
		} else if (id == R.id.action_color) {
			gLogger.putt("Main: open Color\n");
			if(curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(5);
				Intent color = new Intent(this, ColorActivity.class);
				color.putExtra("color", wahoo_color);
				startActivityForResult(color, REQUEST_COLOR);
			}
		} else if (id == R.id.action_sound) {
			gLogger.putt("Main: open Sound\n");
			if(curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(6);
				Intent sound = new Intent(this, PianoActivity.class);
				startActivityForResult(sound, REQUEST_SOUND);
			}
		} else if (id == R.id.action_tilt) {
			gLogger.putt("Main: open Tilt\n");
			if(curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(11);
				startActivityForResult(new Intent(this, TiltActivity.class), REQUEST_TILT);
			}
		} else if (id == R.id.action_tilt_pm) {
			gLogger.putt("Main: open Tilt PM\n");
			if(curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(12);
				startActivityForResult(new Intent(this, TiltActivityPM.class), REQUEST_TILT_PM);
			}
		} else if (id == R.id.action_firmwareupgrade) {
			gLogger.putt("Main: open Firmware Upgrade\n");
			if(curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(7);
				Intent fwupgrade = new Intent(this, FirmwareUpgradeActivity.class);
				// The upgrade screen is told whether a connection exists, since it behaves
				// differently without one.
				fwupgrade.putExtra("connect", mConnected);
					startActivityForResult(fwupgrade, REQUEST_FIRMWARE_UPGRADE);
			}
		} else if (id == R.id.action_setup_rn42_idchamp_rs) {
			gLogger.putt("Main: Setup RN42 idChamp RS\n");
			if(curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(13);
				startActivityForResult(new Intent(this, RN42SwitchActivity.class), REQUEST_RN24_SWITCH);
			}
		} else if (id == R.id.action_hid_mode) {
			showHidDialog();
		} else if (id == R.id.menu_test3) {
			// Reads the bundled badge list. The send dialog opens only when at least one line was
			// read.
			List<String> list = readFile();
			if (!list.isEmpty())
				showSendListBadgeID(list);
		} else if (id == R.id.action_setup_s4) {
			gLogger.putt("Main: Setup S4\n");
			if(curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(14);
			}
		} else if (id == R.id.action_command_macro) {
			gLogger.putt("Main: showCommandMacroDialog\n");
			showCommandMacroDialog();
		} else if (id == R.id.action_read_settings_rs3) {
			gLogger.putt("Main: Read settings RS3\n");
			if(curDevice != null) {
				curDevice.ReadSettingsRS3();
			}
		} else if(id == R.id.action_read_battery){
			ReadBattery();
		} else if(id == R.id.action_read_disto){
			readFW();
		} else if (id == R.id.action_delete_all) {
			if(devices.size() ==0)
				return super.onOptionsItemSelected(item);

			AlertDialog.Builder dlgAskDeleteAll = new AlertDialog.Builder(this);
			dlgAskDeleteAll.setCancelable(true);
			dlgAskDeleteAll.setTitle("Clearing the device list");
			dlgAskDeleteAll.setMessage("Do you want to forget all previously connected devices?");

			dlgAskDeleteAll.setPositiveButton(android.R.string.ok,
					(dialog, which) -> {
				// Walks backwards so that removing index i leaves the indices still to visit
				// unchanged. Rows connected or connecting are disconnected first, and each row
				// also leaves the LastDevices history.
				int n = devices.size();
				for(int i = n-1; i >= 0; i--){
					DeviceItem di = devices.get(i);
					// status 3 - connected, 2 - connecting
					if(di.getStatus() == DeviceItem.STATE_CONNECTED || di.getStatus() == DeviceItem.STATE_CONNECTING) {
						ConnectDisconnect(0, di.getAddress(), di.getName());
					}
					devices.remove(i);
					LastDevice dev = getLastDevice(di.getAddress());
					if(dev != null) {
						LastDevices.remove(dev);
					}
				}
				deviceAdapter.notifyDataSetChanged();
				// Every BLEDevice is then deinitialised and the map emptied, so nothing from the
				// removed devices stays active.
				if(DeviceList != null) {
					for (int i = 0; i < DeviceList.size(); i++) {
						BLEDevice dev = DeviceList.get(i);
						dev.deinit();
					}
					DeviceList.clear();
				}
				deviceAdapter.notifyDataSetChanged();
			});
			dlgAskDeleteAll.setNegativeButton(android.R.string.no, (dialog, which) -> {
				;
			});

			dlgAskDeleteAll.show();
		} else if (id == R.id.action_get_tru_ble_name) {
			MainActivity_BLE.gLogger.putt("Main: Get Tru ble name\n");
			// Resets the failure counter that onTruBleName uses to limit retries.
			cnt_failed_get_ble_name = 0;
			if(curDevice != null) {
				curDevice.getTruBleName();
			}
		} else if (id == R.id.action_save_factory) {
			ShowSaveFactoryDialog();
		}else if (id == R.id.action_connect_via_qr) {
			gLogger.putt("DeviceManagerActivity.action_connect_via_qr\n");
			doConnectViaScanQR();
		}else if (id == R.id.title_set_nordic_name) {
			gLogger.putt("DeviceManagerActivity.title_set_nordic_name\n");
		}else if (id == R.id.action_set_m6a_baudrate) {
			gLogger.putt("DeviceManagerActivity.action_set_m6a_baudrate\n");
			if(curDevice != null) {
				curDevice.startM6aBaudrate();
			}
		}else if (id == R.id.action_disable_pairing_bb3) {
			gLogger.putt("DeviceManagerActivity.action_disable_pairing_bb3\n");
			if(curDevice != null) {
				AddStrToLog(curDevice.getAddress(), TYPE_LOG.SEND, "Disable pairing mode", true);
				curDevice.setPairingModeBB3(false);
			}
		}else if (id == R.id.action_enable_pairing_bb3) {
			gLogger.putt("DeviceManagerActivity.action_enable_pairing_bb3\n");
			if(curDevice != null) {
				AddStrToLog(curDevice.getAddress(), TYPE_LOG.SEND, "Enable pairing mode", true);
				curDevice.setPairingModeBB3(true);
			}
		}else if (id == R.id.action_pairing_mode) {
			gLogger.putt("DeviceManagerActivity.action_pairing_mode\n");
			if(curDevice != null) {
				curDevice.startPairingBB3();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the bundled raw resource line by line. The first line is added as read; later lines
	 * are added only when non-empty. Example: "A", "", "B" gives [A, B]. A read failure shows an
	 * alert and returns whatever was collected.
	 */
	private List<String> readFile() {
		InputStream in_s = null;
		BufferedReader reader = null;
		List<String> list = new LinkedList<>();
		try {
			Resources res = getResources();
			in_s = res.openRawResource(R.raw.hs_test_badgeid);

			reader = new BufferedReader(new InputStreamReader(in_s));
			String line = reader.readLine();
			list.add(line);
			while (line != null) {
				line = reader.readLine();
				if(line!= null && !line.isEmpty())
					list.add(line);
			}
		} catch (Exception e) {
			showAlert("Note", "Can't read file");
		} finally {
			// Closes both streams, even when reading failed part way through.
			try {
				in_s.close();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * The dialog chooses a slice of listData and a pause between sends. The start bar runs from 0
	 * to size, the count bar from 0 to size minus start, and the delay bar from 0 to 1000 ms. Send
	 * passes the bars on to onSendBadgeIDClick.
	 */
	private void showSendListBadgeID( List<String> listData ) {
		AlertDialog.Builder sendDialog
				= new AlertDialog.Builder(this);

		View v = LayoutInflater.from(this).inflate(R.layout.scan_start_and_count,null);
		SeekBar start = v.findViewById(R.id.seekBar);
		SeekBar count = v.findViewById(R.id.seekBar2);
		SeekBar sbDelay = v.findViewById(R.id.sbDelay);
		TextView tv1 = v.findViewById(R.id.tv1);
		TextView tv2 = v.findViewById(R.id.tv2);
		TextView tv3 = v.findViewById(R.id.tv3);
		sbDelay.setMin(0);
		sbDelay.setMax(1000);

		start.setMin(0);
		start.setMax(listData.size());

		start.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tv1.setText("Start: " + progress);
				// Keeps start plus count within the list. Example: with 10 items, moving start to
				// 7 limits count to 3, and a count of 5 drops to 0.
				count.setMax(listData.size() - progress);
				if( (listData.size() - progress) < count.getProgress())
					count.setProgress(0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		count.setMin(0);
		count.setMax(listData.size());
		count.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tv2.setText("Count: " + progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		sbDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tv3.setText("Delay: " + progress + " ms");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		sendDialog.setTitle("Found data count is: " + listData.size());
		sendDialog.setView(v);
		sendDialog.setPositiveButton("Send", new SendBadgeIDListener(this, count, listData, start, sbDelay));

		sendDialog.setNegativeButton("Cancel", null);
		sendDialog.show();

		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(() -> {
		});
	}

	/**
	 * Sends items from start (inclusive) to start plus count (exclusive). Example: start 2 and
	 * count 3 send items 2, 3 and 4. The task is kept in `task` so that the back button can cancel
	 * it. A count of 0 only shows a note.
	 */
	private void onSendBadgeIDClick(SeekBar count, List<String> listData, SeekBar start, SeekBar sbDelay, DialogInterface dialog, int which) {
		if(count.getProgress() > 0) {
			List<String> toSend = listData.subList(start.getProgress(), start.getProgress() + count.getProgress());
			task = new WriteBadgeIDTask(sbDelay.getProgress()).execute(toSend);
		}else{
			showAlert("Note","Count is 0");
		}
	}

	/**
	 * Static entry point so a listener class can reach the private handler through the activity
	 * instance it holds.
	 */
	static void forwardSendBadgeIDClick(MainActivity_BLE activity, SeekBar count, List<String> listData, SeekBar start, SeekBar sbDelay, DialogInterface dialog, int which) {
		activity.onSendBadgeIDClick(count, listData, start, sbDelay, dialog, which);
	}

	/**
	 * Both buttons act on curDevice and log the request first. Enable runs the BB3 pairing
	 * sequence, and disable writes pairing mode off.
	 */
	private void showDialogToSelectPairingMode() {
		gLogger.putt("Main. showDialogToSelectPairingMode\n");
		AlertDialog.Builder pairingModeDialog = new AlertDialog.Builder(this);
		pairingModeDialog.setTitle("Select pairing mode");
		pairingModeDialog.setPositiveButton("Enable pairing mode", (dialog, which) -> {
			AddStrToLog(curDevice.getAddress(), TYPE_LOG.SEND, "Enable pairing mode", true);
			curDevice.startPairingBB3();
		});
		pairingModeDialog.setNegativeButton("Disable pairing mode", (dialog, which) -> {
			AddStrToLog(curDevice.getAddress(),TYPE_LOG.SEND,"Disable pairing mode",true);
			curDevice.setPairingModeBB3(false);
		});
		pairingModeDialog.setNeutralButton("Cancel", (dialog, which) -> {});
		pairingModeDialog.show();
	}

    /**
     * Returns the BLEDevice of the first row, in list order, that is both connected and checked.
     * It returns null when there is no such row.
     */
    BLEDevice getFirstCheckedDevice() {
	    gLogger.putt("Main: getFirstCheckedDevice\n");
    	BLEDevice bleDev = null;
	    for(int i=0; i<devices.size(); i++)
	    {
	        DeviceItem dev = devices.get(i);
	        // status 3: connected
	        if(dev.getStatus() != DeviceItem.STATE_CONNECTED ) continue;
	        if(dev.getChecked())
	        {
	        	bleDev = DeviceList.get(dev.getAddress());
	    	    gLogger.putt("Main: getFirstCheckedDevice: %s\n", bleDev.getAddress());
	            break;
	        }
	    }
		return bleDev;
    }

    /**
     * Unchecks every row and redraws the list. The result handlers call it after a mode screen
     * closes.
     */
    void ClearCheckedDevices() {
	    gLogger.putt("Main: ClearCheckedDevices\n");
    	for(int i=0; i<devices.size(); i++)
	    {
	        DeviceItem dev = devices.get(i);
	        if(dev.getChecked())
	        {
	        	dev.setChecked(false);
	    	    gLogger.putt("Main: ClearCheckedDevices: %s\n", dev.getAddress());
	        }
	    }
    	deviceAdapter.notifyDataSetChanged();
    }


    /**
     * Chooses curDevice from the connected rows, then runs `item` through ItemSelected when it is
     * non-null. No connected row sets null, and exactly one row is used directly. Several rows
     * open a chooser: the method returns true at once, and the choice, the check mark and the
     * action come later from the dialog.
     */
    boolean setCheckedDevice(MenuItem item) {

		int n = devices.size();
		if(n == 0)
		{
			curDevice = null;
			if(item != null)
				return ItemSelected(item);
			return false;
		}
		ArrayList<String> list_connected = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			DeviceItem dev = devices.get(i);
			if (dev.getStatus() == DeviceItem.STATE_CONNECTED)
				list_connected.add(dev.getAddress());
		}
		int nn = list_connected.size();
		if (nn == 0) {
			curDevice = null;
			if (item != null)
				return ItemSelected(item);
			return false;
		} else if (nn == 1) {
			curDevice = DeviceList.get(list_connected.get(0));
			if (item != null)
				return ItemSelected(item);
			return false;
		} else {
			// Filled by toArray below, so the click handler can map the chosen position back to an
			// address.
			String[] choises = new String[list_connected.size()];
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select a device");
			builder.setSingleChoiceItems(list_connected.toArray(choises), -1, (dialog, position) -> {
				String addr = choises[position];
				curDevice = DeviceList.get(addr);
				DeviceItem devitem = deviceAdapter.getItem(addr);
				if (devitem != null)
					devitem.setChecked(true);
				if (item != null)
					ItemSelected(item);
				dialog.dismiss();
			});
			builder.show();
			return true;
		}
	}




	/**
	 * Actions broadcast by the sensor and mode screens; BLEBroadcastReceiver hands them to the
	 * checked device.
	 */
	private static IntentFilter makeMainIntentFilter() { 
	    final IntentFilter intentFilter = new IntentFilter(); 
        intentFilter.addAction("com.garrobex.yack_ble.action.THERMISTOR");
        intentFilter.addAction("com.garrobex.yack_ble.action.TILT");
        intentFilter.addAction("com.garrobex.yack_ble.action.COLOR");       
        intentFilter.addAction("com.garrobex.yack_ble.action.SOUND");       
        intentFilter.addAction("com.garrobex.yack_ble.action.BLE_BCAST_FIRMWARE"); 
        intentFilter.addAction("com.garrobex.yack_ble.action.RN24_SWITCH1");
	 	return intentFilter; 
	} 

    /**
     * Only the first tap starts the 2 s AsyncTaskAdv. Later taps only raise the count, which the
     * task checks and resets when its 2 s end.
     */
    private void StartTimerAdv() {
        iAdvancedClick++;
        if( iAdvancedClick == 1 ) {
        	new AsyncTaskAdv().execute();
        }
    }
    
    /**
     * Reuses the shared dialog. When connecting, the message shows the retry number, for example
     * "retrying connect[2]..." while CountAttemptConnection is 2.
     */
    private void ShowProgress(boolean b_conn, String strAddr)
    {
        gLogger.putt("ShowProgress:%s  iConn:%B\n", strAddr, b_conn);
    	if( b_conn ) {
    		ProgressConnBT.setTitle(String.format("Connection: %s", strAddr));
    		if(CountAttemptConnection > 0)
    		{
		       	ProgressConnBT.setMessage(String.format(Locale.US, "retrying connect[%d]...", CountAttemptConnection));
    		}
    		else
    		{
    			ProgressConnBT.setMessage("Connecting...");
    		}
    	} else {
    		ProgressConnBT.setTitle(String.format("Disconnection: %s", strAddr));
    		ProgressConnBT.setMessage("waiting...");
    	}
    	ProgressConnBT.show();
    }
    
    /**
     * iConn 0 disconnects, 1 is a user connect, and 2 is a retry from the reconnect timer. It
     * returns false only when the library handle is missing. Rows are created or updated so the
     * list shows the new state at once, before the library confirms it.
     */
    public boolean ConnectDisconnect(int iConn, String strAddr, String strName)
    {
    	gLogger.putt("ConnectDisconnect:%s[%s]  iConn:%d\n", strName, strAddr, iConn);
    	// A missing name falls back to the address. Further down, name equal to address means "no
    	// name known".
    	if(strName == null)
    		strName = strAddr;
    	
    	boolean bConn;
    	DeviceItem devitem;
		bAutoReconnectProcess = ((iConn == 2) ? true : false);  
        
       	bConn = (iConn > 0) ? true:false;
		if(mBLEHandler != null)    	{
			// Only retries raise the counter. Once it passes 3, the counter resets, bManualStart
			// clears and the reconnect timer stops, so the next connection loss schedules no
			// retry.
			if(bAutoReconnectProcess) CountAttemptConnection++;
			if(CountAttemptConnection > 3)
			{
				gLogger.putt("Main: stop reconnecting process\n");
				CountAttemptConnection = 0;
				bManualStart= false;
				stopReconecTimer();
				if( ProgressConnBT.isShowing() )
				{
					ProgressConnBT.dismiss();
				}
			}
		   	
			ShowProgress(bConn, strAddr);

    		if( bConn ) {
    			devitem = deviceAdapter.getItem(strAddr);
    			// status 2: connecting
    			if(devitem == null) devices.add(new DeviceItem(strAddr, strName, DeviceItem.STATE_CONNECTING, false));
    			else {
    				devitem.setStatus(DeviceItem.STATE_CONNECTING);
    				if(!strName.equals(strAddr)) devitem.setName(strName);
    				else strName = devitem.getName();
    			}
				// A BLEDevice is created only when the library accepts the request (result 0) and
				// receives the current parameter arrays. A refusal just closes the progress
				// dialog.
				int RetVal = mBLEHandler.connect(strAddr, bReconnect);				
				if(RetVal != 0)
				{
					ProgressConnBT.dismiss();
				}
				else
				{
					BLEDevice device = new BLEDevice(strAddr, strName, this, this, mBLEHandler);
					device.SetParam(iPatam, bParam, sParam);
					
					DeviceList.add(device);
					
				}
    		}
    		else {
				// The row is marked disconnecting and unchecked at once. Its final state arrives
				// later through onConnectionStatus.
				CountAttemptConnection = 0;
				devitem = deviceAdapter.getItem(strAddr);
				if(devitem != null)
				{
					// status 5: disconnected
					devitem.setStatus(DeviceItem.STATE_DISCONNECTING);
					devitem.setChecked(false);
				}
				mBLEHandler.disconnect(strAddr, false);
    		}

	    	deviceAdapter.notifyDataSetChanged();
	    	return true;
    	}
    	return false;
    }    
    
    
	@Override
	protected void onResume() {
        gLogger.putt("Main: onResume\n");
        // m_bActive decides whether mBTReceiver shows the pairing dialog and pairing screen.
        m_bActive = true;
       
		super.onResume();  
	}
	
	
    @Override
    protected void onPause() {
        gLogger.putt("Main: onPause\n");

        super.onPause();
        m_bActive = false;

        // Saved on every pause, so the device history and send text survive the process being
        // killed.
        savePreferences();       
    }
	 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        gLogger.putt("Main: onDestroy\n");
       	// The silence timer is stopped before teardown. releaseResource does the rest unless the
       	// quit dialog already ran it.
       	stopTaskTimerSilence();
       	releaseResource();
    }

	/**
	 * Opens the log file only when logging is on and the file is not open yet, with the size limit
	 * set before opening. It writes a header with app version and device build details, and keeps
	 * that header in sAppInfo.
	 */
	private void StartLogging()
	{
	    if(logging_on && (!gLogger.isOpened()) )
        {
    		//set new length
        	gLogger.setFileLengthLimit( logging_size );
        	
            if(gLogger.open(Constants.LOG_FILE, true)) {
                gLogger.putt("=== Start log ===\n");

                PackageManager manager = getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    gLogger.putt("Can't get version info!\n");
                }                
    	        String v = "---";
    	        if(info != null) v = info.versionName;
    	        String sBuildDate = SimpleDateFormat.getInstance().format(
    	        		new Date(1713458361997L));
    	        
    	        
    	    	String s = "";
    	    	s += "\nApplication-infos:";
    	    	s += "\n  yACK FAST ver: " + v;
    	    	
    	    	s += "\nDebug-infos:";
    	    	s += "\n  OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
    	    	s += "\n  OS API Level: " + android.os.Build.VERSION.SDK;
    	    	s += "\n  Device: " + android.os.Build.DEVICE;
    	    	s += "\n  Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
    	    	s += "\n  BuildDate: " + sBuildDate + "\n";
    	    	sAppInfo = s;
                gLogger.putt(s);
            }
            else Toast.makeText(getApplicationContext(), "ERROR: log not created!", Toast.LENGTH_LONG).show();
        }
	}    
    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 		
        super.onActivityResult(requestCode, resultCode, data); 

		switch (requestCode) 
		{ 			
			case REQUEST_PREF:
	        {
				gLogger.putt("Main.onActivityResult - REQUEST_PREF\n");
				// The old periods and reconnect flag are kept because the reload below overwrites
				// the fields they come from.
				int old_period_check_batt = period_check_batt;
				int old_period_send_data = period_send_data;
				boolean bReconnectLoc = bReconnect;
				loadPreferences();
				// Applies the new write delay to every connection; "all" targets all devices in
				// the library.
				mBLEHandler.setWriteTimeout("all", delay_write_data );
				
				SetSetting();

				// Auto-connect is sent to the library only when the preference actually changed.
				if(bReconnectLoc != bReconnect) {
					mBLEHandler.setAutoConnect("all", bReconnect);
				}
			
				if(logging_on) { 					
					StartLogging();
	            } else if( gLogger.isOpened() ) gLogger.close(); 
				
				
				// Each connected device receives the periods that applied before the reload. Its
				// new parameters already came through SetParam inside loadPreferences.
				for(int i=0; i<devices.size(); i++)
	             {
	                 DeviceItem dev = devices.get(i);
	                 if(dev.getStatus() != DeviceItem.STATE_CONNECTED ) continue;
	                 {
	                 	BLEDevice bleDev = DeviceList.get(dev.getAddress());
	                 	bleDev.StartPeriodicCmd( old_period_check_batt, old_period_send_data);
	                 }
	             }
				
				if(bShow_gpio) GPIO_Panel.setVisibility(View.VISIBLE);
				else GPIO_Panel.setVisibility(View.GONE);
	    	    gLogger.putt("Main.REQUEST_PREF.Show_gpio = %B\n", bShow_gpio);
	    	    updateBB3botloaderUI();
	    	    gLogger.putt("Main.REQUEST_PREF.bShow_bb3_bootloader = %B\n", bShow_bb3_bootloader);
	    	    
	        }
	        break;
			
			case REQUEST_SELECT_DEVICE:
		    {
				gLogger.putt("Main.onActivityResult - REQUEST_SELECT_DEVICE\n");
				// The extras use the keys that DeviceScanActivity is given in showSelectDevice.
				// Scanner callbacks are unregistered on both OK and cancel.
				if (resultCode == Activity.RESULT_OK) {
					last_address = Objects.requireNonNull(data.getExtras()).getString("com.garrobex.yack_ble.device_address");
					String strName =  data.getExtras().getString("com.garrobex.yack_ble.device_name");
                    SystemClock.sleep(100);

					connectSelectedDevice(last_address, strName);				    
				} else if(resultCode == Activity.RESULT_CANCELED){
					gLogger.putt("Main.onActivityResult - REQUEST_SELECT_DEVICE  RESULT_CANCELED\n");
				}
				if(mBLEHandler_scan != null) mBLEHandler_scan.UnregisterCallbacksScanner(this);
				
		    }           			
			break;
			
	        case REQUEST_ENABLE_BT:
	        { 
	        	gLogger.putt("Main.onActivityResult - REQUEST_ENABLE_BT\n"); 
	        	
	        	// A refusal returns before m_bWaitingForBluetooth is cleared.
	        	if(resultCode != Activity.RESULT_OK) { 
	        		Toast.makeText(this, "User decided not to enable Bluetooth - exiting...", Toast.LENGTH_LONG).show();
	        		return; 
	        	}
				else if( m_bWaitingForBluetooth )
				{
					CountAttemptConnection = 0;
					bManualStart = true;
					ConnectDisconnect(1, last_address, m_strName);					
				}	        	
	        	m_bWaitingForBluetooth = false;
	        } 
	        break; 
		
	        case REQUEST_BT_SETTINGS:
		    {  
		    	gLogger.putt("Main.onActivityResult - REQUEST_BT_SETTINGS\n"); 
    		}
	    	break;
	    	
	        // All the mode screens end the same way: the checked device leaves the mode with the
	        // same request code it entered with, and all checks are cleared.
	        case REQUEST_TEMPERATURE:
	            case REQUEST_COLOR:
	            case REQUEST_SOUND:
	            case REQUEST_TILT:
	            case REQUEST_TILT_PM:
	            case REQUEST_RN24_SWITCH:
	            case REQUEST_SETUP_S4:
		    {  
		    	gLogger.putt("Main.onActivityResult - %d\n", requestCode);
		    	
		    	BLEDevice mcurDevice = getFirstCheckedDevice();
		    	if(mcurDevice != null)
		    		mcurDevice.StopMode(requestCode);
    			ClearCheckedDevices();
    		}
	    	break;
	        
		    case REQUEST_FIRMWARE_UPGRADE:
			{
				gLogger.putt("Main.onActivityResult - REQUEST_FIRMWARE_UPGRADE\n");

				// The upgrade screen may have changed settings, so they are reloaded and applied
				// before the mode ends.
				loadPreferences();
				SetSetting();              
		    	BLEDevice mcurDevice = getFirstCheckedDevice();
		    	if(mcurDevice != null)
		    		mcurDevice.StopMode(requestCode);
    			ClearCheckedDevices();
			}
			break;

	    	case REQUEST_ISL_UPLOAD_FILE:
		    {  
		    	if( data!= null) {
		    		String msg = data.getStringExtra("msg");
		    		boolean bupload_ok = data.getBooleanExtra("upload_ok", false);
		    		if(!bupload_ok)
    				{
		    			showAlert("yACK FAST", msg);	
    				}
					else
					{
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();					
						gLogger.putt("request upload file\n");  
					}
		    	}
    		}
	    	break;
	    	
	    	case REQUEST_SPLASH:
		    {
		    	// After the splash screen the settings are applied. The shortcut is offered only
		    	// while install_shortcut is true, and savePreferences always stores false, so this
		    	// happens once per installation.
		    	SetSetting();
				if (install_shortcut)
					askForInstallShortcut();
    		}
	    	break;

	    	case REQUEST_HISTORY:
		    {  
		    	if (resultCode == Activity.RESULT_OK) {				    
					// A history entry restores both its text and its hex flag into the send field.
					String text = Objects.requireNonNull(data.getExtras()).getString("string");
					boolean bHex = data.getExtras().getBoolean("is_hex");
    				etSendData.setText(text);
    				toggleButtonHex.setChecked(bHex);
        		}
    		}
	    	break;

	    	// request code used by the barcode scanner integration
	    	case REQUEST_BARCODE_SCAN_CONNECT:
			{
				gLogger.putt("DeviceManagerActivity.onActivityResult - REQUEST_BARCODE_SCAN_CONNECT\n");
				if(resultCode == Activity.RESULT_OK){
					String contents = "";
					IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
					if (result != null) {
						if (result.getContents() != null) {
							Toast.makeText(this, "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();
							contents = result.getContents();
						}
						// Normalises the scan: upper case, and letter O replaced by digit 0.
						// Twelve characters are split into colon pairs, so "aabbccddeeff" becomes
						// "AA:BB:CC:DD:EE:FF". Seventeen characters are taken as they are. Any
						// other length gives a toast, and the empty address then also fails
						// validation.
						if ( contents == null ) contents = "";
						contents = contents.toUpperCase();
						gLogger.putt("have Barcode scan: %s\n", contents);
						contents = contents.replace("O", "0");

						StringBuilder address = new StringBuilder();

						if (contents.length() == 12) {
							for (int i = 0; i < 10; i += 2) {
								address.append(contents.substring(i, i + 2)).append(":");
							}
							address.append(contents.substring(10, 12));
						} else {
							if (contents.length() == 17)
								address = new StringBuilder(contents);
							else {
								Toast.makeText(this, "Barcode is not MAC address. Please use code like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'", Toast.LENGTH_LONG).show();
							}
						}

						// Only a valid MAC starts the scan; the device is connected once the
						// scanner reports that address.
						boolean bValid = Constants.validateMAC(address.toString());
						if (!bValid) {
							Toast.makeText(this, String.format("Address %s is not a valid Bluetooth address", contents), Toast.LENGTH_LONG).show();
						} else {
							startAutoDeviceScanning(address.toString());
						}
					}
				}
				else if(resultCode == Activity.RESULT_CANCELED){
					gLogger.putt("camera scan canceled\n");
				}
			}
			break;
		}		
	}

	/**
	 * Each call builds a new dialog. The builder is kept in alertDlg, which showAlertHid also
	 * reuses.
	 */
	@Override
	public void showAlert(String strCaption, String strText)
    {
    	gLogger.putt("showAlert. Caprion:%s  Message:%s\n", strCaption, strText);
        alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(strCaption);
		alertDlg.setMessage(strText);
		alertDlg.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
		alertDlg.show();
    }

    /**
     * Applies the settings that need the window or the logger: log size limit, keep-screen-on and
     * the notification sound player.
     */
    private void SetSetting() {
    	gLogger.putt("SetSetting\n");
    	gLogger.setFileLengthLimit( logging_size );  	
    	if(bKeep_Screen_On) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	} else {
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	} 
    	PrepareMediaPlayer(Sringtone);
    }

    /**
     * Does nothing when the key is unchanged. Otherwise it stores the key, updates the field and
     * gives it to the AesEncrypt singleton. loadPreferences calls it with the default key when the
     * stored one is not 64 characters, and SendCommand calls it when a "set crypt ky " command is
     * sent.
     */
    void saveEncryptKey(String sEncryptKey)
    {
        if( !encrypt_key_value.equals(sEncryptKey) ) {
            gLogger.putt("saveEncryptKeyToPreferences\n");
            SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor  = mySharedPrefs.edit();
            editor.putString("encrypt_key_value", sEncryptKey);
            editor.apply();
            encrypt_key_value = sEncryptKey;
            AesEncrypt.getInstance().setEncryptKey(encrypt_key_value);
        }
    }
    public void savePreferences(){
        gLogger.putt("savePreferences\n");
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor  = mySharedPrefs.edit();

        editor.putBoolean("logging",logging_on);
        editor.putString("last_address", last_address);
        int k=LastDevices.size();
        int i0=0;
        // Keeps only the newest entries. Example: 12 entries and a limit of 10 give i0 = 2, so
        // entries 2 to 11 are written.
        if(k>Constants.CountDeviceList){
            gLogger.putt("ListLastAddr(size > Constants.CountDeviceList) : %d\n",k);
            i0=k-Constants.CountDeviceList;
            k=Constants.CountDeviceList;
        }
        editor.putInt("cnt_last_devices", k);
        // keys are numbered from 0, as loadPreferences reads them
        for(int i=i0;i<k+i0;i++){
            LastDevice p=LastDevices.get(i);
            editor.putString("last_addr"+(i-i0), p.addr);
            editor.putString("last_name"+(i-i0), p.name);
        }

        // The field is refreshed from the edit box so that the saved text is what is on screen
        // now.
        strSendDataText=etSendData.getText().toString();
        editor.putString("send_data_text", strSendDataText);

        editor.putInt("wahoo_color", wahoo_color);

        editor.putBoolean("advanced", bAdvanced);
        // Always stored false, which limits the shortcut offer to the first run.
        editor.putBoolean("install_shortcut", false);

        editor.putBoolean("hex_cmd", toggleButtonHex.isChecked());

        editor.apply();
    }

    /**
     * The size arrives as a string preference; text that is not a number falls back to 10000.
     */
    void loadLoggingSettings(){
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        logging_on=mySharedPrefs.getBoolean("logging", true);

        String mls= mySharedPrefs.getString("logging_size","10000");
        try {
            logging_size=Long.parseLong(mls);
        }catch(NumberFormatException e){
            logging_size=10000;
            gLogger.putt("get from log max_log_size NumberFormatException: %s\n",e.getMessage());
        }
    }
    public void loadPreferences() {
        gLogger.putt("loadPreferences\n");
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadLoggingSettings();
        String mbb= mySharedPrefs.getString("max_block_ble",String.valueOf(Constants.MAX_BLOCK_BLE));
        try {
            max_block_ble=Integer.parseInt(mbb);
        }catch(NumberFormatException e){
            max_block_ble=Constants.MAX_BLOCK_BLE;
            gLogger.putt("get from log max_block_ble NumberFormatException: %s\n",e.getMessage());
        }
        // Clamps the block size. Example: "2" becomes 5, a value above MAX_BLOCK_BLE becomes that
        // maximum, and text that is not a number becomes the maximum.
        if(max_block_ble<5){
            max_block_ble=5;
        }else
        if(max_block_ble>Constants.MAX_BLOCK_BLE){
            max_block_ble=Constants.MAX_BLOCK_BLE;
        }

        String dwd= mySharedPrefs.getString("delay_write_data","0");
        try {
            delay_write_data=Integer.parseInt(dwd);
        }catch(NumberFormatException e){
            delay_write_data=0;
            gLogger.putt("get from log delay_write_data NumberFormatException: %s\n",e.getMessage());
        }
        if(delay_write_data<0){
            delay_write_data=0;
        }
        // The corrected values are written back, so the settings screen shows what is actually in
        // use.
        SharedPreferences.Editor editor  = mySharedPrefs.edit();
        editor.putString("max_block_ble",String.valueOf(max_block_ble));
        editor.putString("delay_write_data",String.valueOf(delay_write_data));

        editor.apply();

        last_address = mySharedPrefs.getString("last_address", "");
        // Entries are merged through addLastDevice, so calling this again (REQUEST_PREF,
        // REQUEST_FIRMWARE_UPGRADE) updates names without duplicating addresses.
        int k=mySharedPrefs.getInt("cnt_last_devices", 0);
        if(k>Constants.CountDeviceList){
            k=Constants.CountDeviceList;
        }
        for(int i=0;i<k;i++){
            String ql = mySharedPrefs.getString("last_addr"+i, "");
            String nm = mySharedPrefs.getString("last_name"+i, "");
            addLastDevice(ql,nm);
        }

        bKeep_Screen_On = mySharedPrefs.getBoolean("Keep_Screen_On", true);
        app.bKeep_Screen_On=bKeep_Screen_On;
        bReconnect = mySharedPrefs.getBoolean("reconnect_ble", false);
        Sringtone = mySharedPrefs.getString("notifications_new_message_ringtone", "content://settings/system/notification_sound");
        bNotific = mySharedPrefs.getBoolean("notifications_new_message", true);
        bVibrate = mySharedPrefs.getBoolean("notifications_new_message_vibrate", false);
        bAuto_Scroll = mySharedPrefs.getBoolean("Auto_Scroll", true);
        strSendDataText = mySharedPrefs.getString("send_data_text", strSendDataText);

        wahoo_color = mySharedPrefs.getInt("wahoo_color", wahoo_color);

        try {
            inter_character_delay = Integer.parseInt(mySharedPrefs.getString("inter_character_delay", "0"));  // is string int "10"
        } catch (NumberFormatException nfe) {
            inter_character_delay = 0;
            gLogger.putt("Main.Could not parse:=%s\n", nfe.getMessage());
        }

        bIndivisible_suffix = false;
        str_command_suffix = mySharedPrefs.getString("command_suffix", "1"); // "1",...,"5"
        // Maps the suffix code: 1 is CR, 2 LF, 3 none, 4 CRLF, and 5 CRLF that must not be split
        // from the command (bIndivisible_suffix). Any other value means no suffix. The tests use
        // contains, so the first listed digit found wins.
        if (str_command_suffix.contains("1")) {
            str_command_suffix = "\r";
        } else if (str_command_suffix.contains("2")) {
            str_command_suffix = "\n";
        } else if (str_command_suffix.contains("3")) {
            str_command_suffix = "";
        } else  if (str_command_suffix.contains("4")) {
            str_command_suffix = "\r\n";
        } else  if (str_command_suffix.contains("5")) {
            str_command_suffix = "\r\n";
            bIndivisible_suffix = true;
        } else {
            str_command_suffix = "";
        }

        bShow_gpio = mySharedPrefs.getBoolean("show_gpio", false);
        bShow_bb3_bootloader = mySharedPrefs.getBoolean("show_bb3_bootloader", false);

        bAdvanced = mySharedPrefs.getBoolean("advanced", false);
        checkBoxCR = mySharedPrefs.getBoolean("testing_cr", true);
        et_message = mySharedPrefs.getString("testing_send_mess", "message");

        // A period that fails to parse keeps its previous value instead of resetting.
        String str_period_send_data = mySharedPrefs.getString("testing_period_send_data", "0");
        try {
            period_send_data = Integer.parseInt(str_period_send_data);  // is string int "10"
        } catch (NumberFormatException nfe) {
        }

        String str_period_check_batt = mySharedPrefs.getString("testing_period_check_batt", "5");
        try {
            period_check_batt = Integer.parseInt(str_period_check_batt);  // is string int "10"
        } catch (NumberFormatException nfe) {
        }

        checkBox_batt_service = mySharedPrefs.getBoolean("testing_check_batt_service", false);
        chBox_getbatt = mySharedPrefs.getBoolean("testing_ch_get_batt", false);
        chBox_fw_check = mySharedPrefs.getBoolean("snf_suh_fw_check", false);

        install_shortcut = mySharedPrefs.getBoolean("install_shortcut", true);

        timestamp_for_commands = mySharedPrefs.getBoolean("timestamp_for_commands", false);
        non_printing_chars = mySharedPrefs.getBoolean("non_printing_chars", false);
        hex_format_show_data = mySharedPrefs.getBoolean("hex_format_show_data", false);

        raw_data_format = mySharedPrefs.getBoolean("raw_data_format", false);
        post_chas_data = mySharedPrefs.getBoolean("post_chas_data", false);

        toggle_Hex = mySharedPrefs.getBoolean("hex_cmd",false);

        session_key_password_enable = mySharedPrefs.getBoolean("session_key_password_enable", false);
        session_key_password_value = mySharedPrefs.getString("session_key_password_value",  "");

        encrypt_aes = mySharedPrefs.getBoolean("encrypt_aes", false);

        // A key that is not 64 characters long is replaced by the default, which is also saved.
        encrypt_key_value = mySharedPrefs.getString("encrypt_key_value", AesEncrypt.ENCRYPT_DEFAULT_KEY);
        if(encrypt_key_value.length()==64){
            AesEncrypt.getInstance().setEncryptKey(encrypt_key_value);
        }else{
            saveEncryptKey(AesEncrypt.ENCRYPT_DEFAULT_KEY);
        }

        // add param_set
        iPatam[0] = max_block_ble;
        // Together with slot 0 set just above (block size), the slots are 1 inter-character delay,
        // 2 battery period and 3 send period. The order here is what BLEDevice.SetParam receives.
        iPatam[1] = inter_character_delay;
        iPatam[2] = period_check_batt;
        iPatam[3] = period_send_data;

        // Slots 0 to 7 are battery read, battery service, non-printing chars, CR, hex display, raw
        // format, post data and AES.
        bParam[0] = chBox_getbatt;
        bParam[1] = checkBox_batt_service;
        bParam[2] = non_printing_chars;
        bParam[3] = checkBoxCR;
        bParam[4] = hex_format_show_data;
        bParam[5] = raw_data_format;
        bParam[6] = post_chas_data;
        bParam[7] = encrypt_aes;

        sParam[0] = et_message;

        gLogger.putt("bShow_gpio = %B\n",bShow_gpio);
        gLogger.putt("bShow_bb3_bootloader = %B\n",bShow_bb3_bootloader);

        gLogger.putt("Testing settings:\n" +
                        "checkBoxCR=%B  et_message=%s period_send_data=%d period_check_batt=%d checkBox_batt_service=%B chBox_getbatt=%B\n",
                checkBoxCR, et_message, period_send_data, period_check_batt, checkBox_batt_service, chBox_getbatt);

        gLogger.putt("***** reconnect_ble = %B *****\n",bReconnect);
        gLogger.putt("onCreate. bAdvanced=%B\n",bAdvanced);
        gLogger.putt("encrypt_aes = %B\n", encrypt_aes);

        gLogger.putt("SetParam:\n");
        for(int i=0;i<iPatam.length;i++) {
            gLogger.putt("%d: %d\n", i, iPatam[i]);
        }
        for(int i=0;i<bParam.length;i++) {
            gLogger.putt("%d: %B\n", i, bParam[i]);
        }
        for(int i=0;i<sParam.length;i++) {
            gLogger.putt("%d: %s\n", i, sParam[i]);
        }

        // Pushes the new parameters to devices that are already live, so changes take effect
        // without reconnecting.
        for (int i = 0; i < DeviceList.size(); i++) {
            BLEDevice dev = DeviceList.get(i);
            dev.SetParam(iPatam, bParam, sParam);
        }
        bScanRecord = mySharedPrefs.getBoolean("checkBox_ScanRecord", false);
        bBleFilter = mySharedPrefs.getBoolean("bBleFilter", true);
    }

    /**
     * Starts the scan screen with the scanner filter set from preferences. The newest history
     * entry is passed as the address to mark, and the choice returns under REQUEST_SELECT_DEVICE.
     */
    private void showSelectDevice(boolean bMarkLastAddr, String strTitle) {
        // update Filter
        if (mBLEHandler_scan!=null) {
            mBLEHandler_scan.seScanFilter(bBleFilter);
        }

        String m_strLastConnectedAddr="";
        int k=LastDevices.size();
        if(k>0){
            LastDevice lastDevice = LastDevices.get(k - 1);
            m_strLastConnectedAddr=lastDevice.addr;
        }

        gLogger.putt("Main.showSelectDevice LastAddr=%s Mark=%B\n",m_strLastConnectedAddr,bMarkLastAddr);
        //start Scan
        Intent serverIntent=new Intent(this,DeviceScanActivity.class);
        // add extra info
        serverIntent.putExtra("com.garrobex.yack_ble.title_device_list",strTitle);
        serverIntent.putExtra("com.garrobex.yack_ble.device_address",m_strLastConnectedAddr);
        serverIntent.putExtra("com.garrobex.yack_ble.mark_last_addr",bMarkLastAddr);
        startActivityForResult(serverIntent,REQUEST_SELECT_DEVICE);
        //goto onActivityResult
    }

    /**
     * Vibrates for 170 ms when enabled, then plays the chosen sound. Nothing happens when
     * notifications are off.
     */
    protected void DoNotification() {
        gLogger.putt("Main.DoNotification\n");
    	if(bNotific){
        	if(bVibrate){
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(170);
        	}
            playsound(Sringtone);
    	}
    }

    /**
     * An empty sound preference leaves the current player untouched.
     */
    private void PrepareMediaPlayer(String strSound){
        gLogger.putt("Main.PrepareMediaPlayer. SND=%s\n",strSound);
    	if(strSound.length()==0){
    		return;
    	}
    	
        Uri alert = Uri.parse(strSound);
        mMediaPlayer = new MediaPlayer();
    
        if (alert == null) {
            try {
                mMediaPlayer.setDataSource(this, alert);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Plays through the prepared player on the notification stream. It skips playback when the
     * player is absent, already playing, or the notification volume is 0.
     */
    private void playsound_old(String strSound){
        gLogger.putt("Main. playsound: %s  \n", strSound);
        if(mMediaPlayer==null){
            return;
        }
        if (mMediaPlayer.isPlaying())
        {
            gLogger.putt("Main. MediaPlayer isPlaying\n");
            return;
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (volume != 0)
        {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mMediaPlayer.setLooping(false);
            try {
                mMediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMediaPlayer.start();
        }
    }

    /**
     * Uses a ringtone kept in a static field, so only one plays at a time. A sound still playing
     * is stopped before the new one starts. An empty URI does nothing.
     */
    public void playsound(String strSoundUri){
        gLogger.putt("doPlaysound: %s\n",strSoundUri);
        if(strSoundUri.length()==0){
            return;
        }
        Uri uri=Uri.parse(strSoundUri);
        if(uri == null){
            gLogger.putt("Can't play audio uri is null \n");
        }else {
            gLogger.putt("try to play [HighPriority=%B]: %s\n", true, strSoundUri);
            if (ringtone != null && ringtone.isPlaying()) {
                if (false) {
                    gLogger.putt("try to play skipped\n");
                    return;
                }
                // stop playing
                ringtone.stop();
            }
            ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone != null) {
                ringtone.play();
            } else {
                gLogger.putt("ringtone is null\n");
            }
        }
    }
    /**
     * Cancels a running badge write before asking whether to quit.
     */
    @Override
    public void onBackPressed() {
        if(task!=null){
            task.cancel(true);
        }
        OpenQuitDialog();
    }

    private void OpenQuitDialog() {
        gLogger.putt("Main. OpenQuitDialog\n");
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
        quitDialog.setTitle(String.format("Are you sure you want to quit %s?", "yACK FAST"));

        quitDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            gLogger.putt("OpenQuitDialog: PositiveButton\n");
            releaseResource();
        });

        quitDialog.setNegativeButton(android.R.string.no, (dialog, which) -> {
        });
        quitDialog.show();
    }

    /**
     * Runs once because of the flag. It stops the bond receiver and the reconnect timer, deinits
     * every device and then the library, and ends in FinishDeinit.
     */
    private void releaseResource(){
        gLogger.putt("releaseResource: %B\n",bReleaseResource);
        if(bReleaseResource){
            return;
        }
        bReleaseResource=true;
        if(mBTReceiver!=null){
            unregisterReceiver(mBTReceiver);
            mBTReceiver=null;
        }
        stopReconecTimer();
        if(DeviceList!=null) {
            for (int i = 0; i < DeviceList.size(); i++) {
                BLEDevice dev = DeviceList.get(i);
                dev.deinit();
            }
            DeviceList.clear();
        }
        if(mBLEHandler!=null){
            mBLEHandler.deinit();
        }
        FinishDeinit();
    }

    /**
     * Final teardown; it runs only after releaseResource set the flag. It unregisters the mode
     * receiver, closes the history database, saves preferences, closes the log, and ends the
     * activity and the process.
     */
    void FinishDeinit(){
        gLogger.putt("=== FinishDeinit ===\n");
        if(bReleaseResource){
            try {
                if (BLEBroadcastReceiver != null) {
                    unregisterReceiver(BLEBroadcastReceiver);
                }
            }
            catch (Exception e) {
                // the receiver may not be registered
                gLogger.putt("MainActivity_BLE:could not release receiver BLEBroadcastReceiver: %s\n", e.toString());
            }

            if(sqlHelperHistory!=null) {
                if (sqlHelperHistory.isOpened()) {
                    sqlHelperHistory.closeDB();
                }
            }
            savePreferences();

            gLogger.putt("=== End log ===\n");
            gLogger.close();
            Log.d("yACK_BLE","MainActivity_BLE.FinishDeinit");
            finish();
            System.exit(0);
        }

    }


    public static String getDeviceID(){
        return m_strDeviceID;
    }

    /**
     * Appends a line to the chat file, prefixed with a timestamp built from %tF %tT.%tL, which has
     * the form year-month-day hour:minute:second.milliseconds. Write errors are only logged.
     */
    private void writeChat(String str) {
        try {
            File myFile = new File(Constants.CHAT_TXT);

            if (!myFile.exists()) {
                myFile.createNewFile();
            }

            FileOutputStream fOut = new FileOutputStream(myFile, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

            Calendar Cal = Calendar.getInstance();

            String strTimestamp = String.format("%tF %tT.%tL:", Cal, Cal, Cal);

            myOutWriter.append(String.format("%s  %s\n", strTimestamp, str));

            myOutWriter.close();

            fOut.close();

        } catch (IOException e) {
            gLogger.putt("Exception", "File write failed: " + e);
        }
    }

    /**
     * Builds one log line and sends it to the logger, the chat file (except INFO) and, when bShow
     * is set, the on-screen list. It also watches the lines for save-factory and firmware-info
     * replies and collects them for their dialogs.
     */
    @Override
    public void AddStrToLog(String addr, final TYPE_LOG type, final String s, final boolean bShow) {

        if (s == null)
            return;

        // sid is the colour tag LogStringAdaptor reads from the first character; sid1 marks
        // direction.
        String sid = "B";
        String sid1 = "";
        switch (type) {

            case SEND:
                sid = "P";
                sid1 = ">";
                break;

            case RECEIVE:
                sid = "G";
                sid1 = "<";
                break;

            case INFO:
                sid = "B";
                sid1 = "";
                break;

            case ERROR:
                sid = "R";
                sid1 = "";
                break;

            case INFO_BOLD:
                sid = "I";
                sid1 = "";
                break;
        }

        String sAddr = "";
        // A full 17-character MAC is shortened to its last two bytes, so "AA:BB:CC:DD:EE:FF" gives
        // "[.EE:FF]". getIndexConnect later reads this marker to shade the row.
        if (addr != null && addr.length() == 17)
            sAddr = String.format("[.%s]", addr.substring(12));

        if (bPresentSaveFactoryPrompt) {

            // While the prompt is open, a line starting with "get al" begins a new buffer and the
            // following lines are appended. A line starting with "us v" ends the dump and shows
            // it.
            if (s.startsWith("get al") || sGetAllData.startsWith("get al")) {
                if (s.startsWith("get al"))
                    sGetAllData = "";
                sGetAllData = sGetAllData + s + "\n";

                if (s.startsWith("us v")) {
                    showGetAlData(addr, sGetAllData);     // show Get All Data Dialog
                    sGetAllData = "";
                }

            } else if (s.startsWith("Success")) {

                // The confirmation toast appears only for the "Success" that follows the save
                // command.
                if (bSentSaveFactoryPrompt)
                    Toast.makeText(this, "Save Factory successful", Toast.LENGTH_LONG).show();

                bSentSaveFactoryPrompt = false;
            }

        } else if (iShowFWAutomat > 0
                && (s.contains("get sy v") || (sFWData.contains("get sy v")))) {

            // Collects lines from the "get sy v" echo until a line containing "Module", then shows
            // the firmware info. If the device was switched to mode 1 for this, it is switched
            // back to mode 0.
            sFWData = sFWData + s + "\n";
            if (s.contains("Module")) {

                showFwInfo(addr, sFWData);     // show FW Info Dialog

                sFWData = "";
                if (iShowFWAutomat > 1) {
                    assert addr != null;
                    BLEDevice bleDev = DeviceList.get(addr);
                    if (bleDev != null)
                        bleDev.writeMode(0);
                }

                iShowFWAutomat = -1;
            }
        }

        char[] data;
        int lMass = s.length();
        data = new char[lMass];

        // Control characters become <XX> hex tags, except CR and LF on received or info lines,
        // which stay as line breaks. Example: SEND "get al\r" logs "get al<0D>". Other characters
        // are appended as their low 8 bits.
        for (int i = 0; i < lMass; i++) {
            data[i] = s.charAt(i);
        }
        StringBuilder s1 = new StringBuilder();

        for (char datum : data) {

            if (!Character.isLetterOrDigit(datum) && Character.isISOControl(datum)
                    && !(datum == '\r' && type != TYPE_LOG.SEND)
                    && !(datum == '\n' && type != TYPE_LOG.SEND)) {
                byte byteBuf = (byte) (datum & 0xFF);
                String strBuf = String.format("<%02X>", byteBuf);
                s1.append(strBuf);

            } else
                s1.append(String.format("%s", (char) (datum & 0xFF)));
        }

        final String line = sid1 + sAddr + s1;
        gLogger.putt("AddStrToLog:%s\n", line);

        // INFO lines are kept out of the chat file; every other kind is appended to it.
        if (type != TYPE_LOG.INFO)
            writeChat(line);

        if (bShow) {

            String ss_time = "";
            // The optional timestamp goes on its own line above the text.
            if (timestamp_for_commands) {
                Cal = Calendar.getInstance();
                ss_time = String.format("%tF %tT.%tL\n", Cal, Cal, Cal);
            }

            String ss;
            ss = String.format("%s%s%s", sid, ss_time, line);
            String sep = System.getProperty("line.separator");
            // CR and LF both become the platform line separator, so a multi-line reply shows as
            // several lines in one row.
            String ss1 = ss.replace("\r", sep).replace("\n", sep);

            adaptor.add(ss1);
            if (bAuto_Scroll == true)
                this.ListLoger.smoothScrollToPosition(adaptor.getCount());
        }
    }

    /**
     * True for 0x20 through 0x7E; space counts, DEL and every character above it do not.
     */
    public static boolean isAsciiPrintable(char ch) {
        return ch >= ' ' && ch < '\u007f';
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // The scan screen is opened with the newest history entry marked.
        if (id == R.id.button_select_device) {
            showSelectDevice(true, "Tap a wireless device");

        } else if (id == R.id.button_send) {

            boolean bHex = toggleButtonHex.isChecked();
            final String strSendDataTextSpace = etSendData.getText().toString();


            // Text starting with the RN42 command-mode label is not sent as lines. The whole text
            // goes to curDevice's command macro handler instead.
            String sRN42mode = getResources().getString(R.string.action_rn42_command_mode);
            if (strSendDataTextSpace.startsWith(sRN42mode)) {

                setCheckedDevice(null);

                if (curDevice != null)
                    curDevice.startCommandMacroMode(strSendDataTextSpace);
                return;
            }

            // The flag is raised by any line that does not start with "wait". onDataRead then
            // calls CheckWait after each read.
            isThereWaitCommand = false;

            Texts = strSendDataTextSpace.split("\n");

            strSendDataText = "";

            // in hex mode strip spaces from every non-"wait" command
            int n = Texts.length;
            for (int k = 0; k < n; k++) {

                if (!Texts[k].startsWith("wait")) {
                    isThereWaitCommand = true;

                    if (bHex)
                        Texts[k] = Texts[k].replace(" ", "");
                }


                strSendDataText += Texts[k];
                if (k != n - 1)
                    strSendDataText += "\n";

            }

            gLogger.putt("button_send. Text=%s\n", strSendDataText);

            // Marks the first SendCommand of this send as the start of a text stream. SendCommand
            // clears the flag afterwards.
            bSedStreemText = true;

            listTexts.clear();

            // Example: "get al", "wait 500", "set x" sends "get al" now and queues the other two.
            // CheckWait then starts a 500 ms timer and sends "set x" when it fires.
            Texts = strSendDataText.split("\n");
            gLogger.putt("button_send. count commands=%d\n", Texts.length);
            // The first command goes out at once and the rest wait in listTexts for CheckWait.
            // split yields no element when only line breaks are left (hex lines of spaces); then an
            // empty command goes out, as for an empty text.
            SendCommand(Texts.length > 0 ? Texts[0] : "");             // send first command

            if (Texts != null && Texts.length > 0)
                listTexts.addAll(Arrays.asList(Texts).subList(1, Texts.length));   // put other commands to array
            if (listTexts.size() > 0)
                CheckWait();           // check "Wait" commands

            // History stores the text as typed, spaces included, together with the hex flag.
            if (strSendDataText != null && strSendDataText.length() > 0) {
                putStringToHistoryDB(strSendDataTextSpace, bHex);
            }

        } else if (id == R.id.button_clear) {
            gLogger.putt("Clear data list\n");
            adaptor.clear();

        } else if (id == R.id.button_history) {

            Intent intent = new Intent(this, ActivityHistory.class);
            startActivityForResult(intent, REQUEST_HISTORY);

        } else if (id != R.id.etSendData && (id == R.id.tvGPIO3 || id == R.id.tvGPIO4)) {

            // The GPIO labels switch a pin between stdio and none. ResponseText later updates the
            // label from the device's reply to strLastCommand.
            boolean b = false;

            for (int i = 0; i < devices.size(); i++) {
                DeviceItem dev = devices.get(i);
                if (dev.getStatus() == DeviceItem.STATE_CONNECTED)
                    b = true;
            }

            // With nothing connected, both pin flags and the pending command are reset and nothing
            // is sent.
            if (!b) {
                bGPIO3 = false;
                bGPIO4 = false;
                strLastCommand = "";
                return;
            }

            if (id == R.id.tvGPIO3) {

                iCurrentGPIO = 3;
                if (!bGPIO3)
                    strLastCommand = "gfu 3 stdio";
                else
                    strLastCommand = "gfu 3 none";


            } else if (id == R.id.tvGPIO4) {

                iCurrentGPIO = 4;
                if (!bGPIO4)
                    strLastCommand = "gfu 4 stdio";
                else
                    strLastCommand = "gfu 4 none";
            }

            gLogger.putt("*** GPIO MODE.SEND: %s\n", strLastCommand);
            SendCommand(strLastCommand);
        }
    }

    /**
     * Turns pairs of hex digits into bytes; "0A1f" gives {0x0A, 0x1F}. An odd length shows a toast
     * and returns null. When the odd length equals max_block_ble, an alert also suggests making
     * that setting even.
     */
    public byte[] hexToBytes(char[] hex)

    {

        if (hex.length % 2 != 0) {

            Toast.makeText(this,
                    "Input string must contain an even number of characters",
                    Toast.LENGTH_LONG).show();

            if (hex.length == max_block_ble)
                showAlert("Error",
                        "Please change settings: 'Settings->Action Settings->Max length of ble block'. Set even number.");

            return null;

        }

        int len = hex.length;

        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2)

        {

            data[i / 2] = (byte) ((Character.digit(hex[i], 16) << 4)

                    + Character.digit(hex[i + 1], 16));

        }

        return data;

    }

    /**
     * Logs the string, then converts it through hexToBytes; it returns null on odd length.
     */
    public byte[] hexStringToByteArray(String hex)

    {
        gLogger.putt("hexStringToByteArray=%s\n", hex);

        return hexToBytes(hex.toCharArray());

    }

    /**
     * Sends the same line to every connected device, with the configured suffix and the hex flag
     * read from the switch.
     */
    void SendCommand(String s) {

        boolean bHexData = toggleButtonHex.isChecked();

        for (int i = 0; i < devices.size(); i++) {

            DeviceItem dev = devices.get(i);
            if (dev.getStatus() == DeviceItem.STATE_CONNECTED) {

                BLEDevice bleDev = DeviceList.get(dev.getAddress());

                if (bSedStreemText)
                    bleDev.SetStreemText();

                bleDev.SendDataToBLE(s, str_command_suffix, bHexData, bIndivisible_suffix);

                // A key-setting command also stores the key locally. saveEncryptKey ignores the
                // repeat calls made for the other devices.
                if (s.startsWith("set crypt ky ")) {
                    saveEncryptKey(s.substring("set crypt ky ".length()));
                }
            }
        }

        bSedStreemText = false;
    }

    /**
     * Asks every connected device for its battery level; the replies come back as reads.
     */
    void ReadBattery() {

        gLogger.putt("ReadBattery\n");

        for (int i = 0; i < devices.size(); i++) {

            DeviceItem dev = devices.get(i);
            if (dev.getStatus() == DeviceItem.STATE_CONNECTED) {

                BLEDevice bleDev = DeviceList.get(dev.getAddress());
                bleDev.readBattery();
            }
        }
    }

    /**
     * Asks every connected device for a measurement through readDISTO.
     */
    void ReadDisto() {

        gLogger.putt("ReadDisto\n");

        for (int i = 0; i < devices.size(); i++) {

            DeviceItem dev = devices.get(i);
            if (dev.getStatus() == DeviceItem.STATE_CONNECTED) {

                BLEDevice bleDev = DeviceList.get(dev.getAddress());
                bleDev.readDISTO();
            }
        }
    }

    /**
     * Works only when curDevice is a connected row with service type 0. A device in mode 0 is
     * first switched to mode 1. After 250 ms "get sy v" is sent, and AddStrToLog collects the
     * reply. When curDevice is null nothing happens at all, not even the toast.
     */
    void readFW() {

        gLogger.putt("readFW\n");

        if (curDevice != null) {

            for (int i = 0; i < devices.size(); i++) {
                DeviceItem dev = devices.get(i);
                if (dev.getStatus() == DeviceItem.STATE_CONNECTED
                        && dev.getServiceType() == 0)
                {
                    if (curDevice.getAddress().equals(dev.getAddress())) {

                        final BLEDevice bleDev = DeviceList.get(dev.getAddress());

                        iShowFWAutomat = 0;
                        if (curDevice.cur_mod_ams_device == 0) {
                            bleDev.writeMode(1);
                            iShowFWAutomat = 1;
                        }

                        // request the firmware version after a 250 ms delay
                        new Handler().postDelayed(() -> {
                            gLogger.putt("'get sy v' postDelayed 250mc\n");
                            bleDev.SendDataToBLE("get sy v", "\r", false, false);
                            iShowFWAutomat++;
                        }, 250);

                        return;
                    }
                }
            }

            Toast.makeText(this, "This device type is not supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each connected device is switched to mode 1 and gets its own prompt, so several connections
     * open several dialogs.
     */
    void ShowSaveFactoryDialog() {

        gLogger.putt("ShowSaveFactoryDialog\n");

        for (int i = 0; i < devices.size(); i++) {

            DeviceItem dev = devices.get(i);
            if (dev.getStatus() == DeviceItem.STATE_CONNECTED) {

                BLEDevice bleDev = DeviceList.get(dev.getAddress());

                bleDev.writeMode(1);                // switch to AMS mode
                showSaveFactoryPrompt(dev);         // and show Save Factory dialog
            }
        }
    }

    /**
     * The buttons are created with null listeners and rewired in the show listener, so pressing
     * them does not close the dialog. "Show Settings" sends "get al"; "Apply Permanent" sends
     * "save factory" plus the address without colons, for example "save factory AABBCCDDEEFF".
     */
    public void showSaveFactoryPrompt(final DeviceItem dev) {

        gLogger.putt("showSaveFactoryPrompt\n");

        bSentSaveFactoryPrompt = false;
        final String sName = dev.getName();
        final BLEDevice bleDevSFP = DeviceList.get(dev.getAddress());

        alertDlgSF = new AlertDialog.Builder(this);
        alertDlgSF.setTitle("Save Factory");
        String sMessage = String.format("The next step will issue a 'save factory' command.\n"
                + "Once applied, the settings shown will become the factory settings FOREVER"
                + " on THIS device %s", sName);
        alertDlgSF.setMessage(sMessage);

        alertDlgSF.setPositiveButton("Apply Permanent", null);
        alertDlgSF.setNeutralButton("Show Settings", null);

        final AlertDialog editAlert = alertDlgSF.create();
        editAlert.setCanceledOnTouchOutside(false);

        editAlert.setOnShowListener(dialog -> {
            Button b = editAlert.getButton(AlertDialog.BUTTON_NEUTRAL);
            b.setOnClickListener(view -> bleDevSFP.SendDataToBLE("get al", "\r", false, false));

            Button b1 = editAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            b1.setOnClickListener(view -> {
                String sCmd = "save factory " + dev.getAddress().replace(":", "");
                gLogger.putt("showSaveFactoryPrompt: %s\n", sCmd);

                bSentSaveFactoryPrompt = true;
                bleDevSFP.SendDataToBLE(sCmd, "\r", false, false);
            });
        });

        // Closing the dialog ends the collection of "get al" lines in AddStrToLog.
        editAlert.setOnDismissListener(dialog -> bPresentSaveFactoryPrompt = false);

        bPresentSaveFactoryPrompt = true;

        editAlert.show();
    }

    /**
     * Shows the collected dump starting at its first "get al", with CR removed. The title uses the
     * device name from DeviceList.
     */
    public void showGetAlData(final String Address, final String strMessage) {

        int iStart = strMessage.indexOf("get al");
        if (iStart < 0) iStart = 0;

        String s1 = strMessage.substring(iStart).replace("\r", "");
        gLogger.putt("Parameters:\n%s\n", s1);

        final String sName = DeviceList.get(Address).getName();

        dlgDeviceInfo = new AlertDialog.Builder(this);

        dlgDeviceInfo.setCancelable(true);
        dlgDeviceInfo.setTitle(String.format("Parameters of %s", sName));

        dlgDeviceInfo.setMessage(s1);

        dlgDeviceInfo.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                });

        dlgDeviceInfo.show();
    }

    /**
     * Takes the first line containing "Module". When "R0000" appears after its start, the text is
     * cut six characters after it, then split at commas. Example: "Module X R0000 a, b" shows "a"
     * and "b" under the heading.
     */
    public void showFwInfo(final String Address, final String strMessage) {

        int iStart = strMessage.indexOf("sy v");
        if (iStart < 0) iStart = 0;

        String s1 = strMessage.substring(iStart).
                replace("\r", "").
                replace("<0A>", "").
                replace("<0D>", "").
                replace("\n\n", "\n");

        String[] ss = s1.split("\n");

        int indR = -1;

        if (ss != null) {

            for (int i = 0; i < ss.length; i++) {

                if (ss[i].contains("Module")) {

                    indR = i;
                    break;
                }
            }
        }

        if (indR >= 0 && indR < ss.length) {

            String sFW = ss[indR];
            if (sFW.indexOf("R0000") > 0) {
                sFW = sFW.substring(sFW.indexOf("R0000") + 6);
            }

            String sss[] = sFW.split(",");
            String sFWStr = "Firmware version:\n\n";

            for (int i = 0; i < sss.length; i++) {

                sFWStr += sss[i].trim() + "\n";
            }

            gLogger.putt("FW info:\n%s\n", sFWStr);

            final String sName = DeviceList.get(Address).getName();
            final String sAddress = DeviceList.get(Address).getAddress();

            dlgDeviceInfo = new AlertDialog.Builder(this);

            dlgDeviceInfo.setCancelable(true);
            dlgDeviceInfo.setTitle(String.format("%s [%s]", sName, sAddress));

            dlgDeviceInfo.setMessage(sFWStr);

            dlgDeviceInfo.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                    });

            dlgDeviceInfo.show();
        }
    }

    /**
     * Reads the five characters after "[." in a log line and returns the index of the first row
     * whose address ends with them. It returns 0 for short lines or when no row matches. Example:
     * "[.EE:FF]" matches a row ending in "EE:FF".
     */
    int getIndexConnect(String sData) {

        int ind = 0;
        String addr;
        if (sData.length() > 7) {

            int bracketPos = sData.indexOf("[");
            addr = sData.substring(bracketPos + 2, bracketPos + 7);

            int iCutInd = 0;

            for (int i = 0; i < devices.size(); i++) {
                DeviceItem dev = devices.get(i);
                String sAddr = dev.getAddress();
                if (sAddr.endsWith(addr)) {
                    ind = iCutInd;
                    break;
                }
                iCutInd++;

            }
        }
        return ind;
    }

    /**
     * Maps the first character of a log entry to its text colour. Unknown tags stay blue.
     */
    private int getLogColor(String type) {

        int color = Color.BLUE;
        switch (type) {
            case "E":
                color = Color.RED;
                break;
            case "I":
            case "G":
                color = Color.rgb(0, 0x60, 0);
                break;
            case "P":
                color = Color.rgb(0, 0xb4, 0);
                break;
            case "B":
                color = Color.rgb(0, 0, 200);
                break;
            case "R":
                color = Color.rgb(128, 0, 0);
                break;
            case "Y":
                color = Color.MAGENTA;
                break;
        }

        return color;

    }

    /**
     * Rebuilds the options menu on the UI thread, so the connection-dependent entries are
     * recomputed.
     */
    private void updateConnectionState(int resourceId) {

        runOnUiThread(this::invalidateOptionsMenu);
    }

    /**
     * Returns true when there is no adapter or it is already on. Otherwise it asks the system to
     * enable Bluetooth, with the answer in REQUEST_ENABLE_BT, and returns false. A missing enable
     * screen only produces a toast.
     */
    private boolean enableBluetooth() {

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.

        if (m_BtAdapter == null || m_BtAdapter.isEnabled())
            return true;   // Bluetooth is OK

        try {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } catch (ActivityNotFoundException e) {

            gLogger.putt("unable to enable bluetooth: %s\n", e.toString());
            Toast.makeText(this,
                    "Unable to turn Bluetooth on.\n" +
                            "Please go to Wireless settings and enable Bluetooth.",
                    Toast.LENGTH_LONG).show();
        }

        return false;

    }

    /**
     * Only the Send button depends on connection state.
     */
    private void setEnabledComponents(boolean bEnable) {
        ButtonSendBLE.setEnabled(bEnable);
    }

    /**
     * The panel shows only when a connected device has the bootloader characteristic pair and the
     * show_bb3_bootloader preference is on. Layouts without the panel are skipped.
     */
    private void updateBB3botloaderUI() {

        if (bb3_botloader_panel != null) {

            boolean bBB3_Bootloader = false;
            BLEDevice dev = bb3BootloaderCheck();

            if (dev != null) {
                bBB3_Bootloader = true;
            }

            if (bBB3_Bootloader && bShow_bb3_bootloader) {

                bb3_botloader_panel.setVisibility(View.VISIBLE);
            } else {
                bb3_botloader_panel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each send inserts a new row. The comment is copied from an existing entry with the same text
     * and hex flag, or else the text itself is used.
     */
    private void putStringToHistoryDB(String str, boolean bHex) {

        String[] straHeader = new String[]{"str", "hex", "comment"};
        String[] values = new String[3];

        values[0] = str;

        if (bHex)
            values[1] = "hex";
        else
            values[1] = "";

        if (sqlHelperHistory != null) {

            String Comment = sqlHelperHistory.getComment("main", str, values[1]);
            if (Comment != null && Comment.length() > 0)
                values[2] = Comment;
            else
                values[2] = str;
            sqlHelperHistory.insertData("main", straHeader, values);
        }
    }

    /**
     * The database and the "main" table are created when the database cannot be opened or the
     * table is missing. The columns are id, text, hex flag and comment. The version is set every
     * time.
     */
    private void openHistoryDatabase() {

        sqlHelperHistory = new SQLiteHelper(Constants.HISTORY_DB, true, true);

        if (!sqlHelperHistory.isOpened() || !sqlHelperHistory.isTablePresent("main")) {

            sqlHelperHistory.createDB(Constants.HISTORY_DB);

            ArrayList<String> alFields = new ArrayList<>();
            ArrayList<String> alTypes = new ArrayList<>();

            alFields.add("_id");
            alFields.add("str");
            alFields.add("hex");
            alFields.add("comment");

            alTypes.add("integer primary key autoincrement");
            alTypes.add("CHAR[200]");
            alTypes.add("TEXT");
            alTypes.add("TEXT");

            sqlHelperHistory.createTable("main", alFields, alTypes);
        }

        sqlHelperHistory.setVersion(Constants.iVersionHistoryDB);
    }

    /**
     * Creates the folder and any missing parents; an existing folder is left as it is.
     */
    public static void createDatabaseFolder(String basedir, String subdir) {

        File subdirectory = new File(basedir, subdir);
        if (!subdirectory.exists())
            subdirectory.mkdirs();
    }

    /**
     * Removes any existing shortcut before adding one, so the launcher does not keep duplicates.
     */
    private void askForInstallShortcut() {

        uninstallShortcut();
        setupShortcut();
    }

    /**
     * Uses the launcher install broadcast. The shortcut reopens this activity in a new task with
     * CLEAR_TOP.
     */
    private void setupShortcut() {

        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, getClass().getName());
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "yACK FAST");
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        this.sendBroadcast(intent);

        install_shortcut = false;
    }

    private void uninstallShortcut()
    {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, this.getClass().getName());

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "yACK FAST");
        intent.putExtra("duplicate", false);
        intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        sendBroadcast(intent);
    }



    /**
     * When the library registers its service, the configured write delay is applied to all devices
     * again.
     */
    @Override public void RegistredInService(){
        mBLEHandler.setWriteTimeout("all", delay_write_data);
    }




    /**
     * Logs the error with the library's error text. A GATT error also abandons any HID-mode
     * session, and the connection progress dialog is closed in every case.
     */
    @Override
    public void onError(String address, int error, String strData) {
        String strErr = "";
        if(strData!=null) strErr = strData;
        AddStrToLog(address, TYPE_LOG.ERROR, String.format("ERROR[%s] [%s] %s", address, BleLibError.getErrorString(error), strErr), true);
        if(error== BleLibError.GATT_ERROR){
            if(strData==null) throw new AssertionError();
            strData.indexOf("133");
            if(hidModeEngine !=null){
                hidModeEngine = null;
                showHIDModeLabel(false);
                gLogger.putt("Main:hidModeEngine STOPPED\n");
            }
        }

        if(ProgressConnBT.isShowing()) ProgressConnBT.dismiss();
    }




    /**
     * Marks the row connected, keeping its stored name when the library reports the address as
     * name. It records the device in history and tells a waiting firmware screen with
     * MESSAGE_END_FIRMWARE_RESET and argument 0. mConnected is set only when a BLEDevice exists
     * for the address.
     */
    void ProcConnect(String strAddr, String strName){
        gLogger.putt("Main:onConnect [%s] %s\n", strAddr, strName);
        if(ProgressConnBT.isShowing()) ProgressConnBT.setMessage("Reading BLE Services...");
        DeviceItem devitem;
        devitem = deviceAdapter.getItem(strAddr);
        if(null==devitem) devices.add(new DeviceItem(strAddr, strName, DeviceItem.STATE_CONNECTED, false));
        else {
            devitem.setStatus(DeviceItem.STATE_CONNECTED);
            if(!strName.equals(strAddr)) devitem.setName(strName);
            else strName = devitem.getName();
        }
        deviceAdapter.notifyDataSetChanged();

        addLastDevice(strAddr, strName);
        AddStrToLog(strAddr, TYPE_LOG.INFO_BOLD, String.format("Connected to %s[%s]",strName, strAddr),true);
        updateConnectionState(R.string.connected);
        Handler target = ApplicationYACK.handlerFirmware;
        if(target != null) {
            gLogger.putt("sendMessage Firmware\n");
            Message message = target.obtainMessage(Constants.MESSAGE_END_FIRMWARE_RESET, 0,0, null);
            target.sendMessage(message);
        }
        BLEDevice dev = DeviceList.get(strAddr);
        if(dev !=null){
            if (strName != null && strName.length() > 0) {
                dev.setName(strName);
            }
            mConnected = true;
            dev.onConnect(strName);
        }else {
            gLogger.putt("BLEDevice dev = null. (DeviceList.size() == %d)\n", DeviceList.size());
        }
    }



    /**
     * The library's state code is stored directly as the row status. mConnected is recomputed over
     * all rows, and the firmware screen receives the state as the message argument.
     */
    private void ProcDisconnect(String adderess, int status){
        gLogger.putt("ProcDisconnect [%s] cmd=%d\n", adderess, status);
        DeviceItem devitem;
        devitem = deviceAdapter.getItem(adderess);
        if(devitem !=null){
            devitem.setStatus(status);
            devitem.setChecked(false);
            deviceAdapter.notifyDataSetChanged();
        }
        deviceAdapter.notifyDataSetChanged();
        mConnected = false;
        for (int i=0; i< devices.size(); i++) {
            if(devices.get(i).getStatus() == DeviceItem.STATE_CONNECTED){
                mConnected = true;break;
            }
        }

        BLEDevice dev = DeviceList.get(adderess);
        if(dev !=null){
            dev.ProcDisconnect();
        }

        ProgressConnBT.dismiss();
        Handler target = ApplicationYACK.handlerFirmware;
        if(target != null) {
            gLogger.putt("sendMessage Firmware\n");
            Message message = target.obtainMessage(Constants.MESSAGE_END_FIRMWARE_RESET, status,0, null);
            target.sendMessage(message);
        }
        updateConnectionState(R.string.disconnected);
        updateBB3botloaderUI();
        setEnabledComponents(mConnected);

    }

    /**
     * Runs once the services are known. The device decides whether a usable service exists, which
     * turns the label green, plays the notification and enables Send. Any device exposing the
     * bootloader pair is asked for its boot state. Configuration happens here unless bonding is in
     * progress, in which case BOND_BONDED in mBTReceiver does it.
     */
    @Override public void onCharacteristics(String strAddr, ArrayList<ServiceCharacteristic> ChatacteristicList){
        gLogger.putt("onCharacteristics: addr:%s\n",  strAddr);
        isThereWaitCommand = false;
        BLEDevice device = DeviceList.get(strAddr);
        if(device !=null) {
            ProgressConnBT.setTitle(String.format("Connection: %s", strAddr));
            if(ProgressConnBT.isShowing()) ProgressConnBT.setMessage("Configuration...");
            bservice_has = device.getGattCharacteristics(ChatacteristicList);
            DeviceItem di = devices.get(strAddr);
            if(di!=null) {
                di.setServiceType(device.getServiceType());
                deviceAdapter.notifyDataSetInvalidated();

                int iServiceType = device.getServiceType();
                AddStrToLog(strAddr, TYPE_LOG.INFO_BOLD, String.format("BLE service:%s", BLEDevice.getServiceTypeString(iServiceType)),true);
                int iServiceType2 = device.getServiceType2();
                if(iServiceType2>-1)
                    AddStrToLog(strAddr, TYPE_LOG.INFO_BOLD, String.format("BLE service2:%s", BLEDevice.getServiceTypeString(iServiceType2)),true);


            }
            updateConnectionState(R.string.connected);

            if(bservice_has) {
                DoNotification();
                tvSelConnDev.setBackgroundColor(Color.GREEN);
                setEnabledComponents(bservice_has);
            }

            updateBB3botloaderUI();
            BLEDevice bcZone = bb3BootloaderCheck();
            // When any connected device exposes the bootloader characteristic pair, command 2 is
            // sent to that device.
            if (bcZone != null) {
                bcZone.sendBootloaderCommand(2);
            }


           if(!bPairing) {
                AddStrToLog(strAddr, TYPE_LOG.INFO_BOLD,"Cofiguration",true);
                device.ConfigBLEdevice();
                ProgressConnBT.dismiss();


                   // For DB9 devices with a session password configured, the password is sent 1.5
                   // s after configuration.
                   if(session_key_password_enable &&
                           device.getName().startsWith("DB9") && session_key_password_value.length()>0){
                       new Handler(Looper.getMainLooper()).postDelayed(() -> set_session_key_password(device, session_key_password_value), 1500);
                   }
                // A HID session carries on only when its device reconnected; a different device
                // drops it.
                if(hidModeEngine!=null) {
                    if(hidModeEngine.getAddress().contains(strAddr))
                        hidModeEngine.onConnectedDevice(strAddr);
                    else {
                        hidModeEngine = null;
                        showHIDModeLabel(false);
                    }
                }
            }
        } else {
            gLogger.putt("device = null\n");
        }
    }

    /**
     * Returns the first device in DeviceList order whose row is connected and that has both
     * bootloader characteristics. It returns null otherwise.
     */
    BLEDevice bb3BootloaderCheck(){
        for(int i=0;i< DeviceList.size(); i++){
            BLEDevice device = DeviceList.get(i);
            DeviceItem di = devices.get(device.Address);
            if(di != null) {
                if(di.getStatus() == DeviceItem.STATE_CONNECTED) {
                    if (device.isCharacteristicPresent("90f80001-137b-4adb-b340-fcac2437cd55", "90f80002-137b-4adb-b340-fcac2437cd55", device.getServiceCharacteristics())) {
                       return device;
                    }
                }
            }
        }
        return null;
    }

    @Override public void onDataRead(String strAddr, String btCharact, byte[] data){
        // A null payload is logged with length -1.
        int L=-1;
        if(data!=null) L = data.length;
        gLogger.putt("onDataRead Addr:%s L=%s Characteristic:%s \n", strAddr, L, BLEGattAttributes.lookup(btCharact, btCharact));
        BLEDevice device = DeviceList.get(strAddr);
        if(device !=null) {
            // A HID session whose device reconnected more than once is given up.
            if(hidModeEngine != null && hidModeEngine.getReconnectCount()>1){
                hidModeEngine = null;
                showHIDModeLabel(false);
            }
            // While a HID session runs, reads go to hidModeHandler instead of the device parser.
            if(hidModeEngine != null) {
                hidModeHandler(btCharact, data);
            }
            else device.ParceBLEdata(btCharact, 0, data); //Main PROCESS READ DATA
            if(isThereWaitCommand){
                CheckWait();
            }
        } else {
            gLogger.putt("device = null\n");
        }
    }

    /**
     * Lets the device continue its write queue once the library confirms a write.
     */
    @Override public void onDataWrite(String strAddr, String btCharact){
        gLogger.putt("WRITE END[addr=%s]. Characteristic: %s\n",  strAddr, BLEGattAttributes.lookup(btCharact, btCharact));
        BLEDevice device = DeviceList.get(strAddr);
        if(device !=null) {
            device.onDataWrite(btCharact);
        } else {
            gLogger.putt("device = null\n");
        }
    }
    /**
     * When the library service comes up, the scan filter and scan-record logging preferences are
     * applied.
     */
    @Override public void onBLEServiceConnected(){
        if(mBLEHandler_scan != null) {
            mBLEHandler_scan.seScanFilter(bBleFilter);
            mBLEHandler_scan.seScanRecordLogging(bScanRecord);
        }
    }

    @Override public void onBLEServiceDisConnected(){
    }


    /**
     * Only logs the notification and the number of connected devices.
     */
    @Override public void onNotification(String addr, int state, ArrayList<DeviceSerializable> ConnectDevices){
        int iSize = 0;
        if(ConnectDevices != null)  iSize= ConnectDevices.size();
        gLogger.putt(String.format("onNotification: Address:%s State:%d Connected device: %d\n", addr, state, iSize));

    }

    /**
     * A positive state means the command failed; it is logged and shown as a toast.
     */
    @Override public void onResultOfCommand(String addr, int state, BLECommand blecmd){
        if(state>0) {
            gLogger.putt(String.format("onResultOfCommand: Address:%s State:%d\nErrorMessage:%s\n", addr, state, blecmd.toString()));
            Toast.makeText(this, String.format("BLE error: %s",blecmd), Toast.LENGTH_LONG).show();
        }
    }



    /**
     * STATE_NONE and STATE_CONNECTION_FAIL both end in ProcDisconnect, but only STATE_NONE clears
     * bManualStart; a failure during a manual connect keeps it set. A lost connection first tries
     * to schedule a retry. Every status change empties the pending command queue and refreshes
     * connected_devices.
     */
    @Override public  void onConnectionStatus(String strAddr, String strName, int status){
        isThereWaitCommand=false;
        AddStrToLog(strAddr, TYPE_LOG.INFO_BOLD,String.format("%s[%s] Status:%s", strName, strAddr, ConstBleLib.getStateString(status)), true);
        switch(status) {
            case ConstBleLib.STATE_NONE:
                bManualStart = false;
                ProcDisconnect(strAddr, status);
                break;
            case ConstBleLib.STATE_CONNECTION_FAIL:
                ProcDisconnect(strAddr, status);
                break;
            case ConstBleLib.STATE_CONNECTED:
                bManualStart = false;
                ProcConnect(strAddr, strName);
                break;
            case ConstBleLib.STATE_CONNECTION_LOST:
                TryToReconnectAfterFail(strAddr, strName);
                ProcDisconnect(strAddr, status);
                break;
            default: break;
        }
        listTexts.clear();
        updateListConnected();

    }

    /**
     * Rebuilds the snapshot of connected rows that the menu checks use.
     */
    private void updateListConnected(){
        connected_devices.clear();
        for (int i=0; i< devices.size(); i++) {
            if(devices.get(i).getStatus() == DeviceItem.STATE_CONNECTED) {
                connected_devices.add(devices.get(i));
            }
        }
        gLogger.putt("updateListConnected: %d\n", connected_devices.size());
    }

    /**
     * True when any connected row has a name that ScannerTypeDetector recognises as M6A.
     */
    boolean checkDeviceM6A(){
        boolean bRet=false;
        for(int i=0;i<connected_devices.size(); i++){
            bRet = ScannerTypeDetector.isDeviceM6A(connected_devices.get(i).getName());
            if(bRet) break;
        }
        return bRet;
    }

    /**
     * True when any connected row has service type 10, 11 or 12; that enables the pairing-mode
     * menu entry.
     */
    boolean checkDeviceBB3(){
        boolean bRet=false;
        for(int i=0;i<connected_devices.size(); i++){
            int ServiceType = connected_devices.get(i).getServiceType();
            bRet = (ServiceType == 10  ||
                    ServiceType == 11 ||
                    ServiceType == 12);
            if(bRet) break;
        }
        return bRet;
    }




    /**
     * Toggles the clicked row: connects when it is neither connected nor connecting, otherwise
     * disconnects.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if(view.getId()==R.id.listDevices) {
            DeviceItem di = devices.get(position);
            if(di.getStatus() != DeviceItem.STATE_CONNECTED &&
               di.getStatus() != DeviceItem.STATE_CONNECTING){    // not connected yet
                CountAttemptConnection = 0;
                bManualStart = true;
                ConnectDisconnect(1, di.getAddress(), di.getName());
            } else ConnectDisconnect(0, di.getAddress(), di.getName());
        }
    }
     /**
      * Adapter click: a connected row is disconnected. Any other row becomes the new last address
      * and is connected.
      */
     @Override public void OnItemClickDevice(int position){
         DeviceItem di = devices.get(position);
         if(di.getStatus() == DeviceItem.STATE_CONNECTED){    // уже соединен
             ConnectDisconnect(0, di.getAddress(), di.getName());
         }else {
             last_address = di.getAddress();
             m_strName = di.getName();
             // If Bluetooth is not enabled, no connect is made and only the waiting flag is set.
             // last_address and m_strName are stored before that check.
             if(enableBluetooth()) {
                 CountAttemptConnection = 0;
                 bManualStart = true;
                 ConnectDisconnect(1, di.getAddress(), di.getName());
             } else m_bWaitingForBluetooth = true;
         }
     }


     /**
      * After confirmation, the row is disconnected when needed, removed from the list, and dropped
      * from the history, so it is not saved again.
      */
     @Override public void OnItemLongClickDevice(int position){
         final DeviceItem di = devices.get(position);
         AlertDialog.Builder alert_delete = new AlertDialog.Builder(this);
         alert_delete.setTitle(di.getName());
         alert_delete.setMessage(String.format("Do You want to remove %s from the list of the last connected devices?",di.getAddress()));

         gLogger.putt("OnItemLongClickDevice (Do You want to remove): addr:%s\n",  di.getAddress());
         alert_delete.setPositiveButton(android.R.string.ok, (dialog, which) -> {
             if(di.getStatus() == DeviceItem.STATE_CONNECTED ||     // уже соединен
                di.getStatus() == DeviceItem.STATE_CONNECTING){
                 ConnectDisconnect(0, di.getAddress(), di.getName());
             }
             devices.remove(position);
             deviceAdapter.notifyDataSetChanged();
             LastDevice dev = getLastDevice(di.getAddress());
             if(dev !=null) LastDevices.remove(dev);
         });
         alert_delete.show();
     }



    /**
     * Calls the hidden removeBond method by reflection; any failure is only logged.
     */
    private void unpairDevice(BluetoothDevice device) {
        if(device==null) return;
        try {
            Method m;
            if(device==null) throw new AssertionError();
            m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Records the new mode on the device and writes it to the device.
     */
    @Override public void OnToggleClick(int position, int mode){
        String Address = devices.get(position).getAddress();
        BLEDevice bleDev = DeviceList.get(Address);
        if(bleDev !=null) {
            int old_mod_ams = bleDev.cur_mod_ams; bleDev.cur_mod_ams = mode;
            gLogger.putt("OnToggleClick: old=%d new=%d  \n",  old_mod_ams, mode );
            bleDev.writeMode(bleDev.cur_mod_ams);
        }
    }

    /**
     * Shows the device's reported mode on its row.
     */
    @Override  public void setSelectedMode(String addr, int mode){
        DeviceItem devitem;
        devitem = deviceAdapter.getItem(addr);
        if(devitem!=null){
            devitem.setTruMode(mode);
            deviceAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Each failed name read raises the counter. When a read finishes after one or two failures,
     * another read starts 100 ms later; from the third failure on, no retry follows. Example:
     * fail, finish gives one retry.
     */
    @Override public void onTruBleName(String addr, int status, String ble_name){
        String blename = "";
        if(ble_name!=null && ble_name.length()>0) blename = "\nBleName:"+ble_name;
        if(status==LIBHandler.BLENAME_FAILED) cnt_failed_get_ble_name++;
        AddStrToLog(addr, TYPE_LOG.INFO,
                String.format("Reading TruBleName: addr:%s cnt_failed:%d status:%d [%s]%s",
                        addr, cnt_failed_get_ble_name, status, LIBHandler.getStatusBLENAME(status), blename),true);
        if(status==LIBHandler.BLENAME_FINISHED && curDevice !=null){
            if(cnt_failed_get_ble_name > 0 && cnt_failed_get_ble_name<3){ // пробуем прочитать еще!
                if(cnt_failed_get_ble_name >= 3) cnt_failed_get_ble_name = 0;
                new android.os.Handler().postDelayed(() -> {
                    gLogger.putt("Main.getTruBleName.postDelayed 100mc\n");
                    curDevice.getTruBleName();
                }, 100);
            }
        }
    }
    /**
     * The first run stops the timer, so it fires once, wait_time ms after start, and resumes the
     * queue through CheckWait on the UI thread. A schedule error, such as a non-positive time, is
     * only logged.
     */
    public void StartTimerSilence(int wait_time){

        gLogger.putt("Start_TimerSilence\n");
        task_timer_Silence = new TimerTask() {
            @Override
            public void run() {
                stopTaskTimerSilence();
                gLogger.putt("StartTimerSilence. run.  listTexts.size()=%d\n", listTexts.size());
                runOnUiThread(() -> CheckWait());
            }
        };
        try {
            SilenceTimer = new Timer();
            SilenceTimer.schedule(task_timer_Silence, wait_time, wait_time);
            AddStrToLog("", TYPE_LOG.INFO, String.format("wait %d ms", wait_time), true);
        }catch(Exception ex){
            gLogger.putt("doTimerSilence.Exception: %s\n", ex.getMessage());
        }
    }

    /**
     * Clearing task_timer_Silence lets CheckWait send again.
     */
    public void stopTaskTimerSilence(){
        gLogger.putt("stopTaskTimerSilence\n");
        if(task_timer_Silence!=null){
            task_timer_Silence.cancel(); task_timer_Silence=null;
        }
        if(SilenceTimer!=null){
            SilenceTimer.cancel(); SilenceTimer = null;
        }
    }

    /**
     * Does nothing while a wait timer is pending. A leading "wait N" with N > 0 is removed and
     * starts an N ms timer. Other lines are sent one after another through the recursion until the
     * next wait. Examples: "wait 0" is removed and skipped; "wait abc" stays and is sent as text.
     */
    void CheckWait(){
        gLogger.putt("CheckWait [TimerSilence: %B], ListCommands: %d\n", (task_timer_Silence!=null), listTexts.size());
        if(task_timer_Silence==null){
            if(listTexts.size()>0) {
                String sw = listTexts.get(0); int wait_time = -1;
                if(sw.trim().startsWith("wait")){
                    String[] sww = sw.split(" ");
                    if(sww.length>1){
                        String swww = sww[1].trim();
                        try{
                            wait_time = Integer.parseInt(swww);
                            listTexts.remove(0);
                        }catch(Exception ex){}
                    }
                    gLogger.putt("found wait command: %d\n", wait_time);
                    if(wait_time>0){
                        StartTimerSilence(wait_time); return;
                    }
                }
                if(listTexts.size()>0) {
                    SendCommand(listTexts.get(0));
                    listTexts.remove(0); // удаляем обработанную команду
                    CheckWait();
                }
            }
        }
    }

    /**
     * Waits 500 ms, then makes one retry through ConnectDisconnect mode 2 on the UI thread. The
     * task stops its own timer first, so the 1 s period never repeats.
     */
    void startReconecTimer(final String addr, final String name){
        stopReconecTimer();
        gLogger.putt("startReconnectdTimer (%s)\n", addr);
        taskReconect = new TimerTask() {
            @Override
            public void run() {
                stopReconecTimer();
                runOnUiThread(() -> {
                    gLogger.putt("startReconnectTimer.run\n");
                    ConnectDisconnect(2, addr, name);
                });
            }
        };
        timerReconnect = new Timer();
        timerReconnect.schedule(taskReconect, 500,1000);
    }

    /**
     * Only cancels when a task is set; the timer and task are always created and cleared together.
     */
    void stopReconecTimer(){
      gLogger.putt("stopReconecTimer\n");
      if(taskReconect !=null) {
          taskReconect.cancel(); timerReconnect.cancel();
          taskReconect = null; timerReconnect = null;
      }
   }

    /**
     * Retries only connections the user started. Example: the first loss at count 0 retries, and
     * the second at count 1 retries again. At count 2 the counter and the manual flag reset
     * instead.
     */
    void TryToReconnectAfterFail(String strAddr, String strName){
        gLogger.putt("TryToReconnectAfterFail [%s][name=%s] [CountAttemptConnection=%d]\n", strAddr, strName, CountAttemptConnection);
        if(CountAttemptConnection < 2 && bManualStart) {
            startReconecTimer(strAddr, strName);
        }else {
            CountAttemptConnection = 0; bManualStart = false;
        }
    }

    /**
     * With nothing connected, the switch is turned back off; that nested callback stops at the
     * same check. Otherwise checked sends "olo" and unchecked "ohi" for pin 3 or 4. iCurrentGPIO 1
     * or 2 makes ResponseText show non-Success replies.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean b = false;
        for (int i=0; i<devices.size(); i++) {
            DeviceItem dev = devices.get(i);
            if (dev.getStatus() == DeviceItem.STATE_CONNECTED) {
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
                if (buttonView.isChecked()) {
                    strLastCommand = "gdi 3 olo";
                } else {
                    strLastCommand = "gdi 3 ohi";
                }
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

    /**
     * Acts only while a GPIO command is pending, and ignores empty replies. "Success" after a gfu
     * command sets that pin's flag and label colour; any other reply is shown as a toast. Any
     * non-empty reply ends the pending command.
     */
    @Override
    public void ResponseText(String addr, String strResponse) {
        if (iCurrentGPIO > 0) {
            gLogger.putt("*** GPIO MODE.ParseGPIO: %s (last cmd: %s) (bGPIO3=%B, bGPIO4=%B)\n", strResponse, strLastCommand, bGPIO3, bGPIO4);

            if (strResponse.length() > 0) {
                // normal result
                if (strResponse.equals("Success")) {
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
                    Toast.makeText(this, String.format("cmd: %s\n%s", strLastCommand, strResponse), Toast.LENGTH_SHORT).show();
                }

                strLastCommand = "";
                iCurrentGPIO = 0;
            }

        }
    }

    @Override
    public void showAlertToDisableSessionKey() {
        gLogger.putt("showAlertToDisableSessionKey\n");
        // On OK the option is turned off with commit, so the preference is written before the next
        // connection reads it.
        android.app.AlertDialog.Builder alertDlg = new android.app.AlertDialog.Builder(this);
        alertDlg.setTitle("Session Key");
        alertDlg.setMessage("Session Key is enabled. Do you want to disable this option in yACK FAST app?");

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

    /**
     * Opens the system pairing screen for the device with passkey confirmation. Without
     * BLUETOOTH_CONNECT permission it returns before launching anything.
     */
    private void startBluetoothPairing(BluetoothDevice device) {
        Intent pairingIntent = new Intent("android.bluetooth.device.action.PAIRING_REQUEST");
        pairingIntent.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device);

        pairingIntent.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
        pairingIntent.putExtra(android.bluetooth.BluetoothDevice.EXTRA_PAIRING_KEY, 0);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return;

        this.startActivityForResult(pairingIntent, 0x0f);
    }

    /**
     * Sets a fixed PIN and confirms pairing through reflection; each failure is only logged.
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
                Log.e(TAG,e.toString());
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(TAG,e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns true in every case.
     */
    boolean CheckBTPermission() {
        return true;
    }

    /**
     * With camera permission, starts a scan for any code type whose result returns under
     * REQUEST_BARCODE_SCAN_CONNECT. Without it, the permission is requested and the user must tap
     * again.
     */
    private void doConnectViaScanQR() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            IntentIntegrator integrator = new IntentIntegrator(this);

            integrator.setRequestCode(REQUEST_BARCODE_SCAN_CONNECT);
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

    /**
     * Explains the need first when the system asks for a rationale. The request uses code 1, whose
     * answer reaches onRequestPermissionsResult and from there CheckPermissions.
     */
    private static void requesCameraPermission(Context context) {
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

    /**
     * Offers to open a download link for a scanner app in the browser. A missing browser shows a
     * toast.
     */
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
     * Remembers the wanted address, registers as scanner callback and forces the scan filter on.
     * The scan itself starts only with Bluetooth permissions; onFoundBLEDevice watches for the
     * address.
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

    /**
     * Clears the wanted address first, so onScanFinished no longer reports a miss.
     */
    private void stopAutoDeviceScanning() {
        gLogger.putt("MainActivity stopAutoDeviceScanning\n");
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
     * Records the address and name, updates the label and restores its normal background, then
     * starts a user connect. The 100 ms sleep blocks the calling thread, which is the UI thread
     * for the activity result.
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

    /**
     * The address must match exactly, so a QR address in a different letter case would not
     * connect. On a match, the scan stops and the connect runs 200 ms later on the main thread.
     */
    @Override
    public void onFoundBLEDevice(BluetoothDevice bleDev, int rssi, com.garrobex.blelib.BLEDeviceList bleDevList) {
        gLogger.putt("MainActivity onFoundBLEDevice\n");
        String strAddress = bleDev.getAddress();
        String strName = bleDev.getName();
        gLogger.putt("MainActivity onFoundBLEDevice addr =%s, name = %s\n", strAddress, strName);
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

    /**
     * A wanted address still set at the end of the scan means the device was not found.
     */
    @Override
    public void onScanFinished() {
        gLogger.putt("MainActivity onScanFinished\n");
        if (sAutoScanningAddress.length() > 0) {
            String sMessage = String.format("Device %s did not discovered.\nTry to scan QR again.", sAutoScanningAddress);
            Toast.makeText(this, sMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onErrorScanner(String data) {

    }

    /**
     * Calls the hidden fetchUuidsWithSdp by reflection, so the device's service UUIDs are
     * refreshed. Each lookup or call failure is only logged.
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

    /**
     * Edits the macro that the send button runs when the text starts with the RN42 command-mode
     * label. OK copies it into the send field and stores it.
     */
    public void showCommandMacroDialog() {
        gLogger.putt("showCommandMacroDialog\n");
        AlertDialog.Builder alertCommandDlg = new AlertDialog.Builder(this);
        alertCommandDlg.setCancelable(true);
        EditText editCommand = new EditText(this);
        editCommand.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editCommand.setBackgroundColor(getResources().getColor(R.color.editBackground));
        alertCommandDlg.setView(editCommand);

        editCommand.setText(loadCommandMacroFromPreferences());

        alertCommandDlg.setTitle("Command Macro");
        alertCommandDlg.setMessage("Please make RN42 Command");
        alertCommandDlg.setPositiveButton("OK", (dialog, which) -> {
            etSendData.setText(editCommand.getText());
            saveloadCommandMacroToPreferences(editCommand.getText().toString());
        });
        alertCommandDlg.setNegativeButton("Cancel", (dialog, which) -> {
        });
        alertCommandDlg.show();
    }

    /**
     * Without a saved macro, a built-in RN42 sequence is returned.
     */
    public String loadCommandMacroFromPreferences() {
        gLogger.putt("loadCommandMacroFromPreferences\n");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getString("command_macro", "Go-RN42-Command-Mode\ns-,BlueSnapAAA\nd\nr,1");
    }

    void saveloadCommandMacroToPreferences(String sMacroCommand) {
        gLogger.putt("saveloadCommandMacroToPreferences: %s\n", sMacroCommand);
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putString("command_macro", sMacroCommand);
        editor.apply();
    }

    /**
     * Shows a log row in an editable box for copying. Cut or copy closes the dialog, and closing
     * hides the keyboard.
     */
    void showCopyRowDialog(String s) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        CutCopyPasteEditText view_edit = new CutCopyPasteEditText(this);
        view_edit.setText(s);
        view_edit.setBackgroundColor(Color.BLACK);
        view_edit.setTextColor(Color.WHITE);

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
        copyRowDialog.setOnDismissListener(dialog -> {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        copyRowDialog.show();
    }

    /**
     * Opens the mode dialog with selection disabled, creates a HidModeEngine for curDevice, starts
     * a 3 s watchdog and reads the current mode. The callbacks below then enable selection, report
     * progress and end the session. Without curDevice no engine is made, and Set Mode only shows a
     * toast.
     */
    void showHidDialog() {
        dialogHidMode = new AlertDialog.Builder(this);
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

        dialogHidMode.setPositiveButton("Set Mode", new SetHidModeListener(this, rgHID, rbBLE, rbIOS, rbWin));

        dialogHidMode.setNegativeButton("Cancel",
                (arg0, arg1) -> {
                    tvCurrentHidMode = null;
                    stopTaskTimerHidResponse();
                    hidModeEngine = null;
                    showHIDModeLabel(false);
                });

        dialogHidMode.setOnDismissListener(dialog -> {});

        dialogHidMode.show();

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

                    if (iHidMode == 0 || iHidMode == 1 || iHidMode == 2 || iHidMode == 10 || iHidMode == 20) {
                        tvNewModeCaption.setEnabled(true);
                        rgHID.setEnabled(true);
                        rbIOS.setEnabled(true);
                        rbWin.setEnabled(true);
                        rbBLE.setEnabled(true);
                    }
                }
            }

            // Result 2 makes the app disconnect the device.
            @Override
            public void onSessionResult(String address, int session, int result) {
                stopTaskTimerHidResponse();
                showHidProgress(2, "", "");

                if (result == 2) {
                    mBLEHandler.disconnect(address, false);

                }
            }

            @Override
            public void onShowDialog(String address, String message) {
                showAlertHid("Wireless Mode", message);
                mBLEHandler.disconnect(address, false);
            }

            // Ends the session: the watchdog and progress stop, the message is logged and
            // optionally shown, and the engine is dropped.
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

        if (curDevice != null) {
            hidModeEngine = new HidModeEngine(curDevice.getAddress(), mBLEHandler, this, hidModeInterface);
            startTimerHidResponse();
            hidModeEngine.readHidMode();
            showHidProgress(0, "Wireless Mode", "Reading  HID mode...");
        }
    }

    public enum TYPE_SENSOR_MODE {
        MAIN,
        TEMPERATURE,
        COLOR,
        SOUND,
        FIRMWARE_UPGRADE,
        TILT,
        RN24_SWITCH,
        RN24_SWITCH_LOCAL,
        START_OTA_UPDATE
    }


    /**
     * Tells the user the new mode and closes itself after 5000 ms unless OK comes first. Closing
     * either way cancels the pending auto-close, writes the reboot command and disconnects. Modes
     * 10 and 20 show as Unknown here.
     */
    void showAutoDissmissDialog(String address, int iHidMode)
    {
        int iDurationInMS = 5000;
        String sName = "";
        if(devices!=null)
        {
            DeviceItem di = devices.get(address);
            sName = di.getName();
        }
        String sHidMode = "Unknown";
        switch (iHidMode)
        {
            case 0: sHidMode=HidModeEngine.HID_MODE_LABELS[0]; break;
            case 1: sHidMode=HidModeEngine.HID_MODE_LABELS[1]; break;
            case 2: sHidMode=HidModeEngine.HID_MODE_LABELS[2]; break;
        }
        String sMess = String.format("Device %s now set to %s. \nDevice will now disconnect.", sName,sHidMode);


        final AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(sMess);
        dialog.setCancelable(false);
        dialog.setTitle("Set Wireless Mode");
        dialog.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = dialog.create();
        alert.show();

        final Handler handler  = new Handler();
        final Runnable runnableDialogWithAutoDismiss = () -> {
            try {
                if (alert.isShowing()) alert.dismiss();
            } catch (Exception ex) {
                gLogger.putt("showAutoDissmissDialog Exception: %s\n", ex.getMessage());
            }
        };
        alert.setOnDismissListener(dialog1 -> {
            handler.removeCallbacks(runnableDialogWithAutoDismiss);
            hidModeEngine.writeReboot();
            mBLEHandler.disconnect(address, false);
        });
        if(iDurationInMS>0) handler.postDelayed(runnableDialogWithAutoDismiss, iDurationInMS);

    }


    /**
     * Data from the mode characteristic passes its first byte to onTruconnectMode. Data from the
     * command-mode characteristic is passed on whole; other characteristics are ignored.
     */
    void hidModeHandler(String UID, byte[] data) {
        if ("20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(UID))
        {   // Received BLE HID mode
            if (data != null && data.length > 0) hidModeEngine.onTruconnectMode(data[0]);
        } else if ("cacc07ff-ffff-4c48-8fae-a9ef71b75e26".equals(UID))
        {   // Received Command Mode data.
            hidModeEngine.onCmdModeData(data);
        }
    }

    /**
     * cmd 0 replaces any open dialog with a new spinner, 1 changes the message of a showing
     * dialog, and 2 dismisses it.
     */
    public void showHidProgress(int cmd, String Title, String Message)
    {
        switch(cmd)
        {
            case 0:  //Init or reset progress....
                if(mProgressDlg!=null && mProgressDlg.isShowing()) mProgressDlg.dismiss();

                mProgressDlg = new ProgressDialog(this);
                mProgressDlg.setOnCancelListener(dialog -> {
                });
                mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if (Title != null && Title.length() > 0) mProgressDlg.setTitle(Title);
                if (Message != null && Message.length() > 0) mProgressDlg.setMessage(Message);
                mProgressDlg.show();
                break;

            case 1:  //Set message for progress dialog
                if(mProgressDlg!=null && mProgressDlg.isShowing()) mProgressDlg.setMessage(Message);
                break;

            case 2:  //Exit.
                if(mProgressDlg!=null && mProgressDlg.isShowing()) mProgressDlg.dismiss();
                break;

        }
    }

    /**
     * If no HID reply arrives within 3 s, the firmware is treated as lacking HID support: the
     * message is shown and the session dropped. The task stops its own timer, so it fires once,
     * and engine callbacks cancel it earlier.
     */
    public void startTimerHidResponse()
    {
        gLogger.putt("StartTimerHidResponse\n");
        task_timer_hidResponse = new TimerTask() {
            @Override
            public void run() {
                stopTaskTimerHidResponse();

                runOnUiThread(() -> {
                    String sHidNotSupported = " This firmware build does not support HID mode.\n Contact support.example to get a device that supports HID mode.";
                    showHidProgress(2, "", "");

                    if (tvCurrentHidMode != null) tvCurrentHidMode.setText(sHidNotSupported);
                    AddStrToLog("", TYPE_LOG.INFO, String.format("Wireless Mode:\n %s", sHidNotSupported), true);
                    Toast.makeText(gMainctivity, sHidNotSupported, Toast.LENGTH_LONG).show();
                    hidModeEngine = null; //need reinit...
                    showHIDModeLabel(false);
                });
            }
        };
        try {
            hidResponseTimer = new Timer();
            hidResponseTimer.schedule(task_timer_hidResponse, 3000, 3000);
        } catch (Exception ex) {
            gLogger.putt("doTimerHidResponse: Exception: %s\n", ex.getMessage());
        }
    }

    public void stopTaskTimerHidResponse()
    {
        gLogger.putt("stopTaskTimerHidResponse\n");
        if(task_timer_hidResponse!=null){ task_timer_hidResponse.cancel();task_timer_hidResponse = null; }
        if (hidResponseTimer != null) {
            hidResponseTimer.cancel();hidResponseTimer = null;
        }
    }

    /**
     * The label shows only when an engine exists and a HID progress dialog exists but is not
     * showing. Every other case hides it.
     */
    void showHIDModeLabel(boolean bVisible)
    {
        gLogger.putt("showHIDModeLabel: %B\n", bVisible);
        if(tvHidMode != null)
        {
            if(bVisible && hidModeEngine!=null)
            {
                if(mProgressDlg!=null && mProgressDlg.isShowing()==false)
                {
                    tvHidMode.setVisibility(View.VISIBLE);
                }
            } else {
                tvHidMode.setVisibility(View.GONE);
                gLogger.putt("showHIDModeLabel: %B\n", bVisible);
            }
        }
    }




    /********************************************************************************

    Show alert dialog

     @param  strCaption      caption of alert
     @param  strText         text of alert
    **********************************************************************************/


    public void showAlertHid(String strCaption, String strText) {
        // OK brings the HID label back, since the session continues after this message.
        gLogger.putt("showAlertHid. Caprion:%s  Message:%s\n", strCaption,strText);

        alertDlg = new AlertDialog.Builder(this);

        alertDlg.setTitle(strCaption);

        alertDlg.setMessage(strText);

        alertDlg.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            showHIDModeLabel(true);
        });

        alertDlg.show();
    }




    /**
     * Multi-window exists from Android 7 on; older versions and a null activity count as not in
     * multi-window.
     */
    public static boolean isInMultiWindowMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity != null) {
            return activity.isInMultiWindowMode();
        }

        return false;
    }

    /********************************************************************************
    Send data dialog

     **********************************************************************************/


    /********************************************************************************
    Permission

    **********************************************************************************/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // CheckPermissions runs the permission flow and calls endCheckPermissions when it ends.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mCheckPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void endCheckPermissions() {
        gLogger.putt("endCheckPermissions\n");
        Log.d(TAG, "endCheckPermissions");
        initApp();
    }

    /**
     * Starts the file move; MoveFiles calls endMoveFiles when done, which opens the splash screen.
     */
    void InitMoveFiles() {
        gLogger.putt("InitMoveFiles -> callback:endMoveFiles() ->  permissInitApp();");
        Log.d(TAG, "InitMoveFiles");
        new MoveFiles(this, this, false).preSetup();
    }

    @Override
    public void endMoveFiles() {
        gLogger.putt("endMoveFiles\n");
        Log.d(TAG, "endMoveFiles");
        initApp();
    }

    /********************************************************************************
    ASCII To HEX. Convert String?

     **********************************************************************************/

    void showDialogStringToHexCommandConvert(String sText, boolean isHex) {
        // Prefills the converter. With no text, it shows the last saved ASCII and its hex. With
        // hex input it shows the hex and its ASCII, otherwise the ASCII and its hex. Editing ASCII
        // rewrites the hex field live; editing hex does not change the ASCII. "Use HEX data"
        // copies non-empty hex to the send field and saves the ASCII.
        dialogStrToHex = new AlertDialog.Builder(MainActivity_BLE.this);
        dialogStrToHex.setCancelable(true);

        LinearLayout dialog_str_hex = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_strtohex, null);
        dialogStrToHex.setView(dialog_str_hex);

        EditText etString = (EditText) dialog_str_hex.findViewById(R.id.etString);
        EditText etHex = (EditText) dialog_str_hex.findViewById(R.id.etHex);
        Button button = (Button) dialog_str_hex.findViewById(R.id.btnApplay);

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String asciiEditText = mySharedPrefs.getString("asciiText", "");
        String hexText = StringFormatter.ASCIIToHex(asciiEditText);

        if (sText.length() > 0) {
            if (isHex) {
                etHex.setText(sText);

                String asciiText = StringFormatter.hexToAsciiSplit(sText);
                etString.setText(asciiText);
            } else {
                etString.setText(sText);

                hexText = StringFormatter.ASCIIToHexSplit(sText);
                etHex.setText(hexText);
            }
        } else {
            etString.setText(asciiEditText);
            etHex.setText(hexText);
        }


        etString.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String hexText = StringFormatter.ASCIIToHex(s.toString());
                etHex.setText(hexText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etHex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialogStrToHex.setTitle("ASCII to HEX converter");

        dialogStrToHex.setPositiveButton("Use HEX data", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String hexEditText = etHex.getText().toString();
                if (hexEditText.length() > 0) {
                    etSendData.setText(hexEditText);
                    SharedPreferences.Editor editor = mySharedPrefs.edit();
                    editor.putString("asciiText", etString.getText().toString());
                    editor.apply();
                }
            }
        });

        dialogStrToHex.show();
    }

    /********************************************************************************
    Write Badge ID
    **********************************************************************************/

    private class WriteBadgeIDTask extends AsyncTask<List<String>, String, Boolean> {

        /**
         * Sends one list item per step. Each SendCommand is posted to the UI thread, and the task
         * then sleeps for the chosen delay. The progress dialog shows the item being written.
         */
        ProgressDialog asyncDialog = new ProgressDialog(MainActivity_BLE.this);

        private boolean running = true;
        int delay;

        WriteBadgeIDTask(int delay){
            this.delay = delay;
        }

        @Override
        protected void onCancelled() {
            running = false;
        }

        @Override
        protected void onPreExecute() {
            asyncDialog.setMessage("Writing...");
            asyncDialog.show();

            asyncDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the dialog only clears `running`. The loop checks it after its
                    // sleep, so the item already posted still goes out.
                    onCancelled();
                }
            });

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(List<String>...listArgs) {
            List<String> list = listArgs[0];
            for(int i = 0; i < list.size(); i++) {
                String item = list.get(i);
                publishProgress(item);
                runOnUiThread(() -> SendCommand(item));
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked after the sleep, so a cancel also stops cleanly between two items.
                if(!running) break;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            asyncDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            asyncDialog.setMessage("Writing " + values[0] + "...");
        }
    }


    /********************************************************************************
     ********************************************************************************
        Log Adapter
     ********************************************************************************
     **********************************************************************************/

    private class LogStringAdaptor extends ArrayAdapter<String> {

        /**
         * Backed by logarray, so adding through the adapter and clearing it change the same list.
         */
        private List<String> objects = null;

        public LogStringAdaptor(Context context, int textviewid, List<String> objects) {
            super(context, textviewid, objects);
            this.objects = objects;
        }

        @Override
        public int getCount() {
            return objects != null ? objects.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItem(int position) {
            return objects != null ? objects.get(position) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.logitem, null);
            }
            String data = objects.get(position);
            if (data != null) {
                TextView textview = (TextView) view.findViewById(R.id.txtLogString);
                // first char is the log type, the rest is the text
                String type = data.substring(0, 1);
                String line = data.substring(1);
                textview.setText(line);
                textview.setTextColor(getLogColor(type));
                // -1 is opaque white, and each connection index subtracts 40. Index 1 gives
                // 0xFFFFFFD7, which lowers only the blue channel.
                int iConnectInd = getIndexConnect(data);
                // background shaded down from white per connection index
                textview.setBackgroundColor(-1 - iConnectInd * 40);
                if (type.equals("I")) textview.setTypeface(null, Typeface.BOLD);
                else textview.setTypeface(null, Typeface.NORMAL);
            }
            // A long press opens the row text in the copy dialog.
            view.setOnLongClickListener(v -> {
                String text = ((TextView) v).getText().toString();
                showCopyRowDialog(text);
                return true;
            });
            return view;
        }
    }

    /*************************************************************************
     **************************************************************************


     END Log Adapter

     **************************************************************************
     *************************************************************************/




    /********************************************************************************
    ASYNC TASK for Advanced mode.
     **********************************************************************************/

    private class AsyncTaskAdv extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            // The 2 s window in which home taps are counted.
            SystemClock.sleep(2000);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(iAdvancedClick>=4){  //enough clicks within 2 sec..
                // Toggles advanced mode and rebuilds the menu. The counter is reset after every
                // window, whether or not it toggled.
                bAdvanced = !bAdvanced;
                gLogger.putt("AdvancedClick. bAdvanced=%B\n", bAdvanced);
                if (bAdvanced) Toast.makeText(MainActivity_BLE.this, "Advanced mode Enabled.", Toast.LENGTH_SHORT).show();
                else Toast.makeText(MainActivity_BLE.this, "Advanced mode Disabled.", Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
            }
            iAdvancedClick=0;
        }
    }

    /**
     * Acts only when a session exists and selection was enabled by a successful mode read. The new
     * mode is 0, 1 or 2 for the checked button, or -1 when none is checked. The mode read earlier
     * is passed with it.
     */
    private void onSetHidModeClick(RadioGroup rgHID, RadioButton rbBLE, RadioButton rbIOS, RadioButton rbWin, DialogInterface dialog, int which) {
        if(hidModeEngine !=null && rgHID.isEnabled()) {
            int iNewMode = -1;
            if (rbBLE.isChecked()) iNewMode = 0;
            else if (rbIOS.isChecked()) iNewMode = 1;
            else if (rbWin.isChecked()) iNewMode = 2;
            hidModeEngine.writeHidMode(iReadHidMode, iNewMode);
            showHidProgress(0, "Wireless Mode", "Write HID mode...");
        } else {
            Toast.makeText(gMainctivity, "Device does not support this option", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static entry point so a listener class can reach the private handler through the activity it
     * holds.
     */
    static void forwardSetHidModeClick(MainActivity_BLE activity, RadioGroup rgHID, RadioButton rbBLE, RadioButton rbIOS, RadioButton rbWin, DialogInterface dialog, int which) {
        activity.onSetHidModeClick(rgHID, rbBLE, rbIOS, rbWin, dialog, which);
    }

}
