package com.garrobex.yack_ble;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.garrobex.blelib.BLECommand;
import com.garrobex.blelib.BLEGattAttributes;
import com.garrobex.blelib.BleLibError;
import com.garrobex.blelib.ConstBleLib;
import com.garrobex.blelib.DeviceSerializable;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandler;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.loggerlib.Logger;
import com.garrobex.yack_ble.utils.CheckPermissions;
import com.garrobex.yack_ble.utils.MoveFiles;
import com.garrobex.yack_ble.utils.ScannerTypeDetector;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen: device list, connection state handling, the queued text sender with "wait" pauses,
 * and reconnect retries.
 */
public class MainActivity_BLE extends AppCompatActivity implements
        BLEDevice.iDeviceBLE, DeviceAdapter.iDevAdapter,
        View.OnClickListener, LIBCallbacks,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, LIBCallbacksScanner, CheckPermissions.iCheckPermission, MoveFiles.iMoveFiles {

    public static final String TAG = MainActivity_BLE.class.getSimpleName();
    public enum TYPE_LOG {SEND, RECEIVE, INFO, ERROR, INFO_BOLD}

    public static Logger gLogger;
    static ProgressDialog ProgressConnBT;


    DeviceAdapter deviceAdapter;
    BLEDevice curDevice;
    SearchableList<DeviceItem> devices = new SearchableList<>();
    SearchableList<DeviceItem> connected_devices = new SearchableList<>();

    LIBHandlerAPI mBLEHandler;
    LIBHandlerAPIscanner mBLEHandler_scan;
    BLEDeviceList DeviceList;

    int delay_write_data = 0;
    ArrayList<LastDevice> LastDevices;
    String last_address = "";
    private boolean mConnected = false;
    boolean m_bWaitingForBluetooth;
    boolean bManualStart;
    TextView tvSelConnDev;

    boolean bPairing;
    String m_strAddress;

    /**
     * Address and display name of a previously connected device.
     */
    static class LastDevice{
        String addr;
        String name;
        LastDevice(String addr, String name){
            this.addr = addr;
            this.name = name;
        }
    }

    /**
     * Broadcasts a launcher request to remove the shortcut named "yACK FAST" that launches this
     * activity.
     */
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
     * The write delay is applied to all devices once the handler is registered in the service.
     */
    @Override public void RegistredInService(){
        mBLEHandler.setWriteTimeout("all", delay_write_data);
    }




    @Override
    public void onError(String address, int error, String strData) {
        String strErr = "";
        if(strData!=null) strErr = strData;
        AddStrToLog(address, TYPE_LOG.ERROR, String.format("ERROR[%s] [%s] %s", address, BleLibError.getErrorString(error), strErr), true);
        // Error 8 ends HID mode. strData must be non-null here.
        if(error== 8){
            if(strData==null) throw new AssertionError();
            strData.indexOf("133");
            if(hidModeEngine !=null){
                hidModeEngine = null;
                showHIDModeLabel(false);
                gLogger.putt("Main:hidModeEngine STOPPED\n");
            }
        }

        // The connect progress dialog is closed on every error.
        if(ProgressConnBT.isShowing()) ProgressConnBT.dismiss();
    }




    void ProcConnect(String strAddr, String strName){
        gLogger.putt("Main:onConnect [%s] %s\n", strAddr, strName);
        if(ProgressConnBT.isShowing()) ProgressConnBT.setMessage("Reading BLE Services...");
        DeviceItem devitem;
        devitem = deviceAdapter.getItem(strAddr);
        // An unknown address is added directly as connected (status 3).
        if(null==devitem) devices.add(new DeviceItem(strAddr, strName, 3, false));
        else {
            devitem.setStatus(3);
            // When the reported name is only the address, the stored item name is kept. strName is
            // replaced with it, so the last-device list and the log get the readable name.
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
            Message message = target.obtainMessage(/*EVENT_CONNECT*/104, 0,0, null);
            target.sendMessage(message);
        }
        BLEDevice dev = DeviceList.get(strAddr);
        if(dev !=null){
            if (strName != null && strName.length() > 0) {
                dev.setName(strName);
            }
            // mConnected is set only when a matching BLEDevice exists; otherwise the connect is
            // only logged.
            mConnected = true;
            dev.onConnect(strName);
        }else {
            gLogger.putt("BLEDevice dev = null. (DeviceList.size() == %d)\n", DeviceList.size());
        }
    }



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
        // Several devices can be connected at once, so mConnected is recomputed as "any item still
        // in status 3" rather than just cleared. The components are enabled from that result.
        mConnected = false;
        for (int i=0; i< devices.size(); i++) {
            if(devices.get(i).getStatus() == 3){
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
            Message message = target.obtainMessage(/*EVENT_DISCONNECT*/104, status,0, null);
            target.sendMessage(message);
        }
        updateConnectionState(R.string.disconnected);
        updateBB3botloaderUI();
        setEnabledComponents(mConnected);

    }


    boolean bservice_has = false;

    @Override public void onCharacteristics(String strAddr, ArrayList<ServiceCharacteristic> ChatacteristicList){
        gLogger.putt("onCharacteristics: addr:%s\n",  strAddr);
        isThereWaitCommand = false;
        BLEDevice device = DeviceList.get(strAddr);
        if(device !=null) {
            ProgressConnBT.setTitle(String.format("Connection: %s", strAddr));
            if(ProgressConnBT.isShowing()) ProgressConnBT.setMessage("Configuration...");
            // The result gates notifications, the green highlight and enabling the controls below.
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
            // sent through the device whose characteristics just arrived.
            if (bcZone != null) {
                device.sendBootloaderCommand(2);
            }


           // During pairing, configuration, the dialog dismissal, the session key and the HID-mode
           // check are all skipped.
           if(!bPairing) {
                AddStrToLog(strAddr, TYPE_LOG.INFO_BOLD,"Cofiguration",true);
                device.ConfigBLEdevice();
                ProgressConnBT.dismiss();


                   // Only for device names starting with "DB9" and a non-empty value. It runs 1500
                   // ms later on the main looper, after configuration has been started.
                   if(session_key_password_enable &&
                           device.getName().startsWith("DB9") && session_key_password_value.length()>0){
                       new Handler(Looper.getMainLooper()).postDelayed(() -> set_session_key_password(device, session_key_password_value), 1500);
                   }
                if(hidModeEngine!=null) {
                    // The HID engine survives only if its address contains this device's address;
                    // otherwise HID mode is ended.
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
     * Returns the first device in DeviceList whose list item is connected (status 3) and that has
     * the given service/characteristic pair, or null.
     */
    BLEDevice bb3BootloaderCheck(){
        for(int i=0;i< DeviceList.size(); i++){
            BLEDevice device = DeviceList.get(i);
            DeviceItem di = devices.get(device.Address);
            if(di != null) {
                if(di.getStatus() == 3) {
                    if (device.isCharacteristicPresent("90f80001-137b-4adb-b340-fcac2437cd55", "90f80002-137b-4adb-b340-fcac2437cd55", device.getServiceCharacteristics())) {
                       return device;
                    }
                }
            }
        }
        return null;
    }

    @Override public void onDataRead(String strAddr, String btCharact, byte[] data){
        // -1 marks a null payload, so the log can tell it apart from an empty one.
        int L=-1;
        if(data!=null) L = data.length;
        gLogger.putt("onDataRead Addr:%s L=%s Characteristic:%s \n", strAddr, L, BLEGattAttributes.lookup(btCharact, btCharact));
        BLEDevice device = DeviceList.get(strAddr);
        if(device !=null) {
            // HID mode is abandoned once the engine reports more than one reconnect. While it is
            // active, data goes to the HID handler instead of the device parser.
            if(hidModeEngine != null && hidModeEngine.getReconnectCount()>1){
                hidModeEngine = null;
                showHIDModeLabel(false);
            }
            if(hidModeEngine != null) {
                hidModeHandler(btCharact, data);
            }
            else device.ParceBLEdata(btCharact, 0, data); //Main PROCESS READ DATA
            // Incoming data resumes a queue that was waiting for a reply.
            if(isThereWaitCommand){
                CheckWait();
            }
        } else {
            gLogger.putt("device = null\n");
        }
    }

    @Override public void onDataWrite(String strAddr, String btCharact){
        gLogger.putt("WRITE END[addr=%s]. Characteristic: %s\n",  strAddr, BLEGattAttributes.lookup(btCharact, btCharact));
        BLEDevice device = DeviceList.get(strAddr);
        if(device !=null) {
            device.onDataWrite(btCharact);
        } else {
            gLogger.putt("device = null\n");
        }
    }

    boolean bBleFilter=true;
    boolean bScanRecord = false;
    /**
     * Scan filter and scan-record logging are applied only when a scanner handler exists.
     */
    @Override public void onBLEServiceConnected(){
        if(mBLEHandler_scan != null) {
            mBLEHandler_scan.seScanFilter(bBleFilter);
            mBLEHandler_scan.seScanRecordLogging(bScanRecord);
        }
    }

    @Override public void onBLEServiceDisConnected(){
    }


    @Override public void onNotification(String addr, int state, ArrayList<DeviceSerializable> ConnectDevices){
        int iSize = 0;
        if(ConnectDevices != null)  iSize= ConnectDevices.size();
        String S = String.format("onNotification: Address:%s State:%d Connected device: %d\n", addr, state, iSize);
        gLogger.putt(S);

    }

    @Override public void onResultOfCommand(String addr, int state, BLECommand blecmd){
        // Only positive states are reported; zero and negative results are ignored.
        if(state>0) {
            String S = String.format("onResultOfCommand: Address:%s State:%d\nErrorMessage:%s\n", addr, state, blecmd.toString());
            gLogger.putt(S);
            Toast.makeText(this, String.format("BLE error: %s",blecmd), Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Any status change clears the pending queue and the wait flag, so queued texts are never
     * carried across a connect or disconnect.
     */
    @Override public  void onConnectionStatus(String strAddr, String strName, int status){
        isThereWaitCommand=false;
        AddStrToLog(strAddr, TYPE_LOG.INFO_BOLD,String.format("%s[%s] Status:%s", strName, strAddr, ConstBleLib.getStateString(status)), true);
        switch(status) {
            // Status 0 also ends a manual start, so no retry is attempted afterwards. Status 1
            // keeps bManualStart as it is.
            case 0:
                bManualStart = false;
                ProcDisconnect(strAddr, status);
                break;
            case 1:
                ProcDisconnect(strAddr, status);
                break;
            case 3:
                bManualStart = false;
                ProcConnect(strAddr, strName);
                break;
            // For status 4 the retry is decided first, while bManualStart still reflects the
            // user's action. The item is then marked disconnected.
            case 4:
                TryToReconnectAfterFail(strAddr, strName);
                ProcDisconnect(strAddr, status);
                break;
            default: break;
        }
        listTexts.clear();
        updateListConnected();

    }

    /**
     * Rebuilt from scratch from the items in status 3, so removed or disconnected devices drop
     * out.
     */
    private void updateListConnected(){
        connected_devices.clear();
        for (int i=0; i< devices.size(); i++) {
            if(devices.get(i).getStatus() == 3) {
                connected_devices.add(devices.get(i));
            }
        }
        gLogger.putt("updateListConnected: %d\n", connected_devices.size());
    }

    /**
     * True when any connected device name is detected as M6A. It reads the same cached
     * connected_devices list.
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
     * True when any connected device reports service type 10, 11 or 12. It depends on
     * connected_devices having been rebuilt by updateListConnected.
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




    @Override public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if(view.getId()==R.id.listDevices) {
            DeviceItem di = devices.get(position);
            // The attempt counter is reset and the start is marked manual before mode 1, so a
            // failure can trigger the automatic retry.
            if(di.getStatus() == 3 ||
               di.getStatus() == 2){    // уже соединен
                CountAttemptConnection = 0;
                bManualStart = true;
                ConnectDisconnect(1, di.getAddress(), di.getName());
            } else ConnectDisconnect(0, di.getAddress(), di.getName());
        }
    }
     @Override public void OnItemClickDevice(int position){
         DeviceItem di = devices.get(position);
         if(di.getStatus() == 3){    // уже соединен
             ConnectDisconnect(0, di.getAddress(), di.getName());
         }else {
             last_address = di.getAddress();
             m_strAddress = di.getName();
             // If Bluetooth is not enabled, no connect is made and only the waiting flag is set.
             // last_address and m_strAddress are stored before that check.
             if(enableBluetooth()) {
                 CountAttemptConnection = 0;
                 bManualStart = true;
                 ConnectDisconnect(1, di.getAddress(), di.getName());
             } else m_bWaitingForBluetooth = true;
         }
     }


     @Override public void OnItemLongClickDevice(int position){
         final DeviceItem di = devices.get(position);
         AlertDialog.Builder alert_delete = new AlertDialog.Builder(this);
         alert_delete.setTitle(di.getName());
         alert_delete.setMessage(String.format("Do You want to remove %s from the list of the last connected devices?",di.getAddress()));

         gLogger.putt("OnItemLongClickDevice (Do You want to remove): addr:%s\n",  di.getAddress());
         // A connected (3) or status-2 device is disconnected before its item is removed. Its
         // entry is also dropped from LastDevices.
         alert_delete.setPositiveButton(android.R.string.ok, (dialog, which) -> {
             if(di.getStatus() == 3 ||     // уже соединен
                di.getStatus() == 2){
                 ConnectDisconnect(0, di.getAddress(), di.getName());
             }
             devices.remove(position);
             deviceAdapter.notifyDataSetChanged();
             LastDevice dev = getLastDevice(di.getAddress());
             if(dev !=null) LastDevices.remove(dev);
         });
         alert_delete.show();
     }



    private void unpairDevice(BluetoothDevice device) {
        if(device==null) return;
        try {
            Method m;
            if(device==null) throw new AssertionError();
            // removeBond is looked up by reflection; any failure is only logged.
            m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    @Override public void OnToggleClick(int position, int mode){
        String Address = devices.get(position).getAddress();
        BLEDevice bleDev = DeviceList.get(Address);
        if(bleDev !=null) {
            // The new mode is stored on the device before it is written, so cur_mod_ams holds the
            // requested mode.
            int old_mod_ams = bleDev.cur_mod_ams; bleDev.cur_mod_ams = mode;
            gLogger.putt("OnToggleClick: old=%d new=%d  \n",  old_mod_ams, mode );
            bleDev.writeMode(bleDev.cur_mod_ams);
        }
    }

    @Override  public void setSelectedMode(String addr, int mode){
        DeviceItem devitem;
        devitem = deviceAdapter.getItem(addr);
        if(devitem!=null){
            devitem.setTruMode(mode);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    int cnt_failed_get_ble_name = 0;
    /**
     * Status 0 counts a failed read. On status 6 the read is repeated 100 ms later while the count
     * is 1 or 2.
     */
    @Override public void onTruBleName(String addr, int status, String ble_name){
        String blename = "";
        if(ble_name!=null && ble_name.length()>0) blename = "\nBleName:"+ble_name;
        if(status==0) cnt_failed_get_ble_name++;
        AddStrToLog(addr, TYPE_LOG.INFO,
                String.format("Reading TruBleName: addr:%s cnt_failed:%d status:%d [%s]%s",
                        addr, cnt_failed_get_ble_name, status, LIBHandler.getStatusBLENAME(status), blename),true);
        if(status==6 && curDevice !=null){
            if(cnt_failed_get_ble_name > 0 && cnt_failed_get_ble_name<3){ // пробуем прочитать еще!
                if(cnt_failed_get_ble_name >= 3) cnt_failed_get_ble_name = 0;
                new android.os.Handler().postDelayed(() -> {
                    gLogger.putt("Main.getTruBleName.postDelayed 100mc\n");
                    curDevice.getTruBleName();
                }, 100);
            }
        }
    }

    TimerTask task_timer_Silence;
    Timer SilenceTimer;
    public void StartTimerSilence(int wait_time){

        gLogger.putt("Start_TimerSilence\n");
        task_timer_Silence = new TimerTask() {
            @Override
            public void run() {
                stopTaskTimerSilence();
                gLogger.putt("StartTimerSilence. run.  listTexts.size()=%d\n", listTexts.size());
                // Timer threads are not the UI thread, so the queue is resumed through
                // runOnUiThread.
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

    public void stopTaskTimerSilence(){
        gLogger.putt("stopTaskTimerSilence\n");
        if(task_timer_Silence!=null){
            task_timer_Silence.cancel(); task_timer_Silence=null;
        }
        if(SilenceTimer!=null){
            SilenceTimer.cancel(); SilenceTimer = null;
        }
    }

    ArrayList<String> listTexts = new ArrayList<>();

    /**
     * Runs the queued texts in order, but only while no silence timer is pending. A head entry of
     * the form "wait N" with N > 0 is removed and starts an N ms timer, then returns; any other
     * head entry is sent, removed, and the method recurses until the queue is empty. For example,
     * ["wait 200", "A"] sends "A" about 200 ms later.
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

    TimerTask taskReconect = null;
    Timer timerReconnect = null;

    /**
     * Any earlier reconnect timer is cancelled first, so at most one reconnect is pending. The
     * task cancels itself on its first run, so it acts as a single attempt 500 ms later on the UI
     * thread.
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

    void stopReconecTimer(){
      gLogger.putt("stopReconecTimer\n");
      if(taskReconect !=null) {
          taskReconect.cancel(); timerReconnect.cancel();
          taskReconect = null; timerReconnect = null;
      }
   }


   int CountAttemptConnection = 0;

    /**
     * Retries only while a manual start is active and fewer than 2 attempts are counted. Otherwise
     * the counter and flag are reset, so the next manual click starts fresh.
     */
    void TryToReconnectAfterFail(String strAddr, String strName){
        gLogger.putt("TryToReconnectAfterFail [%s][name=%s] [CountAttemptConnection=%d]\n", strAddr, strName, CountAttemptConnection);
        if(CountAttemptConnection < 2 && bManualStart) {
            startReconecTimer(strAddr, strName);
        }else {
            CountAttemptConnection = 0; bManualStart = false;
        }
    }

    boolean isThereWaitCommand = false;

    boolean session_key_password_enable;
    String session_key_password_value;

    HidModeEngine hidModeEngine;
}
