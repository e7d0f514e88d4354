/*
 * Starts the app under Robolectric through the PhoneHost rule and checks the main screen it
 * reaches with no device in range. The screen shows no device and an empty list, keeps typed text
 * in the send field, and leaves Send disabled.
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertTrue;

import com.garrobex.stubs.BleDeviceStandIn;
import com.garrobex.stubs.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: the app starts (splash, permissions) to its main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public PhoneHost phone = new PhoneHost();

	@Before
	public void start() throws Exception {
		BleDeviceStandIn.reset();
		// gLogger is static and outlives each test instance, so a logger left open by an earlier
		// test is closed before the app starts again.
		if (MainActivity_BLE.gLogger != null) MainActivity_BLE.gLogger.close();
		phone.start();
	}

	@Test
	public void startsToTheMainScreenWithSendDisabledUntilADeviceIsConnected() throws Exception {
		String screen = phone.steps("type etSendData hello");
		assertTrue(screen, screen.startsWith("== MainActivity_BLE\n"));
		assertTrue(screen, screen.contains("tvConnectDev: \"BLE device: none\""));
		assertTrue(screen, screen.contains("listDevices: 0 rows"));
		assertTrue(screen, screen.contains("etSendData: \"hello\""));
		assertTrue(screen, screen.contains("button_select_device: \"Select device\""));
		assertTrue(screen, screen.contains("button_send: \"Send\" (disabled)"));
	}
}
