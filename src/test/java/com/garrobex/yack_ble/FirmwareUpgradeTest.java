/*
 * Runs the firmware upgrade screen end to end against a FirmwareServer started for each test and a
 * device connected in @Before. flash loads the image list, downloads the chosen image and flashes
 * it. Because downloads run on their own threads, it waits with until, which polls the screen. The
 * good image must end on the device without its header, and the damaged one must leave no image
 * there.
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garrobex.stubs.BleDeviceStandIn;
import com.garrobex.stubs.FirmwareServer;
import com.garrobex.stubs.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Arrays;

/** Issue 9: the firmware upgrade screen and OTA, with the image server and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
	static final String ADDR = "00:11:22:33:44:55";
	@Rule
	public PhoneHost phone = new PhoneHost();
	FirmwareServer server;

	@Before
	public void start() throws Exception {
		BleDeviceStandIn.reset();
		if (MainActivity_BLE.gLogger != null) MainActivity_BLE.gLogger.close();
		phone.start();
		// The server is created before the device connects and is stopped in stop after every
		// test.
		server = new FirmwareServer(0).putSamples().useForApp();
		phone.steps("device Serial_A " + ADDR, "tap button_select_device", "wait 2000", "tapitem android:list 0", "wait 3000");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Downloads run on threads of their own: wait until the screen shows text (20 s at most). */
	String until(String text) throws Exception {
		String screen = "";
		// Each pass advances the app by 200 ms and checks the screen; the wall-clock limit, not a
		// pass count, ends the loop.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			if ((screen = phone.steps("wait 200")).contains(text)) return screen;
		}
		// fail throws, so the return after it is never reached.
		fail(text + " never showed:\n" + screen);
		return screen;
	}

	/** Loads the list, picks image POS, downloads and flashes it; returns the screen with the result. */
	String flash(int pos, String result) throws Exception {
		phone.steps("menu action_fw_ota", "wait 2000", "tap btnLoadList");
		until("toast: \"2 firmware images\"");
		phone.steps("tapitem spinnerFirmware " + pos, "tap btnDownloadFirmware");
		// The trailing newline rules out a match on "(disabled)", so this waits until Flash is
		// enabled.
		until("btnFlash: \"Flash\"\n");
		phone.steps("tap btnFlash");
		return until(result);
	}

	@Test
	public void firmwareScreenShowsTheDeviceVersion() throws Exception {
		String screen = phone.steps("menu action_fw_ota", "wait 2000");
		assertTrue(screen, screen.contains("== FirmwareUpgradeActivity"));
		assertTrue(screen, screen.contains("tvModule: \"AMS001-E01.2\"") && screen.contains("tvBoard: \"AMS001-E01.1\""));
		assertTrue(screen, screen.contains("tvVer: \"TruConnect-1.5.0.10\"") && screen.contains("tvBuilt: \"2016-06-01 12:00:00\""));
		assertTrue(screen, screen.contains("btnFlash: \"Flash\" (disabled)"));
	}

	/** Entries without the optional modificationDate and active are all listed. */
	@Test
	public void listWithoutOptionalFieldsShowsEveryImage() throws Exception {
		server.optionalFields = false;
		phone.steps("menu action_fw_ota", "wait 2000", "tap btnLoadList");
		until("toast: \"2 firmware images\"");
	}

	@Test
	public void goodImageIsFlashedToTheDeviceWithProgressTo100() throws Exception {
		String screen = flash(0, "android:message: \"Firmware upgrade OK\"");
		assertTrue(screen, screen.contains("tvVersionName: \"yack-fw-1.2.3.4.bin\\nHeader size: 10 bytes\\nFirmware version: 1.2.3.4"));
		assertTrue(screen, screen.contains("progressFlash: progress 100/100"));
		byte[] img = new URL(server.getBaseUrl() + FirmwareServer.GOOD).openStream().readAllBytes();
		// The device must hold the file minus its first 10 bytes, the header size the screen
		// reports.
		assertArrayEquals(Arrays.copyOfRange(img, 10, img.length), BleDeviceStandIn.get(ADDR).image());
	}

	@Test
	public void damagedImageIsRefusedByTheDevice() throws Exception {
		flash(1, "android:message: \"Firmware upgrade failed: the device refused the image (verification failed)\"");
		assertNull(BleDeviceStandIn.get(ADDR).image());
	}
}
