/*
 * Drives the app through PhoneHost's scripted steps against a BleDeviceStandIn device, then checks
 * the screen text the host prints and the serial writes the device recorded. The history test
 * sends four commands and then works the history list: swipe, comment, pick, delete and clear. The
 * converter test reaches the ASCII-to-hex dialog from the menu, and from the send field by calling
 * the action-mode callback itself. The macro and badge-ID tests compare the device's RX writes in
 * order, and the badge test also times them. Each test starts from a reset device store and a
 * fresh app start.
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ActionMode;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

import com.garrobex.stubs.BleDeviceStandIn;
import com.garrobex.stubs.PhoneHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7: the command history screen, the ASCII-to-HEX converter, the command macro and the badge-ID list. */
@RunWith(RobolectricTestRunner.class)
public class HistoryMacroBadgeTest {
	/**
	 * Every test registers this one address, connects to it and reads its writes back by it.
	 */
	static final String ADDR = "00:11:22:33:44:55";
	@Rule
	public PhoneHost phone = new PhoneHost();

	/**
	 * Resetting the device store before phone.start keeps an earlier test's devices and writes out
	 * of this test's scan and RX list.
	 */
	@Before
	public void start() throws Exception {
		// A new process: the shared logger still open on an earlier test's folder is closed, so the app opens its own.
		if (MainActivity_BLE.gLogger != null) MainActivity_BLE.gLogger.close();
		BleDeviceStandIn.reset();
		phone.start();
	}

	@After
	public void stop() {
		// Cleared again afterwards so no device state from these tests is left behind.
		BleDeviceStandIn.reset();
	}

	void connect() throws Exception {
		// Registers the device, opens the scan, taps list row 0 and waits 3 s for the link; every
		// test that writes to the device calls this first.
		phone.steps("device Serial_A " + ADDR, "tap button_select_device", "wait 3000", "tapitem android:list 0", "wait 3000");
	}

	/** The texts the device stand-in received on its serial RX, in order. */
	static List<String> received() {
		List<String> rx = new ArrayList<>();
		// Only writes prefixed "rx:" are serial data, so others are skipped, and the
		// three-character prefix is cut off.
		for (String w : BleDeviceStandIn.get(ADDR).written) if (w.startsWith("rx:")) rx.add(w.substring(3));
		return rx;
	}

	@Test
	public void historyListsPicksDeletesSwitchesCommentsAndClears() throws Exception {
		connect();
		phone.steps("type etSendData hello", "tap button_send", "wait 300", "tap toggleButtonHex", "type etSendData 41 42",
				"tap button_send", "wait 300", "tap toggleButtonHex", "type etSendData world", "tap button_send", "wait 300",
				"type etSendData hello", "tap button_send", "wait 300");
		// "hello" was sent twice but shows as one row, on top as the latest; rows run newest
		// first, and the command sent in hex mode carries the hex icon.
		String screen = phone.steps("tap button_history");
		assertTrue(screen, screen.contains("android:list: 3 rows\n    [0] text_data=\"hello\"\n    [1] text_data=\"world\"\n"
				+ "    [2] text_data=\"41 42\" hex_image=(AppCompatImageView)"));
		// a swipe shows the comments; the row's edit icon keeps a new comment
		phone.steps("swipe android:list 0 left", "wait 200", "tap hex_image", "type et_edit_comment greeting", "button positive");
		screen = phone.steps("wait 100");
		assertTrue(screen, screen.contains("History(comments to commands)") && screen.contains("[0] text_data=\"greeting\""));
		screen = phone.steps("swipe android:list 0 right", "wait 200");
		assertTrue(screen, screen.contains("History(text of commands)") && screen.contains("[0] text_data=\"hello\""));
		// a tap puts the row back into the send field with its hex switch
		screen = phone.steps("tapitem android:list 2");
		// Row 2 was sent in hex mode, so picking it also turns the hex toggle on.
		assertTrue(screen, screen.contains("etSendData: \"41 42\"") && screen.contains("toggleButtonHex: [x]"));
		// long-press deletes; Clear after YES backs the database up and empties it
		screen = phone.steps("tap button_history", "longtapitem android:list 1", "button positive");
		assertTrue(screen, screen.contains("android:list: 2 rows") && !screen.contains("\"world\""));
		// Deleting one row writes no backup; only Clear does, so the file must still be absent
		// here.
		assertFalse(new File(Constants.HISTORY_BACKUP).exists());
		// Clear empties the list only after YES is typed into its confirmation dialog.
		screen = phone.steps("tap buttonClear", "type dialog YES", "button positive");
		assertTrue(screen, screen.contains("android:list: 0 rows") && screen.contains("History is empty"));
		assertTrue(new File(Constants.HISTORY_BACKUP).length() > 0);
	}

	@Test
	public void converterFromTheMenuAndFromTheSendFieldPutsHexIntoTheSendField() throws Exception {
		String screen = phone.steps("menu action_str_hex", "type etString Hi!");
		// Each character becomes two hex digits of its code, so the three characters of "Hi!" give
		// six digits.
		assertTrue(screen, screen.contains("etHex: \"486921\""));
		screen = phone.steps("button positive");
		assertTrue(screen, screen.contains("etSendData: \"486921\""));
		// long-press on the send field: its floating menu's "convert", as the framework calls the callback
		MainActivity_BLE main = (MainActivity_BLE) phone.activity();
		phone.steps("type etSendData AB", "longtap etSendData");
		// actionModeCallback is private and is read by reflection; the mode is taken from the
		// activity after the long tap.
		ActionMode.Callback callback = ReflectionHelpers.getField(main, "actionModeCallback");
		ActionMode mode = main.actionMode;
		Menu menu = new MenuBuilder(main);
		// onCreateActionMode must run before findItem, because it is what fills the empty
		// MenuBuilder with the items.
		callback.onCreateActionMode(mode, menu);
		callback.onActionItemClicked(mode, menu.findItem(R.id.action_convert));
		screen = phone.steps("wait 20");
		// Convert copies the send field's text into the converter, which shows its hex at once.
		assertTrue(screen, screen.contains("etString: \"AB\"") && screen.contains("etHex: \"4142\""));
		screen = phone.steps("button positive");
		assertTrue(screen, screen.contains("etSendData: \"4142\""));
	}

	@Test
	public void commandMacroIsSavedAndRunsAgainstTheRn42() throws Exception {
		connect();
		String macro = "Go-RN42-Command-Mode\\nSN,Badge\\n---";
		// Backslash-n pairs separate the macro's three lines; positive saves it.
		phone.steps("menu home 4", "wait 3000", "menu action_command_macro", "type dialog " + macro, "button positive");
		// Reopening the dialog shows the saved text, so the macro persisted.
		String screen = phone.steps("menu action_command_macro");
		assertTrue(screen, screen.contains("\"Go-RN42-Command-Mode\\nSN,Badge\\n---\""));
		phone.steps("button positive", "tap button_send");
		screen = phone.steps("wait 5000");
		// The first line goes out as "$$$" with no CR; each later line is sent with a CR suffix.
		assertEquals(List.of("$$$", "SN,Badge\r", "---\r"), received());
		// The device's reply to each of the three lines shows on the screen.
		assertTrue(screen, screen.contains("CMD") && screen.contains("AOK") && screen.contains("END"));
	}

	@Test
	public void badgeIdListWritesEachIdWithTheDelayAndShowsProgress() throws Exception {
		connect();
		// Opens the badge-ID dialog and sets its sliders; sbDelay 200 is the gap between IDs.
		phone.steps("menu menu_test3", "slide seekBar2 3", "slide seekBar 2", "slide sbDelay 200");
		long t0 = System.nanoTime();
		// Positive starts writing, and the first ID shows in the progress text at once.
		String screen = phone.steps("button positive");
		assertTrue(screen, screen.contains("Writing 10000103..."));
		// Waits in 100 ms steps, 10 s at most, until the progress dialog closes.
		for (int i = 0; i < 100 && phone.dialog() != null; i++) phone.steps("wait 100");
		// Three IDs with a 200 ms gap each take at least 3 × 200 000 000 ns, that is 0.6 s of wall
		// time.
		assertTrue(System.nanoTime() - t0 >= 3 * 200_000_000L);
		// Each ID goes out as its own write ending in CR, one higher than the one before.
		assertEquals(List.of("10000103\r", "10000104\r", "10000105\r"), received());
	}
}
