package com.garrobex.yack_ble;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.loggerlib.Logger;
import com.garrobex.yack_ble.utils.CheckPermissions;
import com.garrobex.yack_ble.utils.MoveFiles;
import com.garrobex.yack_ble.utils.StringFormatter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;


public class MainActivity_BLE extends AppCompatActivity implements BLEDevice.iDeviceBLE, DeviceAdapter.iDevAdapter, View.OnClickListener , LIBCallbacks, AdapterView.OnItemClickListener ,
        CompoundButton.OnCheckedChangeListener, LIBCallbacksScanner, CheckPermissions.iCheckPermission, MoveFiles.iMoveFiles {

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


    public enum TYPE_LOG {
        SEND, RECEIVE, INFO, ERROR, INFO_BOLD
    }

    public static final String TAG = MainActivity_BLE.class.getSimpleName();

    public static MainActivity_BLE gMainctivity = null;

    public static Logger gLogger;

    boolean bAdvanced;

    SearchableList<DeviceItem> devices = new SearchableList<>();

    LIBHandlerAPI mBLEHandler;

    CheckPermissions mCheckPermissions;

    AlertDialog.Builder dialogStrToHex;

    ProgressDialog mProgressDlg;

    TextView tvHidMode;

    HidModeEngine hidModeEngine;

    Timer hidResponseTimer;

    TimerTask task_timer_hidResponse;


    void showAutoDissmissDialog(String address, int iHidMode)
    {
        int iDurationInMS = 5000;
        String sName = "";
        if(devices!=null)
        {
            // This assumes the address is present in the list; getName is called on the result
            // without a check.
            DeviceItem di = devices.get(address);
            sName = di.getName();
        }
        String sHidMode = "Unknown";
        // Only modes 0 to 2 have labels; any other value is shown as "Unknown".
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
        // This runs for both the OK button and the timed dismissal, so reboot and disconnect
        // always follow the dialog. Removing the callback stops a later auto-dismiss after a
        // manual one.
        alert.setOnDismissListener(dialog1 -> {
            handler.removeCallbacks(runnableDialogWithAutoDismiss);
            hidModeEngine.writeReboot();
            mBLEHandler.disconnect(address, false);
        });
        if(iDurationInMS>0) handler.postDelayed(runnableDialogWithAutoDismiss, iDurationInMS);

    }


    /**
     * The first UUID carries the BLE HID mode byte and the second carries Command Mode data; any
     * other UUID is ignored here.
     */
    void hidModeHandler(String UID, byte[] data) {
        if ("20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(UID))
        {   // Received BLE HID mode
            // Only the first byte is used, and null or empty data is dropped so no mode change is
            // reported.
            if (data != null && data.length > 0) hidModeEngine.onTruconnectMode(data[0]);
        } else if ("cacc07ff-ffff-4c48-8fae-a9ef71b75e26".equals(UID))
        {   // Received Command Mode data.
            hidModeEngine.onCmdModeData(data);
        }
    }

    public void showHidProgress(int cmd, String Title, String Message)
    {
        // 0 replaces any visible dialog with a new spinner, 1 updates only a visible dialog, and 2
        // dismisses it. Other values do nothing.
        switch(cmd)
        {
            case 0:  //Init or reset progress....
                if(mProgressDlg!=null && mProgressDlg.isShowing()) mProgressDlg.dismiss();

                mProgressDlg = new ProgressDialog(this);
                // A back-press cancel just closes the spinner; nothing else is undone.
                mProgressDlg.setOnCancelListener(dialog -> {
                });
                mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // An empty title or message leaves that part unset.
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

    public void startTimerHidResponse()
    {
        gLogger.putt("StartTimerHidResponse\n");
        // Although scheduled to repeat every 3000 ms, the first run cancels the task and timer, so
        // this works as a single 3 s timeout. Calling stopTaskTimerHidResponse before then is what
        // keeps the not-supported path from running.
        task_timer_hidResponse = new TimerTask() {
            @Override
            public void run() {
                stopTaskTimerHidResponse();

                // The task runs on the Timer thread, so all view, dialog and toast work is posted
                // to the UI thread.
                runOnUiThread(() -> {
                    String sHidNotSupported = " This firmware build does not support HID mode.\n Contact support.example to get a device that supports HID mode.";
                    showHidProgress(2, "", "");

                    if (tvCurrentHidMode != null) tvCurrentHidMode.setText(sHidNotSupported);
                    AddStrToLog("", TYPE_LOG.INFO, String.format("Wireless Mode:\n %s", sHidNotSupported), true);
                    Toast.makeText(gMainctivity, sHidNotSupported, Toast.LENGTH_LONG).show();
                    // Clearing the engine also hides the label and makes the HID dialog's OK show
                    // the unsupported toast until the engine is created again.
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

    void showHIDModeLabel(boolean bVisible)
    {
        gLogger.putt("showHIDModeLabel: %B\n", bVisible);
        if(tvHidMode != null)
        {
            if(bVisible && hidModeEngine!=null)
            {
                // The label shows only when a progress dialog exists and is not showing. With no
                // dialog ever created it stays hidden.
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

    AlertDialog.Builder alertDlg   = null;

    /**
     * Pressing OK brings the HID mode label back, subject to the rules in showHIDModeLabel.
     */
    public void showAlertHid(String strCaption, String strText) {
        gLogger.putt("showAlertHid. Caprion:%s  Message:%s\n", strCaption,strText);

        alertDlg = new AlertDialog.Builder(this);

        alertDlg.setTitle(strCaption);

        alertDlg.setMessage(strText);

        alertDlg.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            showHIDModeLabel(true);
        });

        alertDlg.show();
    }




    public static boolean isInMultiWindowMode(Activity activity) {
        // Multi-window exists from API 24 (N). Older devices and a null activity report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity != null) {
            return activity.isInMultiWindowMode();
        }

        return false;
    }


    int iAdvancedClick = 0;

    /********************************************************************************
    Send data dialog

     **********************************************************************************/

    EditText etSendData;

    /********************************************************************************
    Permission

    **********************************************************************************/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission result is forwarded so CheckPermissions can finish and call
        // endCheckPermissions.
        mCheckPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void endCheckPermissions() {
        gLogger.putt("endCheckPermissions\n");
        Log.d(TAG, "endCheckPermissions");
        // Both this path and endMoveFiles lead to initApp.
        initApp();
    }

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

        // An empty sText restores the ASCII text saved by the last "Use HEX data" and derives its
        // hex.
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


        // Only ASCII edits update the hex field; hex edits are not converted back.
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
                // With an empty hex field nothing is sent to etSendData and the saved ASCII text
                // is kept.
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
                    // Only the local flag is set here, not AsyncTask cancellation, so
                    // onPostExecute still runs and dismisses the dialog.
                    onCancelled();
                }
            });

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(List<String>...listArgs) {
            List<String> list = listArgs[0];
            // Each command is sent on the UI thread, then this thread sleeps for delay ms.
            // Cancellation is checked only after the sleep, so the current item's delay always
            // runs out first.
            for(int i = 0; i < list.size(); i++) {
                String item = list.get(i);
                publishProgress(item);
                runOnUiThread(() -> SendCommand(item));
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!running) break;
            }
            // This always reports true, even when stopped early.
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

    static class LastDevice {
        String addr;
        String name;

        LastDevice(String addr, String name) {
            this.addr = addr;
            this.name = name;
        }
    }


    /********************************************************************************
     ********************************************************************************
        Log Adapter
     ********************************************************************************
     **********************************************************************************/

    private class LogStringAdaptor extends ArrayAdapter<String> {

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
                int iConnectInd = getIndexConnect(data);
                // background shaded down from white per connection index
                textview.setBackgroundColor(-1 - iConnectInd * 40);
                if (type.equals("I")) textview.setTypeface(null, Typeface.BOLD);
                else textview.setTypeface(null, Typeface.NORMAL);
            }
            // The cast assumes the root of the logitem layout is itself a TextView.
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
            SystemClock.sleep(2000);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clicks counted while the 2 s sleep runs decide the toggle: four or more flip
            // advanced mode. The counter resets either way.
            if(iAdvancedClick>=4){  //enough clicks within 2 sec..
                bAdvanced = !bAdvanced;
                gLogger.putt("AdvancedClick. bAdvanced=%B\n", bAdvanced);
                if (bAdvanced) Toast.makeText(MainActivity_BLE.this, "Advanced mode Enabled.", Toast.LENGTH_SHORT).show();
                else Toast.makeText(MainActivity_BLE.this, "Advanced mode Disabled.", Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
            }
            iAdvancedClick=0;
        }
    }

    TextView tvCurrentHidMode = null;

    int iReadHidMode = -1;

    private void _lambda$showHidDialog$35(RadioGroup rgHID, RadioButton rbBLE, RadioButton rbIOS, RadioButton rbWin, DialogInterface dialog, int which) {
        // A disabled radio group means the device mode could not be read, so writing is refused.
        if(hidModeEngine !=null && rgHID.isEnabled()) {
            int iNewMode = -1;
            // The mode codes are 0 for BLE, 1 for iOS and 2 for Windows. With none checked, -1 is
            // passed on together with the mode read earlier.
            if (rbBLE.isChecked()) iNewMode = 0;
            else if (rbIOS.isChecked()) iNewMode = 1;
            else if (rbWin.isChecked()) iNewMode = 2;
            hidModeEngine.writeHidMode(iReadHidMode, iNewMode);
            showHidProgress(0, "Wireless Mode", "Write HID mode...");
        } else {
            Toast.makeText(gMainctivity, "Device does not support this option", Toast.LENGTH_LONG).show();
        }
    }
}
