/*
 * Drives the app through PhoneHost script steps under Robolectric to check the settings screens,
 * what the main screen does with changed settings, the testing screen and clearing the log. Each
 * steps call runs its lines in order and returns the screen text that the assertions search.
 * Stored values are then checked through the default SharedPreferences. The device is a
 * BleDeviceStandIn whose static registry is reset before every test.
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrobex.stubs.BleDeviceStandIn;
import com.garrobex.stubs.PhoneHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: the settings screens, what the main screen applies on return, the testing screen and Clear log file. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	static final String ADDR = "00:11:22:33:44:55";
	@Rule
	public PhoneHost phone = new PhoneHost();

	@Before
	public void start() throws Exception {
		BleDeviceStandIn.reset();
		// A new process: the shared logger still open on an earlier test's folder is closed, so the app opens its own.
		if (MainActivity_BLE.gLogger != null) MainActivity_BLE.gLogger.close();
		phone.start();
	}

	/**
	 * The same store the settings screens write, read back to check values directly rather than
	 * only through their summaries.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void mainScreenAppliesChangedSuffixBlockSizeAndGpioPanel() throws Exception {
		phone.steps("device Serial_A " + ADDR, "tap button_select_device", "wait 3000", "tapitem android:list 0", "wait 3000");
		String screen = phone.steps("menu action_settings", "tapitem android:list 3", "tapitem android:list 15",
				"tapitem android:list 0", "tapitem dialog 1", "tapitem android:list 1", "type android:edit 10", "button positive");
		assertTrue(screen, screen.contains("android:title=\"Command suffix\" android:summary=\"LF\""));
		assertTrue(screen, screen.contains("android:summary=\"10\""));
		BleDeviceStandIn dev = BleDeviceStandIn.get(ADDR);
		// Drops the writes made while connecting, so only the send below is counted.
		dev.written.clear();
		screen = phone.steps("back", "back", "type etSendData hello world 12345", "tap button_send", "wait 1000");
		assertTrue(screen, screen.contains("switch1: [ ] \"GPIO3 out\""));
		StringBuilder sent = new StringBuilder();
		// Each "rx:" entry is one write on the serial characteristic, and its payload after the
		// 3-character prefix must fit the block size of 10. The 18 characters of the text plus the
		// LF suffix therefore need at least two writes, for example 10 then 8, and joining them
		// gives the text back.
		for (String w : dev.written) {
			if (!w.startsWith("rx:")) continue;
			assertTrue(w, w.length() - 3 <= 10);
			sent.append(w.substring(3));
		}
		assertEquals("hello world 12345\n", sent.toString());
	}

	@Test
	public void subScreensShowTheNewValues() throws Exception {
		String screen = phone.steps("menu action_settings", "tapitem android:list 17", "tapitem android:list 0", "type android:edit alice",
				"button positive", "tapitem android:list 1", "type android:edit abc1", "button positive");
		assertTrue(screen, screen.contains("android:title=\"User name\" android:summary=\"alice\""));
		// abc1 has four characters and its summary shows four stars, not the text.
		assertTrue(screen, screen.contains("android:title=\"Password\" android:summary=\"****\""));
		screen = phone.steps("back", "tapitem android:list 16", "tapitem android:list 1", "type android:edit 500", "button positive",
				"back", "tapitem android:list 16");
		assertTrue(screen, screen.contains("android:summary=\"500\""));
		screen = phone.steps("back", "tapitem android:list 18", "tapitem android:list 2");
		assertTrue(screen, screen.contains("android:title=\"Vibrate\" android:checkbox=[x]"));
		screen = phone.steps("back");
		assertTrue(screen, screen.contains("android:title=\"Cloud account\""));
		assertTrue(prefs().getBoolean("notifications_new_message_vibrate", false));
		assertEquals("alice", prefs().getString("username", ""));
	}

	@Test
	public void testingScreenKeepsItsValuesAcrossReopening() throws Exception {
		phone.steps("menu action_settings", "tapitem android:list 19", "type et_message hello", "type et_period_send 5",
				"tapitem spinner_sec_min 1", "tap chBox_getbatt", "type tilt_edit1 OPEN", "back");
		// The period typed as 5 with the Sec choice is stored as 5000.
		assertEquals("5000", prefs().getString("testing_period_send_data", ""));
		// Reopening the screen must refill every field from what was stored.
		String screen = phone.steps("tapitem android:list 19");
		assertTrue(screen, screen.contains("et_message: \"hello\""));
		assertTrue(screen, screen.contains("et_period_send: \"5\""));
		assertTrue(screen, screen.contains("spinner_sec_min: choice \"Sec\""));
		assertTrue(screen, screen.contains("chBox_getbatt: [x]"));
		assertTrue(screen, screen.contains("tilt_edit1: \"OPEN\""));
	}

	@Test
	public void clearLogFileAsksThenDeletesLogAndChatAndLoggingGoesOn() throws Exception {
		File log = new File(Constants.LOG_FILE), chat = new File(Constants.CHAT_TXT);
		Files.write(chat.toPath(), "chat".getBytes());
		// The log must already hold the start marker, so its later absence shows the file was
		// cleared.
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("=== Start log ==="));
		// Answering no must leave both files in place.
		phone.steps("menu action_settings", "tapitem android:list 16", "tapitem android:list 3", "tap btn_clear_log_no");
		assertTrue(chat.exists());
		// Confirming returns to the logging settings screen, deletes the chat file and restarts
		// the log, which then records the deletion instead of the start marker.
		String screen = phone.steps("tapitem android:list 3", "tap btn_clear_log_ok");
		assertTrue(screen, screen.contains("== LoggingPreferenceActivity"));
		assertFalse(chat.exists());
		String text = new String(Files.readAllBytes(log.toPath()));
		assertFalse(text, text.contains("=== Start log ==="));
		assertTrue(text, text.contains("delete log file"));
		// Leaving the settings shows that logging goes on, because REQUEST_PREF then appears in
		// the new log.
		phone.steps("back", "back");
		text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("REQUEST_PREF"));
	}
}
