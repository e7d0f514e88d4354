package com.garrobex.yack_ble;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.loggerlib.Logger;
import com.garrobex.yack_ble.utils.CheckPermissions;
import com.garrobex.yack_ble.utils.MoveFiles;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity_BLE extends AppCompatActivity implements BLEDevice.iDeviceBLE, DeviceAdapter.iDevAdapter, CheckPermissions.iCheckPermission,
		View.OnClickListener, LIBCallbacks, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, LIBCallbacksScanner, MoveFiles.iMoveFiles {

	public enum  TYPE_LOG { SEND, RECEIVE, INFO, ERROR, INFO_BOLD };

    LIBHandlerAPI mBLEHandler;
    LIBHandlerAPIscanner mBLEHandler_scan;

    long  logging_size = 0L;
    int   delay_write_data = 0;
    String last_address = "";
    String m_strName;
    boolean bReconnect = false;
	boolean bKeep_Screen_On;
    boolean bManualStart;
    boolean m_bWaitingForBluetooth;
    boolean m_bActive = false;
    boolean bAutoReconnectProcess = false;
    boolean bShow_gpio = false;
    boolean bShow_bb3_bootloader = false;
    static ProgressDialog ProgressConnBT;
    BLEDeviceList DeviceList;
    LinearLayout GPIO_Panel;
    EditText etSendData;
    SwitchCompat toggleButtonHex;

    int period_send_data = 0;
    int CountAttemptConnection = 0;

    int period_check_batt = 5;

    int iAdvancedClick = 0;

    BLEDevice curDevice;

    int[] iPatam = new int[4];
    boolean[] bParam = new boolean[8];
    String[] sParam = new String[1];

    AsyncTask task;

    SearchableList<DeviceItem> devices = new SearchableList<>();
    DeviceAdapter deviceAdapter;

    AlertDialog.Builder alertDlg = null;

    public static String sAppInfo = "";

    public static Logger gLogger;
    Boolean logging_on = true;
    String Sringtone;

    boolean install_shortcut = true;

	/**
	 * The dialog picks a start index, a count and a per-write delay of 0 to 1000 ms for sending a
	 * slice of listData.
	 */
	private void showSendListBadgeID( List<String> listData ) {
		AlertDialog.Builder quitDialog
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
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				tv1.setText("Start: " + i);
				count.setMax(listData.size() - i);
				if( (listData.size() - i) > count.getProgress())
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
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				tv2.setText("Count: " + i);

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
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				tv3.setText("Delay: " + i + " ms");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		quitDialog.setTitle("Found data count is: " + listData.size());
		quitDialog.setView(v);
		quitDialog.setPositiveButton("Send", (dialog, which) -> {
			// A zero count only shows a note, so no task is started for an empty range.
			if(count.getProgress() > 0) {
				// Start can reach size, and count's max is cut to size minus start whenever start
				// moves, so start plus count stays within the list for subList. For example, with
				// 10 items and start 7, count can reach at most 3, giving subList(7, 10).
				List<String> toSend = listData.subList(start.getProgress(), start.getProgress() + count.getProgress());
				task = new WriteBadgeIDTask(sbDelay.getProgress()).execute(toSend);
			}else{
				showAlert("Note","Count is 0");
			}
		});

		quitDialog.setNegativeButton("Cancel", null);
		quitDialog.show();

		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(() -> {
		});
	}

	private void showDialogToSelectPairingMode() {
		gLogger.putt("Main. showDialogToSelectPairingMode\n");
		AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
		quitDialog.setTitle("Select pairing mode");
		quitDialog.setPositiveButton("Enable pairing mode", (dialog, which) -> {
			AddStrToLog(curDevice.getAddress(), TYPE_LOG.SEND, "Enable pairing mode", true);
			curDevice.startPairingBB3();
		});
		quitDialog.setNegativeButton("Disable pairing mode", (dialog, which) -> {
			AddStrToLog(curDevice.getAddress(),TYPE_LOG.SEND,"Disable pairing mode",true);
			curDevice.setPairingModeBB3(false);
		});
		quitDialog.setNeutralButton("Cancel", (dialog, which) -> {});
		quitDialog.show();
	}

    /**
     * This returns the first device that is both connected and checked, or null if there is none.
     */
    BLEDevice getFirstCheckedDevice() {
	    gLogger.putt("Main: getFirstCheckedDevice\n");
    	BLEDevice bleDev = null;
	    for(int i=0; i<devices.size(); i++)
	    {
	        DeviceItem dev = devices.get(i);
	        // status 3: connected
	        if(dev.getStatus() != 3 ) continue;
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
     * This unchecks every device whatever its status, then redraws the list once.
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
     * With zero or one connected device, curDevice is set and ItemSelected runs at once. With more
     * than one, a chooser is shown and true is returned right away. ItemSelected then runs later
     * from the dialog, and its result is dropped.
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
			if (dev.getStatus() == 3)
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
			// The array is sized to the list, so toArray fills it and the click handler can index
			// it by position.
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
	 * This filter collects the broadcast actions the main screen reacts to.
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
     * Only the first click starts the timer task. Further clicks only raise the counter.
     */
    private void StartTimerAdv() {
        iAdvancedClick++;
        if( iAdvancedClick == 1 ) {
        	new AsyncTaskAdv().execute();
        }
    }
    
    /**
     * ProgressConnBT must already exist. Repeated calls reuse the one dialog and only change its
     * text.
     */
    private void ShowProgress(boolean b_conn, String strAddr)
    {
        gLogger.putt("ShowProgress:%s  iConn:%B\n", strAddr, b_conn);
    	if( b_conn ) {
    		ProgressConnBT.setTitle(String.format("Connection: %s", strAddr));
    		if(CountAttemptConnection > 0)
    		{
		       	// Locale.US keeps the retry number in ASCII digits whatever the device locale.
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
    
    public boolean ConnectDisconnect(int iConn, String strAddr, String strName)
    {
    	gLogger.putt("ConnectDisconnect:%s[%s]  iConn:%d\n", strName, strAddr, iConn);
    	if(strName == null)
    		strName = strAddr;
    	
    	boolean bConn;
    	DeviceItem devitem;
		// This is set on every call, so a manual connect or disconnect clears the auto-reconnect
		// state. iConn 2 marks an auto-reconnect attempt, 1 a manual connect, and 0 a disconnect.
		bAutoReconnectProcess = ((iConn == 2) ? true : false);  
        
       	bConn = (iConn > 0) ? true:false;
		if(mBLEHandler != null)    	{
			// Only auto-reconnect calls count attempts. The fourth one resets the counter and
			// stops the reconnect timer, but this same call still goes on to show progress and
			// connect.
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
    			if(devitem == null) devices.add(new DeviceItem(strAddr, strName, 2, false));
    			else {
    				devitem.setStatus(2);
    				// A name equal to the address means no real name was given, so the name
    				// already stored on the item is kept for the new BLEDevice.
    				if(!strName.equals(strAddr)) devitem.setName(strName);
    				else strName = devitem.getName();
    			}
				int RetVal = mBLEHandler.connect(strAddr, bReconnect);				
				// A non-zero result creates no BLEDevice, and the list item stays in status 2.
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
				// Any disconnect restarts the attempt count for the next reconnect run.
				CountAttemptConnection = 0;
				devitem = deviceAdapter.getItem(strAddr);
				if(devitem != null)
				{
					// status 5: disconnected
					devitem.setStatus(5);
					devitem.setChecked(false);
				}
				mBLEHandler.disconnect(strAddr, false);
    		}

	    	deviceAdapter.notifyDataSetChanged();
	    	return true;
    	}
    	// False is returned only when there is no BLE handler. In that case no list item or dialog
    	// is touched.
    	return false;
    }    
    
    
	@Override
	protected void onResume() {
        gLogger.putt("Main: onResume\n");
        m_bActive = true;
       
		super.onResume();  
	}
	
	
    @Override
    protected void onPause() {
        gLogger.putt("Main: onPause\n");

        super.onPause();
        // m_bActive is cleared after super.onPause, and preferences are saved on every pause.
        m_bActive = false;

        savePreferences();       
    }
	 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        gLogger.putt("Main: onDestroy\n");
       	// The silence timer is stopped before resources are released.
       	stopTaskTimerSilence();
       	releaseResource();
    }

	private void StartLogging()
	{
	    // The log opens only when logging is enabled and not already open. The size limit is set
	    // before opening so it applies to the new file.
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
    	        // This is a fixed timestamp in milliseconds, formatted with the default locale's
    	        // date format.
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
    	    	// sAppInfo is filled only when the log file opened successfully. Otherwise it
    	    	// keeps its previous value.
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
			case 1:
	        {
				gLogger.putt("Main.onActivityResult - REQUEST_PREF\n");
				// The old periods are kept before loadPreferences overwrites them, so each
				// connected device can restart its periodic commands knowing both the old and new
				// values.
				int old_period_check_batt = period_check_batt;
				int old_period_send_data = period_send_data;
				boolean bReconnectLoc = bReconnect;
				loadPreferences();
				mBLEHandler.setWriteTimeout("all", delay_write_data );
				
				SetSetting();

				// The auto-connect setting is pushed to the handler only when the preference
				// actually changed.
				if(bReconnectLoc != bReconnect) {
					mBLEHandler.setAutoConnect("all", bReconnect);
				}
			
				if(logging_on) { 					
					StartLogging();
	            } else if( gLogger.isOpened() ) gLogger.close(); 
				
				
				for(int i=0; i<devices.size(); i++)
	             {
	                 DeviceItem dev = devices.get(i);
	                 // Only connected devices (status 3) have periodic commands to restart.
	                 if(dev.getStatus() != 3 ) continue;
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
			
			case 2:
		    {
				gLogger.putt("Main.onActivityResult - REQUEST_SELECT_DEVICE\n");
				if (resultCode == Activity.RESULT_OK) {
					// The address is kept in last_address so a later Bluetooth-enable result can
					// reconnect to it.
					last_address = Objects.requireNonNull(data.getExtras()).getString("com.garrobex.yack_ble.device_address");
					String strName =  data.getExtras().getString("com.garrobex.yack_ble.device_name");
                    // This blocks the UI thread for 100 ms before connecting.
                    SystemClock.sleep(100);

					connectSelectedDevice(last_address, strName);				    
				} else if(resultCode == Activity.RESULT_CANCELED){
					gLogger.putt("Main.onActivityResult - REQUEST_SELECT_DEVICE  RESULT_CANCELED\n");
				}
				// Scanner callbacks are dropped whether the selection was made or canceled.
				if(mBLEHandler_scan != null) mBLEHandler_scan.UnregisterCallbacksScanner(this);
				
		    }           			
			break;
			
	        case 3:
	        { 
	        	gLogger.putt("Main.onActivityResult - REQUEST_ENABLE_BT\n"); 
	        	
	        	if(resultCode != Activity.RESULT_OK) { 
	        		Toast.makeText(this, "User decided not to enable Bluetooth - exiting...", Toast.LENGTH_LONG).show();
	        		// Returning here skips clearing m_bWaitingForBluetooth, so the flag stays set
	        		// after a refusal.
	        		return; 
	        	}
				else if( m_bWaitingForBluetooth )
				{
					// Once Bluetooth is on, the pending connect is retried as a manual start with
					// a fresh attempt count.
					CountAttemptConnection = 0;
					bManualStart = true;
					ConnectDisconnect(1, last_address, m_strName);					
				}	        	
	        	m_bWaitingForBluetooth = false;
	        } 
	        break; 
		
	        case 15:
		    {  
		    	gLogger.putt("Main.onActivityResult - REQUEST_BT_SETTINGS\n"); 
    		}
	    	break;
	    	
	        // These mode screens share one ending: stop the mode on the first checked connected
	        // device, then uncheck every device.
	        case 4:
	            case 5:
	            case 6:
	            case 11:
	            case 12:
	            case 13:
	            case 14:
		    {  
		    	gLogger.putt("Main.onActivityResult - %d\n", requestCode);
		    	
		    	BLEDevice mcurDevice = getFirstCheckedDevice();
		    	if(mcurDevice != null)
		    		mcurDevice.StopMode(requestCode);
    			ClearCheckedDevices();
    		}
	    	break;
	        
		    case 7:
			{
				gLogger.putt("Main.onActivityResult - REQUEST_FIRMWARE_UPGRADE\n");

				// Preferences may have changed during the upgrade, so they are reloaded and
				// applied before the mode is stopped.
				loadPreferences();
				SetSetting();              
		    	BLEDevice mcurDevice = getFirstCheckedDevice();
		    	if(mcurDevice != null)
		    		mcurDevice.StopMode(requestCode);
    			ClearCheckedDevices();
			}
			break;

	    	case 9:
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
	    	
	    	case 10:
		    {
		    	SetSetting();
				if (install_shortcut)
					askForInstallShortcut();
    		}
	    	break;

	    	case 8:
		    {  
		    	if (resultCode == Activity.RESULT_OK) {				    
					// This restores the chosen send text and its hex flag into the send field.
					String text = Objects.requireNonNull(data.getExtras()).getString("string");
					boolean bHex = data.getExtras().getBoolean("is_hex");
    				etSendData.setText(text);
    				toggleButtonHex.setChecked(bHex);
        		}
    		}
	    	break;

	    	// request code used by the barcode scanner integration
	    	case 49374:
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
						// getContents may be null, so contents starts empty and is kept non-null
						// before upper-casing.
						if ( contents == null ) contents = "";
						contents = contents.toUpperCase();
						gLogger.putt("have Barcode scan: %s\n", contents);
						// Upper-casing comes first so that only a capital letter O is left to map
						// to zero. The letter O is not a hex digit, so it is read as a zero in a
						// scanned code.
						contents = contents.replace("O", "0");

						StringBuilder address = new StringBuilder();

						// Twelve bare hex characters get a colon after each pair. For example,
						// 0011AABBCCDD becomes 00:11:AA:BB:CC:DD. A 17-character code is taken as
						// it is. For any other length the address stays empty but is still passed
						// to validateMAC.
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

						boolean bValid = Constants.validateMAC(address.toString());
						if (!bValid) {
							// This message shows the scanned text, not the formatted address.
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
     * This applies loaded preferences to the log size limit, the keep-screen-on window flag and
     * the ringtone player.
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
}
