package com.garrobex.yack_ble;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.BleLibError;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.blelib.LIBHandlerAPItruconnect;
import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.yack_ble.utils.CheckPermissions;
import com.garrobex.yack_ble.utils.DeviceID;
import com.garrobex.yack_ble.utils.GlobalExceptionHandler;
import com.garrobex.yack_ble.utils.MoveFiles;
import com.garrobex.yack_ble.utils.SQLiteHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen for the BLE terminal. It receives callbacks from the BLE library, the device list,
 * permission checks, file moves, Bluetooth bond broadcasts and its own views, so most state is in
 * fields that these callbacks share.
 */
public class MainActivity_BLE extends AppCompatActivity implements BLEDevice.iDeviceBLE, DeviceAdapter.iDevAdapter,
        View.OnClickListener, LIBCallbacks, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, LIBCallbacksScanner, CheckPermissions.iCheckPermission,
        MoveFiles.iMoveFiles {

    /**
     * Category of each line written by AddStrToLog.
     */
    public enum TYPE_LOG {
        SEND,
        RECEIVE,
        INFO,
        ERROR,
        INFO_BOLD,
    }

    /**
     * Address and name of a previously seen device. onCreate copies each entry into the device
     * list before the adapter is built.
     */
    static class LastDevice {
        String addr;
        String name;

        LastDevice(String addr, String name) {
            this.addr = addr;
            this.name = name;
        }
    }

    private final static int CMD_SHOW       = 0;
    private final static int CMD_UPDATE     = 1;
    private final static int CMD_DISMISS    = 2;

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
     * Request codes are checked against this value. It must stay distinct from the small codes
     * above and fit in 16 bits, which androidx requires for activity request codes.
     */
    public final static int REQUEST_BARCODE_SCAN_CONNECT = 0xC0DE;
    public static final String TAG = MainActivity_BLE.class.getSimpleName();
    public static Logger gLogger;       // get from singleton
    public static String sAppInfo = "";
    static String m_strDeviceID = "";
    /**
     * Set to the most recently created instance in onCreate.
     */
    public static MainActivity_BLE gMainctivity = null;

    protected ApplicationYACK app;

    // UI
    int iCurrentGPIO = 0;

    BLEDeviceList DeviceList;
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

    BLEDevice leDevConf;
    Handler handlerStartCofig;
    Runnable runnableStartCofig;

    LinearLayout GPIO_Panel;

    LinearLayout bb3_botloader_panel;

    TextView tvHidMode;
    TextView tvSelConnDev;
    Drawable BackgroundSelConnDev;

    /**
     * Static, but a new dialog is made for each onCreate. Cancelling it clears bManualStart.
     */
    static ProgressDialog ProgressConnBT;

    boolean bMultiWindowMode = false;

    SearchableList<DeviceItem> devices = new SearchableList<>();
    SearchableList<DeviceItem> connected_devices = new SearchableList<>();
    ArrayList<LastDevice> LastDevices;

    AlertDialog.Builder alertDlgSF = null;
    AlertDialog.Builder alertDlg = null;

    Boolean logging_on = true;

    ListView listDeviceBLE;
    ListView ListLoger;

    static Ringtone ringtone = null;
    String Sringtone;

    long logging_size = 0;

    int max_block_ble = 20;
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

    Timer hidResponseTimer;
    TimerTask task_timer_hidResponse;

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

    boolean bAuto_Scroll = true;
    CheckPermissions mCheckPermissions;
    LIBHandlerAPI mBLEHandler;
    LIBHandlerAPItruconnect mBLEHandler_tru;
    LIBHandlerAPIscanner mBLEHandler_scan;
    String encrypt_key_value;
    private boolean mConnected = false;
    boolean bservice_has = false;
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

    ArrayList<String> listTexts = new ArrayList<>();
    SQLiteHelper sqlHelperHistory = null;
    boolean toggle_Hex = false;
    boolean encrypt_aes = false;
    boolean bReconnect = false;
    boolean bSedStreemText = false;
    int iAdvancedClick = 0;
    int period_send_data = 0;
    int period_check_batt = 5;
    boolean install_shortcut = true;
    int wahoo_color = 255;
    int[] iPatam = new int[4];
    boolean[] bParam = new boolean[8];
    String[] sParam = new String[1];
    TimerTask taskReconect = null;
    Timer timerReconnect = null;
    int CountAttemptConnection = 0;
    boolean bReleaseResource = false;
    boolean bBLEHandlerInit = false;
    boolean bShow_gpio = false;
    boolean bShow_bb3_bootloader = false;
    int cnt_failed_get_ble_name = 0;
    private AlertDialog.Builder dlgDeviceInfo = null;
    boolean bPresentSaveFactoryPrompt = false;
    boolean bSentSaveFactoryPrompt = false;
    int iShowFWAutomat = -1;
    String sFWData = "";
    String sGetAllData = "";
    boolean isThereWaitCommand = false;
    boolean bBleFilter = true;
    boolean bIndivisible_suffix = false;
    boolean m_bActive = false;
    boolean bScanRecord = false;
    String sAutoScanningAddress = "";
    TextView tvCurrentHidMode = null;
    int iReadHidMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so the window and views created
        // afterwards use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Exception handling
        Thread.setDefaultUncaughtExceptionHandler(
                new GlobalExceptionHandler(this));

        gMainctivity = this;
        app = (ApplicationYACK)this.getApplication();

        gLogger = LoggerSinglton.getInstance();

        // Logging settings are loaded first so StartLogging and every later gLogger call use them.
        loadLoggingSettings();  // get logging parameters
        StartLogging();

        openHistoryDatabase();


        m_strDeviceID = DeviceID.detectDeviceID(this);

        DeviceList = new BLEDeviceList();

        LastDevices = new ArrayList<>();

        logarray = new ArrayList<>();
        adaptor = new LogStringAdaptor(this, R.id.txtLogString, logarray);

        ProgressConnBT = new ProgressDialog(this);
        ProgressConnBT.setCanceledOnTouchOutside(false);
        ProgressConnBT.setOnCancelListener(dialog -> bManualStart = false);

        addToolbar();

        // Must run before uiConfig, which reads toggle_Hex and bShow_gpio, and before the
        // keep-screen-on check below.
        loadPreferences();
        // The overload with RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(BLEBroadcastReceiver, MainActivity_BLE.makeMainIntentFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(BLEBroadcastReceiver, MainActivity_BLE.makeMainIntentFilter());
        }

        for (int i = 0; i < LastDevices.size(); i++) {
            devices.add(new DeviceItem(LastDevices.get(i).addr, LastDevices.get(i).name, 0, false/*force_service*/));
        }

        deviceAdapter = new DeviceAdapter(this, devices, this);

        // One singleton instance is held through three interface types. Only mBLEHandler gets the
        // logger, callbacks and init.
        mBLEHandler = BLEHandlerSingleton.getInstance();
        mBLEHandler_tru = BLEHandlerSingleton.getInstance();
        mBLEHandler_scan = BLEHandlerSingleton.getInstance();
        if (mBLEHandler != null) {
            mBLEHandler.setLogger(gLogger);
            mBLEHandler.SetCallbacks(this);

            int iInitRes = mBLEHandler.init(this);
            gLogger.putt("BLE.init = %d\n", iInitRes);
            if (iInitRes != 0) {
                String sError = String.format(
                        "blelib error: %s",
                        BleLibError.getErrorString(iInitRes));
                showAlert("BLE initialization", sError);
            } else {
                // Stays false when init fails. The error text is shown instead.
                bBLEHandlerInit = true;
            }
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        m_BtAdapter = bluetoothManager.getAdapter();
        // Report when the device has no Bluetooth adapter
        if (m_BtAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
        }

        // Only bond state changes are registered for this receiver.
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
        // Runs the deferred configuration once. leDevConf is cleared afterwards, so a second run
        // only logs.
        runnableStartCofig = () -> {
            gLogger.putt("BOND_BONDED. ConfigBLEdevice.postDelayed.run()\n");
            if (leDevConf != null) {
                leDevConf.ConfigBLEdevice();
                leDevConf = null;
            } else {
                gLogger.putt("BOND_BONDED. ConfigBLEdevice.postDelayed.run()  leDevConf = null;\n");
            }
        };

        if (bKeep_Screen_On) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        uiConfig();

        hidModeEngine = null;
        // No HID mode engine exists at start-up, so the label is hidden.
        showHIDModeLabel(false);

        View v = findViewById(R.id.listDevices);

        mCheckPermissions = new CheckPermissions(this, v, this);

        // initApp runs here only when all permissions are already granted.
        if (mCheckPermissions.checkListOfPermissions()) {
            initApp();
        }
    }

    /**
     * Inflates the portrait layout in multi-window mode and the normal one otherwise. Every view
     * reference below is re-bound because setContentView replaces the whole hierarchy.
     */
    void uiConfig() {
        bMultiWindowMode = isInMultiWindowMode(this);
        gLogger.putt("uiConfig. MultiWindowMode: %B\n", bMultiWindowMode);

        if (bMultiWindowMode) {
            setContentView(R.layout.activity_main_ble_portrait);
        }else {
            setContentView(R.layout.activity_main_ble);
        }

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
        // The switches are reset before their listener is attached, so these resets do not trigger
        // onCheckedChanged.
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

        if (bShow_gpio)
            GPIO_Panel.setVisibility(View.VISIBLE);
        else
            GPIO_Panel.setVisibility(View.GONE);

        ListLoger = findViewById(R.id.listLog);
        ListLoger.setAdapter(adaptor);

        listDeviceBLE = findViewById(R.id.listDevices);
        listDeviceBLE.setOnItemClickListener(this);  // set listener for click by Item
        listDeviceBLE.setAdapter(deviceAdapter);

        // Tapping the HID mode label drops the current engine and hides the label again.
        if (tvHidMode != null) {
            tvHidMode.setOnClickListener(v -> {
                hidModeEngine = null;
                showHIDModeLabel(false);
                gLogger.putt("hidModeEngine = null\n");
            });
        }


        // If a floating action mode is already open, returning false leaves the long click to
        // default handling. Otherwise the convert menu is started.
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

        BackgroundSelConnDev = tvSelConnDev.getBackground();

        etSendData.setText(strSendDataText);

        if (last_address.length() > 0)
            tvSelConnDev.setText(String.format("BLE device: %s (%s)", last_address, last_address));

        // The controls stay disabled until bservice_has is true.
        setEnabledComponents(bservice_has);
    }
    /**
     * type indexes sBB3BootCmd: 0 serial, 1 keyboard, 2 read state. The listeners below and the
     * array order must stay in step. Nothing is logged or sent when bb3BootloaderCheck returns
     * null.
     */
    void onClickLoader(View v,int type){
        BLEDevice device = bb3BootloaderCheck();
        if(device != null) {
            AddStrToLog(device.getAddress(), TYPE_LOG.SEND,sBB3BootCmd[type],true);
            device.sendBootloaderCommand(type);
        }

    }

    /**
     * Callback for the floating menu on the send field. onDestroyActionMode clears actionMode so
     * the next long click can open the menu again.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.send_cmd_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false means the menu is not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Converts the current send text, reading it as hex when the toggle is checked, then
            // closes the menu.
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
     * The lambdas read sBB3BootCmd only when clicked, so declaring the array after them is fine.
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
     * Forwards each received intent only to the first checked device. The intent is dropped when
     * no device is checked.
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

    private BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (s.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                gLogger.putt("ACTION_BOND_STATE_CHANGED. bActive: %B\n", m_bActive);

                // A missing state extra gives -1. It falls to the default branch and is logged as
                // UNDEFINED.
                int iState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Stays empty when the intent carries no device.
                String sAddress = "";
                if (dev != null) {
                    sAddress = dev.getAddress();
                }

                String strBondState = "UNDEFINED";
                switch (iState) {
                    case BluetoothDevice.BOND_NONE:
                        strBondState  = "BOND_NONE";
                        // Pairing ended without a bond, so any pairing progress dialog is closed.
                        bPairing = false;
                        // Bonding breakdown has ended
                        if (ProgressConnBT != null) {
                            if (ProgressConnBT.isShowing())
                                ProgressConnBT.dismiss();
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        strBondState  = "BOND_BONDING";
                        bPairing = true;
                        // Bonding is initiated
                        if (m_bActive) {
                            if (ProgressConnBT != null) {
                                // The dialog is dismissed before its title and message are
                                // changed, then shown again with the new text.
                                if (ProgressConnBT.isShowing())
                                    ProgressConnBT.dismiss();
                                ProgressConnBT.setTitle("Bound state");
                                ProgressConnBT.setMessage(String.format("Pairing %s ...", sAddress));
                                ProgressConnBT.show();
                            }

                            // Pairing is attempted only with a device and Bluetooth permission.
                            // Exceptions are logged and not rethrown, so the receiver keeps
                            // running.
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

                        // leDevConf is whichever known device just bonded, or null if the address
                        // is not in DeviceList.
                        leDevConf = DeviceList.get(sAddress);
                        if(leDevConf != null) {
                            AddStrToLog(sAddress, TYPE_LOG.INFO_BOLD, "Cofiguration(after pairing)", true);
                            if (!leDevConf.isConfigured()) {
                                gLogger.putt("BOND_BONDED. Need to start ConfigBLEdevice\n");
                                if (handlerStartCofig != null) {
                                    gLogger.putt("BOND_BONDED. removeCallbacks(runnableStartCofig)\n");
                                    // Removing a pending run first means bond events arriving
                                    // within the delay lead to only one configuration, using the
                                    // latest leDevConf.
                                    handlerStartCofig.removeCallbacks(runnableStartCofig);
                                }

                                // Configuration starts 600 ms after the bond completes rather than
                                // inside the broadcast.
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
                // Every bond change is logged, including unknown states and events with an empty
                // address.
                AddStrToLog(sAddress, TYPE_LOG.INFO_BOLD, String.format("BOUND_STATE_CHANGED[%s]: State: %s", sAddress, strBondState), true);
            } else if (s.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                AddStrToLog(device.getAddress(), TYPE_LOG.INFO_BOLD, "ACTION_PAIRING_REQUEST", true);
            }
        }
    };

}
