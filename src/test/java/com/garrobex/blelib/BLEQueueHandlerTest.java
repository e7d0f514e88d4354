/*
 * Drives BLEQueueHandler directly, and a BLEConnection through Robolectric's Bluetooth shadows,
 * and checks what each command reports when it can't be sent. With an empty BLEConnectionList
 * every command fails with a positive status, so queue order and timing show in the sequence of
 * failures that run() collects. Write gaps run on the main looper, which the tests advance by hand
 * with idleFor. The in-progress flag is set and cleared directly to act as a command that awaits
 * its callback.
 */
package com.garrobex.blelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BLEService's command queue: one command at a time, in order, with its status codes and the write gap. */
@RunWith(RobolectricTestRunner.class)
public class BLEQueueHandlerTest {
    /**
     * run() keeps only the last two characters of an address, so A, B and C show up as 55, 66 and
     * 77.
     */
    static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66", C = "00:11:22:33:44:77";
    static final String RX = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";

    /** Runs the queue as BLEService.triggerNextCommandWpar does: on while a command fails. */
    static List<String> run(BLEQueueHandler q) {
        List<String> out = new ArrayList<>();
        BLECommand cmd;
        // Each trigger hands back the head command after it was tried. A positive status is a
        // failure, so the loop goes on; zero or below ends it, as with −1 for a write held back by
        // its gap. One call therefore drains every command that fails in a row.
        while ((cmd = q.triggerNextCommand()) != null) {
            // substring(15) drops the first five octets, so an entry reads like "55 READ 1 device
            // is not connected".
            out.add(cmd.getAddr().substring(15) + " " + cmd.getType() + " " + cmd.getStatus() + " " + cmd.getErrorMessage());
            if (cmd.getStatus() <= 0) break;
        }
        return out;
    }

    @Test
    public void commandsThatCannotBeSentReportTheirCode() {
        // With no connection list at all, the READ fails with status 1.
        BLEQueueHandler noList = new BLEQueueHandler(null);
        noList.addCommand(A, BLEcmdType.READ, "", RX, "");
        assertEquals(List.of("55 READ 1 device is not connected"), run(noList));

        // The permission lets a BLEConnection be built for A. A is listed but never connected, so
        // its commands find no GATT (status 3); B is not listed and gets status 2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BLEConnectionList conns = new BLEConnectionList(new SearchableList<>());
        conns.add(new BLEConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A), RuntimeEnvironment.getApplication(), null, false));
        BLEQueueHandler q = new BLEQueueHandler(conns);
        q.addCommand(B, BLEcmdType.WRITE_STRING, "", RX, "hello");
        q.addCommand(A, BLEcmdType.WRITE_BYTES, "", RX, ByteBuffer.wrap(new byte[]{3}));
        q.addCommand(A, BLEcmdType.NOTIFY, "", RX, true);
        assertEquals(List.of("66 WRITE_STRING 2 connection is null", "55 WRITE_BYTES 3 GATT is null",
                "55 NOTIFY 3 GATT is null"), run(q));
        // Failed commands leave the queue rather than wait at its head, and the in-progress flag
        // stays off.
        assertNull(q.triggerNextCommand());
        assertEquals(false, q.isCommandInProgress());
    }

    @Test
    public void commandsLeaveInOrderOneAtATime() {
        BLEQueueHandler q = new BLEQueueHandler(new BLEConnectionList(new SearchableList<>()));
        q.addCommand(A, BLEcmdType.READ, "", RX, "");
        q.addCommand(C, BLEcmdType.WRITE_STRING, "", RX, "x");
        q.addCommand(B, BLEcmdType.WRITE_STRING, "", RX, "y");
        q.addCommand(C, BLEcmdType.READ, "", RX, "");
        q.addCommand(A, BLEcmdType.DISCONNECT, false);

        q.setCommandInProgress(true);                 // a command is on the air: nothing else goes
        assertNull(q.triggerNextCommand());
        q.clearQueue(C);                              // C disconnected: its commands go, A's and B's stay
        // clearQueue removes commands but leaves the in-progress flag as it was.
        assertEquals(true, q.isCommandInProgress());
        q.setCommandInProgress(false);
        // C's read and write are gone; the other three leave in the order they were added.
        assertEquals(List.of("55 READ 2 connection is null", "66 WRITE_STRING 2 connection is null",
                "55 DISCONNECT 2 connection is null"), run(q));
    }

    @Test
    public void writesKeepTheWriteGapAndAnAddressGapOverridesAll() {
        BLEQueueHandler q = new BLEQueueHandler(new BLEConnectionList(new SearchableList<>()));
        q.setWriteTimeout("all", 100);                // delay_write_data, as MainActivity_BLE sets it
        // B's own gap of 0 replaces the 100 ms of "all", for B only.
        q.setWriteTimeout(B, 0);
        q.addCommand(A, BLEcmdType.WRITE_STRING, "", RX, "1");
        q.addCommand(A, BLEcmdType.WRITE_STRING, "", RX, "2");
        q.addCommand(A, BLEcmdType.READ, "", RX, "");

        // The first write goes at once and starts A's 100 ms gap.
        assertEquals("1", q.triggerNextCommand().getStringData());
        BLECommand held = q.triggerNextCommand();
        assertEquals("2", held.getStringData());
        assertEquals(-1, held.getStatus());           // held back, stays at the head
        // Asking again while the gap runs returns the same held command and doesn't send it.
        assertEquals("2", q.triggerNextCommand().getStringData());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the gap ends: "2" goes by itself
        // Sending it turned its status from −1 into 2, the missing-connection failure.
        assertEquals(2, held.getStatus());
        assertEquals(BLEcmdType.READ, q.triggerNextCommand().getType());

        q.addCommand(B, BLEcmdType.WRITE_STRING, "", RX, "3");
        q.addCommand(B, BLEcmdType.WRITE_STRING, "", RX, "4");
        // With a gap of 0, both of B's writes leave in one run and neither is held at −1.
        assertEquals(List.of("66 WRITE_STRING 2 connection is null", "66 WRITE_STRING 2 connection is null"), run(q));
    }

    @Test
    public void theGapEndingSendsNothingWhileACommandIsOnTheAir() {
        BLEQueueHandler q = new BLEQueueHandler(new BLEConnectionList(new SearchableList<>()));
        q.setWriteTimeout("all", 100);
        q.addCommand(A, BLEcmdType.WRITE_STRING, "", RX, "1");
        q.triggerNextCommand();                       // "1" goes, its gap starts
        q.setCommandInProgress(true);                 // a read sent since awaits its callback
        q.addCommand(A, BLEcmdType.READ, "", RX, "");
        // The gap ends while the flag is set, so the queued READ must not go, and the flag is left
        // untouched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(true, q.isCommandInProgress());
        q.setCommandInProgress(false);                // the read's callback
        // Once the flag clears, the READ that waited is the next to go.
        assertEquals(List.of("55 READ 2 connection is null"), run(q));
    }

    /** BLEConnection's gatt as the stack reports it, the stack's missing callbacks included. */
    @Test
    public void aConnectionClosesItsGattWithoutCallbacksAndReadsEachNewGattsStates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A);
        List<String> seen = new ArrayList<>();
        BLEConnection c = new BLEConnection(dev, RuntimeEnvironment.getApplication(), new BLEConnection.iBLEConnection() {
            public void OnBleConnectionStatus(String addr, String name, int state) { seen.add("state " + state); }
            // Only the last dot-separated part of the action is recorded, such as
            // ACTION_DATA_AVAILABLE_CHANGED.
            public void OnBLEData(String addr, String action, String ch, int status, byte[] value) { seen.add(action.substring(action.lastIndexOf('.') + 1)); }
            public void OnBleOperationTimeout(String addr) { }
        }, false);
        // connect creates a BluetoothGatt on the shadow device, and notifyConnection drives its
        // connected callback, which the listener sees as state 3.
        c.connect(A, false);
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(A);
        assertTrue(seen.toString(), seen.contains("state 3"));
        // A notify characteristic with the mode UUID and an empty value still reaches OnBLEData as
        // a change.
        BluetoothGattCharacteristic mode = new BluetoothGattCharacteristic(UUID.fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mode.setValue(new byte[0]);                   // an empty remote command mode value
        BluetoothGattCallback cb = shadowOf(gatt).getGattCallback();
        cb.onCharacteristicChanged(gatt, mode);
        assertEquals("ACTION_DATA_AVAILABLE_CHANGED", seen.get(seen.size() - 1));

        shadowOf(gatt).setGattCallback(null);         // Bluetooth goes off: no callback comes
        // After Bluetooth goes off with no callback, the next connect builds a second gatt at
        // index 1, and that gatt's state changes are reported as before.
        c.onBT_STATE_OFF();
        seen.clear();
        c.connect(A, false);                          // a new gatt connects
        gatt = shadowOf(dev).getBluetoothGatts().get(1);
        shadowOf(gatt).notifyConnection(A);
        assertTrue(seen.toString(), seen.contains("state 3"));

        shadowOf(gatt).setGattCallback(null);         // the disconnected callback never comes
        c.disconnect();
        // Even with no disconnected callback, after 700 ms of main-looper time the gatt is closed
        // and state 0 is the second-to-last event recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("state 0", seen.get(seen.size() - 2));
    }
}
