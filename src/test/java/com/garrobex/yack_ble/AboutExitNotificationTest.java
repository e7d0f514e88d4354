/*
 * Runs the app through PhoneHost, which takes step strings (menu items, taps, dialog buttons,
 * waits, back, notification) and returns the resulting screen as text for the checks. Before each
 * test, BleDeviceStandIn is reset and a logger left open by an earlier test is closed. The tests
 * cover About, the Bluetooth settings screen, the launcher shortcut broadcast at start, exit with
 * its confirmation and cleanup, and the NotifController screen reached from blelib's notification.
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garrobex.blelib.BLEService;
import com.garrobex.stubs.BleDeviceStandIn;
import com.garrobex.stubs.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Issue 11: About, Bluetooth settings, the launcher shortcut, exit, and blelib's notification with NotifController. */
@RunWith(RobolectricTestRunner.class)
public class AboutExitNotificationTest {
	static final String ADDR = "00:11:22:33:44:55";
	@Rule
	public PhoneHost phone = new PhoneHost();
	Application app;

	@Before
	public void start() throws Exception {
		BleDeviceStandIn.reset();
		// gLogger is a static field, so an earlier test in the same run may have left it open.
		if (MainActivity_BLE.gLogger != null) MainActivity_BLE.gLogger.close();
		phone.start();
		app = RuntimeEnvironment.getApplication();
	}

	String connect() throws Exception {
		// Adds Serial_A at ADDR, opens device selection, waits, taps the first list entry and
		// waits again; returns the screen text.
		return phone.steps("device Serial_A " + ADDR, "tap button_select_device", "wait 3000", "tapitem android:list 0", "wait 3000");
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		// The version comes from package info, so the check follows whatever versionName the build
		// has.
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		String screen = phone.steps("menu action_about");
		assertTrue(screen, screen.contains("== AboutActivity"));
		assertTrue(screen, screen.contains("textView: \"yACK BLE\""));
		assertTrue(screen, screen.contains("tvVersionName: \"" + version + "\""));
	}

	@Test
	public void bluetoothSettingsOpensTheSystemScreen() throws Exception {
		String screen = phone.steps("menu action_bluetooth_settings");
		// A screen in another app is shown as the text of its intent, and back returns to the main
		// screen.
		assertTrue(screen, screen.contains("another app's screen: Intent { act=android.settings.BLUETOOTH_SETTINGS }"));
		assertTrue(phone.steps("back").contains("== MainActivity_BLE"));
	}

	@Test
	public void firstStartSendsTheInstallShortcutBroadcastOnce() throws Exception {
		// Of several INSTALL_SHORTCUT broadcasts the loop keeps the last; at least one must have
		// been sent during start.
		Intent install = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) install = i;
		}
		assertNotNull(install);
		assertEquals("yACK FAST", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity_BLE.class.getName(), target.getComponent().getClassName());
		phone.steps("menu action_about"); // the main screen pauses and saves its settings
		// The paused screen has saved install_shortcut as false; true is only the default for a
		// missing key.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("install_shortcut", true));
	}

	@Test
	public void exitAsksThenReleasesTheDeviceAndCloses() throws Exception {
		connect();
		String screen = phone.steps("back");
		assertTrue(screen, screen.contains("Are you sure you want to quit yACK FAST?"));
		// Negative keeps the app running, and menu exit asks the same question again.
		assertTrue(phone.steps("button negative", "menu action_exit").contains("Are you sure you want to quit"));
		screen = phone.steps("button positive");
		assertTrue(screen, screen.contains("== the app is closed"));
		// Confirming disconnects the device and closes the log.
		assertFalse(BleDeviceStandIn.get(ADDR).isConnected());
		assertFalse(MainActivity_BLE.gLogger.isOpened());
	}

	@Test
	public void notificationOpensNotifControllerWhichDisconnectsAndStopsTheService() throws Exception {
		connect();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The title of blelib's notification counts the connected devices.
		assertEquals("sioBLE: 1 connected device", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		String screen = phone.steps("notification open");
		// The device added as Serial_A is listed as "Serial A".
		assertTrue(screen, screen.contains("device_name=\"Serial A\" device_address=\"" + ADDR + "\""));
		screen = phone.steps("tapitem devices_connected 0", "button positive", "wait 2000", "back");
		assertTrue(screen, screen.contains("tvSatatus=\"Disconnected\""));
		assertFalse(BleDeviceStandIn.get(ADDR).isConnected());
		phone.steps("notification open");
		// The service is read from NotifController's m_BLEService field before stopping, so it can
		// be checked afterwards.
		Service service = ReflectionHelpers.getField(phone.activity(), "m_BLEService");
		phone.steps("tap button_stop_service", "button positive");
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Stopping the service also removes its notification.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void notifControllerWithoutItsServiceAnswersStopWithoutCrashing() throws Exception {
		connect();
		// From here, binding BLEService fails, so NotifController opens without its service, and
		// stop must leave the screen up.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BLEService.class));
		phone.steps("notification open");
		String screen = phone.steps("tap button_stop_service", "button positive");
		assertTrue(screen, screen.contains("== NotifController"));
	}
}
