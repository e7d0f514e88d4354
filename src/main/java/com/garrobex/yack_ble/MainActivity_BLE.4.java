package com.garrobex.yack_ble;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.loggerlib.Logger;
import com.garrobex.yack_ble.utils.AesEncrypt;
import com.garrobex.yack_ble.utils.CheckPermissions;
import com.garrobex.yack_ble.utils.MoveFiles;
import com.garrobex.yack_ble.utils.SQLiteHelper;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity_BLE extends AppCompatActivity implements  BLEDevice.iDeviceBLE,
                                                                    DeviceAdapter.iDevAdapter,
                                                                    View.OnClickListener,
                                                                    LIBCallbacks,
                                                                    AdapterView.OnItemClickListener,
                                                                    CompoundButton.OnCheckedChangeListener,
                                                                    LIBCallbacksScanner,
                                                                    CheckPermissions.iCheckPermission,
                                                                    MoveFiles.iMoveFiles {

    /**
     * Every method here logs through this, so it must be set before any of them runs.
     */
    public static Logger gLogger=null;

    LIBHandlerAPI mBLEHandler = null;  // LIB Handler
    LIBHandlerAPIscanner mBLEHandler_scan = null;  // LIB Handler for scanner

    Boolean logging_on=true;
    long logging_size=0;
    int max_block_ble=20;
    int delay_write_data=0;
    boolean bKeep_Screen_On;
    boolean bReconnect;
    boolean bNotific;
    boolean bVibrate;
    MediaPlayer mMediaPlayer=null;
    /**
     * Kept static, so a ringtone started by one activity instance can still be stopped by another.
     */
    static Ringtone ringtone = null;
    String Sringtone;
    static String m_strDeviceID="";

    String last_address ="";
    /**
     * One address/name pair. LastDevices holds these oldest first, newest last.
     */
    static class LastDevice {
        String addr;
        String name;
        LastDevice(String a,String n){addr=a;name=n;}
    }
    ArrayList<LastDevice> LastDevices;
    BLEDeviceList DeviceList;

    boolean bAuto_Scroll=true;
    String strSendDataText="get al";
    AsyncTask task; // current task
    SQLiteHelper sqlHelperHistory=null;

    boolean toggle_Hex = false;
    boolean chBox_fw_check;
    boolean checkBoxCR;
    boolean chBox_getbatt;
    boolean encrypt_aes = false;
    String encrypt_key_value;
    boolean session_key_password_enable;
    String session_key_password_value;
    String et_message;

    // test settings
    int period_send_data=0;
    int period_check_batt=5;
    boolean checkBox_batt_service=false;

    boolean install_shortcut=true;

    boolean timestamp_for_commands;
    boolean non_printing_chars;
    boolean hex_format_show_data;
    boolean raw_data_format;
    boolean post_chas_data;

    String str_command_suffix;
    int inter_character_delay;
    int wahoo_color=0x0FF;

    SwitchCompat toggleButtonHex;
    EditText etSendData;
    protected ApplicationYACK app;

    // parameters passed to every device through SetParam
    int []iPatam = new int[4]; //4 int parameters
    boolean []bParam = new boolean[8];//8 Boolean flag
    String []sParam = new String[1];// 1 String parameter

    boolean bReleaseResource=false;
    boolean bShow_gpio=false;
    boolean bShow_bb3_bootloader=false;

    boolean bAdvanced=false;
    boolean bBleFilter=true;
    boolean bIndivisible_suffix=false;
    boolean bScanRecord=false;

    // forwards received broadcasts to the first checked device
    private final BroadcastReceiver BLEBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first checked device gets the broadcast. If none is checked, the intent is
            // dropped.
            BLEDevice mcurDevice = MainActivity_BLE.this.getFirstCheckedDevice();
            if (mcurDevice != null) {
                mcurDevice.ProcModeData(intent);
            }
        }
    };

    void saveEncryptKey(String sEncryptKey)
    {
        // This writes and applies only when the key differs from the current one.
        // encrypt_key_value must already be non-null, which loadPreferences ensures before calling
        // here.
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
        // k and i0 select which slice of LastDevices is saved.
        int k=LastDevices.size();
        int i0=0;
        // Only the newest 10 entries are kept, the tail of the list. Example: with 13 entries,
        // i0=3, so entries 3..12 are written as keys 0..9.
        if(k>10){
            gLogger.putt("ListLastAddr(size > Constants.CountDeviceList) : %d\n",k);
            i0=k-10;
            k=10;
        }
        editor.putInt("cnt_last_devices", k);
        // keys are numbered from 0, as loadPreferences reads them
        for(int i=i0;i<k+i0;i++){
            LastDevice p=LastDevices.get(i);
            // The key suffix is the position within the kept window, not the list index.
            editor.putString("last_addr"+(i-i0), p.addr);
            editor.putString("last_name"+(i-i0), p.name);
        }

        strSendDataText=etSendData.getText().toString();
        editor.putString("send_data_text", strSendDataText);

        editor.putInt("wahoo_color", wahoo_color);

        editor.putBoolean("advanced", bAdvanced);
        // The shortcut flag is always stored as false, so every load after the first save reads
        // false.
        editor.putBoolean("install_shortcut", false);

        editor.putBoolean("hex_cmd", toggleButtonHex.isChecked());

        editor.apply();
    }

    void loadLoggingSettings(){
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        logging_on=mySharedPrefs.getBoolean("logging", true);

        // A missing or unparsable size falls back to 10000.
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
        String mbb= mySharedPrefs.getString("max_block_ble",String.valueOf(20));
        try {
            max_block_ble=Integer.parseInt(mbb);
        }catch(NumberFormatException e){
            max_block_ble=20;
            gLogger.putt("get from log max_block_ble NumberFormatException: %s\n",e.getMessage());
        }
        // The block size is clamped to 5..20. Example: "30" gives 20, "2" gives 5, and unparsable
        // text gives 20.
        if(max_block_ble<5){
            max_block_ble=5;
        }else
        if(max_block_ble>20){
            max_block_ble=20;
        }

        String dwd= mySharedPrefs.getString("delay_write_data","0");
        try {
            delay_write_data=Integer.parseInt(dwd);
        }catch(NumberFormatException e){
            delay_write_data=0;
            gLogger.putt("get from log delay_write_data NumberFormatException: %s\n",e.getMessage());
        }
        // Negative delays become 0. There is no upper bound.
        if(delay_write_data<0){
            delay_write_data=0;
        }
        // The clamped values are written back, so the stored strings match the values actually in
        // use.
        SharedPreferences.Editor editor  = mySharedPrefs.edit();
        editor.putString("max_block_ble",String.valueOf(max_block_ble));
        editor.putString("delay_write_data",String.valueOf(delay_write_data));

        editor.apply();

        last_address = mySharedPrefs.getString("last_address", "");
        int k=mySharedPrefs.getInt("cnt_last_devices", 0);
        // The same cap of 10 as savePreferences, so a larger stored count reads no more than keys
        // 0..9.
        if(k>10){
            k=10;
        }
        for(int i=0;i<k;i++){
            String ql = mySharedPrefs.getString("last_addr"+i, "");
            String nm = mySharedPrefs.getString("last_name"+i, "");
            addLastDevice(ql,nm);
        }

        bKeep_Screen_On = mySharedPrefs.getBoolean("Keep_Screen_On", true);
        // Copied into the application object so it is available outside this activity.
        app.bKeep_Screen_On=bKeep_Screen_On;
        bReconnect = mySharedPrefs.getBoolean("reconnect_ble", false);
        // This default is used when no ringtone has been chosen. An empty stored string disables
        // sound in playsound.
        Sringtone = mySharedPrefs.getString("notifications_new_message_ringtone", "content://settings/system/notification_sound");
        bNotific = mySharedPrefs.getBoolean("notifications_new_message", true);
        bVibrate = mySharedPrefs.getBoolean("notifications_new_message_vibrate", false);
        bAuto_Scroll = mySharedPrefs.getBoolean("Auto_Scroll", true);
        strSendDataText = mySharedPrefs.getString("send_data_text", strSendDataText);

        wahoo_color = mySharedPrefs.getInt("wahoo_color", wahoo_color);

        try {
            // The preference is stored as a string, for example "10", so it is parsed here. Bad
            // text gives 0.
            inter_character_delay = Integer.parseInt(mySharedPrefs.getString("inter_character_delay", "0"));  // is string int "10"
        } catch (NumberFormatException nfe) {
            inter_character_delay = 0;
            gLogger.putt("Main.Could not parse:=%s\n", nfe.getMessage());
        }

        // This is reset first because only option "5" turns it back on. The checks use contains()
        // and run in order 1..5, so a stored value holding several digits takes the first match.
        // Example: "15" gives "\r".
        bIndivisible_suffix = false;
        str_command_suffix = mySharedPrefs.getString("command_suffix", "1"); // "1",...,"5"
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

        String str_period_send_data = mySharedPrefs.getString("testing_period_send_data", "0");
        // On a parse failure the previous value is kept: 0 for the first run, or whatever an
        // earlier load set.
        try {
            period_send_data = Integer.parseInt(str_period_send_data);  // is string int "10"
        } catch (NumberFormatException nfe) {
        }

        String str_period_check_batt = mySharedPrefs.getString("testing_period_check_batt", "5");
        // As above, a bad value leaves period_check_batt unchanged, starting from 5.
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

        encrypt_key_value = mySharedPrefs.getString("encrypt_key_value", AesEncrypt.ENCRYPT_DEFAULT_KEY);
        // Only a 64-character key is applied. Any other stored key is replaced in preferences by
        // the default key, which is also applied.
        if(encrypt_key_value.length()==64){
            AesEncrypt.getInstance().setEncryptKey(encrypt_key_value);
        }else{
            saveEncryptKey(AesEncrypt.ENCRYPT_DEFAULT_KEY);
        }

        // add param_set
        iPatam[0] = max_block_ble;
        iPatam[1] = inter_character_delay;
        iPatam[2] = period_check_batt;
        iPatam[3] = period_send_data;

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

        // Devices that already exist get the reloaded parameters. Devices added later need
        // SetParam separately.
        for (int i = 0; i < DeviceList.size(); i++) {
            BLEDevice dev = DeviceList.get(i);
            dev.SetParam(iPatam, bParam, sParam);
        }
        bScanRecord = mySharedPrefs.getBoolean("checkBox_ScanRecord", false);
        bBleFilter = mySharedPrefs.getBoolean("bBleFilter", true);
    }

    private void showSelectDevice(boolean bMarkLastAddr, String strTitle) {
        // update Filter
        if (mBLEHandler_scan!=null) {
            // The filter setting is pushed to the scanner before each scan starts, so a changed
            // preference takes effect.
            mBLEHandler_scan.seScanFilter(bBleFilter);
        }

        String m_strLastConnectedAddr="";
        int k=LastDevices.size();
        // The last list entry is treated as the most recently connected device, matching the order
        // savePreferences keeps.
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
        // Request code 2 identifies this scan result in onActivityResult.
        startActivityForResult(serverIntent,2);
        //goto onActivityResult
    }

    protected void DoNotification() {
        gLogger.putt("Main.DoNotification\n");
    	if(bNotific){
        	if(bVibrate){
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(170);
        	}
            playsound(Sringtone);
    	}
    }

    private void PrepareMediaPlayer(String strSound){
        gLogger.putt("Main.PrepareMediaPlayer. SND=%s\n",strSound);
    	// An empty sound string leaves mMediaPlayer unchanged.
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

    private void playsound_old(String strSound){
        gLogger.putt("Main. playsound: %s  \n", strSound);
        if(mMediaPlayer==null){
            return;
        }
        // A sound already playing is not restarted.
        if (mMediaPlayer.isPlaying())
        {
            gLogger.putt("Main. MediaPlayer isPlaying\n");
            return;
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // When notification volume is 0, nothing is prepared or played.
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

    public void playsound(String strSoundUri){
        gLogger.putt("doPlaysound: %s\n",strSoundUri);
        // An empty URI string means no sound is configured, so nothing plays.
        if(strSoundUri.length()==0){
            return;
        }
        Uri uri=Uri.parse(strSoundUri);
        if(uri == null){
            gLogger.putt("Can't play audio uri is null \n");
        }else {
            gLogger.putt("try to play [HighPriority=%B]: %s\n", true, strSoundUri);
            // Playback in progress is stopped before the field is replaced, otherwise the old
            // ringtone would keep sounding with no reference left to stop it.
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
    @Override
    public void onBackPressed() {
        // The running task is cancelled before the dialog appears, so it stays cancelled even if
        // the user picks No.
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
            // All teardown, including the process exit, goes through releaseResource.
            releaseResource();
        });

        quitDialog.setNegativeButton(android.R.string.no, (dialog, which) -> {
        });
        quitDialog.show();
    }

    private void releaseResource(){
        gLogger.putt("releaseResource: %B\n",bReleaseResource);
        // With this guard releaseResource runs once. Later calls only log and return.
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

    void FinishDeinit(){
        gLogger.putt("=== FinishDeinit ===\n");
        // Nothing here runs unless releaseResource has set bReleaseResource.
        if(bReleaseResource){
            try {
                // Unregistering throws if the receiver was never registered. That case is caught
                // and logged, so shutdown continues.
                if (BLEBroadcastReceiver != null) {
                    unregisterReceiver(BLEBroadcastReceiver);
                }
            }
            catch (Exception e) {
                // the receiver may not be registered
                gLogger.putt("MainActivity_BLE:could not release receiver BLEBroadcastReceiver: %s\n", e.toString());
            }

            // The database is closed only when it was actually opened.
            if(sqlHelperHistory!=null) {
                if (sqlHelperHistory.isOpened()) {
                    sqlHelperHistory.closeDB();
                }
            }
            // savePreferences reads etSendData and toggleButtonHex, so it has to run here, before
            // finish() and the process exit.
            savePreferences();

            gLogger.putt("=== End log ===\n");
            gLogger.close();
            Log.d("yACK_BLE","MainActivity_BLE.FinishDeinit");
            finish();
            // This ends the process right after finish(). Nothing after this point in the shutdown
            // sequence runs.
            System.exit(0);
        }

    }


    public static String getDeviceID(){
        return m_strDeviceID;
    }
}
