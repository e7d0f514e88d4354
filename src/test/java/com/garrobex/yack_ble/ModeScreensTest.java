/*
 * Checks the app's mode screens against BleDeviceStandIn. Each screen polls the device, and the
 * test reads either the printed screen or the pin states the device records under keys such as
 * pwm13 or gfu14. Polling runs on real time, so until() repeats short host waits for up to 20 s
 * and fails with the last screen seen. The device-set, device-drop and device-away steps change
 * what the device reports partway through a test, and tiltPmScans reads Robolectric's shadow
 * adapter for scan callbacks still registered. The last test bypasses the screens and feeds raw
 * reply bytes to BLEDevice to check the Messages it posts.
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.ConstBleLib;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.stubs.BleDeviceStandIn;
import com.garrobex.stubs.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** Issue 8: the mode screens (thermistor, piano, colour, tilt, tilt PM, RN42 switch) on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModeScreensTest {
	static final String ADDR = "00:11:22:33:44:55";
	@Rule
	public PhoneHost phone = new PhoneHost();

	@Before
	public void start() throws Exception {
		BleDeviceStandIn.reset();
		// The app's static logger outlives each test; closing it lets phone.start open a fresh
		// one.
		if (MainActivity_BLE.gLogger != null) MainActivity_BLE.gLogger.close();
		phone.start();
	}

	void connect() throws Exception {
		// The same connect as in the other tests, but with a 2 s scan wait.
		phone.steps("device Serial_A " + ADDR, "tap button_select_device", "wait 2000", "tapitem android:list 0", "wait 3000");
	}

	String state(String key) {
		// Values the device holds, as strings, under pin and ADC keys.
		return BleDeviceStandIn.get(ADDR).state.get(key);
	}

	/** The screens poll once a second of real time, faster than the host's waits: wait until it holds (20 s at most). */
	String until(String what, Predicate<String> holds) throws Exception {
		String screen = "";
		// screen keeps the last text read, so the failure message can show it.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			if (holds.test(screen = phone.steps("wait 200"))) return screen;
		}
		// fail always throws, so the return below is there only for the compiler.
		fail(what + " never came; the screen:\n" + screen);
		return screen;
	}

	String untilShown(String text) throws Exception {
		return until(text, screen -> screen.contains(text));
	}

	@Test
	public void temperatureShowsFahrenheitOrCelsiusPollsOnlyWhileStartedAndGreysWhenTheDeviceIsSilent() throws Exception {
		connect();
		phone.steps("menu action_temperature");
		untilShown("tvThermistor: \"71.6°\"");          // 1743 mV: 22 °C
		// switchTemp switches to Celsius, and the same 1743 mV reading shows as 22°.
		assertTrue(phone.steps("tap switchTemp").contains("tvThermistor: \"22°\""));
		// Polling is stopped before the ADC value changes, so a stale 22° over the next 3 s shows
		// that no new reading was taken.
		phone.steps("menu menu_stop", "device-set adc12=2056");
		// t is 3 s ahead, and every 200 ms screen until then must still show 22°.
		long t = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < t) assertTrue(phone.steps("wait 200").contains("tvThermistor: \"22°\""));
		phone.steps("menu menu_start");
		untilShown("tvThermistor: \"12°\"");            // 2056 mV
		// While readings keep arriving the text is black.
		TextView tv = phone.activity().findViewById(R.id.tvThermistor);
		assertEquals(Color.BLACK, tv.getCurrentTextColor());
		// After the device drops, the unanswered polls turn the text grey.
		phone.steps("device-drop");
		until("grey text", screen -> tv.getCurrentTextColor() == Color.GRAY);
	}

	@Test
	public void pianoKeyPlaysItsNoteOnTheSpeakerWhilePressed() throws Exception {
		connect();
		phone.steps("menu action_sound", "wait 500", "press tvPiano10");
		// Pressing tvPiano10 must put "568 568" under pwm13 and switch gfu13 to pwm.
		until("the speaker playing 880 Hz", screen -> "568 568".equals(state("pwm13")));
		assertEquals("pwm", state("gfu13"));
		phone.steps("release tvPiano10");
		// Releasing the key must set pwm13 to stop and gfu13 back to none.
		until("the speaker stopped", screen -> "stop".equals(state("pwm13")) && "none".equals(state("gfu13")));
	}

	@Test
	public void colourSlidersSetTheRgbOutputs() throws Exception {
		connect();
		phone.steps("menu action_color", "wait 500", "slide colorPickerSeekBarR 200", "slide colorPickerSeekBarB 0");
		// Red at 200 gives "200 55" on pwm14, and gfu10 and gfu11 must read none, with blue at 0
		// and green left untouched.
		until("red on, green and blue off", screen -> "pwm".equals(state("gfu14")) && "200 55".equals(state("pwm14"))
				&& "none".equals(state("gfu10")) && "none".equals(state("gfu11")));
		// 200 is C8 in hex, so the preview reads #C80000.
		assertTrue(phone.steps("wait 10").contains("colorPickerViewerText: \"#C80000\""));
	}

	@Test
	public void tiltFollowsTheDeviceInput() throws Exception {
		connect();
		phone.steps("menu action_tilt");
		untilShown("tvTilt: \"UP\"");
		// The screen writes this setup command, ending in CR LF, before it shows the first state.
		assertTrue(BleDeviceStandIn.get(ADDR).written.contains("rx:gdi 9 ipu\r\n"));
		// Setting gpio9 to 0 must flip the screen to DOWN.
		phone.steps("device-set gpio9=0");
		untilShown("tvTilt: \"DOWN\"");
	}

	@Test
	public void tiltPmIsUpWhileATiltAdvertiserIsSeenAndDownWhenItIsGone() throws Exception {
		connect();
		// A second advertiser named TILT_1 comes into range before Tilt PM opens.
		phone.steps("device TILT_1 00:11:22:33:44:66", "menu action_tilt_pm");
		untilShown("tvTilt: \"UP\"");
		assertTrue(phone.steps("wait 10").contains("tv_DeviceName: \"TILT 1\""));
		// device-away takes the advertiser out of range, so the screen must fall back to DOWN.
		phone.steps("device-away");
		untilShown("tvTilt: \"DOWN\"");
	}

	/** Tilt PM's scans still running (the LE scanner's and the legacy ones). */
	static int tiltPmScans() {
		// Counts both scan paths: the LE scanner's callbacks when a scanner exists, plus the
		// adapter's legacy LE scan callbacks.
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		List<Object> cbs = new ArrayList<>(a.getBluetoothLeScanner() == null ? List.of()
				: shadowOf(a.getBluetoothLeScanner()).getScanCallbacks());
		cbs.addAll(shadowOf(a).getLeScanCallbacks());
		// Matching on the class-name prefix also counts inner or anonymous classes of
		// TiltActivityPM, whose names start with its name followed by a dollar sign.
		return (int) cbs.stream().filter(c -> c.getClass().getName().startsWith(TiltActivityPM.class.getName())).count();
	}

	@Test
	public void tiltPmStopsItsScanWhenLeftOnEitherScanPath() throws Exception {
		connect();
		phone.steps("menu action_tilt_pm", "wait 1000");
		// Opening the screen registers exactly one scan, and back must leave none.
		assertEquals(1, tiltPmScans());
		phone.steps("back", "wait 1000");
		assertEquals(0, tiltPmScans());
		// With scanning not always available and Bluetooth off, the screen finds no LE scanner and
		// takes the legacy path.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);   // no LE scanner when it opens: the legacy scan
		phone.steps("menu action_tilt_pm");                                 // asks to turn Bluetooth on
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// "result ok" answers the enable request; the legacy scan must then start once and stop
		// again on back.
		phone.steps("result ok", "wait 1000");
		assertEquals(1, tiltPmScans());
		phone.steps("back", "wait 1000");
		assertEquals(0, tiltPmScans());
	}

	@Test
	public void rn42SwitchShowsTheSwitchStateAndLeavesCommandModeOnReturn() throws Exception {
		connect();
		// Opens the switch screen, which first shows the switch as OFF.
		phone.steps("menu home 4", "wait 500", "menu action_setup_rn42_idchamp_rs");
		untilShown("tvSwitch: \"OFF\"");
		// The reply 01 must show as ON.
		phone.steps("device-set switch=01");
		untilShown("tvSwitch: \"ON\"");
		phone.steps("back", "wait 1000");
		List<String> w = BleDeviceStandIn.get(ADDR).written;
		// Leaving the screen must have sent $$$ and &, and --- must be the very last write.
		assertTrue(w.toString(), w.contains("rx:$$$") && w.contains("rx:&\r") && w.get(w.size() - 1).equals("rx:---\r"));
	}

	/** Replies to the screens' polls become their Messages: decimal, 0x hex, an error code (none), the RN42's hex switch byte. */
	@Test
	public void repliesBecomeScreenMessages() throws Exception {
		// BLEDevice logs through the shared logger, so one is obtained if no earlier start set it.
		if (MainActivity_BLE.gLogger == null) MainActivity_BLE.gLogger = LoggerSinglton.getInstance();
		List<String> got = new ArrayList<>(), log = new ArrayList<>();
		// Records each Message on the main looper as what:arg1.
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				got.add(m.what + ":" + m.arg1);
			}
		};
		// All three screen handlers point at the one recorder, so the order of got is the order of
		// posting.
		ApplicationYACK.handleThermistor = ApplicationYACK.handleTilt = ApplicationYACK.handleSwitch = h;
		BLEDevice dev = new BLEDevice(ADDR, "Serial A", phone.activity(), new BLEDevice.iDeviceBLE() {
			public void showAlert(String c, String t) { }
			public void AddStrToLog(String a, MainActivity_BLE.TYPE_LOG type, String s, boolean show) { log.add(type + " " + s + " " + show); }
			public void setSelectedMode(String a, int m) { }
			public void ResponseText(String a, String r) { }
			public void showAlertToDisableSessionKey() { }
		}, BLEHandlerSingleton.getInstance());
		// Fields are set directly rather than by a connection, putting the device in the state a
		// mode screen's poll expects.
		dev.iServiceType = 0;
		dev.cur_mod_ams_device = 1;
		dev.bCmdPrepared = true;
		String tx = ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_TX_UUID;
		String[][] replies = {{"adc 12", "R000006\r\n1743"}, {"adc 12", "R000007\r\n0x808"}, {"gge 9", "R000003\r\n0"},
				{"adc 12", "R700018\r\nInvalid argument"}};
		for (String[] r : replies) {
			// Each poll is first announced with the broadcast of its screen, then answered.
			dev.ProcModeData(new Intent(r[0].startsWith("adc") ? Constants.BLE_BCAST_THERMISTOR : Constants.BLE_BCAST_TILT).putExtra("cmd", 1));
			// Each reply echoes the command, then gives the status line and the value, and ends
			// with the prompt.
			byte[] b = (r[0] + "\r\n" + r[1] + "\r\n> ").getBytes(StandardCharsets.ISO_8859_1);
			for (int i = 0; i < b.length; i += 20) dev.ParceBLEdata(tx, 0, Arrays.copyOfRange(b, i, Math.min(b.length, i + 20)));    // notifications of 20 bytes
		}
		dev.ProcModeData(new Intent(Constants.BLE_BCAST_RN24_SWITCH).putExtra("cmd", 1));
		dev.ParceBLEdata(tx, 0, "01\r\n".getBytes(StandardCharsets.ISO_8859_1));
		phone.steps("wait 10");
		// 0x808 is 2056 in decimal, so the hex reply posts the same arg1 as a decimal 2056 would;
		// the gge reply posts 0 and the switch byte 01 posts 1.
		assertEquals("[101:1743, 101:2056, 105:0, 106:1]", got.toString());    // the error reply sends nothing
		// The error reply's text is logged as an ERROR entry with show set to false.
		assertTrue(log.toString(), log.contains("ERROR Command session 11: Invalid argument false"));
	}
}
