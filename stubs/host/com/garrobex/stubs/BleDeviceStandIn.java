package com.garrobex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.garrobex.blelib.ConstBleLib;
import com.garrobex.blelib.ConstBleLib.BB2eNordicDev;
import com.garrobex.blelib.ConstBleLib.PosiTectorProbeDev;
import com.garrobex.blelib.ConstBleLib.UltraBB2NordicDev;
import com.garrobex.blelib.ConstBleLib.Ultra_RE40Dev;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a BLE serial adapter (a TruConnect module), a device these machines lack. It is
 * shown to the app through Robolectric's Bluetooth shadows: it advertises a name, an address and
 * its first service UUID (one of ConstBleLib.mServiceUuids), accepts a connection, offers the
 * services named in state "services" (see SERVICES) and answers what the app writes, through
 * notifications (reads for MODE, battery, device information and the BB3 state):
 * - serial RX in stream mode: the data comes back on TX (echo); after "$$$" an RN42 behind the
 *   UART answers its lines ("&": state "switch", "---": END and back, others AOK). With an AES key
 *   set ("set crypt ky K"), the data come encrypted: the plain text is noted as "aes:TEXT".
 * - TruConnect RX in remote command mode (3 written on MODE): each CR/LF ended command gets a
 *   reply on TX: [echo line] [R&lt;code&gt;&lt;5-digit length&gt;] data CRLF [prompt "&gt; "], echo, header and
 *   prompt as the variables "sy c e", "sy c h", "sy c p" say.
 * - OTA control point: 1 prepare, 2 download (16-bit size), 3 verify (CRC-32) get a 1-byte status
 *   notification (0 OK); verify checks the CRC sent against what came on the data characteristic
 *   and the image's own trailing CRC-32 (FirmwareServer's image format).
 * - BB3 boot-loader: 1 serial, 2 keyboard, 4/5 pairing on/off change the state byte it reads
 *   back (state "bb3": bits 0-1 mode, bit 7 pairing).
 * - PosiTector probe: reads of the type and the modes give states "probe_type" and "units"; once
 *   the app writes 1 on reading-enable, state "reading" (its values, space separated) is notified
 *   in the layout that the type's probe sends, and again on each new "reading" while connected.
 * Every GATT callback is posted to the main looper, as a real stack calls them later.
 * A run sets state (sensor values, variables) and calls inRange / drop / outOfRange / bond; the
 * phone host's script lines "device NAME ADDRESS", "device-set KEY=VALUE", "device-show KEY...", "device-drop",
 * "device-away", "device-bond none|bonding|bonded" do the same.
 */
public class BleDeviceStandIn {

	static final UUID CCCD = UUID.fromString(ConstBleLib.CONFIG_DESCRIPTOR);
	static final String TRU = ConstBleLib.TruConnDev.SERVICE_TRUCONNECT_UUID;
	static final String RX = ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_RX_UUID;
	static final String TX = ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_TX_UUID;
	static final String MODE = ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_MODE_UUID;
	static final String OTA = ConstBleLib.TruConnDev.SERVICE_OTA_UPGRADE_UUID;
	static final String OTA_CTRL = ConstBleLib.TruConnDev.CHARACTERISTIC_OTA_UPGRADE_CONTROL_POINT_UUID;
	static final String OTA_DATA = ConstBleLib.TruConnDev.CHARACTERISTIC_OTA_DATA_UUID;
	static final String BB3 = ConstBleLib.BB3BootloaderDev.SERVICE_BB3_BOOTLOADER_UUID;
	static final String BB3_CH = ConstBleLib.BB3BootloaderDev.CHARACTERISTIC_BB3_BOOTLOADER_UUID;
	static final String BATT_LEVEL = ConstBleLib.Battery_Level_UUID;
	static final String PROBE_TYPE = PosiTectorProbeDev.PROBE_UUID_probe_type, PROBE_MODES = PosiTectorProbeDev.PROBE_UUID_modes,
			PROBE_ENABLE = PosiTectorProbeDev.PROBE_UUID_reading_enable, PROBE_READING = PosiTectorProbeDev.PROBE_UUID_reading;
	static final int R = BluetoothGattCharacteristic.PROPERTY_READ, W = BluetoothGattCharacteristic.PROPERTY_WRITE,
			WNR = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
	/** Name in state "services", service UUID, then characteristics with their properties (serial: RX, TX). */
	static final Object[][] SERVICES = {
		{"truconnect", TRU, RX, WNR, TX, N, MODE, R | W | N},
		{"bb2e", BB2eNordicDev.SERVICE_BB2E_NORDIC_UUID, BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_RX_UUID, WNR, BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_TX_UUID, N},
		{"ultrabb2", UltraBB2NordicDev.SERVICE_ULTRA_BB2_NORDIC_UUID, UltraBB2NordicDev.CHARACTERISTIC_ULTRA_BB2_NORDIC_RX_UUID, WNR, UltraBB2NordicDev.CHARACTERISTIC_ULTRA_BB2_NORDIC_TX_UUID, N},
		{"re40", Ultra_RE40Dev.SERVICE_ULRTA_RE40_UUID, Ultra_RE40Dev.CHARACTERISTIC_ULTRA_RE40_RX_UUID, WNR, Ultra_RE40Dev.CHARACTERISTIC_ULTRA_RE40_TX_UUID, N},
		{"ota", OTA, OTA_CTRL, W | N, OTA_DATA, W | WNR},
		{"bb3", BB3, BB3_CH, R | WNR},
		{"battery", ConstBleLib.Battery_Service_UUID, BATT_LEVEL, R | N},
		{"dis", ConstBleLib.Device_Information_Service, ConstBleLib.Manufacturer_Name_String, R, ConstBleLib.Model_Number, R,
			ConstBleLib.Serial_Number, R, "00002a26-0000-1000-8000-00805f9b34fb", R, ConstBleLib.Hardware_Revision, R, ConstBleLib.Software_Revision, R},
		{"probe", PosiTectorProbeDev.PROBE_UUID_SERV, PROBE_TYPE, R, PROBE_MODES, R, PROBE_ENABLE, W, PROBE_READING, N},
	};
	static final List<String> SERIAL = Arrays.asList("truconnect", "bb2e", "ultrabb2", "re40");
	/** Device information characteristic, state key, default. */
	static final String[][] DIS = {{ConstBleLib.Manufacturer_Name_String, "manufacturer", "Garrobex"},
		{ConstBleLib.Model_Number, "model", "SerialAdapter-1"}, {ConstBleLib.Serial_Number, "serial", "SN0001"},
		{"00002a26-0000-1000-8000-00805f9b34fb", "firmware", "1.5.0.10"}, {ConstBleLib.Hardware_Revision, "hardware", "E01.1"},
		{ConstBleLib.Software_Revision, "software", "1.5.0"}};
	static final String[] CODE_TEXT = {"Success", "Command failed", "Parse error", "Unknown command",
			"Too few args", "Too many args", "Unknown variable or option", "Invalid argument"};

	/** Devices in range, by address. */
	static final Map<String, BleDeviceStandIn> devices = new LinkedHashMap<>();
	static BleDeviceStandIn last;
	static boolean registered;

	static {
		register();
	}

	public final String name, address;
	/**
	 * Keys with a space are the module's variables ("get"/"set"/"get al"); one-word keys are what
	 * the device senses or offers: services, rssi, batt, adc12, gpio9, switch, bb3, sess (DB9
	 * session key; none: "sess" is an unknown command), device information (see DIS), probe_type,
	 * units, substrate and reading (a probe's, see probeReading).
	 */
	public final Map<String, String> state = Collections.synchronizedMap(new LinkedHashMap<>());
	/** What the app wrote, in order: "rx:TEXT" (and "aes:TEXT" decrypted), "mode:N", "ctrl:HEX", "data:HEX", "bb3:HEX", "probe:HEX" (reading enable). */
	public final List<String> written = new CopyOnWriteArrayList<>();
	final BluetoothDevice device;
	ScanResult advert;
	Link link;
	int mode = ConstBleLib.TruConnDev.STREAM_MODE;
	boolean rn42, readings;
	final StringBuilder line = new StringBuilder();
	final ByteArrayOutputStream ota = new ByteArrayOutputStream();
	int otaSize = -1;
	byte[] image;

	BleDeviceStandIn(String name, String address) {
		this.name = name;
		this.address = address;
		state.put("services", "truconnect ota battery dis");
		state.put("rssi", "-60");
		state.put("batt", "87");
		state.put("adc12", "1743");
		state.put("gpio9", "1");
		state.put("switch", "00");
		state.put("bb3", "1");
		state.put("probe_type", "1");
		state.put("units", "0");
		state.put("substrate", "0");
		for (String[] d : DIS) state.put(d[1], d[2]);
		state.put("sy c e", "1");
		state.put("sy c h", "0");
		state.put("sy c p", "1");
		state.put("sy v", "TruConnect-1.5.0.10, Built:2016-06-01 12:00:00, Module:AMS001-E01.2, Board:AMS001-E01.1");
		state.put("sy h k", "0");
		state.put("ua b", "115200");
		state.put("us v", name);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(device).setGattConnectionInterceptor(this::newGatt);
	}

	/** Puts a device in range: it advertises until outOfRange (replaces one at the same address). */
	public static BleDeviceStandIn inRange(String name, String address) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BleDeviceStandIn old = devices.remove(address);
		if (old != null) old.outOfRange();
		BleDeviceStandIn d = new BleDeviceStandIn(name, address);
		devices.put(address, d);
		last = d;
		d.advertise();
		return d;
	}

	public static BleDeviceStandIn get(String address) {
		return devices.get(address);
	}

	/** Forgets every device (call between tests). */
	public static void reset() {
		devices.clear();
		last = null;
	}

	/** The image accepted by the last successful verify, or null. */
	public byte[] image() {
		return image;
	}

	/** The bytes received on the OTA data characteristic since the last download command. */
	public byte[] received() {
		return ota.toByteArray();
	}

	public boolean isConnected() {
		return link != null;
	}

	/** The device drops the link (status 19: remote device forced a disconnect); it stays in range (an autoConnect gatt comes back). */
	public void drop() {
		drop(19);
	}

	public void drop(int status) {
		Link l = link;
		if (l == null) return;
		ShadowBluetoothGatt sg = shadowOf(l.gatt);
		sg.setGattCallback(null);
		sg.notifyDisconnection(address);
		sg.setGattCallback(l);
		l.onConnectionStateChange(l.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
		// A gatt that the app keeps open after the drop was opened with autoConnect: the phone's
		// stack connects it again when the device, still in range, advertises (a second later).
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (link == null && devices.get(address) == this && !sg.isClosed()) sg.notifyConnection(address);
		}, 1000);
	}

	/** The device leaves: it stops advertising and a link times out (status 8). */
	public void outOfRange() {
		devices.remove(address, this);
		drop(8);
	}

	/** The bond state changes (BluetoothDevice.BOND_NONE, BOND_BONDING, BOND_BONDED), broadcast as the system does. */
	public void bond(int bondState) {
		int old = device.getBondState();
		shadowOf(device).setBondState(bondState);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, old));
	}

	// ---- advertising

	void advertise() {
		String svc = null;
		for (String s : services()) {
			Object[] sv = service(s);
			if (sv != null && Arrays.asList(ConstBleLib.mServiceUuids).contains(sv[1])) { svc = (String) sv[1]; break; }
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(2); b.write(1); b.write(6);
		if (svc != null) {
			UUID u = UUID.fromString(svc);
			b.write(17); b.write(7);
			b.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
					.putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array());
		}
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		b.write(n.length + 1); b.write(9); b.writeBytes(n);
		byte[] bytes = b.toByteArray();
		int rssi = Integer.parseInt(state.get("rssi"));
		advert = new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos());
		advertEvent(advert, bytes);
	}

	static final long ADV_MS = 500;

	/**
	 * One advertising event, repeated every ADV_MS while in range: the running scans get it later,
	 * as from a real stack (Robolectric's addScanResult would hand it over inside startScan).
	 */
	void advertEvent(ScanResult r, byte[] bytes) {
		if (devices.get(address) != this || advert != r) return;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner sc = adapter.getBluetoothLeScanner();
		if (sc != null) {
			for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(sc).getActiveScans()) {
				if (p.scanCallback() != null && (p.scanFilters() == null || p.scanFilters().isEmpty() || p.scanFilters().stream().anyMatch(f -> f.matches(r))))
					post(() -> p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r));
			}
		}
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
			post(() -> cb.onLeScan(device, r.getRssi(), bytes));
		new Handler(Looper.getMainLooper()).postDelayed(() -> advertEvent(r, bytes), ADV_MS);
	}

	// ---- connection

	List<String> services() {
		return Arrays.asList(state.get("services").trim().split("[ ,]+"));
	}

	static Object[] service(String s) {
		for (Object[] sv : SERVICES) if (sv[0].equals(s)) return sv;
		return null;
	}

	/** The TX characteristic that answers a serial service's RX, or null. */
	static String txOf(String rx) {
		for (Object[] sv : SERVICES) if (SERIAL.contains(sv[0]) && sv[2].equals(rx)) return (String) sv[4];
		return null;
	}

	/** Robolectric's connectGatt made a gatt: take its callback over and offer the services. */
	void newGatt(BluetoothGatt gatt) {
		ShadowBluetoothGatt sg = shadowOf(gatt);
		Link l = new Link(gatt, sg.getGattCallback());
		sg.setGattCallback(l);
		for (String s : services()) {
			Object[] row = service(s);
			if (row == null) continue;
			BluetoothGattService sv = new BluetoothGattService(UUID.fromString((String) row[1]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for (int i = 2; i < row.length; i += 2) l.add(sv, (String) row[i], (Integer) row[i + 1]);
			sg.addDiscoverableService(sv);
			for (BluetoothGattCharacteristic c : sv.getCharacteristics()) sg.allowCharacteristicNotification(c);
		}
		sg.setRssi(Integer.parseInt(state.get("rssi")));
		if (devices.get(address) == this) post(() -> sg.notifyConnection(address));
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** One link: passes Robolectric's calls on to the app's callback later, and feeds the device. */
	class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
		final Set<String> notifying = Collections.synchronizedSet(new HashSet<>());
		int mtu = 23;

		Link(BluetoothGatt gatt, BluetoothGattCallback app) {
			this.gatt = gatt;
			this.app = app;
		}

		void add(BluetoothGattService sv, String uuid, int props) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), props,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			c.setValue(new byte[0]);    // Robolectric answers no read of a characteristic without a value
			if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
				c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			sv.addCharacteristic(c);
			chars.put(uuid, c);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (devices.get(address) != BleDeviceStandIn.this) return; // gone: an auto-connect waits
				link = this;
				notifying.clear();
				mode = ConstBleLib.TruConnDev.STREAM_MODE;
				rn42 = readings = false;
				line.setLength(0);
			} else if (link == this) link = null;
			post(() -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			post(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] v = c.getValue() == null ? new byte[0] : c.getValue().clone();
			post(() -> { c.setValue(v); app.onCharacteristicWrite(g, c, status); });
			if (link == this) write(this, c.getUuid().toString(), v);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			String u = c.getUuid().toString();
			byte[] v = u.equals(MODE) ? new byte[] {(byte) mode}
					: u.equals(BATT_LEVEL) ? new byte[] {(byte) Integer.parseInt(state.get("batt"))}
					: u.equals(BB3_CH) ? new byte[] {(byte) Integer.parseInt(state.get("bb3"))}
					: u.equals(PROBE_TYPE) ? new byte[] {(byte) Integer.parseInt(state.get("probe_type"))}
					: u.equals(PROBE_MODES) ? new byte[] {(byte) Integer.parseInt(state.get("units"))}
					: c.getValue() == null ? new byte[0] : c.getValue();
			for (String[] d : DIS) if (u.equals(d[0])) v = state.getOrDefault(d[1], "").getBytes(StandardCharsets.UTF_8);
			byte[] value = v;
			post(() -> { c.setValue(value); app.onCharacteristicRead(g, c, value, status); });
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			byte[] v = d.getValue();
			if (d.getUuid().equals(CCCD)) {
				String u = d.getCharacteristic().getUuid().toString();
				if (v != null && v.length > 0 && v[0] != 0) notifying.add(u);
				else notifying.remove(u);
			}
			post(() -> app.onDescriptorWrite(g, d, status));
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			this.mtu = mtu;
			post(() -> app.onMtuChanged(g, mtu, status));
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			post(() -> app.onReadRemoteRssi(g, rssi, status));
		}

		@Override
		public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) {
			post(() -> app.onPhyUpdate(g, tx, rx, status));
		}

		@Override
		public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) {
			post(() -> app.onPhyRead(g, tx, rx, status));
		}

		/** Sends data as notifications of at most mtu-3 bytes, if the app enabled them. */
		void notify(String uuid, byte[] data) {
			BluetoothGattCharacteristic c = chars.get(uuid);
			if (c == null || !notifying.contains(uuid)) return;
			int n = mtu - 3;
			for (int i = 0; i < data.length; i += n) {
				byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + n));
				post(() -> {
					if (link != this) return;
					c.setValue(part);
					app.onCharacteristicChanged(gatt, c, part);
				});
			}
		}
	}

	// ---- the device's answers

	void write(Link l, String uuid, byte[] v) {
		switch (uuid) {
			case RX:
				written.add("rx:" + new String(v, StandardCharsets.ISO_8859_1));
				if (mode == ConstBleLib.TruConnDev.REMOTE_COMMAND_MODE) commandBytes(l, v);
				else stream(l, TX, v);
				break;
			case MODE:
				written.add("mode:" + (v.length > 0 ? v[0] : -1));
				if (v.length > 0 && v[0] >= 1 && v[0] <= 3) {
					mode = v[0];
					line.setLength(0);
				}
				l.notify(MODE, new byte[] {(byte) mode});
				break;
			case OTA_CTRL:
				written.add("ctrl:" + hex(v));
				l.notify(OTA_CTRL, new byte[] {(byte) otaControl(v)});
				break;
			case OTA_DATA:
				written.add("data:" + hex(v));
				if (otaSize >= 0 && ota.size() + v.length <= otaSize) ota.writeBytes(v);
				break;
			case BB3_CH:
				written.add("bb3:" + hex(v));
				int b = Integer.parseInt(state.get("bb3"));
				if (v.length > 0 && (v[0] == 1 || v[0] == 2)) b = (b & ~3) | v[0];
				else if (v.length > 0 && (v[0] == 4 || v[0] == 5)) b = v[0] == 4 ? b | 0x80 : b & ~0x80;
				state.put("bb3", String.valueOf(b));
				break;
			case PROBE_ENABLE:
				written.add("probe:" + hex(v));
				readings = v.length > 0 && v[0] != 0;
				sendReading();
				break;
			default:
				String tx = txOf(uuid);
				if (tx != null) {
					written.add("rx:" + new String(v, StandardCharsets.ISO_8859_1));
					stream(l, tx, v);
				}
		}
	}

	/** Stream mode: the far side of the UART echoes; "$$$" puts an RN42 behind it in its command mode. */
	void stream(Link l, String tx, byte[] v) {
		String s = new String(v, StandardCharsets.ISO_8859_1);
		byte[] plain = aes(v);    // the UART gets the plain text; its echo goes back encrypted, the same bytes (ECB)
		if (plain != null) written.add("aes:" + new String(plain, StandardCharsets.ISO_8859_1));
		if (!rn42) {
			rn42 = s.equals("$$$");
			l.notify(tx, rn42 ? "CMD\r\n".getBytes(StandardCharsets.ISO_8859_1) : v);
			return;
		}
		for (char c : s.toCharArray()) {
			if (c != '\r' && c != '\n') { line.append(c); continue; }
			String cmd = line.toString().trim();
			line.setLength(0);
			if (cmd.isEmpty()) continue;
			rn42 = !cmd.equals("---");
			String answer = cmd.equals("&") ? state.get("switch") : cmd.equals("---") ? "END" : "AOK";
			l.notify(tx, (answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** With a key set ("set crypt ky K", 64 hex digits), stream data come AES-256/ECB/PKCS5 encrypted: the plain text, or null. */
	byte[] aes(byte[] v) {
		String k = state.get("crypt ky");
		if (k == null || !k.matches("[0-9a-fA-F]{64}") || v.length == 0 || v.length % 16 != 0) return null;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(k), "AES"));
			return c.doFinal(v);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	void commandBytes(Link l, byte[] v) {
		for (byte b : v) {
			if (b == '\r' || b == '\n') {
				String cmd = line.toString().trim();
				line.setLength(0);
				if (!cmd.isEmpty()) command(l, cmd);
			} else line.append((char) (b & 0xFF));
		}
	}

	boolean on(String var) {
		return "1".equals(state.get(var));
	}

	/** One command in remote command mode, answered in TruConnect's reply format. */
	void command(Link l, String cmd) {
		boolean echo = on("sy c e");
		String[] t = cmd.split("\\s+");
		int code = 0;
		String data = null;
		switch (t[0]) {
			case "set":
				if (t.length < 3) { code = 4; break; }
				int n = t.length - 2;
				for (int k = t.length - 2; k >= 1; k--) if (state.containsKey(join(t, 1, 1 + k))) { n = k; break; }
				state.put(join(t, 1, 1 + n), join(t, 1 + n, t.length));
				break;
			case "get":
				if (t.length < 2) { code = 4; break; }
				String var = join(t, 1, t.length);
				if (var.equals("al") || var.equals("all")) data = all();
				else if ((data = state.get(var)) == null) code = 6;
				break;
			case "save":
				if (t.length > 1 && t[1].equals("factory")) {
					if (t.length < 3) code = 4;
					else if (!t[2].equalsIgnoreCase(address.replace(":", ""))) code = 7;
				}
				break;
			case "reboot":
				if (echo) l.notify(TX, (cmd + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				new Handler(Looper.getMainLooper()).postDelayed(() -> { if (link == l) drop(8); }, 1000);
				return;
			case "ver":
				data = state.get("sy v");
				break;
			case "sess":    // DB9 session key
				if (!state.containsKey("sess")) code = 3;
				else if (t.length < 2) code = 4;
				else if (!state.get("sess").equals(join(t, 1, t.length))) code = 7;
				break;
			case "adc":
				if (t.length < 2) code = 4;
				else data = state.getOrDefault("adc" + t[1], "0");
				break;
			case "gge":
				if (t.length < 2) code = 4;
				else data = state.getOrDefault("gpio" + t[1], "0");
				break;
			case "gdi":
				if (t.length < 3) { code = 4; break; }
				if (t[2].equals("olo") || t[2].equals("ohi")) state.put("gpio" + t[1], t[2].equals("ohi") ? "1" : "0");
				break;
			case "gse":
				if (t.length < 3) code = 4;
				else state.put("gpio" + t[1], t[2]);
				break;
			case "gfu":
				if (t.length < 3) code = 4;
				else state.put("gfu" + t[1], t[2]);
				break;
			case "pwm":
				if (t.length < 3) code = 4;
				else state.put("pwm" + t[1], join(t, 2, t.length));
				break;
			default:
				code = 3;
		}
		if (data == null) data = CODE_TEXT[code];
		String body = data + "\r\n";
		StringBuilder r = new StringBuilder();
		if (echo) r.append(cmd).append("\r\n");
		if (on("sy c h")) r.append(String.format("R%d%05d\r\n", code, body.length()));
		r.append(body);
		if (on("sy c p")) r.append("> ");
		l.notify(TX, r.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** "get al": every variable as "name value", "us v" last (the app waits for that line). */
	String all() {
		List<String> lines = new ArrayList<>();
		synchronized (state) {
			for (Map.Entry<String, String> e : state.entrySet())
				if (e.getKey().contains(" ") && !e.getKey().equals("us v")) lines.add(e.getKey() + " " + e.getValue());
		}
		lines.add("us v " + state.getOrDefault("us v", ""));
		return String.join("\r\n", lines);
	}

	/** Notifies state "reading" if the app enabled readings and one is set. */
	void sendReading() {
		if (link != null && readings && state.containsKey("reading")) link.notify(PROBE_READING, probeReading());
	}

	/**
	 * State "reading" in the layout Probe.newReading reads for state "probe_type": its values as
	 * little-endian floats (a value not given is NaN), then each value's resolution (the digits after
	 * its point; the RTR layout has one for both), then for a single value the substrate byte (0 F, 1 N).
	 */
	byte[] probeReading() {
		int type = Integer.parseInt(state.get("probe_type"));
		String[] v = state.get("reading").trim().split("[ ,]+");
		int n = Arrays.asList(24, 25, 54, 63, 66, 69).contains(type) ? 4 : Arrays.asList(45, 46, 47).contains(type) ? 3
				: Arrays.asList(52, 53, 58, 59, 60).contains(type) ? 2 : 1;
		int res = type == 52 || type == 53 ? 1 : n;
		ByteBuffer b = ByteBuffer.allocate(5 * n + 1).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++) b.putFloat(i < v.length ? Float.parseFloat(v[i]) : Float.NaN);
		for (int i = 0; i < res; i++) {
			String s = v[Math.min(i, v.length - 1)];
			b.put((byte) (s.contains(".") ? s.length() - s.indexOf('.') - 1 : 0));
		}
		if (n == 1) b.put((byte) Integer.parseInt(state.get("substrate")));
		return Arrays.copyOf(b.array(), b.position());
	}

	/** OTA control point: returns FirmwareUpgradeHelper's status (0 OK, 1 unsupported, 3 verification failed, 5 bad size). */
	int otaControl(byte[] v) {
		if (v.length == 0) return 1;
		switch (v[0]) {
			case 1: // prepare download
			case 7: // abort
				ota.reset();
				otaSize = -1;
				return 0;
			case 2: // download, 16-bit little-endian size
				ota.reset();
				otaSize = v.length >= 3 ? (v[1] & 0xFF) | (v[2] & 0xFF) << 8 : -1;
				return otaSize > 0 ? 0 : 5;
			case 3: // verify, CRC-32 little-endian
				byte[] got = ota.toByteArray();
				long sent = v.length >= 5 ? ByteBuffer.wrap(v, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL : -1;
				boolean ok = got.length == otaSize && crc(got, got.length) == sent && got.length > 4
						&& crc(got, got.length - 4) == (ByteBuffer.wrap(got, got.length - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL);
				if (ok) image = got;
				return ok ? 0 : 3;
			case 4: // finish
			case 5: // get status
			case 6: // clear status
				return 0;
			default:
				return 1;
		}
	}

	static long crc(byte[] b, int len) {
		CRC32 c = new CRC32();
		c.update(b, 0, len);
		return c.getValue();
	}

	static String join(String[] t, int from, int to) {
		return String.join(" ", Arrays.asList(t).subList(from, to));
	}

	static String hex(byte[] v) {
		StringBuilder sb = new StringBuilder();
		for (byte b : v) sb.append(String.format("%02X", b));
		return sb.toString();
	}

	// ---- script steps for the phone host

	/** Takes "device NAME ADDRESS" ("_" in NAME for a space), "device-set KEY=VALUE", "device-show KEY...", "device-drop", "device-away", "device-bond STATE". */
	public static boolean step(String s) {
		String[] t = s.trim().split("\\s+", 2);
		switch (t[0]) {
			case "device": {
				String[] a = t.length > 1 ? t[1].split("\\s+") : new String[0];
				if (a.length != 2) return false;
				inRange(a[0].replace('_', ' '), a[1]);
				return true;
			}
			case "device-set": {
				int eq = t.length > 1 ? t[1].indexOf('=') : -1;
				if (last == null || eq < 0) return false;
				String key = t[1].substring(0, eq).trim();
				last.state.put(key, t[1].substring(eq + 1).trim());
				if (key.equals("services")) last.advertise();    // its advert names the first service
				if (key.equals("reading")) last.sendReading();    // the probe measured
				return true;
			}
			case "device-show":    // prints state keys of the last device ("image": what a flash left it; "_" for a space: ua_b)
				if (last == null || t.length < 2) return false;
				StringBuilder sb = new StringBuilder("  (device " + last.name + ":");
				for (String k : t[1].split("\\s+"))
					sb.append(' ').append(k).append('=').append(k.equals("image") ? last.image == null ? "none" : last.image.length + " bytes" : last.state.get(k.replace('_', ' ')));
				System.out.println(sb.append(')'));
				return true;
			case "device-drop":
				if (last != null) last.drop();
				return last != null;
			case "device-away":
				if (last != null) last.outOfRange();
				return last != null;
			case "device-bond": {
				int b = Arrays.asList("none", "bonding", "bonded").indexOf(t.length > 1 ? t[1].trim() : "");
				if (last == null || b < 0) return false;
				last.bond(BluetoothDevice.BOND_NONE + b);
				return true;
			}
			default:
				return false;
		}
	}

	/** Offers step() to the phone host (idempotent: the class registers once, when loaded). */
	public static synchronized void register() {
		if (registered) return;
		registered = true;
		PhoneHost.addStepHandler(BleDeviceStandIn::step);
	}
}
