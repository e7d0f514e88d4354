/*
 * Shows the devices handed over in the launching intent's "devices" extra, binds to BLEService and
 * keeps that list in step with what the service reports back. Once bound, it takes the service
 * object from the binder and registers its own Messenger as a client. Each outgoing command goes
 * through SendMessToBLEservice, which sets replyTo and calls the service straight away. Replies
 * arrive at handler, which edits ConnectDevices in place and refreshes the adapter. Tapping a row
 * or the stop button opens a confirmation dialog that sends CMD_DISCONNECT or CMD_STOP_SERVICE,
 * and onDestroy unregisters and unbinds.
 */
package com.garrobex.blelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the devices connected through BLEService and lets the user disconnect one or stop the
 * service; it calls the service object directly, as LIBHandler does.
 */
public class NotifController extends Activity {

    /**
     * Wraps the same list object as ConnectDevices, so handler only has to change that list and
     * call notifyDataSetChanged for the rows to update.
     */
    private ArrayAdapter<DeviceSerializable> m_DeviceAdapter;
    private ArrayList<DeviceSerializable> ConnectDevices;

    Button ButtonStopService;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; it keeps bindGattService from
     * binding twice and unbindGattService from unbinding when nothing is bound.
     */
    boolean mIsBound;
    BLEService m_BLEService = null;     // The bound BLEService (same process).

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Defaults for a message without a bundle; with them a what of 3 falls into the status
            // 0 branch and looks for the address "".
            String addr = "";
            String info = "";
            int status = 0;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                addr = bundle.getString("address");
                info = bundle.getString("info");
                status = bundle.getInt("status");
                bundle.getByteArray("data");
            }
            switch (msg.what) {
                case BLEService.CMD_REGISTER_CLIENT: // client is registered to service  successfully
                    LIBHandler.gLogger.putt("NotifController: CMD_REGISTER_CLIENT\n");
                    break;
                case BLEService.CMD_UNREGISTER_CLIENT: // client is unregistered in  service  successfully
                    LIBHandler.gLogger.putt("NotifController: CMD_UNREGISTER_CLIENT\n");
                    break;
                case BLEService.CMD_STOP_SERVICE: // service is stopped
                    LIBHandler.gLogger.putt("NotifController: CMD_STOP_SERVICE\n");
                    // Clearing the shared list empties the adapter too, without replacing either
                    // object.
                    ConnectDevices.clear();
                    m_DeviceAdapter.notifyDataSetChanged();
                    break;
                case 3: // GATT notification, kind given by status
                    switch (status) {
                        case 0:
                            LIBHandler.gLogger.putt("NotifController: MSG_ACTION_GATT_DISCONNECTED\n");
                            if (ConnectDevices != null) {
                                // Walks backwards and stops after the first address match, so each
                                // disconnect message removes at most one row.
                                for (int i = ConnectDevices.size() - 1; i >= 0; i--) {
                                    DeviceSerializable ds = ConnectDevices.get(i);
                                    if (ds.getAddress().equals(addr)) {
                                        ConnectDevices.remove(ds);
                                        break;
                                    }
                                }
                            }
                            m_DeviceAdapter.notifyDataSetChanged();
                            break;
                        case 3:
                            // No check for an address already listed, so a second status 3 for the
                            // same device adds a second row.
                            ConnectDevices.add(new DeviceSerializable(addr, info));
                            m_DeviceAdapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Target we publish for the service to send messages to handler.
     */
    final Messenger mMessenger = new Messenger(handler);

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LIBHandler.gLogger.putt("NotifController:onServiceConnected !!!!\n");
            // The cast holds only when the binder is BLEService's own BLEBinder, as it is for a
            // service running in this process.
            m_BLEService = ((BLEService.BLEBinder) service).getService();
            mIsBound = true;
            // Sent only after m_BLEService is set, because SendMessToBLEservice drops every
            // message while it is null.
            Message msg = Message.obtain(null, BLEService.CMD_REGISTER_CLIENT);
            SendMessToBLEservice(msg);
        }

        public void onServiceDisconnected(ComponentName className) {
            LIBHandler.gLogger.putt("NotifController:onServiceDisconnected !!!!\n");
            mIsBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notif_controller);
        LIBHandler.gLogger.putt("NotifController: onCreate\n");
        Intent intent = getIntent();
        intent.getIntExtra("cound_device", 0);

        //get serialized array from activity
        ConnectDevices =  (ArrayList<DeviceSerializable>)intent.getExtras().getSerializable("devices");
        ButtonStopService = (Button) findViewById(R.id.button_stop_service);
        ButtonStopService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogSropService();
            }
        });

        // The adapter shows the list from the intent until the service starts sending changes.
        m_DeviceAdapter = new DeviceAdapter(this, ConnectDevices);
        DeviceListView = (ListView) findViewById(R.id.devices_connected);
        DeviceListView.setAdapter(m_DeviceAdapter);
        DeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShowDialogDisconnect(position);
            }
        });
        // Binding is asynchronous, so registration happens later in onServiceConnected, after the
        // layout and adapter here are in place.
        bindGattService();

    }

    ListView DeviceListView;

    /**
     * Dialog asking for disconnect.
     */
    void ShowDialogDisconnect(final int pos) {
        // The device is taken when the dialog opens, so a row removed meanwhile cannot shift it.
        final DeviceSerializable item = ConnectDevices.get(pos);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.disconnect_device).setMessage(R.string.ask_disconnect)
                .setCancelable(false)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the device captured when the dialog opened, not the row now at that
                        // position.
                        String addr = item.getAddress();
                        Message msg = Message.obtain(null, BLEService.CMD_DISCONNECT);
                        Bundle b = new Bundle();
                        b.putString("DeviceAddress", addr);
                        b.putBoolean("disableTxNotification", false);
                        msg.setData(b);
                        SendMessToBLEservice(msg);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Dialog asking for stop the service.
     */
    void ShowDialogSropService() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.stop_service).setMessage(R.string.ask_stop_service)
                .setCancelable(false)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // If the service answers with CMD_STOP_SERVICE through replyTo, handler
                        // clears the list.
                        Message msg = Message.obtain(null, BLEService.CMD_STOP_SERVICE);
                        SendMessToBLEservice(msg);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding waits until destroy, so this client stays registered while the activity is
        // paused.
        unbindGattService();

        LIBHandler.gLogger.putt("NotifController: onDestroy\n");
    }

    public boolean bindGattService() {
        LIBHandler.gLogger.putt("NotifController:bindgattService()\n");
        boolean bRes = false;
        // A false result means either that a binding already exists or that bindService refused.
        if (!mIsBound) {
            Intent gattServiceIntent = new Intent(this, BLEService.class);
            bRes = bindService(gattServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        return bRes;
    }

    private void unbindGattService() {
        LIBHandler.gLogger.putt("NotifController:unbindBluetoothService()\n");
        if (mIsBound) {
            // Detach our existing connection.
            if (m_BLEService != null) {
                // Unregistering happens before m_BLEService is cleared, since a null service would
                // make SendMessToBLEservice drop the message.
                Message msg = Message.obtain(null, BLEService.CMD_UNREGISTER_CLIENT);
                SendMessToBLEservice(msg);
                m_BLEService = null;
            }
            unbindService(mConnection);
            // Set here as well because unbindService does not call onServiceDisconnected.
            mIsBound = false;
        }
    }

    private void SendMessToBLEservice(Message msg) {
        if (msg != null) {
            // With replyTo set, the service can answer through mMessenger into handler.
            msg.replyTo = mMessenger;
            // Runs synchronously; dropped while no service is connected.
            if (m_BLEService != null) m_BLEService.IncomingProc(msg);
        }
    }
}
