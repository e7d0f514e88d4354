/*
 * Scans for BLE devices while the activity is in the foreground and keeps one row per device
 * address in mDevices, which the adapter draws. onResume registers this activity for scanner
 * callbacks, clears the rows and starts a scan, and onPause stops the scan and unregisters. Every
 * start and stop goes through scanLeDevice, which keeps mScanning in step with the scanner and
 * rebuilds the menu so that only one of Scan and Stop shows. Scanner callbacks add or update rows
 * by address, and tapping a row stops the scan and finishes with that device as the result.
 */
package com.garrobex.yack_ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandlerAPIscanner;
import com.garrobex.yack_ble.utils.CheckPermissions;

/**
 * Scans for BLE devices through the library's scanner and lists them with name, address and
 * signal. The device tapped is returned (extras .device_address and .device_name). chBoxFilter
 * limits the scan to the known serial services (preference bBleFilter); with chAlternativeScan the
 * name is taken from the advertisement when it carries one.
 */
public class DeviceScanActivity extends AppCompatActivity implements LIBCallbacksScanner {

	public static final String EXTRA_TITLE = "com.garrobex.yack_ble.title_device_list";
	/**
	 * Used both ways: as input it names the last device, which can be marked in bold, and as
	 * output it carries the chosen address.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "com.garrobex.yack_ble.device_address";
	public static final String EXTRA_MARK_LAST_ADDR = "com.garrobex.yack_ble.mark_last_addr";
	public static final String EXTRA_DEVICE_NAME = "com.garrobex.yack_ble.device_name";

	/** One row of the list; keyed by its address in the SearchableList. */
	static class ScanItem {
		String address, name;
		int rssi;
		ScanItem(String address) { this.address = address; }
		@Override
		public String toString() { return address; }
	}

	/**
	 * Read by position for the adapter and clicks, and by address in the scan callbacks.
	 */
	final SearchableList<ScanItem> mDevices = new SearchableList<>();
	LIBHandlerAPIscanner mScanner;
	boolean mScanning = false;
	/**
	 * Stays empty when no address is passed, so the equals check in getView never compares against
	 * null.
	 */
	String mLastAddress = "";
	boolean bMarkLastAddr = false;
	CheckBox chBoxFilter, chAlternativeScan;
	DeviceListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_scan);

		Intent intent = getIntent();
		String strTitle = intent.getStringExtra(EXTRA_TITLE);
		if (strTitle != null) setTitle(strTitle);
		if (intent.getStringExtra(EXTRA_DEVICE_ADDRESS) != null) mLastAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		bMarkLastAddr = intent.getBooleanExtra(EXTRA_MARK_LAST_ADDR, false);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		chBoxFilter = findViewById(R.id.chBoxFilter);
		chAlternativeScan = findViewById(R.id.chAlternativeScan);
		chBoxFilter.setChecked(prefs.getBoolean("bBleFilter", true));
		chBoxFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Kept in the preference that MainActivity_BLE pushes to the scanner as well.
				prefs.edit().putBoolean("bBleFilter", isChecked).apply();
				// The scan is restarted so the new filter applies at once. While idle, the choice
				// is only saved for the next start.
				if (mScanning) {
					scanLeDevice(false);
					scanLeDevice(true);
				}
			}
		});

		mAdapter = new DeviceListAdapter();
		ListView listView = findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's positions index mDevices directly, so the tapped position is also
				// the list index.
				ScanItem item = mDevices.get(position);
				// Stopping here clears mScanning, so the stop in the following onPause does
				// nothing.
				scanLeDevice(false);
				MainActivity_BLE.gLogger.putt("DeviceScanActivity. Selected %s [%s]\n", item.name, item.address);
				Intent result = new Intent();
				result.putExtra(EXTRA_DEVICE_ADDRESS, item.address);
				result.putExtra(EXTRA_DEVICE_NAME, item.name);
				setResult(RESULT_OK, result);
				finish();
			}
		});

		mScanner = BLEHandlerSingleton.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mScanner.SetCallbacksScanner(this);
		// Rows are cleared on every resume, so old devices and signal readings from a past scan
		// are not shown again.
		mDevices.clear();
		mAdapter.notifyDataSetChanged();
		scanLeDevice(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
		mScanner.UnregisterCallbacksScanner(this);
	}

	void scanLeDevice(boolean enable) {
		if (enable) {
			// Without permission no scan is tried and mScanning stays false, so the menu keeps
			// offering Scan.
			if (!CheckPermissions.hasBluetoothPermissions(this)) {
				Toast.makeText(this, R.string.no_permission_to_discovering_ble_dev, Toast.LENGTH_LONG).show();
				mScanning = false;
			} else {
				mScanner.seScanFilter(chBoxFilter.isChecked());
				// mScanning takes the value returned by startBLEScan, so a start that fails leaves
				// Scan visible.
				mScanning = mScanner.startBLEScan();
				MainActivity_BLE.gLogger.putt("DeviceScanActivity.startBLEScan: %B\n", mScanning);
			}
		} else if (mScanning) {
			mScanning = false;
			mScanner.stopBLEScan();
		}
		// Runs on every path, so onCreateOptionsMenu redraws the Scan and Stop items from the new
		// mScanning.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.device_scan_menu, menu);
		menu.findItem(R.id.menu_scan).setVisible(!mScanning);
		menu.findItem(R.id.menu_stop).setVisible(mScanning);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_scan) {
			// A manual rescan empties the list first, like onResume.
			mDevices.clear();
			mAdapter.notifyDataSetChanged();
			scanLeDevice(true);
		} else if (id == R.id.menu_stop) {
			scanLeDevice(false);
		}
		return true;
	}

	// LIBCallbacksScanner: the library calls these on the main thread.
	@Override
	public void onFoundBLEDevice(BluetoothDevice dev, int rssi, com.garrobex.blelib.BLEDeviceList list) {
		String address = dev.getAddress();
		// A first sighting adds a row. Later sightings of the same address update that row instead
		// of adding another.
		ScanItem item = mDevices.get(address);
		if (item == null) {
			item = new ScanItem(address);
			mDevices.add(item);
		}
		// With alternative naming off, the name always follows dev.getName(). With it on, the name
		// is set from the device only while it is still null, so a name taken from the
		// advertisement is not overwritten.
		if (item.name == null || !chAlternativeScan.isChecked()) item.name = dev.getName();
		item.rssi = rssi;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onFoundBLEDevice(ScanResult result, com.garrobex.blelib.BLEDeviceList list) {
		// Acts only with alternative naming on and a scan record present. It only renames rows
		// that already exist, and skips null or empty advertised names.
		if (!chAlternativeScan.isChecked() || result.getScanRecord() == null) return;
		ScanItem item = mDevices.get(result.getDevice().getAddress());
		String advName = result.getScanRecord().getDeviceName();
		if (item != null && advName != null && advName.length() > 0) {
			item.name = advName;
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScanFinished() {
		// The scanner ended the scan itself, so only the flag and the menu are updated, without
		// calling stopBLEScan.
		mScanning = false;
		invalidateOptionsMenu();
	}

	@Override
	public void onErrorScanner(String data) {
		MainActivity_BLE.gLogger.putt("DeviceScanActivity.onErrorScanner: %s\n", data);
		Toast.makeText(this, data, Toast.LENGTH_LONG).show();
		// Clearing the flag shows Scan again so the user can retry.
		mScanning = false;
		invalidateOptionsMenu();
	}

	class DeviceListAdapter extends BaseAdapter {
		@Override
		public int getCount() { return mDevices.size(); }

		@Override
		public Object getItem(int position) { return mDevices.get(position); }

		/**
		 * Ids are just positions, so they change when the list is cleared.
		 */
		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled views are reused, so each field, the typeface included, is set on every
			// call; otherwise a reused bold row would stay bold. An rssi of -67 is shown as "-67
			// dBm".
			if (view == null) view = LayoutInflater.from(DeviceScanActivity.this).inflate(R.layout.listitem_device, parent, false);
			ScanItem item = mDevices.get(position);
			TextView tvName = view.findViewById(R.id.device_name);
			// A null or empty name falls back to the unknown_device text.
			if (item.name != null && item.name.length() > 0) tvName.setText(item.name);
			else tvName.setText(R.string.unknown_device);
			// The device connected last is shown in bold when the caller asks for it.
			tvName.setTypeface(null, bMarkLastAddr && item.address.equals(mLastAddress) ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) view.findViewById(R.id.device_address)).setText(item.address);
			((TextView) view.findViewById(R.id.device_rssi)).setText(String.format("%d dBm", item.rssi));
			return view;
		}
	}
}
