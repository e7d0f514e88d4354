package com.garrobex.yack_ble;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.loggerlib.Logger;
import com.garrobex.yack_ble.settings.MainPreferenceActivity;
import com.garrobex.yack_ble.utils.CheckPermissions;
import com.garrobex.yack_ble.utils.MoveFiles;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MainActivity_BLE extends AppCompatActivity implements BLEDevice.iDeviceBLE,DeviceAdapter.iDevAdapter,
        View.OnClickListener,LIBCallbacks,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, LIBCallbacksScanner,
        CheckPermissions.iCheckPermission, MoveFiles.iMoveFiles {

	boolean bMultiWindowMode = false;

	SearchableList<DeviceItem> devices = new SearchableList<>();
	DeviceAdapter deviceAdapter;
	BLEDeviceList DeviceList;
	BLEDevice curDevice;
	String last_address = "";

	EditText etSendData;

	boolean m_bWaitingForBluetooth;
	private boolean mConnected = false;
	boolean bservice_has = false;
	boolean bManualStart;
	TextView tvSelConnDev;
	Drawable BackgroundSelConnDev;

	boolean bAdvanced;

	String m_strName;

	SwitchCompat SwitchGPIO3;
	SwitchCompat SwitchGPIO4;

	ArrayList<LastDevice> LastDevices;
	LinearLayout bb3_botloader_panel;
	Button button_bb3_boot_serial;
	Button button_bb3_boot_keyboard;
	Button button_bb3_boot_read_state;

	/**
	 * An address and the name last seen for it; addLastDevice keeps the address unique within
	 * LastDevices.
	 */
	static class LastDevice{
		LastDevice(String a, String n){
			addr = a;
			name = n;
		}

		String addr;
		String name;
	}

	int wahoo_color = 0xff;

	public enum TYPE_LOG {SEND,RECEIVE,INFO,ERROR,INFO_BOLD};

	public static Logger gLogger;

	int CountAttemptConnection = 0;
	int cnt_failed_get_ble_name = 0;

	/**
	 * The codes 0, 1 and 2 passed to onClickLoader select serial, keyboard and read state, one per
	 * boot loader button.
	 */
	View.OnClickListener bb3SerialClickListener = v -> {onClickLoader(v, 0);};
	View.OnClickListener bb3KeyboardClickListener = v -> {onClickLoader(v, 1);};
	View.OnClickListener bb3ReadStateClickListener = v -> {onClickLoader(v, 2);};

	/**
	 * The boot loader panel exists only in some layouts; its buttons are wired only when
	 * findViewById finds it.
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

	private void initApp() {
		Intent intent = new Intent(this, SplashActivity.class);
		// Request code 10 identifies the SplashActivity result; settings use 1, Bluetooth settings
		// 0, and the device modes 4 to 7.
		startActivityForResult(intent,10);
	}

	void addToolbar() {
		ActionBar bar_mode = getSupportActionBar();
		if(bar_mode != null){
			bar_mode.setDisplayHomeAsUpEnabled(true);
			bar_mode.setHomeAsUpIndicator(R.drawable.ic_launcher);
		}
	}

	/**
	 * Updates the stored name of a known address only when the new name is non-null, non-empty and
	 * different; an unknown address is appended. addr must not be null. When LastDevices is null
	 * and the address is not found, this throws AssertionError instead of adding.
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

		if(device == null){
			if (LastDevices == null) {
				throw new AssertionError();
			}
			LastDevices.add(new LastDevice(addr,name));
		}
	}

	/**
	 * Returns null when LastDevices is null or holds no entry for addr; addr must not be null.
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

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			MainActivity_BLE.gLogger.putt("Main: Configuration.ORIENTATION_LANDSCAPE\n");
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			MainActivity_BLE.gLogger.putt("Main: Configuration.ORIENTATION_PORTRAIT\n");
		}

		MainActivity_BLE.gLogger.putt("Main:onConfigurationChanged. MultiWindowMode: %B, Orientation: %d\n"
				,bMultiWindowMode,newConfig.orientation);
		// uiConfig runs between saving and restoring these values, so the send text and both GPIO
		// switch states are read first and put back after it.
		String strSendText = etSendData.getText().toString();
		boolean bGPIO3 = SwitchGPIO3.isChecked();
		boolean bGPIO4 = SwitchGPIO4.isChecked();

		invalidateOptionsMenu();
		uiConfig();

		SwitchGPIO3.setChecked(bGPIO3);
		SwitchGPIO4.setChecked(bGPIO4);
		etSendData.setText(strSendText);

		// The superclass call comes last, after the UI has been rebuilt and refilled.
		super.onConfigurationChanged(newConfig);
	}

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

		boolean bM6a = checkDeviceM6A();
		// This later call overrides the visibility set above, so the baud rate item shows only on
		// a connected M6A device.
		menu.findItem(R.id.action_set_m6a_baudrate).setVisible(mConnected && bM6a);

		boolean bBB3 = checkDeviceBB3();
		menu.findItem(R.id.action_pairing_mode).setVisible(mConnected && bBB3);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Repeats the visibility rules from onCreateOptionsMenu, so items follow mConnected and
		// bAdvanced each time the menu is invalidated.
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

		// Connect and disconnect stay hidden in both menu callbacks.
		menu.findItem(R.id.menu_connect).setVisible(false);
		menu.findItem(R.id.menu_disconnect).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		gLogger.putt("Main: onOptionsItemSelected\n");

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

	boolean ItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			MainActivity_BLE.gLogger.putt("Main. Selected home\n");
			StartTimerAdv();
		}else if (id == R.id.btconnect)
		{
			// A single item toggles the link: it disconnects when mConnected is set and connects
			// otherwise, using the same steps as menu_connect and menu_disconnect.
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
				// When Bluetooth is not enabled, no connect is attempted and
				// m_bWaitingForBluetooth records that a connect request is pending.
				if (enableBluetooth()) {
					// An empty last_address means no device has been chosen yet, so the user is
					// told to select one.
					if (last_address.length() == 0) {
						Toast.makeText(getApplicationContext(), "Last device address is empty\nUse 'Select device' to connect to device", Toast.LENGTH_LONG).show();
					} else {
						setEnabledComponents(bservice_has);
						// A manual connect resets the attempt counter and sets bManualStart before
						// ConnectDisconnect, where 1 connects and 0 disconnects.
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

			// Connect, disconnect and exit return true here; the other branches fall through to
			// the superclass result.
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
			startActivityForResult(settingsIntent, 1);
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
				// The mode number passed to StartMode matches the request code of the activity
				// started next, here 4, and 5, 6 and 7 below.
				curDevice.StartMode(4);
				Intent Thermistor = new Intent(this, ThermistorActivity.class);
				startActivityForResult(Thermistor, 4);
			}
		} else if (id == R.id.action_fw_ota) {
			gLogger.putt("Main: Firmware OTA\n");

			if(curDevice != null) {
				curDevice.StartOTAupdate();
			}
		} else if (id == R.id.action_color) {
			gLogger.putt("Main: open Color\n");
			if(curDevice != null) {
				// The current device's list entry is marked checked before its mode is started.
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(5);
				Intent color = new Intent(this, ColorActivity.class);
				// wahoo_color starts at 0xff and is handed to ColorActivity under the "color" key.
				color.putExtra("color", wahoo_color);
				startActivityForResult(color, 5);
			}
		} else if (id == R.id.action_sound) {
			gLogger.putt("Main: open Sound\n");
			if(curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(6);
				Intent sound = new Intent(this, PianoActivity.class);
				startActivityForResult(sound, 6);
			}
		} else if (id == R.id.action_firmwareupgrade) {
			gLogger.putt("Main: open Firmware Upgrade\n");
			if(curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(7);
				Intent fwupgrade = new Intent(this, FirmwareUpgradeActivity.class);
				fwupgrade.putExtra("connect", mConnected);
					startActivityForResult(fwupgrade, 7);
			}
		} else if (id == R.id.action_setup_rn42_idchamp_rs) {
			gLogger.putt("Main: Setup RN42 idChamp RS\n");
			if(curDevice != null) {
				DeviceItem di = devices.get(curDevice.getAddress());
				di.setChecked(true);
				curDevice.StartMode(13);
			}
		} else if (id == R.id.action_hid_mode) {
			showHidDialog();
		} else if (id == R.id.menu_test3) {
			List<String> list = readFile();
			// Nothing is sent when the file yields no lines.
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
			// With no devices there is nothing to clear, so no dialog is shown.
			if(devices.size() ==0)
				return super.onOptionsItemSelected(item);

			AlertDialog.Builder dlgAskDeleteAll = new AlertDialog.Builder(this);
			dlgAskDeleteAll.setCancelable(true);
			dlgAskDeleteAll.setTitle("Clearing the device list");
			dlgAskDeleteAll.setMessage("Do you want to forget all previously connected devices?");

			dlgAskDeleteAll.setPositiveButton(android.R.string.ok,
					(dialog, which) -> {
				int n = devices.size();
				// Walks backwards so that removing index i leaves the indexes still to visit
				// unchanged; a forward loop would skip the item after each removal.
				for(int i = n-1; i >= 0; i--){
					DeviceItem di = devices.get(i);
					// status 3 - connected, 2 - connecting
					if(di.getStatus() == 3 || di.getStatus() == 2) {
						ConnectDisconnect(0, di.getAddress(), di.getName());
					}
					devices.remove(i);
					// The remembered LastDevice entry for the same address is removed too, so the
					// device is forgotten and not only hidden.
					LastDevice dev = getLastDevice(di.getAddress());
					if(dev != null) {
						LastDevices.remove(dev);
					}
				}
				deviceAdapter.notifyDataSetChanged();
				// Each BLEDevice is deinitialised before the list is cleared; clearing alone would
				// drop them without releasing them.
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
			// The failure counter is reset before each new name request.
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
	 * Reads the raw badge ID resource line by line. The first line is added as read, and later
	 * empty lines are skipped. On a read error an alert is shown and the lines read so far are
	 * returned.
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
			try {
				in_s.close();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

}
