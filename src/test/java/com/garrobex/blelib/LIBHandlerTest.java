/*
 * Calls LIBHandler as the app does and checks the BleLibError code that each call returns. Service
 * replies are built as Messages and passed to mBleInterface.BleCmdProcData. The main looper is
 * then idled, so the Client records any callbacks delivered there before the assertions run.
 * connectedHandler feeds a connected state and an optional characteristic list; a TRU entry in
 * that list lets getTruBleName proceed. The name exchange is replayed as mode values and TX
 * notifications, and the order of events shows the progress callbacks.
 */
package com.garrobex.blelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The library's calls as the app makes them, with the service's replies fed in the way BLEService sends
 * them to the handler (BleCmdProcData).
 */
@RunWith(RobolectricTestRunner.class)
public class LIBHandlerTest {
    static final String ADDR = "00:11:22:33:44:55";
    static final String RX = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";
    static final String TX = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26";
    static final String MODE = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";
    static final String TRU = "175f8f23-a570-49bd-9627-815a6a27de2a";

    /** Records what the library reports to the app, one line per callback. */
    static class Client implements LIBCallbacks {
        /**
         * One string per callback, compared in order against the expected lists.
         */
        final List<String> events = new ArrayList<>();
        public void onError(String addr, int error, String data) { events.add("error " + addr + " " + error + " " + data); }
        public void RegistredInService() { events.add("registered"); }
        public void onBLEServiceConnected() { events.add("service connected"); }
        public void onBLEServiceDisConnected() { events.add("service disconnected"); }
        public void onConnectionStatus(String addr, String name, int status) { events.add("status " + addr + " " + name + " " + status); }
        public void onCharacteristics(String addr, ArrayList<ServiceCharacteristic> list) { events.add("characteristics " + list.size()); }
        /**
         * ISO_8859_1 maps each byte to one char, so the data can be compared as text.
         */
        public void onDataRead(String addr, String ch, byte[] data) { events.add("read " + ch + " " + new String(data, StandardCharsets.ISO_8859_1)); }
        public void onDataWrite(String addr, String ch) { events.add("written " + ch); }
        /**
         * getStatusBLENAME turns the progress status into its name, such as BLENAME_START, and the
         * name is added when one is given.
         */
        public void onTruBleName(String addr, int status, String name) { events.add(LIBHandler.getStatusBLENAME(status) + (name == null ? "" : " " + name)); }
        public void onNotification(String addr, int status, ArrayList<DeviceSerializable> devices) { }
        public void onResultOfCommand(String addr, int status, BLECommand cmd) { }
    }

    static void fromService(LIBHandler h, int what, int status, String info, byte[] data, ArrayList<ServiceCharacteristic> chars) {
        // what is the reply's code. The bundle holds the reply's fields, and its id is copied from
        // the handler's CurrentID.
        Message msg = Message.obtain(null, what);
        Bundle b = new Bundle();
        b.putString("address", ADDR);
        b.putString("info", info);
        b.putInt("status", status);
        b.putByteArray("data", data);
        if (chars != null) b.putSerializable("CharacteristicsList", chars);
        b.putLong("id", h.CurrentID);
        msg.setData(b);
        h.mBleInterface.BleCmdProcData(msg);
        // Runs whatever was posted to the main looper, so callbacks land in events before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A LIBHandler as BLEHandlerSingleton makes it. */
    static LIBHandler lib() { return new LIBHandler(new BLEDeviceList(new SearchableList<>())); }

    static void notifyTx(LIBHandler h, String text) {
        // Code 108 with TX as info carries device output. ISO-8859-1 makes each char exactly one
        // byte.
        fromService(h, 108, 0, TX, text.getBytes(StandardCharsets.ISO_8859_1), null);
    }

    static LIBHandler connectedHandler(Client client, String... services) {
        LIBHandler h = lib();
        h.SetCallbacks(client);
        fromService(h, 114, 3, "Adapter", null, null);      // MSG_ACTION_STATE: connected
        ArrayList<ServiceCharacteristic> chars = new ArrayList<>();
        // Each listed service is paired with RX. With no services, no list is sent, yet the
        // handler still counts as connected and writes succeed.
        for (String s : services) chars.add(new ServiceCharacteristic(s, RX));
        if (chars.size() > 0) fromService(h, 111, 0, null, null, chars);
        return h;
    }

    @Test
    public void failingCallsReturnTheBleLibErrorCodes() {
        // Support is restored so that the next init gets as far as binding the service.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(BleLibError.NO_BLUETOOTH_ADAPTER, lib().init(RuntimeEnvironment.getApplication()));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // Binding BLEService now fails, and init reports CAN_NOT_BIND_BLE_SERVICE.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), BLEService.class));
        assertEquals(BleLibError.CAN_NOT_BIND_BLE_SERVICE, lib().init(RuntimeEnvironment.getApplication()));

        LIBHandler h = lib();
        // A short address, an empty characteristic, a null address and a negative gap are each
        // rejected as WRONG_PARAMETER, even though nothing is connected.
        assertEquals(BleLibError.WRONG_PARAMETER, h.connect("00:11:22", true));
        assertEquals(BleLibError.WRONG_PARAMETER, h.writeData(ADDR, "", "x"));
        assertEquals(BleLibError.WRONG_PARAMETER, h.disconnect(null, false));
        assertEquals(BleLibError.WRONG_PARAMETER, h.setWriteTimeout("all", -1));
        // Well-formed calls to an address that isn't connected return DEVICE_NOT_CONNECTED.
        assertEquals(BleLibError.DEVICE_NOT_CONNECTED, h.writeData(ADDR, RX, "x"));
        assertEquals(BleLibError.DEVICE_NOT_CONNECTED, h.readData(ADDR, MODE));
        assertEquals(BleLibError.DEVICE_NOT_CONNECTED, h.writeMode(ADDR, 3));

        Client client = new Client();
        h = connectedHandler(client);
        // State 3 is reported with the info text "Adapter" as the name.
        assertEquals(Arrays.asList("status " + ADDR + " Adapter 3"), client.events);
        assertEquals(BleLibError.DEVICE_ALREADY_CONNECTED, h.connect(ADDR, false));
        assertEquals(BleLibError.SUCCESSFUL, h.writeData(ADDR, RX, "x"));
        // The list holds no TRU service, so console preparation and name reading both return
        // NO_TRUCONNECT_DEVICE.
        assertEquals(BleLibError.NO_TRUCONNECT_DEVICE, h.prepareForConsole(ADDR));
        assertEquals(BleLibError.NO_TRUCONNECT_DEVICE, h.getTruBleName(ADDR));

        client.events.clear();
        fromService(h, 103, 133, "Status: 133: GATT_ERROR", null, null);   // MSG_ACTION_GATT_ERROR
        fromService(h, 112, 0, "connection failed", null, null);           // MSG_CONNECTION_ERROR
        // Each error reaches onError with its BleLibError code and the info text unchanged.
        assertEquals(Arrays.asList("error " + ADDR + " " + BleLibError.GATT_ERROR + " Status: 133: GATT_ERROR",
                "error " + ADDR + " " + BleLibError.MSG_CONNECTION_ERROR + " connection failed"), client.events);
        // After these errors the address counts as not connected.
        assertEquals(BleLibError.DEVICE_NOT_CONNECTED, h.writeData(ADDR, RX, "x"));

        client.events.clear();
        fromService(h, 114, 3, "Adapter", null, null);
        fromService(h, 111, 0, null, null, new ArrayList<>());                // no characteristics read
        // Event 0 is the new connected status; event 1 is the error raised for the empty
        // characteristic list.
        assertEquals("error " + ADDR + " " + BleLibError.MSG_CONNECTION_ERROR + " Couldn't read characteristics", client.events.get(1));
    }

    @Test
    public void clientsMayUnregisterFromInsideTheirCallbacks() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        LIBHandler h = lib();
        List<String> seen = new ArrayList<>();
        h.SetCallbacksScanner(new LIBCallbacksScanner() {
            // The scanner unregisters itself inside its first callback. The second sighting and
            // the scan end are then not delivered, and iterating the listeners doesn't fail.
            public void onFoundBLEDevice(BluetoothDevice dev, int rssi, BLEDeviceList list) { seen.add(dev.getAddress()); h.UnregisterCallbacksScanner(this); }
            public void onFoundBLEDevice(ScanResult result, BLEDeviceList list) { }
            public void onScanFinished() { seen.add("finished"); }
            public void onErrorScanner(String data) { }
        });
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
        h.onSFoundBLEDevice(dev, -60);
        h.onSFoundBLEDevice(dev, -61);
        h.onSFinishedScann();
        assertEquals(Arrays.asList(ADDR), seen);

        Client client = new Client() {
            // The same applies to the connection listener: the state 0 that follows is not
            // delivered.
            @Override public void onConnectionStatus(String addr, String name, int status) { super.onConnectionStatus(addr, name, status); h.UnregisterCallbacks(this); }
        };
        h.SetCallbacks(client);
        fromService(h, 114, 3, "Adapter", null, null);
        fromService(h, 114, 0, "Adapter", null, null);
        assertEquals(Arrays.asList("status " + ADDR + " Adapter 3"), client.events);
    }

    @Test
    public void truBleNameIsReadInRemoteCommandModeFromSplitReplies() {
        Client client = new Client();
        // TRU is in the characteristic list, so getTruBleName is accepted.
        LIBHandler h = connectedHandler(client, TRU);
        client.events.clear();

        assertEquals(BleLibError.SUCCESSFUL, h.getTruBleName(ADDR));
        fromService(h, 107, 0, MODE, new byte[]{3}, null);           // mode read back: remote command mode
        notifyTx(h, "set sy c h 1\r\nR000009\r\nSuccess\r\n");
        // The name is still read when a reply arrives in pieces, and also when a prompt line
        // follows the data.
        notifyTx(h, "set sy c e 1\r\nR000009\r\nSuc");                 // a reply split over notifications
        notifyTx(h, "cess\r\n");
        notifyTx(h, "get us v\r\nR000011\r\nMyAdapter\r\n> ");           // prompt line after the data
        fromService(h, 108, 0, MODE, new byte[]{1}, null);           // back in stream mode
        // Expected order: start, commands sent, name read, name received with its text, stream
        // mode requested, finished.
        assertEquals(Arrays.asList("BLENAME_START", "BLENAME_SEND_CMD", "BLENAME_READ_NAME",
                "BLENAME_RECEIVED MyAdapter", "BLENAME_SEND_STREAM", "BLENAME_FINISHED"), client.events);

        client.events.clear();
        h.getTruBleName(ADDR);
        // This time the mode arrives as a 108 notification, not a 107 read, and it starts the
        // exchange the same way.
        fromService(h, 108, 0, MODE, new byte[]{3}, null);
        notifyTx(h, "set sy c h 1\r\nR000009\r\nSuccess\r\n");
        notifyTx(h, "set sy c e 1\r\nR000009\r\nSuccess\r\n");
        // This reply ends in BLENAME_BAD_RESULT with its text, and the exchange still goes back to
        // stream mode and finishes.
        notifyTx(h, "get us v\r\nR600028\r\nUnknown variable or option\r\n");
        fromService(h, 108, 0, MODE, new byte[]{1}, null);
        assertEquals(Arrays.asList("BLENAME_START", "BLENAME_SEND_CMD", "BLENAME_READ_NAME",
                "BLENAME_BAD_RESULT Truconnect. Unknown variable or option", "BLENAME_SEND_STREAM", "BLENAME_FINISHED"), client.events);
        // After FINISHED, TX data goes to onDataRead again instead of being taken by the name
        // exchange.
        fromService(h, 108, 0, TX, "hello".getBytes(StandardCharsets.ISO_8859_1), null);
        assertTrue(client.events.contains("read " + TX + " hello"));
    }
}
