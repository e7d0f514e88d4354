/*
 * Drives the main screen's menu commands against devices set up through BleDeviceStandIn, then
 * checks both the screen text and what the device received or stored. connect runs one script that
 * puts a device in range, sets its state, picks it from the scan list and waits for the
 * connection. It leaves the resulting screen in screen, which see searches. sent joins the
 * device's RX writes so a test can check the exact command text. shows rebuilds the options menu
 * to test an item's visibility.
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.garrobex.stubs.BleDeviceStandIn;
import com.garrobex.stubs.PhoneHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 10: device commands from the menu and the main screen, with the device stand-in; issue 14: a probe's readings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {
	/**
	 * Every device connected through connect uses this address, so BleDeviceStandIn.get(ADDR)
	 * returns the one just connected. The screen tags lines from it with its last two bytes, as in
	 * ">[.44:55]".
	 */
	static final String ADDR = "00:11:22:33:44:55";
	/**
	 * A 64-hex-digit key typed after "set crypt ky". It must come back unchanged both in the
	 * device's state and in the app's encrypt_key_value preference.
	 */
	static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
	@Rule
	public PhoneHost phone = new PhoneHost();
	/**
	 * Holds the screen text from the latest stored steps call. Calls whose result is not assigned
	 * here leave it unchanged, so see would still search the older text.
	 */
	String screen;

	@Before
	public void start() throws Exception {
		BleDeviceStandIn.reset();
		if (MainActivity_BLE.gLogger != null) MainActivity_BLE.gLogger.close();
		phone.start();
	}

	/** Puts a device in range with some state and connects it from the scan screen. */
	BleDeviceStandIn connect(String name, String... state) throws Exception {
		// Each state entry becomes a device-set step. For example, "sy h k=2" gives "device-set sy
		// h k=2", applied before the app connects.
		List<String> s = new ArrayList<>(Arrays.asList("device " + name + " " + ADDR));
		for (String kv : state) s.add("device-set " + kv);
		// Picks row 0 of the scan list, which is the device just added only while it is the only
		// one listed. The 3 s wait lets the connection settle before the screen is captured.
		s.addAll(Arrays.asList("tap button_select_device", "wait 1000", "tapitem android:list 0", "wait 3000"));
		screen = phone.steps(s.toArray(new String[0]));
		return BleDeviceStandIn.get(ADDR);
	}

	/** What the app wrote on the device's RX, joined. */
	static String sent(BleDeviceStandIn dev) {
		StringBuilder sb = new StringBuilder();
		// Only writes tagged "rx:" count, and the tag is cut off: "rx:get al\r" adds "get al\r",
		// while entries such as "aes:hello\r" are skipped.
		for (String w : dev.written) if (w.startsWith("rx:")) sb.append(w.substring(3));
		return sb.toString();
	}

	void see(String... texts) {
		// A missing text fails with the whole screen in the message, showing what was there
		// instead.
		for (String t : texts) assertTrue(t + " in\n" + screen, screen.contains(t));
	}

	@Test
	public void probeNameAndReadingsInItsUnitsReachTheLog() throws Exception {
		// Without substrate set the reading shows with the letter F, and units=1 shows it in
		// microns.
		connect("Probe_A", "services=probe", "probe_type=3", "units=1", "reading=125.4");
		see("BLE service:PosiTector probe", "Probe: FN", "F 125.4 microns");
		// device-set after connecting changes the device's state live. After substrate=1 the next
		// reading shows with N, and the 500 ms wait lets it reach the screen.
		screen = phone.steps("device-set substrate=1", "device-set reading=87.25", "wait 500");
		see("N 87.25 microns");
	}

	@Test
	public void hidModeFromWin10ToIosGoesThroughFastAndAReconnect() throws Exception {
		// sy h k=2 is the value the dialog reports as HID-Win10.
		BleDeviceStandIn dev = connect("AMS_TEST", "sy h k=2");
		screen = phone.steps("menu action_hid_mode", "wait 1000");
		see("Device AMS TEST in 'HID-Win10' mode", "rbWin: [x]");
		// Going from Win10 to iOS first writes 0 (FAST), saves and reboots, as the RX writes
		// asserted below show. The device must then be reconnected before the iOS step runs.
		screen = phone.steps("tap rbIOS", "button positive", "wait 1000");
		see("power on device now and connect it again");
		assertEquals("0", dev.state.get("sy h k"));
		assertTrue(dev.written.containsAll(Arrays.asList("rx:set sy h k 0\r\n", "rx:save\r\n", "rx:reboot\r\n")));
		// The reconnect goes through row 0 of listDevices on the main screen. The second leg then
		// sets sy h k to 1 and leaves the device disconnected.
		screen = phone.steps("button positive", "wait 1000", "tapitem listDevices 0", "wait 3000");
		see("Device AMS TEST now set to HID-iOS");
		screen = phone.steps("button positive", "wait 2000");
		see("Session 'Set HID-iOS' completed with the result: 0 (Success)", "Status:Disconnected");
		assertEquals("1", dev.state.get("sy h k"));
		assertFalse(dev.isConnected());
	}

	@Test
	public void hidModeReplyThatIsNoModeLeavesTheChoiceClosed() throws Exception {
		// x is no known mode, so the dialog opens with the FAST choice disabled, and confirming
		// only shows a toast.
		connect("AMS_TEST", "sy h k=x");
		screen = phone.steps("menu action_hid_mode", "wait 1000");
		see("Device AMS TEST does not support this option", "rbBLE: [ ] \"FAST (BLE)\" (disabled)");
		screen = phone.steps("button positive");
		see("toast: \"Device does not support this option\"");
	}

	@Test
	public void batteryFirmwareVersionAndSaveFactory() throws Exception {
		BleDeviceStandIn dev = connect("AMS_TEST");
		screen = phone.steps("menu action_read_battery", "wait 1000");
		see("Battery: 87");
		screen = phone.steps("menu action_read_disto", "wait 1000");
		see("Firmware version:", "Module:AMS001-E01.2");
		// "menu home 4" turns on Advanced mode, as the menu test shows, which puts Save Factory in
		// the menu. The neutral button first lists the device's parameters with a "get al" write,
		// and two positive buttons then confirm the save.
		screen = phone.steps("button positive", "menu home 4", "wait 500", "menu action_save_factory", "wait 500", "button neutral", "wait 1000");
		see("Parameters of AMS TEST", "ua b 115200", "us v AMS TEST");
		screen = phone.steps("button positive", "button positive", "wait 1000");
		see("toast: \"Save Factory successful\"");
		// The save factory command carries ADDR without colons. These two must be the last RX
		// writes, each ended by a lone \r.
		assertTrue(sent(dev).endsWith("get al\rsave factory 001122334455\r"));
	}

	@Test
	public void truBleNameRs3M6aBaudRateS4AndRn42Setup() throws Exception {
		BleDeviceStandIn dev = connect("M6A_Reader");
		screen = phone.steps("menu action_get_tru_ble_name", "wait 3000");
		see("BleName:M6A Reader", "BLENAME_FINISHED");
		screen = phone.steps("menu action_read_settings_rs3", "wait 1000");
		see("Manufacturer: Garrobex", "Serial number: SN0001", "Software: 1.5.0");
		screen = phone.steps("menu action_set_m6a_baudrate", "wait 1000");
		see("Current baud rate: 115200");
		// Item 4 of the baud-rate spinner is 19200, the value the device's ua b then holds.
		screen = phone.steps("tapitem spinner_baudrate 4", "button positive", "wait 1000");
		see("M6A Reader: Success");
		assertEquals("19200", dev.state.get("ua b"));
		// Setup S4 also needs Advanced mode; it sets ua b to 9600 on the same device.
		screen = phone.steps("button positive", "menu home 4", "wait 500", "menu action_setup_s4", "wait 1000");
		see("Setup S4", "M6A Reader: Success");
		assertEquals("9600", dev.state.get("ua b"));
		// The RN42 setup opens its own activity, and "$$$" must then appear among the RX writes.
		screen = phone.steps("button positive", "menu action_setup_rn42_idchamp_rs", "wait 1000");
		see("== RN42SwitchActivity");
		assertTrue(sent(dev).contains("$$$"));
	}

	@Test
	public void bb3PairingAndBootLoaderPanel() throws Exception {
		// The services entry gives the device the bb3 service among others, and the boot state is
		// already on screen right after connecting.
		BleDeviceStandIn dev = connect("BB3_Scanner", "services=bb2e bb3 battery");
		see("BB3 boot mode: serial emulation, pairing disabled");
		// Settings row 4 is tapped before the pairing menu item is used, so the test depends on
		// that row's position in the list.
		screen = phone.steps("menu action_settings", "tapitem android:list 4", "back", "menu action_pairing_mode", "wait 500");
		see("button_bb3_boot_keyboard: \"Keyboard\"", "Current pairing mode: disabled");
		screen = phone.steps("tap rbEnableBB3Pairing", "button positive", "wait 500");
		see("serial emulation, pairing enabled");
		screen = phone.steps("tap button_bb3_boot_keyboard", "wait 500");
		see("Set keyboard emulation mode", "keyboard emulation, pairing enabled");
		screen = phone.steps("menu action_disable_pairing_bb3", "wait 500", "tap button_bb3_boot_read_state", "wait 500");
		see("Read BB3 Boot Mode", "keyboard emulation, pairing disabled");
		// The final state, keyboard emulation with pairing disabled, is stored on the device as
		// bb3=2.
		assertEquals("2", dev.state.get("bb3"));
		// a second device without the boot loader connects: the state read still goes to the BB3 device
		screen = phone.steps("device Serial_B 00:11:22:33:44:66", "tap button_select_device", "wait 1000", "tapitem android:list 1", "wait 3000");
		see("tvName=\"Serial B\"", "BLE service:TruConnect");
		assertFalse(screen, screen.contains("has no BB3 boot-loader characteristic"));
	}

	@Test
	public void gpioSwitchesAndLabelsSendTheirCommands() throws Exception {
		BleDeviceStandIn dev = connect("AMS_TEST");
		// Settings row 3 is tapped before toggleButtonMode, again by position. switch1 then sends
		// "gdi 3 olo" and the device's gpio3 reads 0.
		screen = phone.steps("menu action_settings", "tapitem android:list 3", "back", "tap toggleButtonMode", "wait 1000", "tap switch1", "wait 500");
		see(">[.44:55]gdi 3 olo", "Success");
		assertEquals("0", dev.state.get("gpio3"));
		// The label is fetched once before the taps so its colour can be read after each one.
		TextView label = phone.activity().findViewById(R.id.tvGPIO3);
		// Each tap on the label toggles GPIO 3's function. The first sets stdio and turns the
		// label green, and the second sets none and turns it black.
		phone.steps("tap tvGPIO3", "wait 500");
		assertEquals("stdio", dev.state.get("gfu3"));
		assertEquals(Color.GREEN, label.getCurrentTextColor());
		phone.steps("tap tvGPIO3", "wait 500", "tap switch2", "wait 500");
		assertEquals("none", dev.state.get("gfu3"));
		assertEquals(Color.BLACK, label.getCurrentTextColor());
		// switch2 drives GPIO 4 with the same command form, ended by a lone \r.
		assertTrue(dev.written.contains("rx:gdi 4 olo\r"));
	}

	@Test
	public void db9SessionKeyThenAesWithTheKeySetOnTheDevice() throws Exception {
		// Settings rows 15, 5 and 6 enable the session key and type 1234 into its edit dialog,
		// before any device is connected.
		phone.steps("menu action_settings", "tapitem android:list 15", "tapitem android:list 5", "tapitem android:list 6",
				"type android:edit 1234", "button positive", "back", "back");
		// sess=1234 gives the device the same key, so it accepts the session.
		BleDeviceStandIn dev = connect("DB9_Sensor", "sess=1234");
		see("Session key accepted");
		// The key is sent through the send field between two toggles of toggleButtonMode.
		phone.steps("tap toggleButtonMode", "wait 500", "type etSendData set crypt ky " + KEY, "tap button_send", "wait 1000",
				"tap toggleButtonMode", "wait 500");
		assertEquals(KEY, dev.state.get("crypt ky"));
		// Besides the device, the app's default preferences must hold the key that was sent.
		assertEquals(KEY, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("encrypt_key_value", ""));
		// Settings rows 15 and 7 then turn on AES. After that, typed text is written as
		// "aes:hello\r" rather than on RX, and "<[.44:55]hello" shows on screen.
		screen = phone.steps("menu action_settings", "tapitem android:list 15", "tapitem android:list 7", "back", "back",
				"type etSendData hello", "tap button_send", "wait 1000");
		assertTrue(dev.written.toString(), dev.written.contains("aes:hello\r"));
		see("<[.44:55]hello");
	}

	@Test
	public void sessionKeyUnknownToTheDeviceOffersToTurnItOff() throws Exception {
		phone.steps("menu action_settings", "tapitem android:list 15", "tapitem android:list 5", "tapitem android:list 6",
				"type android:edit 1234", "button positive", "back", "back");
		// Here the device has no sess set, so the app offers to turn the session key off.
		connect("DB9_Sensor");
		see("Session Key is enabled. Do you want to disable this option");
		phone.steps("button positive");
		// The default of true makes this fail if the preference was never written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("session_key_password_enable", true));
	}

	@Test
	public void periodicMessageAndBatteryFromTestingSettings() throws Exception {
		BleDeviceStandIn dev = connect("AMS_TEST");
		// Settings row 19 sets message ping every 2 units, with item 1 of the unit spinner, and
		// the battery every 3, with both battery boxes ticked. Over the 6.5 s wait, ping must be
		// written exactly three times.
		screen = phone.steps("menu action_settings", "tapitem android:list 19", "type et_message ping", "type et_period_send 2",
				"tapitem spinner_sec_min 1", "type edit_period_batt 3", "tap chBox_getbatt", "tap checkBox_batt_service", "back", "back", "wait 6500");
		see("Battery level: 87%");
		assertEquals(3, dev.written.stream().filter("rx:ping\r"::equals).count());
		// A period of 0 stops the sending: the count stays at 3 through 4 more seconds.
		phone.steps("menu action_settings", "tapitem android:list 19", "type et_period_send 0", "back", "back", "wait 4000");
		assertEquals(3, dev.written.stream().filter("rx:ping\r"::equals).count());
	}

	@Test
	public void menuShowsDeviceKindAndAdvancedItemsOnlyWhenTheyApply() throws Exception {
		connect("AMS_TEST");
		// A plain device before Advanced mode hides all four of these items.
		for (String item : new String[] {"action_set_m6a_baudrate", "action_pairing_mode", "action_save_factory", "action_setup_s4"})
			assertFalse(item, shows(item));
		screen = phone.steps("menu home 4", "wait 500");
		see("toast: \"Advanced mode Enabled.\"");
		assertTrue(shows("action_setup_s4"));
		assertTrue(shows("action_save_factory"));
	}

	/** Whether the main screen's menu shows the item now. */
	boolean shows(String item) {
		Activity a = phone.activity();
		// A fresh MenuBuilder is created and prepared the same way before showing, so visibility
		// reflects the activity's current state.
		Menu m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		// getIdentifier turns the item's name into its R.id in the app's package.
		return m.findItem(a.getResources().getIdentifier(item, "id", a.getPackageName())).isVisible();
	}
}
