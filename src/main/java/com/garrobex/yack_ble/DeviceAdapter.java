/*
 * Shows a list of DeviceItem rows in an Android list view and passes user actions back to its
 * owner through the iDevAdapter callbacks. getView inflates a row or reuses a recycled one. It
 * fills in the address, name and status text, then sets the row and toggle colours from the
 * connection status, service type and tru_mode. It also attaches checkbox, toggle, click and
 * long-click handlers that each report the row position. The device list is kept by reference, so
 * it is shared with the caller. A checkbox change writes straight into the DeviceItem and calls
 * notifyDataSetChanged, which redraws the rows.
 */
package com.garrobex.yack_ble;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {
    CompoundButton.OnCheckedChangeListener myCheckedChangeListener;
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<DeviceItem> objects;
    /**
     * Stores the caller's list itself rather than a copy, so items the caller adds or changes show
     * up on the next notifyDataSetChanged.
     */
    DeviceAdapter(Context context, ArrayList<DeviceItem> devices, iDevAdapter intefaceDev) {
        idevAdapter = intefaceDev;
        ctx = context;
        objects = devices;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Every callback gets the row position, which is an index into objects at the moment the row
     * was drawn.
     */
    interface iDevAdapter {
        public void OnItemClickDevice(int _position);
        public void OnItemLongClickDevice(int _position);
        public void OnToggleClick(int _position, int mode);
    }
    iDevAdapter idevAdapter;
    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }
    // элемент по позиции
    @Override
    public DeviceItem getItem(int position) {
        return objects.get(position);
    }
    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id points to a different device once the list is
        // reordered or shrunk.
        return position;
    }
    /**
     * Does a linear search and returns the first device whose address equals the argument, or null
     * when none matches; a null argument simply never matches.
     */
    public DeviceItem getItem(String addtess) {
        DeviceItem di = null;
        for (int i=0; i< objects.size(); i++) {
            DeviceItem item = objects.get(i);
            if (item.getAddress().equals(addtess)) {
                di = item;
                break;
            }
        }
        return di;
    }
    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // Recycled rows keep whatever colours, typefaces and visibility an earlier device gave
        // them, so everything below is set again on each call.
        if (view == null) {
            view = lInflater.inflate(R.layout.device_list_item, parent, false);
        }
        // заполняем View [adress] [name] [satatus] в соответствии с текущей позицией
        TextView tvAddress = (TextView) view.findViewById(R.id.tvAddress);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        TextView tvSatatus = (TextView) view.findViewById(R.id.tvSatatus);

        final DeviceItem device = getDevice(position);
        tvAddress.setText(String.format("[%s]",device.getAddress()));
        tvName.setText(device.getName());
        String strStatus = "";
        // Resets the background from a recycled row, and later steps may overwrite it: the
        // tru_mode switch runs last, so it decides the final colour.
        view.setBackgroundColor(Color.WHITE);

        final int status = device.getStatus();
        // Any status not listed here, such as STATE_CONFIGURED, leaves the status text empty.
        switch (status) {
            case DeviceItem.STATE_NONE:
                strStatus = "Disconnected";
                break;
            case DeviceItem.STATE_CONNECTION_FAIL:
                strStatus = "Failed";
                break;
            case DeviceItem.STATE_CONNECTING:
                strStatus = "Connecting";
                break;
            case DeviceItem.STATE_CONNECTED:
                strStatus = "Connected";
                view.setBackgroundColor(Color.GREEN);
                break;
            case DeviceItem.STATE_CONNECTION_LOST:
                strStatus = "Lost";
                break;
            case DeviceItem.STATE_DISCONNECTING:
                strStatus = "Disconnecting";
                break;
        };
        tvSatatus.setText(strStatus);
        // присваиваем чекбоксу обработчик
        CheckBox cbCecked = (CheckBox) view.findViewById(R.id.cbActive);
        // The position goes into the tag because one listener class serves every row and needs it
        // to find the device.
        cbCecked.setTag(position);
        cbCecked.setChecked(device.getChecked());
        if (device.getChecked()) {
            tvAddress.setTypeface(null, Typeface.BOLD);
            tvName.setTypeface(null, Typeface.BOLD);
            tvSatatus.setTypeface(null, Typeface.BOLD);
            tvSatatus.setTextColor(Color.BLUE);
        } else {
            tvAddress.setTypeface(null, Typeface.NORMAL);
            tvName.setTypeface(null, Typeface.NORMAL);
            tvSatatus.setTypeface(null, Typeface.NORMAL);
            tvSatatus.setTextColor(Color.BLACK);
        }
        // The listener is attached after setChecked, so the new listener is not triggered by
        // filling in the row.
        cbCecked.setOnCheckedChangeListener(new myCheckedChangeListener());
        
        // toggle button
        final ToggleButton toggleMode = (ToggleButton) view.findViewById(R.id.toggleButtonMode);

        final int tru_mode = device.getTruMode();

        // A connected device whose service type is still -1 shows yellow, any other connected
        // device shows green.
        if (device.getStatus() == DeviceItem.STATE_CONNECTED) {
            if (device.getServiceType() == -1) {
                view.setBackgroundColor(Color.YELLOW);
            } else {
                view.setBackgroundColor(Color.GREEN);
            }
        }
        // For example, tru_mode 2 paints both the toggle and the row yellow whatever the status,
        // while the default -1 hides the toggle and keeps the background chosen above.
        switch (tru_mode) {
            case 0:
            case 1:
                toggleMode.setBackgroundColor(Color.GREEN);
                view.setBackgroundColor(Color.GREEN);
                toggleMode.setEnabled(true);
                toggleMode.setTextOn("RCmd");
                toggleMode.setTextOff("Strm");
                // Taken together, these branches leave the toggle visible for modes 0 and 1 only
                // while the device is connected.
                if (toggleMode.getVisibility() != View.VISIBLE) {
                    if (status == DeviceItem.STATE_CONNECTED) {
                        toggleMode.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (toggleMode.getVisibility() == View.VISIBLE) {
                        if (status != DeviceItem.STATE_CONNECTED) {
                            toggleMode.setVisibility(View.GONE);
                        }
                    }
                }
                // Mode 1 (RCmd) shows as checked and mode 0 (Strm) as unchecked.
                if (tru_mode == 0) {
                    toggleMode.setChecked(false);
                } else {
                    toggleMode.setChecked(true);
                }
                break;
            case 2:    // LCmd
                toggleMode.setTextOn("LCmd");
                toggleMode.setTextOff("Strm");
                toggleMode.setBackgroundColor(Color.YELLOW);
                view.setBackgroundColor(Color.YELLOW);
                toggleMode.setVisibility(View.VISIBLE);
                toggleMode.setEnabled(true);
                toggleMode.setChecked(true);
                break;
            default:
                toggleMode.setVisibility(View.GONE);
        }
        toggleMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ToggleButton flips its checked state before onClick runs, so isChecked is
                // already the new state and becomes mode 1 or 0. The mode is reported only when
                // the device is connected with service type 0; otherwise the flip only changes the
                // view until the next redraw resets it from tru_mode.
                if ((device.getStatus() == DeviceItem.STATE_CONNECTED)) {
                    if (device.getServiceType() == 0) {
                        int mode = (toggleMode.isChecked() == true) ? 1 : 0;
                        idevAdapter.OnToggleClick(position, mode);
                    }
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                idevAdapter.OnItemLongClickDevice(position);
                // Returning true consumes the long press, so the plain click handler does not also
                // fire.
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idevAdapter.OnItemClickDevice(position);
            }
        });

        return view;
    }
    // устройство по позиции
    DeviceItem getDevice(int position) {
        return getItem(position);
    }

    // CheckBox
    public class myCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Updates the device at the tagged position, and the redraw then makes the bold and
            // blue styling follow the new checked state.
            getDevice((Integer) buttonView.getTag()).setChecked(isChecked);
            notifyDataSetChanged();
        }
    }
}
