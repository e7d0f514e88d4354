/*
 * Covers the connect-and-send path end to end: the scan lists the BleDeviceStandIn device, a tap
 * connects, and the test checks the main screen, the device's recorded writes, and the chat and
 * history files. Helper methods wrap the scripted steps: connect can preload device state, send
 * types a line and taps Send, rx pulls out the serial writes, and sending changes one Sending
 * setting before the test connects. Later tests pin down the rules under this path: which serial
 * service is used, how the suffix is split across blocks, hex parsing, the per-byte delay and wait
 * lines. The reconnect, restart, QR and bonding tests drive device-drop, device-bond and activity
 * results through the host.
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.garrobex.stubs.BleDeviceStandIn;
import com.garrobex.stubs.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 4: scan, connect, send and receive with a BLE serial adapter (the device stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ScanConnectSendTest {
	static final String ADDR = "00:11:22:33:44:55";
	/**
	 * The main screen's device row once the link is up; several tests look for this exact text.
	 */
	static final String CONNECTED = "tvName=\"Serial A\" tvAddress=\"[00:11:22:33:44:55]\" tvSatatus=\"Connected\"";
	@Rule
	public PhoneHost phone = new PhoneHost();

	@Before
	public void start() throws Exception {
		BleDeviceStandIn.reset();
		if (MainActivity_BLE.gLogger != null) MainActivity_BLE.gLogger.close();
		phone.start();
	}

	/** The device (with the given state) is in range; Select device, tap it, wait for the link. */
	String connect(String... state) throws Exception {
		phone.steps("device Serial_A " + ADDR);
		// Each state is set before the scan, so the services found on connect already reflect it.
		for (String s : state) phone.steps("device-set " + s);
		return phone.steps("tap button_select_device", "wait 2000", "tapitem android:list 0", "wait 3000");
	}

	String send(String text) throws Exception {
		// Waits 1 s after Send so the write and any echo have arrived before the caller reads rx
		// or the screen.
		return phone.steps("type etSendData " + text, "tap button_send", "wait 1000");
	}

	/** What the device received on its serial RX, one entry a write. */
	static List<String> rx() {
		List<String> out = new ArrayList<>();
		for (String w : BleDeviceStandIn.get(ADDR).written) if (w.startsWith("rx:")) out.add(w.substring(3));
		return out;
	}

	/** Settings > Sending, row ROW: steps that set it (a list choice or a typed value). */
	void sending(int row, String... steps) throws Exception {
		// Settings row 15 opens the Sending page and row picks the setting; the two backs return
		// to the main screen.
		phone.steps("menu action_settings", "tapitem android:list 15", "tapitem android:list " + row);
		phone.steps(steps);
		phone.steps("back", "back");
	}

	// ---- the jobs

	@Test
	public void selectDeviceListsTheScannedDeviceAndConnectsToIt() throws Exception {
		String scan = phone.steps("device Serial_A " + ADDR, "tap button_select_device", "wait 2000");
		// The scan screen's dump starts with its activity name.
		assertTrue(scan, scan.contains("== DeviceScanActivity"));
		assertTrue(scan, scan.contains("device_name=\"Serial A\" device_address=\"00:11:22:33:44:55\" device_rssi=\"-60 dBm\""));
		String screen = phone.steps("tapitem android:list 0", "wait 3000");
		assertTrue(screen, screen.contains(CONNECTED));
		assertTrue(screen, screen.contains("BLE device: Serial A (00:11:22:33:44:55)"));
		assertTrue(screen, screen.contains("BLE service:TruConnect"));
		// The quote followed straight by a line break means Send carries no "(disabled)" mark once
		// TruConnect is found.
		assertTrue(screen, screen.contains("button_send: \"Send\"\n"));
		assertTrue(BleDeviceStandIn.get(ADDR).isConnected());
	}

	@Test
	public void sentTextAndHexReachTheDeviceAndItsAnswerShowsInLogChatAndHistory() throws Exception {
		connect();
		String screen = send("hello");
		// The outgoing log line shows the CR suffix as <0D>, and the device's echo comes back
		// marked with <.
		assertTrue(screen, screen.contains(">[.44:55]hello<0D>"));
		assertTrue(screen, screen.contains("<[.44:55]hello"));
		phone.steps("tap toggleButtonHex");
		send("41 42 43");
		// Text gets the CR suffix; the hex line is sent as its three bytes with no suffix.
		assertEquals(Arrays.asList("hello\r", "ABC"), rx());
		String chat = new String(Files.readAllBytes(new File(Constants.CHAT_TXT).toPath()), StandardCharsets.ISO_8859_1);
		// Read as ISO-8859-1 so each byte maps to one char; the chat file keeps the raw CR where
		// the screen showed <0D>.
		assertTrue(chat, chat.contains(">[.44:55]hello<0D>") && chat.contains("<[.44:55]hello\r"));
		String history = phone.steps("tap button_history");
		assertTrue(history, history.contains("== ActivityHistory"));
		assertTrue(history, history.contains("hello") && history.contains("41 42 43"));
	}

	@Test
	public void streamCommandToggleSwitchesTheTruConnectMode() throws Exception {
		connect();
		String screen = phone.steps("tap toggleButtonMode", "wait 500");
		assertTrue(screen, screen.contains("toggleButtonMode=[x] \"RCmd\""));
		screen = send("get us v");
		// In command mode the device answers "get us v" with its name.
		assertTrue(screen, screen.contains("<[.44:55]Serial A"));
		screen = phone.steps("tap toggleButtonMode", "wait 500");
		assertTrue(screen, screen.contains("toggleButtonMode=[ ] \"Strm\""));
		// The mode switches are recorded as entries of their own; containsAll checks only that
		// each entry is there, not their order.
		assertTrue(BleDeviceStandIn.get(ADDR).written.containsAll(Arrays.asList("mode:3", "rx:get us v\r", "mode:1")));
	}

	@Test
	public void deviceListDisconnectsConnectsRemovesAndDeletesAll() throws Exception {
		connect();
		// Tapping a connected row disconnects it; tapping it again reconnects.
		String screen = phone.steps("tapitem listDevices 0", "wait 1000");
		assertTrue(screen, screen.contains("tvSatatus=\"Disconnected\""));
		assertFalse(BleDeviceStandIn.get(ADDR).isConnected());
		screen = phone.steps("tapitem listDevices 0", "wait 3000");
		assertTrue(screen, screen.contains(CONNECTED));
		// A long tap offers to remove the device, and removing it also drops the link.
		screen = phone.steps("longtapitem listDevices 0");
		assertTrue(screen, screen.contains("Do You want to remove 00:11:22:33:44:55 from the list"));
		screen = phone.steps("button positive", "wait 1000");
		assertTrue(screen, screen.contains("listDevices: 0 rows"));
		assertFalse(BleDeviceStandIn.get(ADDR).isConnected());
		// Reconnects so that delete-all has a connected device to remove.
		phone.steps("tap button_select_device", "wait 2000", "tapitem android:list 0", "wait 3000");
		screen = phone.steps("menu action_delete_all", "button positive", "wait 1000");
		assertTrue(screen, screen.contains("listDevices: 0 rows"));
		assertFalse(BleDeviceStandIn.get(ADDR).isConnected());
	}

	@Test
	public void lastDevicesAreRememberedAcrossARestart() throws Exception {
		connect();
		phone.steps("back", "button positive"); // Exit: the app saves its settings and ends its process
		// A second PhoneHost plays the next launch; its steps() call with no steps just returns
		// the first screen.
		PhoneHost again = new PhoneHost();
		again.start();
		String screen = again.steps();
		// The saved device is listed without any scan.
		assertTrue(screen, screen.contains("tvName=\"Serial A\" tvAddress=\"[00:11:22:33:44:55]\""));
		screen = again.steps("tapitem listDevices 0", "wait 3000");
		assertTrue(screen, screen.contains(CONNECTED));
	}

	@Test
	public void qrCodeWithTheAddressScansForItAndConnects() throws Exception {
		phone.steps("device Serial_A " + ADDR);
		phone.steps("menu action_connect_via_qr"); // the camera permission is asked first
		String screen = phone.steps("menu action_connect_via_qr");
		assertTrue(screen, screen.contains("com.journeyapps.barcodescanner.CaptureActivity"));
		// The scanned text is the address without colons; the app scans for that address and
		// connects with no further tap.
		screen = phone.steps("result ok SCAN_RESULT=001122334455 SCAN_RESULT_FORMAT=QR_CODE", "wait 3000");
		assertTrue(screen, screen.contains("toast: \"Scanned: 001122334455\""));
		assertTrue(screen, screen.contains(CONNECTED));
	}

	@Test
	public void autoReconnectBringsTheLinkBackAfterTheDeviceDropsIt() throws Exception {
		sending(4, "button positive"); // Auto reconnect on (it explains the BLE cache first)
		connect();
		String screen = phone.steps("device-drop", "wait 200");
		// Within 200 ms the row shows Lost rather than Disconnected, and 3 s later the link is
		// back without a tap.
		assertTrue(screen, screen.contains("tvSatatus=\"Lost\""));
		screen = phone.steps("wait 3000");
		assertTrue(screen, screen.contains(CONNECTED));
		assertTrue(BleDeviceStandIn.get(ADDR).isConnected());
	}

	@Test
	public void connectingADroppedDeviceAgainClosesTheDroppedLink() throws Exception {
		sending(4, "button positive"); // Auto reconnect on: the dropped link's gatt stays open
		connect();
		String screen = phone.steps("device-drop", "wait 200", "tapitem listDevices 0", "wait 3000");
		// The shadow device lists every gatt the app opened to this address, closed or not.
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)).getBluetoothGatts();
		assertTrue(screen, screen.contains(CONNECTED));
		// Only the new link's gatt may stay open, so the dropped one must be closed when the
		// device is tapped again.
		assertEquals(1, gatts.stream().filter(g -> !shadowOf(g).isClosed()).count());
	}

	@Test
	public void bondStateChangesShowPairingAndAreLogged() throws Exception {
		connect();
		// Bonding brings up the system pairing request; back returns to the app, which shows a
		// progress line and logs the state.
		String screen = phone.steps("device-bond bonding");
		assertTrue(screen, screen.contains("action.PAIRING_REQUEST")); // the system's pairing screen
		screen = phone.steps("back");
		assertTrue(screen, screen.contains("Pairing 00:11:22:33:44:55 ..."));
		assertTrue(screen, screen.contains("BOUND_STATE_CHANGED[00:11:22:33:44:55]: State: BOND_BONDING"));
		screen = phone.steps("device-bond bonded", "wait 1000");
		// Once bonded, the configuration message replaces the pairing line.
		assertTrue(screen, screen.contains("Cofiguration(after pairing)"));
		assertTrue(screen, screen.contains("BOUND_STATE_CHANGED[00:11:22:33:44:55]: State: BOND_BONDED"));
		assertFalse(screen, screen.contains("Pairing 00:11:22:33:44:55 ..."));
	}

	// ---- the rules they rest on: service detection

	@Test
	public void anotherSerialServiceIsFoundAndUsedAndASecondServiceIsNamed() throws Exception {
		// The device offers bb2e and bb3 services instead of TruConnect.
		String screen = connect("services=bb2e bb3");
		assertTrue(screen, screen.contains("BLE service:BB2E Nordic"));
		assertTrue(screen, screen.contains("BLE service2:BB3 Bootloader"));
		// Without TruConnect there is no stream/command toggle.
		assertFalse(screen, screen.contains("toggleButtonMode"));
		send("hi");
		assertEquals(Arrays.asList("hi\r"), rx());
		// The device's echo comes back through the same service.
		assertTrue(phone.steps("wait 500").contains("<[.44:55]hi"));
	}

	@Test
	public void aDeviceWithoutASerialServiceLeavesSendDisabled() throws Exception {
		phone.steps("device Plain " + ADDR, "device-set services=battery dis");
		// chBoxFilter is tapped so this device is listed; the link comes up, but Send stays
		// disabled.
		String screen = phone.steps("tap button_select_device", "tap chBoxFilter", "wait 2000", "tapitem android:list 0", "wait 3000");
		assertTrue(screen, screen.contains("tvSatatus=\"Connected\""));
		assertTrue(screen, screen.contains("BLE service:none"));
		assertTrue(screen, screen.contains("button_send: \"Send\" (disabled)"));
	}

	// ---- suffix, hex, block size, inter-character delay, "wait N"

	@Test
	public void crLfSuffixIsSplitByTheBlockSizeUnlessItIsIndivisible() throws Exception {
		sending(1, "type dialog 5", "button positive");          // blocks of 5 bytes
		sending(0, "tapitem dialog 3");                           // CR+LF
		connect();
		send("hello wor");
		// With 5-byte blocks, "hello wor" plus CR LF is 11 bytes: "hello", then " wor" and CR fill
		// the second block, and LF goes out alone.
		assertEquals(Arrays.asList("hello", " wor\r", "\n"), rx());
		sending(0, "tapitem dialog 4");                           // CR+LF in one block
		// Writes are cleared so rx holds only the next send.
		BleDeviceStandIn.get(ADDR).written.clear();
		send("hello wor");
		// " wor" is 4 bytes, and adding the 2-byte suffix would make 6, more than a block, so the
		// suffix gets a block of its own.
		assertEquals(Arrays.asList("hello", " wor", "\r\n"), rx());
		BleDeviceStandIn.get(ADDR).written.clear();
		send("hello world");
		// Here the last piece "d" is 1 byte and the suffix fits beside it, so the last write is
		// "d\r\n".
		assertEquals(Arrays.asList("hello", " worl", "d\r\n"), rx());
	}

	@Test
	public void hexIsSentAsItsBytesWithoutSuffixAndAnOddDigitCountIsRefused() throws Exception {
		connect();
		phone.steps("tap toggleButtonHex");
		String screen = send("0d 41 ff");
		// "0d 41 ff" becomes the three bytes 0x0D, 0x41 and 0xFF in one write, with no CR added.
		assertEquals(Arrays.asList("\rA\u00ff"), rx());
		assertTrue(screen, screen.contains("A\u00ff\"")); // the echo's byte FF shows as U+00FF
		screen = send("414");
		// Three hex digits are refused with a toast, and nothing is written, so rx stays at one
		// entry.
		assertTrue(screen, screen.contains("toast: \"Input string must contain an even number of characters\""));
		assertEquals(1, rx().size());
		send("\\n \\n"); // lines of spaces only leave nothing to send
		assertEquals(1, rx().size());
	}

	@Test
	public void interCharacterDelaySendsOneByteAtATime() throws Exception {
		// Row 2 is the inter-character delay, set to 100 ms.
		sending(2, "type dialog 100", "button positive");
		connect();
		phone.steps("type etSendData abc", "tap button_send", "wait 150");
		// After 150 ms only part of the four bytes can have gone out.
		assertTrue(rx().toString(), rx().size() < 4);
		phone.steps("wait 1000");
		// Each byte, the CR included, is its own write.
		assertEquals(Arrays.asList("a", "b", "c", "\r"), rx());
	}

	@Test
	public void aWaitLineHoldsTheNextLineForItsTime() throws Exception {
		connect();
		// Typed with backslash-n separators, the field holds three lines, the middle one a wait
		// line.
		String screen = phone.steps("type etSendData one\\nwait 2000\\ntwo", "tap button_send");
		// The first line goes out at once, and the screen announces the wait.
		assertTrue(screen, screen.contains("wait 2000 ms"));
		assertEquals(Arrays.asList("one\r"), rx());
		Thread.sleep(2300); // the app times "wait" lines with a java.util.Timer, on the wall clock
		phone.steps("wait 300");
		// After the wait, the second line follows with its own CR.
		assertEquals(Arrays.asList("one\r", "two\r"), rx());
	}
}
