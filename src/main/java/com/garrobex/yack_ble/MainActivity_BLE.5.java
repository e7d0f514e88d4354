package com.garrobex.yack_ble;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.loggerlib.Logger;
import com.garrobex.yack_ble.utils.CheckPermissions;
import com.garrobex.yack_ble.utils.MoveFiles;
import com.garrobex.yack_ble.utils.SQLiteHelper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MainActivity_BLE extends AppCompatActivity implements
        BLEDevice.iDeviceBLE,
        DeviceAdapter.iDevAdapter,
        View.OnClickListener,
        LIBCallbacks,
        AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener,
        LIBCallbacksScanner, CheckPermissions.iCheckPermission, MoveFiles.iMoveFiles {

    // Logging
    public static Logger gLogger;
    Calendar Cal;

    public enum TYPE_LOG {

        SEND,
        RECEIVE,
        INFO,
        ERROR,
        INFO_BOLD
    }

    BLEDeviceList DeviceList;
    BLEDevice curDevice;

    SearchableList<DeviceItem> devices = new SearchableList<>();
    int max_block_ble = 20;

    private LogStringAdaptor adaptor = null;
    ListView ListLoger;
    boolean bAuto_Scroll = true;

    private void writeChat(String str) {
        try {
            File myFile = new File(Constants.CHAT_TXT);

            if (!myFile.exists()) {
                myFile.createNewFile();
            }

            FileOutputStream fOut = new FileOutputStream(myFile, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

            Calendar Cal = Calendar.getInstance();

            // This produces "yyyy-MM-dd HH:mm:ss.SSS:", and each call appends one line to the
            // file.
            String strTimestamp = String.format("%tF %tT.%tL:", Cal, Cal, Cal);

            myOutWriter.append(String.format("%s  %s\n", strTimestamp, str));

            myOutWriter.close();

            fOut.close();

        } catch (IOException e) {
            gLogger.putt("Exception", "File write failed: " + e);
        }
    }

    @Override
    public void AddStrToLog(String addr, final TYPE_LOG type, final String s, final boolean bShow) {

        if (s == null)
            return;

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
        // Only a 17-character MAC address gets a tag. substring(12) keeps the last two octets, so
        // AA:BB:CC:DD:EE:FF is tagged "[.EE:FF]".
        if (addr != null && addr.length() == 17)
            sAddr = String.format("[.%s]", addr.substring(12));

        // While the Save Factory dialog is open, the "get al" reply is gathered across calls. It
        // starts at a line beginning "get al" and is shown once a line beginning "us v" arrives. A
        // line starting "Success" is reported only if "save factory" was actually sent.
        if (bPresentSaveFactoryPrompt) {

            if (s.startsWith("get al") || sGetAllData.startsWith("get al")) {
                if (s.startsWith("get al"))
                    sGetAllData = "";
                sGetAllData = sGetAllData + s + "\n";

                if (s.startsWith("us v")) {
                    showGetAlData(addr, sGetAllData);     // show Get All Data Dialog
                    sGetAllData = "";
                }

            } else if (s.startsWith("Success")) {

                if (bSentSaveFactoryPrompt)
                    Toast.makeText(this, "Save Factory successful", Toast.LENGTH_LONG).show();

                bSentSaveFactoryPrompt = false;
            }

        } else if (iShowFWAutomat > 0
                && (s.contains("get sy v") || (sFWData.contains("get sy v")))) {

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

        for (int i = 0; i < lMass; i++) {
            data[i] = s.charAt(i);
        }
        StringBuilder s1 = new StringBuilder();

        for (char datum : data) {

            // ISO control characters are shown as hex, for example a tab as "<09>". CR and LF are
            // kept as real line breaks except on SEND lines, where they appear as "<0D>" and
            // "<0A>".
            if (!Character.isLetterOrDigit(datum) && Character.isISOControl(datum)
                    && !(datum == '\r' && type != TYPE_LOG.SEND)
                    && !(datum == '\n' && type != TYPE_LOG.SEND)) {
                byte byteBuf = (byte) (datum & 0xFF);
                String strBuf = String.format("<%02X>", byteBuf);
                s1.append(strBuf);

            } else
                s1.append(String.format("%s", (char) (byte) (datum & 0xFF)));
        }

        final String line = sid1 + sAddr + s1;
        gLogger.putt("AddStrToLog:%s\n", line);

        // INFO lines go to the log but never to the chat file.
        if (type != TYPE_LOG.INFO)
            writeChat(line);

        if (bShow) {

            String ss_time = "";
            if (timestamp_for_commands) {
                Cal = Calendar.getInstance();
                ss_time = String.format("%tF %tT.%tL\n", Cal, Cal, Cal);
            }

            String ss;
            // The first character is the one-letter type code (P, G, B, R, I), and it matches the
            // keys in getLogColor. The timestamp, when enabled, comes before the line.
            ss = String.format("%s%s%s", sid, ss_time, line);
            String sep = System.getProperty("line.separator");
            // CR and LF each become the platform separator, so a CRLF pair gives two separators.
            String ss1 = ss.replace("\r", sep).replace("\n", sep);

            adaptor.add(ss1);
            if (bAuto_Scroll == true)
                this.ListLoger.smoothScrollToPosition(adaptor.getCount());
        }
    }

    public static boolean isAsciiPrintable(char ch) {
        return ch >= ' ' && ch < '\u007f';
    }

    String[] Texts;
    String strSendDataText = "get al";
    boolean bSedStreemText = false;
    boolean isThereWaitCommand = false;
    boolean bIndivisible_suffix = false;
    String strLastCommand = "";

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.button_select_device) {
            showSelectDevice(true, "Tap a wireless device");

        } else if (id == R.id.button_send) {

            boolean bHex = toggleButtonHex.isChecked();
            final String strSendDataTextSpace = etSendData.getText().toString();


            String sRN42mode = getResources().getString(R.string.action_rn42_command_mode);
            // A command-mode string is passed whole to the current device and is not split into
            // lines or stored in history.
            if (strSendDataTextSpace.startsWith(sRN42mode)) {

                setCheckedDevice(null);

                if (curDevice != null)
                    curDevice.startCommandMacroMode(strSendDataTextSpace);
                return;
            }

            isThereWaitCommand = false;

            Texts = strSendDataTextSpace.split("\n");

            strSendDataText = "";

            // in hex mode strip spaces from every non-"wait" command
            int n = Texts.length;
            for (int k = 0; k < n; k++) {

                // In hex mode, spaces are stripped from every line except those starting with
                // "wait". isThereWaitCommand is set by any line that does not start with "wait".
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

            bSedStreemText = true;

            listTexts.clear();

            Texts = strSendDataText.split("\n");
            gLogger.putt("button_send. count commands=%d\n", Texts.length);
            // The first command goes out at once and the rest wait in listTexts for CheckWait.
            // split always yields at least one element, so Texts[0] exists even for empty input.
            SendCommand(Texts[0]);             // send first command

            if (Texts != null && Texts.length > 0)
                listTexts.addAll(Arrays.asList(Texts).subList(1, Texts.length));   // put other commands to array
            if (listTexts.size() > 0)
                CheckWait();           // check "Wait" commands

            if (strSendDataText != null && strSendDataText.length() > 0) {
                // History stores the text as typed, spaces included, not the stripped version that
                // was sent.
                putStringToHistoryDB(strSendDataTextSpace, bHex);
            }

        } else if (id == R.id.button_clear) {
            gLogger.putt("Clear data list\n");
            adaptor.clear();

        } else if (id == R.id.button_history) {

            Intent intent = new Intent(this, ActivityHistory.class);
            startActivityForResult(intent, 8);

        } else if (id != R.id.etSendData && (id == R.id.tvGPIO3 || id == R.id.tvGPIO4)) {

            boolean b = false;

            for (int i = 0; i < devices.size(); i++) {
                DeviceItem dev = devices.get(i);
                if (dev.getStatus() == 3)
                    b = true;
            }

            // With no device in status 3, both GPIO flags and the last command are reset and
            // nothing is sent.
            if (!b) {
                bGPIO3 = false;
                bGPIO4 = false;
                strLastCommand = "";
                return;
            }

            if (id == R.id.tvGPIO3) {

                // Pressing the pin toggles it: when its flag is off the command is "gfu N stdio",
                // otherwise "gfu N none".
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

    EditText etSendData;
    Button ButtonSendBLE;

    // Hex
    SwitchCompat toggleButtonHex;

    public byte[] hexToBytes(char[] hex)

    {

        if (hex.length % 2 != 0) {

            Toast.makeText(this,
                    "Input string must contain an even number of characters",
                    Toast.LENGTH_LONG).show();

            // An odd-length chunk equal to max_block_ble means the configured block size is odd,
            // so the user is sent to that setting.
            if (hex.length == max_block_ble)
                showAlert("Error",
                        "Please change settings: 'Settings->Action Settings->Max length of ble block'. Set even number.");

            return null;

        }

        int len = hex.length;

        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2)

        {

            // Two hex digits make one byte, so "0A1F" gives {0x0A, 0x1F}. An odd-length input
            // returns null.
            data[i / 2] = (byte) ((Character.digit(hex[i], 16) << 4)

                    + Character.digit(hex[i + 1], 16));

        }

        return data;

    }

    public byte[] hexStringToByteArray(String hex)

    {
        gLogger.putt("hexStringToByteArray=%s\n", hex);

        return hexToBytes(hex.toCharArray());

    }

    String str_command_suffix;
    boolean timestamp_for_commands;
    boolean bGPIO3;
    boolean bGPIO4;
    int iCurrentGPIO = 0;

    void SendCommand(String s) {

        boolean bHexData = toggleButtonHex.isChecked();

        for (int i = 0; i < devices.size(); i++) {

            DeviceItem dev = devices.get(i);
            if (dev.getStatus() == 3) {

                BLEDevice bleDev = DeviceList.get(dev.getAddress());

                // Only the first device in status 3 sees the stream flag, because SetStreemText is
                // called only while bSedStreemText is still true. It is cleared after the loop, so
                // later commands of the same batch go out without it.
                if (bSedStreemText)
                    bleDev.SetStreemText();

                bleDev.SendDataToBLE(s, str_command_suffix, bHexData, bIndivisible_suffix);

                // The key text after "set crypt ky " is saved once for every connected device the
                // command was sent to.
                if (s.startsWith("set crypt ky ")) {
                    saveEncryptKey(s.substring("set crypt ky ".length()));
                }
            }
        }

        bSedStreemText = false;
    }

    void ReadBattery() {

        gLogger.putt("ReadBattery\n");

        for (int i = 0; i < devices.size(); i++) {

            DeviceItem dev = devices.get(i);
            if (dev.getStatus() == 3) {

                BLEDevice bleDev = DeviceList.get(dev.getAddress());
                bleDev.readBattery();
            }
        }
    }

    void ReadDisto() {

        gLogger.putt("ReadDisto\n");

        for (int i = 0; i < devices.size(); i++) {

            DeviceItem dev = devices.get(i);
            if (dev.getStatus() == 3) {

                BLEDevice bleDev = DeviceList.get(dev.getAddress());
                bleDev.readDISTO();
            }
        }
    }

    int iShowFWAutomat = -1;
    String sFWData = "";
    String sGetAllData = "";

    void readFW() {

        gLogger.putt("readFW\n");

        if (curDevice != null) {

            for (int i = 0; i < devices.size(); i++) {
                DeviceItem dev = devices.get(i);
                // Firmware info is read only from the current device, and only when it is
                // connected with service type 0. Any other case ends in the "not supported" toast.
                if (dev.getStatus() == 3
                        && dev.getServiceType() == 0)
                {
                    if (curDevice.getAddress().equals(dev.getAddress())) {

                        final BLEDevice bleDev = DeviceList.get(dev.getAddress());

                        iShowFWAutomat = 0;
                        // A device that is not in AMS mode (cur_mod_ams_device 0) is switched to
                        // it first. The 250 ms delay gives the switch time before "get sy v" is
                        // sent.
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

    void ShowSaveFactoryDialog() {

        gLogger.putt("ShowSaveFactoryDialog\n");

        for (int i = 0; i < devices.size(); i++) {

            DeviceItem dev = devices.get(i);
            if (dev.getStatus() == 3) {

                BLEDevice bleDev = DeviceList.get(dev.getAddress());

                // Every connected device is put into AMS mode and gets its own Save Factory
                // prompt.
                bleDev.writeMode(1);                // switch to AMS mode
                showSaveFactoryPrompt(dev);         // and show Save Factory dialog
            }
        }
    }

    AlertDialog.Builder alertDlgSF;
    boolean bPresentSaveFactoryPrompt = false;
    boolean bSentSaveFactoryPrompt = false;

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

        // The buttons get null listeners at build time and are wired here instead. Listeners set
        // on the buttons after showing do not dismiss the dialog, so "Show Settings" can be
        // pressed repeatedly and the prompt stays open after "Apply Permanent".
        editAlert.setOnShowListener(dialog -> {
            Button b = editAlert.getButton(AlertDialog.BUTTON_NEUTRAL);
            b.setOnClickListener(view -> bleDevSFP.SendDataToBLE("get al", "\r", false, false));

            Button b1 = editAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            b1.setOnClickListener(view -> {
                // The address loses its colons, so AA:BB:CC:DD:EE:FF gives "save factory
                // AABBCCDDEEFF".
                String sCmd = "save factory " + dev.getAddress().replace(":", "");
                gLogger.putt("showSaveFactoryPrompt: %s\n", sCmd);

                bSentSaveFactoryPrompt = true;
                bleDevSFP.SendDataToBLE(sCmd, "\r", false, false);
            });
        });

        editAlert.setOnDismissListener(dialog -> bPresentSaveFactoryPrompt = false);

        // This must be set before show(). AddStrToLog checks it to route incoming lines, and the
        // dismiss listener clears it again.
        bPresentSaveFactoryPrompt = true;

        editAlert.show();
    }

    private AlertDialog.Builder dlgDeviceInfo = null;

    public void showGetAlData(final String Address, final String strMessage) {

        // The text shown starts at the first "get al", or at the start if it is absent, and all
        // CRs are removed.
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

    public void showFwInfo(final String Address, final String strMessage) {

        int iStart = strMessage.indexOf("sy v");
        if (iStart < 0) iStart = 0;

        // The hex-rendered CR and LF markers and blank lines are removed before the text is split
        // into lines.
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
            // Text after "R0000" plus one separator is kept, so "Module R0000,1.2,3" leaves
            // "1.2,3", which is split on commas. A match at position 0 is not cut.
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

    int getIndexConnect(String sData) {

        int ind = 0;
        String addr;
        if (sData.length() > 7) {

            int bracketPos = sData.indexOf("[");
            // This reads the five characters after "[." in the "[.EE:FF]" tag that AddStrToLog
            // writes, then matches them against the end of each device address. The result is 0
            // both for the first device and when nothing matches or the text is 7 characters or
            // shorter.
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

    private BluetoothAdapter m_BtAdapter = null;

    private void updateConnectionState(int resourceId) {

        runOnUiThread(this::invalidateOptionsMenu);
    }

    private boolean enableBluetooth() {

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.

        if (m_BtAdapter == null || m_BtAdapter.isEnabled())
            return true;   // Bluetooth is OK

        try {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 3);
        } catch (ActivityNotFoundException e) {

            gLogger.putt("unable to enable bluetooth: %s\n", e.toString());
            Toast.makeText(this,
                    "Unable to turn Bluetooth on.\n" +
                            "Please go to Wireless settings and enable Bluetooth.",
                    Toast.LENGTH_LONG).show();
        }

        return false;

    }

    private void setEnabledComponents(boolean bEnable) {
        ButtonSendBLE.setEnabled(bEnable);
    }

    LinearLayout bb3_botloader_panel;
    boolean bShow_bb3_bootloader = false;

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

    ArrayList<String> listTexts = new ArrayList<String>();
    SQLiteHelper sqlHelperHistory = null;

    private void putStringToHistoryDB(String str, boolean bHex) {

        String[] straHeader = new String[]{"str", "hex", "comment"};
        String[] values = new String[3];

        values[0] = str;

        if (bHex)
            values[1] = "hex";
        else
            values[1] = "";

        if (sqlHelperHistory != null) {

            // An existing comment for the same text and hex flag is reused; otherwise the command
            // text itself becomes the comment.
            String Comment = sqlHelperHistory.getComment("main", str, values[1]);
            if (Comment != null && Comment.length() > 0)
                values[2] = Comment;
            else
                values[2] = str;
            sqlHelperHistory.insertData("main", straHeader, values);
        }
    }

    private void openHistoryDatabase() {

        sqlHelperHistory = new SQLiteHelper(Constants.HISTORY_DB, true, true);

        // The database file and the "main" table are created when the file will not open or the
        // table is missing.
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

        // The version is written on every open, whether or not the table was just created.
        sqlHelperHistory.setVersion(Constants.iVersionHistoryDB);
    }

    public static void createDatabaseFolder(String basedir, String subdir) {

        File subdirectory = new File(basedir, subdir);
        if (!subdirectory.exists())
            subdirectory.mkdirs();
    }

    private void askForInstallShortcut() {

        uninstallShortcut();
        setupShortcut();
    }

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

        // This clears the flag so the shortcut is not installed again.
        install_shortcut = false;
    }

    boolean install_shortcut = true;
}
