/*
 * Supplies one list row per scanned device, filling a name view and an address view from the
 * DeviceSerializable at that position.
 */
package com.garrobex.blelib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for holding devices found through scanning.
 */
class DeviceAdapter extends ArrayAdapter<DeviceSerializable>
{
	ArrayList<DeviceSerializable> mDeviceList;
	Activity context;

	/**
	 * The list passed to ArrayAdapter is the same one kept in mDeviceList, so getView reads
	 * exactly the items the adapter counts.
	 */
	DeviceAdapter(Activity context, ArrayList<DeviceSerializable> deviceList)
	{
		super(context, R.layout.listitem_device, deviceList);

		mDeviceList = deviceList;
		this.context = context;
	}

	@Override
	public
	View getView(int position, View view, ViewGroup parent)
	{
		LayoutInflater mInflater = context.getLayoutInflater();
		View row = mInflater.inflate(R.layout.listitem_device, null);

		TextView deviceName = row.findViewById(R.id.device_name);
		TextView deviceAddr = row.findViewById(R.id.device_address);

		String strName = mDeviceList.get(position).getName();
		String strAddr = mDeviceList.get(position).getAddress();

		// A null name or address shows a string resource instead of empty text.
		if (strName != null) {
			deviceName.setText(strName);
		} else {
			deviceName.setText(R.string.name_not_detected);
		}

		if (strAddr != null) {
			deviceAddr.setText(strAddr);
		} else {
			deviceAddr.setText(R.string.address_not_detected);
		}

		return row;
	}
}
