/*
 * Per-device controller: getGattCharacteristics picks the serial service from SERVICE_TYPES,
 * ConfigBLEdevice turns on notifications, user text leaves through SendDataToBLE and received
 * values are handed to ParceBLEdata. Outgoing data are cut into blocks held in lstBlocks and
 * written one at a time, each next block sent from onDataWrite once iWritesOut drops to zero.
 * Command sessions go through runTruSession, which may first write the MODE characteristic and
 * wait for onTruMode before startSession hands the command list to CmdModeHandler, whose replies
 * come back through parsedData and finishSession. All timers share one main-looper Handler, so
 * every Runnable runs on the main thread and stopAll can cancel them in one call.
 */
package com.garrobex.yack_ble;

import static com.garrobex.yack_ble.MainActivity_BLE.gLogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.blelib.BLEGattAttributes;
import com.garrobex.blelib.BleLibError;
import com.garrobex.blelib.ConstBleLib;
import com.garrobex.blelib.ConstBleLib.BB2eNordicDev;
import com.garrobex.blelib.ConstBleLib.BB3BootloaderDev;
import com.garrobex.blelib.ConstBleLib.CipherLab_1862_UHFDev;
import com.garrobex.blelib.ConstBleLib.DistoDev;
import com.garrobex.blelib.ConstBleLib.HM10Dev;
import com.garrobex.blelib.ConstBleLib.OpticonOpn2006Dev;
import com.garrobex.blelib.ConstBleLib.PosiTectorProbeDev;
import com.garrobex.blelib.ConstBleLib.SioDev;
import com.garrobex.blelib.ConstBleLib.TW4Dev;
import com.garrobex.blelib.ConstBleLib.TruConnDev;
import com.garrobex.blelib.ConstBleLib.UltraBB2NordicDev;
import com.garrobex.blelib.ConstBleLib.Ultra_RE40Dev;
import com.garrobex.blelib.ConstBleLib.WeightScaleDev;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPItruconnect;
import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.yack_ble.MainActivity_BLE.TYPE_LOG;
import com.garrobex.yack_ble.utils.AesEncrypt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's object for one device: which serial service it has, sending (suffix, hex, blocks of
 * max_block_ble, inter-character delay, AES) and the received data to the log. The mode screens
 * and device commands of a TruConnect device run as remote command mode sessions through
 * CmdModeHandler (commands on RX, replies "R<code><length>" on TX); the OTA upgrade goes through
 * FirmwareUpgradeHelper; BB3 commands go to the boot-loader characteristic.
 */
public class BLEDevice implements CmdModeHandler.CmdModeHandlerInterface {

	/**
	 * Calls back into the hosting screen: every log line, alert, mode display and reply text of
	 * the device goes out through mInterface.
	 */
	public interface iDeviceBLE {
		void showAlert(String strCaption, String strText);
		void AddStrToLog(String addr, TYPE_LOG type, String s, boolean bShow);
		void setSelectedMode(String addr, int mode);
		void ResponseText(String addr, String strResponse);
		void showAlertToDisableSessionKey();
	}

	/** {name, service, characteristic written, characteristic read or notified}; the index is the service type. */
	static final String[][] SERVICE_TYPES = {
		{"TruConnect", TruConnDev.SERVICE_TRUCONNECT_UUID, TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_RX_UUID, TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_TX_UUID},
		{"Opticon OPN2006", OpticonOpn2006Dev.SERVICE_OPTICON_OPN2006_UUID, OpticonOpn2006Dev.CHARACTERISTIC_OPTICON_OPN2006_WRITE_UUID, OpticonOpn2006Dev.CHARACTERISTIC_OPTICON_OPN2006_READ_UUID},
		{"CipherLab 1862", CipherLab_1862_UHFDev.SERVICE_1862_UHF_UUID, CipherLab_1862_UHFDev.CHARACTERISTIC_1862_UHF_UUID, CipherLab_1862_UHFDev.CHARACTERISTIC_1862_UHF_UUID},
		{"Leica DISTO", DistoDev.DISTO_SERVICE, DistoDev.DISTO_CHARACTERISTIC_COMMAND, DistoDev.DISTO_CHARACTERISTIC_DISTANCE},
		{"SerialIO", SioDev.SERIALIO_SERVICE, SioDev.SERIALIO_CHARACTERISTIC_WRITE, SioDev.SERIALIO_CHARACTERISTIC_READ},
		{"HM10", HM10Dev.HM10_SERVICE, HM10Dev.HM10_CHARACTERISTIC, HM10Dev.HM10_CHARACTERISTIC},
		{"TWN4", TW4Dev.SERVICE_TWN4_UUID, TW4Dev.CHARACTERISTIC_TWN4_UUID, TW4Dev.CHARACTERISTIC_TWN4_UUID},
		{"Nordic UART", WeightScaleDev.UART_SERVICE, WeightScaleDev.CHARACTERISTIC_UART_RX, WeightScaleDev.CHARACTERISTIC_UART_TX},
		{"Weight Scale", WeightScaleDev.WEIGHT_SCALE_SERVICE, null, WeightScaleDev.CHARACTERISTIC_WEIGHT_SCALE_MEASURE},
		{"PosiTector probe", PosiTectorProbeDev.PROBE_UUID_SERV, null, PosiTectorProbeDev.PROBE_UUID_reading},
		{"BB2E Nordic", BB2eNordicDev.SERVICE_BB2E_NORDIC_UUID, BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_RX_UUID, BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_TX_UUID},
		{"Ultra-BB2 Nordic", UltraBB2NordicDev.SERVICE_ULTRA_BB2_NORDIC_UUID, UltraBB2NordicDev.CHARACTERISTIC_ULTRA_BB2_NORDIC_RX_UUID, UltraBB2NordicDev.CHARACTERISTIC_ULTRA_BB2_NORDIC_TX_UUID},
		{"Ultra-RE40", Ultra_RE40Dev.SERVICE_ULRTA_RE40_UUID, Ultra_RE40Dev.CHARACTERISTIC_ULTRA_RE40_RX_UUID, Ultra_RE40Dev.CHARACTERISTIC_ULTRA_RE40_TX_UUID},
		{"BB3 Bootloader", BB3BootloaderDev.SERVICE_BB3_BOOTLOADER_UUID, BB3BootloaderDev.CHARACTERISTIC_BB3_BOOTLOADER_UUID, BB3BootloaderDev.CHARACTERISTIC_BB3_BOOTLOADER_UUID},
	};
	/**
	 * These characteristics bypass the serial data path: ParceBLEdata and onDataWrite test for
	 * them before any data characteristic.
	 */
	static final String MODE_UUID = TruConnDev.CHARACTERISTIC_TRUCONNECT_MODE_UUID;
	static final String OTA_CONTROL = TruConnDev.CHARACTERISTIC_OTA_UPGRADE_CONTROL_POINT_UUID;
	static final String OTA_DATA = TruConnDev.CHARACTERISTIC_OTA_DATA_UUID;
	static final String BB3_BOOT = BB3BootloaderDev.CHARACTERISTIC_BB3_BOOTLOADER_UUID;
	/** Device Information characteristics read by ReadSettingsRS3. */
	static final String[][] DIS_CHARS = {{ConstBleLib.Manufacturer_Name_String, "Manufacturer"}, {ConstBleLib.Model_Number, "Model"},
		{ConstBleLib.Serial_Number, "Serial number"}, {"00002a26-0000-1000-8000-00805f9b34fb", "Firmware"},
		{ConstBleLib.Hardware_Revision, "Hardware"}, {ConstBleLib.Software_Revision, "Software"}};
	/**
	 * Spinner entries of showBaudDialog, which preselects the one equal to the device's reply and
	 * falls back to the first.
	 */
	static final String[] BAUD_RATES = {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "460800", "921600"};
	/** BB3 boot-loader command bytes: serial, keyboard, read state, pairing on, pairing off. */
	static final byte[] BB3_CMD = {0x01, 0x02, 0x03, 0x04, 0x05};

	// remote command mode jobs; each is also the code of its commands in CmdModeHandler
	static final int JOB_INIT = 10, JOB_ADC = 11, JOB_TILT = 12, JOB_SET = 13, JOB_VER = 14, JOB_BATT = 15,
			JOB_GET_BAUD = 16, JOB_SET_BAUD = 17, JOB_SESSION_KEY = 18, JOB_SETUP_S4 = 19;

	/**
	 * Also returned by toString, which SearchableList uses as the key to find this device.
	 */
	public String Address;
	String Name;
	/** Mode asked for: 0 stream, 1 remote command. */
	public int cur_mod_ams = 0;
	/** Mode the device reports on its MODE characteristic: 0 stream, 1 remote command, 2 local command. */
	public int cur_mod_ams_device = 0;

	/**
	 * Used to inflate dialogs and start the firmware screen; hexData further casts it to
	 * MainActivity_BLE.
	 */
	Context mContext;
	iDeviceBLE mInterface;
	LIBHandlerAPI mBLEHandler;
	/**
	 * Every timer of the device (block pacing, receive flush, session timeout, macro, periodic
	 * jobs) is posted here, so stopAll can clear them all at once.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Replaced as a whole by getGattCharacteristics, which turns a null list into an empty one, so
	 * the field is never null.
	 */
	ArrayList<ServiceCharacteristic> mCharList = new ArrayList<>();
	/**
	 * Rows of SERVICE_TYPES, -1 for none: the first matching row in table order becomes
	 * iServiceType and is used for writing; a second match is only stored in iServiceType2.
	 */
	int iServiceType = -1, iServiceType2 = -1;
	/**
	 * True only when the notification on the data characteristic was queued; cleared on connect,
	 * disconnect and deinit.
	 */
	boolean bConfigured = false;

	// SetParam
	int max_block_ble = 20, inter_character_delay = 0, period_check_batt = 5, period_send_data = 0;
	/**
	 * Filled by SetParam in bParam order 0 to 7; checkBoxCR adds a CR to the periodic message,
	 * post_chas_data prefixes received text with the characteristic name, encrypt_aes turns on AES
	 * for both directions.
	 */
	boolean chBox_getbatt, checkBox_batt_service, non_printing_chars, checkBoxCR = true, hex_format_show_data, raw_data_format, post_chas_data, encrypt_aes;
	/**
	 * Text sent by rPeriodicSend; replaced from sParam[0] by SetParam.
	 */
	String et_message = "message";

	// sending
	final ArrayList<byte[]> lstBlocks = new ArrayList<>();
	/**
	 * Writes accepted by the library whose onDataWrite has not come back yet; the next block waits
	 * until this is zero.
	 */
	int iWritesOut = 0;
	/**
	 * Time of the last write; queueBlocks treats the queue as stalled after 2000 ms without one
	 * and restarts it.
	 */
	long lLastWrite = 0;
	/**
	 * Trimmed last text sent, so onReplyLine can drop the device's echo of it.
	 */
	String sLastSent = "";
	/**
	 * Set by SetStreemText and cleared by the next send; within this class it only appears in a
	 * log line.
	 */
	boolean bStreamText = false;
	/**
	 * Kept in a field so removeCallbacks cancels the same instance that was posted; a fresh method
	 * reference would be a different object.
	 */
	final Runnable rNextBlock = this::sendNextBlock;

	// receiving
	String sRxLine = "", sRxPrefix = "";
	/**
	 * Posted 300 ms after a packet that leaves a partial line, so text without a line end is still
	 * shown once the device goes quiet.
	 */
	final Runnable rFlushRx = this::flushRx;

	// remote command mode sessions and mode screens
	CmdModeHandler cmdHandler;
	/**
	 * saPendingCmds waits for the report of remote command mode; saNextCmds holds the single
	 * request queued behind a running session or wait.
	 */
	String[] saPendingCmds, saNextCmds;
	/**
	 * Job of the running session, of the session waiting for the mode switch, and of the queued
	 * request; finishSession picks iSessionJob or iPendingJob by whether a handler existed.
	 */
	int iSessionJob, iPendingJob, iNextJob;
	/**
	 * bCmdPrepared: header and echo are already on during this stay in remote command mode;
	 * bRestoreStream: go back to stream after the sessions; bModeSwitched: an open mode screen
	 * caused the switch; bSessionTail: drop a bare prompt right after a session.
	 */
	boolean bCmdPrepared, bRestoreStream, bModeSwitched, bSessionTail;
	/**
	 * Mode screen that is open, as a StartMode value, or 0; decides whether finishSession or
	 * StopMode restores stream mode.
	 */
	int iMode = 0;
	/**
	 * Ends a session or a mode wait that ran past 3 s with status 1; 8 is passed through as the
	 * error code.
	 */
	final Runnable rSessionTimeout = () -> finishSession(1, 8);

	/**
	 * bWaitSwitch takes the next short hex line as a switch state, bPairingDialog opens the
	 * pairing dialog on the next state read, bSendOn and bBattOn record whether the periodic jobs
	 * are posted.
	 */
	boolean bWaitSwitch, bPairingDialog, bSendOn, bBattOn;
	/**
	 * Remaining macro lines, null when no macro runs; ParceBLEdata and macroStep both test it.
	 */
	ArrayList<String> lstMacro;
	final Runnable rMacroStep = this::macroStep;
	/**
	 * Created when the firmware screen or an upgrade starts; dropped by StopMode(7) and deinit.
	 */
	FirmwareUpgradeHelper fwHelper;
	/**
	 * Set from the probe-type read and used for the later mode data and readings.
	 */
	Probe mProbe;

	final Runnable rPeriodicSend = new Runnable() {
		@Override
		public void run() {
			// The CR suffix is added only when checkBoxCR is set.
			SendDataToBLE(et_message, checkBoxCR ? "\r" : "", false, false);
			// Re-posting itself makes it repeat every period_send_data ms until StartPeriodicCmd
			// or stopAll removes it.
			mHandler.postDelayed(this, period_send_data);
		}
	};
	final Runnable rPeriodicBatt = new Runnable() {
		@Override
		public void run() {
			readBattery();
			// The period is in seconds; the long literal keeps the multiplication in long.
			mHandler.postDelayed(this, period_check_batt * 1000L);
		}
	};

	/**
	 * The constructor itself sends nothing; getWriteChar stays null until getGattCharacteristics
	 * finds a service.
	 */
	public BLEDevice(String addr, String name, Context context, iDeviceBLE iDevice, LIBHandlerAPI bleHandler) {
		Address = addr;
		Name = name;
		mContext = context;
		mInterface = iDevice;
		mBLEHandler = bleHandler;
	}

	public String getAddress() { return Address; }
	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
	@Override
	public String toString() { return Address; }

	// ========================= connection and services =========================
	public void onConnect(String name) {
		gLogger.putt("BLEDevice.onConnect[%s] %s\n", Address, name);
		// A null or empty name from the link keeps the earlier name.
		if (name != null && name.length() > 0) Name = name;
		// A new link starts fresh: configuration, the prepared header and echo, the partial line
		// and the write queue of the previous link are dropped.
		bConfigured = false;
		bCmdPrepared = false;
		sRxLine = "";
		lstBlocks.clear();
		iWritesOut = 0;
	}

	/** Stores the device's characteristics and finds its serial services; true when one is found. */
	public boolean getGattCharacteristics(ArrayList<ServiceCharacteristic> list) {
		// Example: characteristics of rows 0 and 7 give iServiceType 0 and iServiceType2 7, and a
		// third match is ignored; rows are matched on service plus read column, so rows with a
		// null write column still match.
		mCharList = (list != null) ? list : new ArrayList<>();
		iServiceType = iServiceType2 = -1;
		for (int i = 0; i < SERVICE_TYPES.length; i++) {
			if (isCharacteristicPresent(SERVICE_TYPES[i][1], SERVICE_TYPES[i][3], mCharList)) {
				if (iServiceType < 0) iServiceType = i;
				else if (iServiceType2 < 0) iServiceType2 = i;
			}
		}
		gLogger.putt("BLEDevice.getGattCharacteristics[%s] %d: type=%d type2=%d\n", Address, mCharList.size(), iServiceType, iServiceType2);
		return iServiceType >= 0;
	}

	public int getServiceType() { return iServiceType; }
	public int getServiceType2() { return iServiceType2; }
	public ArrayList<ServiceCharacteristic> getServiceCharacteristics() { return mCharList; }

	public static String getServiceTypeString(int type) {
		// -1 and any index past the table give "none", so callers may pass iServiceType unchecked.
		return (type >= 0 && type < SERVICE_TYPES.length) ? SERVICE_TYPES[type][0] : "none";
	}

	/** A null or empty service matches on the characteristic alone (as LIBHandler's). */
	public boolean isCharacteristicPresent(String sService, String sCharacteristic, ArrayList<ServiceCharacteristic> sList) {
		// A null list or characteristic never matches; matching uses exact String.equals, so the
		// constants and the discovered UUIDs must agree in case.
		if (sList == null || sCharacteristic == null) return false;
		boolean bWithServ = (sService != null && sService.length() > 0);
		for (ServiceCharacteristic sc : sList) {
			if (sCharacteristic.equals(sc.getCharacteristic()) && (!bWithServ || sService.equals(sc.getService()))) return true;
		}
		return false;
	}

	/**
	 * The empty service finds the characteristic under any service.
	 */
	boolean hasChar(String sCharacteristic) { return isCharacteristicPresent("", sCharacteristic, mCharList); }

	/**
	 * Null both when no service was found and for rows whose write column is null; SendDataToBLE
	 * and sendNextBlock treat null as nothing to write to.
	 */
	String getWriteChar() { return iServiceType >= 0 ? SERVICE_TYPES[iServiceType][2] : null; }

	/** Notifications on the data characteristic of the service found (and on MODE, OTA control, probe). */
	public void ConfigBLEdevice() {
		gLogger.putt("BLEDevice.ConfigBLEdevice[%s] type=%d\n", Address, iServiceType);
		// Without a service bConfigured stays false and no notification is requested.
		if (iServiceType < 0) {
			mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, "No serial service to configure", true);
			return;
		}
		String sRead = SERVICE_TYPES[iServiceType][3];
		// Only this call's result decides bConfigured; the results of the other requests below are
		// not checked.
		int ret = mBLEHandler.setNotify(Address, sRead, true);
		// Row 0 also gets MODE notifications plus an initial read, so onTruMode sets
		// cur_mod_ams_device right after connecting.
		if (iServiceType == 0) {
			mBLEHandler.setNotify(Address, MODE_UUID, true);
			mBLEHandler.readData(Address, MODE_UUID);
		}
		if (hasChar(OTA_CONTROL)) mBLEHandler.setNotify(Address, OTA_CONTROL, true);
		if (hasChar(Probe.UUID_probe_type)) {
			mBLEHandler.readData(Address, Probe.UUID_probe_type);    // then the modes, then readings are enabled
		}
		bConfigured = (ret == 0);
		mInterface.AddStrToLog(Address, ret == 0 ? TYPE_LOG.INFO : TYPE_LOG.ERROR, String.format("Notification on %s: %s",
				BLEGattAttributes.lookup(sRead, sRead), BleLibError.getErrorString(ret)), true);
		// Passing -1 as both old periods makes each comparison differ for any non-negative period,
		// so both periodic jobs are re-evaluated and started if enabled.
		StartPeriodicCmd(-1, -1);
	}

	public boolean isConfigured() { return bConfigured; }

	/**
	 * Fixed indexes: iParam holds block size, character delay, battery period in seconds and send
	 * period in ms; bParam follows the field order. Running timers keep their old periods until
	 * StartPeriodicCmd is called with the previous values.
	 */
	public void SetParam(int[] iParam, boolean[] bParam, String[] sParam) {
		max_block_ble = iParam[0];
		inter_character_delay = iParam[1];
		period_check_batt = iParam[2];
		period_send_data = iParam[3];
		chBox_getbatt = bParam[0];
		checkBox_batt_service = bParam[1];
		non_printing_chars = bParam[2];
		checkBoxCR = bParam[3];
		hex_format_show_data = bParam[4];
		raw_data_format = bParam[5];
		post_chas_data = bParam[6];
		encrypt_aes = bParam[7];
		et_message = sParam[0];
		gLogger.putt("BLEDevice.SetParam[%s] block=%d delay=%d batt=%d send=%d aes=%B\n", Address, max_block_ble, inter_character_delay, period_check_batt, period_send_data, encrypt_aes);
	}

	/** Restarts a periodic job whose period (or on/off state) changed: the test message, the battery read. */
	public void StartPeriodicCmd(int old_period_check_batt, int old_period_send_data) {
		// Example: old send period 0 and new 1000 make bSend true, so rPeriodicSend is removed and
		// posted again after 1000 ms; with equal periods but bSendOn cleared by stopAll it
		// restarts as well.
		boolean bSend = period_send_data > 0, bBatt = chBox_getbatt && period_check_batt > 0;
		gLogger.putt("BLEDevice.StartPeriodicCmd[%s] send %d->%d batt %d->%d (%B)\n", Address, old_period_send_data, period_send_data, old_period_check_batt, period_check_batt, bBatt);
		if (old_period_send_data != period_send_data || bSend != bSendOn) {
			// Removing first keeps at most one copy of each job queued on mHandler.
			mHandler.removeCallbacks(rPeriodicSend);
			bSendOn = bSend;
			if (bSend) mHandler.postDelayed(rPeriodicSend, period_send_data);
		}
		if (old_period_check_batt != period_check_batt || bBatt != bBattOn) {
			mHandler.removeCallbacks(rPeriodicBatt);
			bBattOn = bBatt;
			if (bBatt) mHandler.postDelayed(rPeriodicBatt, period_check_batt * 1000L);
		}
	}

	/** Stops every timer, queue and session of the device. */
	void stopAll() {
		// Clears every Runnable and message of this device's own Handler; other devices have their
		// own Handler objects and keep their timers.
		mHandler.removeCallbacksAndMessages(null);
		bSendOn = bBattOn = false;
		lstBlocks.clear();
		iWritesOut = 0;
		sRxLine = "";
		// With no handler, late replies of an interrupted session go through the normal receive
		// path.
		cmdHandler = null;
		saPendingCmds = saNextCmds = null;
		lstMacro = null;
		bWaitSwitch = bPairingDialog = bRestoreStream = bModeSwitched = false;
	}

	public void ProcDisconnect() {
		gLogger.putt("BLEDevice.ProcDisconnect[%s]\n", Address);
		stopAll();
		bConfigured = bCmdPrepared = false;
		cur_mod_ams = cur_mod_ams_device = 0;
		// -1 tells the screen that no mode is known for this address.
		mInterface.setSelectedMode(Address, -1);
	}

	public void deinit() {
		gLogger.putt("BLEDevice.deinit[%s]\n", Address);
		// Unlike ProcDisconnect, also drops the firmware helper, the probe and the open mode
		// screen, but leaves the mode fields as they are.
		stopAll();
		fwHelper = null;
		mProbe = null;
		iMode = 0;
		bConfigured = false;
	}

	// ========================= sending =========================
	/** The next user text starts a new exchange: pending received text is shown first. */
	public void SetStreemText() {
		flushRx();
		bStreamText = true;
	}

	public void SendDataToBLE(String sText, String sSuffix, boolean bHex, boolean bIndivisibleSuffix) {
		// Checked first so nothing is logged as sent when the row has no write characteristic.
		String sWrite = getWriteChar();
		if (sWrite == null) {
			mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, String.format("%s: nothing to write to (%s)", Name, getServiceTypeString(iServiceType)), true);
			return;
		}
		if (sSuffix == null || bHex) sSuffix = "";    // hex data are sent as typed, without suffix
		// ISO-8859-1 turns each char up to 0xFF into one byte; other chars become '?'.
		byte[] data = bHex ? hexData(sText) : sText.getBytes(StandardCharsets.ISO_8859_1);
		if (data == null) return;    // the activity has told the user why
		// The log shows the text before encryption and splitting.
		mInterface.AddStrToLog(Address, TYPE_LOG.SEND, sText + sSuffix, true);
		gLogger.putt("BLEDevice.SendDataToBLE[%s] stream=%B hex=%B\n", Address, bStreamText, bHex);
		// Trimmed because onReplyLine compares it with trimmed lines when looking for the echo.
		sLastSent = sText.trim();
		bStreamText = false;
		// Example: text "AB" with suffix "\r" gives 41 42 0D and iSuffixStart 2; in ISO-8859-1 the
		// suffix has as many bytes as chars, so the copy fits.
		byte[] all = Arrays.copyOf(data, data.length + sSuffix.length());
		System.arraycopy(sSuffix.getBytes(StandardCharsets.ISO_8859_1), 0, all, data.length, sSuffix.length());
		int iSuffixStart = data.length;
		if (encrypt_aes) {
			// AES covers text and suffix together.
			all = AesEncrypt.getInstance().encrypt(all);
			if (all == null) {
				mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, "AES: the data could not be encrypted (key?)", true);
				return;
			}
			// The suffix is now inside the ciphertext, so iSuffixStart at the end turns off the
			// special split.
			iSuffixStart = all.length;
		}
		// A character delay forces one-byte blocks; Math.max keeps a zero or negative
		// max_block_ble from making empty blocks and an endless loop. Example: 45 bytes with max
		// 20 give blocks of 20, 20 and 5.
		int iBlock = inter_character_delay > 0 ? 1 : Math.max(1, max_block_ble);
		ArrayList<byte[]> blocks = new ArrayList<>();
		for (int i = 0; i < all.length; ) {
			int n = Math.min(iBlock, all.length - i);
			// Example with bIndivisibleSuffix, block size 20, 19 data bytes and a 2-byte suffix:
			// the first block is cut to 19 and the next, starting at the suffix, takes the whole
			// rest even when longer than the block size; 18 plus 2 bytes stay one block.
			if (bIndivisibleSuffix && i < iSuffixStart && i + n > iSuffixStart && i + n < all.length) n = iSuffixStart - i;  // the suffix is never split
			else if (bIndivisibleSuffix && i >= iSuffixStart) n = all.length - i;
			blocks.add(Arrays.copyOfRange(all, i, i + n));
			i += n;
		}
		queueBlocks(blocks);
	}

	/** Text written to the data characteristic without logging it (RN42 commands). */
	void writeQuiet(String s) {
		// A single block whatever max_block_ble is, with no suffix and no AES.
		ArrayList<byte[]> blocks = new ArrayList<>();
		blocks.add(s.getBytes(StandardCharsets.ISO_8859_1));
		queueBlocks(blocks);
	}

	void queueBlocks(ArrayList<byte[]> blocks) {
		// Idle means nothing waits and no write is outstanding; after 2000 ms without a write the
		// queue also counts as stalled, in case an onDataWrite never arrived.
		boolean bIdle = (lstBlocks.isEmpty() && iWritesOut == 0) || System.currentTimeMillis() - lLastWrite > 2000;
		// When not idle the new blocks just wait; onDataWrite sends them once the outstanding
		// writes complete.
		lstBlocks.addAll(blocks);
		if (bIdle) {
			// Restarting from zero outstanding writes and cancelling a delayed block keeps two
			// send chains from running at once.
			iWritesOut = 0;
			mHandler.removeCallbacks(rNextBlock);
			sendNextBlock();
		}
	}

	void sendNextBlock() {
		// If getWriteChar has become null, for example after getGattCharacteristics found no
		// service, the queued blocks have nowhere to go and are dropped.
		if (getWriteChar() == null) lstBlocks.clear();
		if (lstBlocks.isEmpty()) return;
		byte[] b = lstBlocks.remove(0);
		// One block per call; the rest of the queue waits for this write's onDataWrite.
		int ret = mBLEHandler.writeData(Address, getWriteChar(), ByteBuffer.wrap(b));
		lLastWrite = System.currentTimeMillis();
		// Only accepted writes are counted, since only they produce onDataWrite; a refused write
		// drops the rest of the message instead of sending it later with a gap.
		if (ret == 0) iWritesOut++;
		else {
			lstBlocks.clear();
			mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, "Write failed: " + BleLibError.getErrorString(ret), true);
		}
	}

	/** A write finished: the next block of a split send, the next OTA chunk, or the BB3 state read. */
	public void onDataWrite(String charUuid) {
		// Completion of an OTA chunk lets the helper go on; 0 is passed as the write status.
		if (OTA_DATA.equals(charUuid)) {
			if (fwHelper != null) fwHelper.ota_responce_wtite_data(0);
		} else if (BB3_BOOT.equals(charUuid)) {
			// A boot-loader command is followed by a read of the same characteristic, whose value
			// reaches onBB3State through ParceBLEdata.
			mBLEHandler.readData(Address, BB3_BOOT);
		} else if (charUuid != null && charUuid.equals(getWriteChar())) {
			// Commands from sendCommand also count in iWritesOut, so a queued block waits behind
			// them too.
			if (iWritesOut > 0) iWritesOut--;
			if (iWritesOut == 0 && !lstBlocks.isEmpty()) {
				// Blocks are spaced inter_character_delay ms apart; without a delay the next one
				// follows at once.
				if (inter_character_delay > 0) mHandler.postDelayed(rNextBlock, inter_character_delay);
				else sendNextBlock();
			}
		}
	}

	/** Hex text in blocks of max_block_ble digits, each turned into bytes by the activity (which reports an odd block). */
	byte[] hexData(String s) {
		// Example: "01 02 0A" becomes "01020A" and, with max_block_ble 20, one chunk of 3 bytes;
		// an odd max_block_ble cuts an even digit string into odd chunks.
		s = s.replace(" ", "");
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i += max_block_ble) {
			// Requires mContext to be a MainActivity_BLE; any other Context throws
			// ClassCastException here.
			byte[] b = ((MainActivity_BLE) mContext).hexStringToByteArray(s.substring(i, Math.min(s.length(), i + max_block_ble)));
			// One bad chunk cancels the whole send.
			if (b == null) return null;
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	// ========================= receiving =========================
	public void ParceBLEdata(String charUuid, int status, byte[] data) {
		// Null data or a null UUID is ignored.
		if (data == null || charUuid == null) return;
		gLogger.putt("BLEDevice.ParceBLEdata[%s] %s status=%d L=%d\n", Address, BLEGattAttributes.lookup(charUuid, charUuid), status, data.length);
		// Characteristics with their own meaning are handled first and return, so their bytes
		// never reach the line buffer or the AES step.
		if (MODE_UUID.equals(charUuid)) {
			if (data.length > 0) onTruMode(data[0]);
			return;
		}
		if (ConstBleLib.Battery_Level_UUID.equals(charUuid)) {
			// & 0xFF shows the byte as 0 to 255 instead of a negative number.
			if (data.length > 0) mInterface.AddStrToLog(Address, TYPE_LOG.INFO_BOLD, String.format("Battery level: %d%%", data[0] & 0xFF), true);
			return;
		}
		if (OTA_CONTROL.equals(charUuid)) {
			if (fwHelper != null) fwHelper.ota_responce_control_point(data);
			return;
		}
		if (BB3_BOOT.equals(charUuid)) {
			if (data.length > 0) onBB3State(data[0] & 0xFF);
			return;
		}
		if (DistoDev.DISTO_CHARACTERISTIC_DISTANCE.equals(charUuid) && data.length >= 4) {
			// The first four bytes are read as a little-endian float and printed with three
			// decimals as metres; shorter packets fall through to the text path.
			mInterface.AddStrToLog(Address, TYPE_LOG.RECEIVE, String.format("Distance: %.3f m", ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat()), true);
			return;
		}
		for (String[] d : DIS_CHARS) {
			// Device Information values are shown as trimmed text with the label from DIS_CHARS.
			if (d[0].equals(charUuid)) {
				mInterface.AddStrToLog(Address, TYPE_LOG.INFO_BOLD, d[1] + ": " + new String(data, StandardCharsets.ISO_8859_1).trim(), true);
				return;
			}
		}
		if (Probe.UUID_probe_type.equals(charUuid) && data.length > 0) {
			// Probe setup chain: the type read creates the Probe and asks for the modes, and the
			// modes reply then enables readings.
			mProbe = new Probe(data[0] & 0xFF);
			mInterface.AddStrToLog(Address, TYPE_LOG.INFO_BOLD, "Probe: " + mProbe, true);
			mBLEHandler.readData(Address, Probe.UUID_modes);
			return;
		}
		if (Probe.UUID_modes.equals(charUuid) && mProbe != null && data.length > 0) {
			mProbe.setModeData(data);
			mBLEHandler.writeData(Address, Probe.UUID_reading_enable, ByteBuffer.wrap(new byte[]{1}));    // readings come in these units
			return;
		}
		if (Probe.UUID_reading.equals(charUuid) && mProbe != null) {
			try {
				// If newReading throws on data it cannot parse, the raw bytes are shown in hex
				// instead.
				mInterface.AddStrToLog(Address, TYPE_LOG.RECEIVE, mProbe.newReading(data), true);
			} catch (RuntimeException ex) {
				mInterface.AddStrToLog(Address, TYPE_LOG.RECEIVE, toHex(data), true);
			}
			return;
		}
		// While a session runs, every packet on the row-0 read characteristic is a command reply
		// for CmdModeHandler and is not logged here.
		if (cmdHandler != null && SERVICE_TYPES[0][3].equals(charUuid)) {
			cmdHandler.processCmdModeResponse(new String(data, StandardCharsets.ISO_8859_1));
			return;
		}
		boolean bTail = bSessionTail;    // the prompt's end may come after the session's last reply
		bSessionTail = false;
		// Only the first packet after a session is checked: ">? ?" matches "", ">", " " and "> ",
		// and such a packet is dropped.
		if (bTail && SERVICE_TYPES[0][3].equals(charUuid) && new String(data, StandardCharsets.ISO_8859_1).matches(">? ?")) return;
		// Only non-empty multiples of 16 bytes are tried; if decryption returns null the raw bytes
		// are kept.
		if (encrypt_aes && data.length > 0 && data.length % 16 == 0) {
			byte[] dec = AesEncrypt.getInstance().decrypt(data);
			if (dec != null) data = dec;
		}
		String sText = new String(data, StandardCharsets.ISO_8859_1);
		// Recomputed for each packet, so a partial line flushed later carries the prefix of the
		// latest packet.
		sRxPrefix = post_chas_data ? "[" + BLEGattAttributes.lookup(charUuid, charUuid) + "] " : "";
		// In hex or raw display each packet is logged at once; lines are still cut below, but only
		// for onReplyLine.
		if (hex_format_show_data) mInterface.AddStrToLog(Address, TYPE_LOG.RECEIVE, sRxPrefix + toHex(data), true);
		else if (raw_data_format) mInterface.AddStrToLog(Address, TYPE_LOG.RECEIVE, sRxPrefix + showText(sText), true);
		sRxLine += sText;
		int i;
		// Example: an empty buffer plus the packet "OK\r\nR0" handles the line "OK\r\n" and keeps
		// "R0" for the next packet or the flush.
		while ((i = sRxLine.indexOf('\n')) >= 0) {
			String line = sRxLine.substring(0, i + 1);
			sRxLine = sRxLine.substring(i + 1);
			if (!onReplyLine(line.trim()) && !hex_format_show_data && !raw_data_format)
				mInterface.AddStrToLog(Address, TYPE_LOG.RECEIVE, sRxPrefix + showText(line), true);
		}
		// Each packet restarts the 300 ms wait, so a partial line is shown only after a pause.
		mHandler.removeCallbacks(rFlushRx);
		if (sRxLine.length() > 0) mHandler.postDelayed(rFlushRx, 300);
		// During a macro, data from the device moves the next step to 300 ms after the last packet
		// instead of the 1500 ms default.
		if (lstMacro != null) {
			mHandler.removeCallbacks(rMacroStep);
			mHandler.postDelayed(rMacroStep, 300);
		}
	}

	/** Text without a line end is shown after a pause. */
	void flushRx() {
		// Also called directly by SetStreemText, so the pending timer is cancelled here.
		mHandler.removeCallbacks(rFlushRx);
		if (sRxLine.length() == 0) return;
		String s = sRxLine;
		sRxLine = "";
		// The partial text gets the same reply handling as a complete line.
		if (!onReplyLine(s.trim()) && !hex_format_show_data && !raw_data_format)
			mInterface.AddStrToLog(Address, TYPE_LOG.RECEIVE, sRxPrefix + showText(s), true);
	}

	/** A received line: the RN42 switch state, else a reply for ResponseText (echo, header and prompt lines left out). */
	boolean onReplyLine(String line) {
		if (line.isEmpty()) return false;
		// Example: "0A" parses to 10 and is sent as arg1 1, "0" as 0; the flag is cleared so only
		// one line is taken.
		if (bWaitSwitch && line.matches("[0-9A-Fa-f]{1,4}")) {
			bWaitSwitch = false;
			int v = Integer.parseInt(line, 16);
			if (ApplicationYACK.handleSwitch != null)
				ApplicationYACK.handleSwitch.obtainMessage(Constants.MESSAGE_RN24_SWITCH, v != 0 ? 1 : 0, 0).sendToTarget();
			// true keeps the caller from logging the switch line.
			return true;
		}
		// Example: "R000005", or a line equal to the last text sent, is not passed on; the method
		// still returns false, so the caller logs it.
		if (!line.equals(sLastSent) && !line.matches("R\\d{6}") && !line.startsWith(">"))
			mInterface.ResponseText(Address, line);
		return false;
	}

	String showText(String s) {
		if (!non_printing_chars) return s;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// Example: "\r" becomes "<0D>", and chars 0x7F to 0x9F are escaped too; since the text
			// came from ISO-8859-1, each char equals its byte.
			if (c < 0x20 || (c >= 0x7F && c < 0xA0)) sb.append(String.format("<%02X>", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		// & 0xFF keeps negative bytes to two digits: (byte) 0xFF prints "FF".
		for (byte b : data) sb.append(String.format("%02X ", b & 0xFF));
		return sb.toString().trim();
	}

	// ========================= TruConnect modes and command sessions =========================
	/** Stream / Command toggle: 0 stream (MODE 1), 1 remote command mode (MODE 3). */
	public void writeMode(int mode) {
		gLogger.putt("BLEDevice.writeMode[%s] %d\n", Address, mode);
		// Only row 0 has a MODE characteristic.
		if (iServiceType != 0) {
			mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, "Stream/Command mode needs a TruConnect device", true);
			return;
		}
		// Any mode other than 1 is shown and written as stream mode.
		mInterface.AddStrToLog(Address, TYPE_LOG.INFO, "Set mode: " + Constants.sMode[mode == 1 ? 1 : 0], true);
		writeTruMode(mode);
	}

	void writeTruMode(int mode) {
		// cur_mod_ams records the request at once; cur_mod_ams_device changes only when the device
		// reports through onTruMode.
		cur_mod_ams = mode;
		byte b = (byte) (mode == 1 ? TruConnDev.REMOTE_COMMAND_MODE : TruConnDev.STREAM_MODE);
		int ret = mBLEHandler.writeData(Address, MODE_UUID, ByteBuffer.wrap(new byte[]{b}));
		if (ret != 0) mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, "Mode write failed: " + BleLibError.getErrorString(ret), true);
	}

	/** The device reported its mode; a session waiting for remote command mode starts now. */
	void onTruMode(int v) {
		// Values other than the remote and local command codes count as stream (0).
		cur_mod_ams_device = (v == TruConnDev.REMOTE_COMMAND_MODE) ? 1 : (v == TruConnDev.LOCAL_COMMAND_MODE) ? 2 : 0;
		gLogger.putt("BLEDevice.onTruMode[%s] %d -> %d\n", Address, v, cur_mod_ams_device);
		// After the device leaves remote command mode, the next session sends header and echo
		// again.
		if (cur_mod_ams_device != 1) bCmdPrepared = false;
		mInterface.setSelectedMode(Address, cur_mod_ams_device);
		// saPendingCmds is cleared before starting, so a repeated mode report cannot start the
		// session twice; startSession replaces the waiting timeout.
		if (cur_mod_ams_device == 1 && saPendingCmds != null) {
			String[] cmds = saPendingCmds;
			saPendingCmds = null;
			startSession(iPendingJob, cmds);
		}
	}

	/**
	 * Runs commands in remote command mode (switching to it first). While a session runs, a poll
	 * (ADC, tilt) is dropped; any other request is kept as the next one (the last request wins).
	 */
	boolean runTruSession(int job, String... cmds) {
		if (iServiceType != 0) {
			gLogger.putt("BLEDevice.runTruSession[%s] job %d: no TruConnect service\n", Address, job);
			// Polls from an open mode screen fail quietly; the error shows only without a mode
			// screen or for the screen's init job.
			if (iMode == 0 || job == JOB_INIT)
				mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, "This command needs a TruConnect device", true);
			return false;
		}
		// Busy means a running session or a wait for the mode switch. Example: two colour changes
		// during one session leave only the second in saNextCmds.
		if (cmdHandler != null || saPendingCmds != null) {
			if (job != JOB_ADC && job != JOB_TILT) {
				saNextCmds = cmds;
				iNextJob = job;
			}
			return false;
		}
		// How to undo the switch: without a mode screen finishSession returns to stream, with one
		// StopMode does.
		if (cur_mod_ams_device != 1) {
			if (iMode == 0) bRestoreStream = true;
			else bModeSwitched = true;
		}
		requestSession(job, cmds);
		// true only means the request started now; queued or dropped requests return false.
		return true;
	}

	/** Starts the session, or asks for remote command mode first (the session starts on the mode report). */
	void requestSession(int job, String[] cmds) {
		if (cur_mod_ams_device == 1) {
			startSession(job, cmds);
			return;
		}
		// The commands wait for onTruMode; if no report of remote command mode arrives within 3000
		// ms, rSessionTimeout ends the wait through finishSession.
		saPendingCmds = cmds;
		iPendingJob = job;
		writeTruMode(1);
		mHandler.removeCallbacks(rSessionTimeout);
		mHandler.postDelayed(rSessionTimeout, 3000);
	}

	void startSession(int job, String[] cmds) {
		// Header and echo are prepended once per stay in remote command mode, and again for every
		// JOB_INIT.
		ArrayList<CmdModeCommand> lst = new ArrayList<>();
		if (!bCmdPrepared || job == JOB_INIT) {    // CmdModeHandler reads replies with header and echo on
			lst.add(new CmdModeCommand(CmdModeCommand.CMD_ENABLE_HEADER, CmdModeCommand.prepareEnableHeaderCmd()));
			lst.add(new CmdModeCommand(CmdModeCommand.CMD_ENABLE_ECHO, CmdModeCommand.prepareEnableEchoCmd()));
		}
		// The save command gets CMD_SAVE so its reply is not taken for the job's result; every
		// other command carries the job code that parsedData switches on.
		for (String c : cmds) lst.add(new CmdModeCommand(c.equals(CmdModeCommand.prepareSaveCmd()) ? CmdModeCommand.CMD_SAVE : job, c));
		iSessionJob = job;
		// A new handler per session, so no reply state carries over.
		cmdHandler = new CmdModeHandler(Address, this);
		mHandler.removeCallbacks(rSessionTimeout);
		// The 3000 ms limit counts from the session start; finishSession removes it.
		mHandler.postDelayed(rSessionTimeout, 3000);
		// Fields and timer are in place before the list is handed over.
		cmdHandler.setSession(lst);
	}

	@Override
	public void sendCommand(CmdModeCommand command) {
		gLogger.putt("BLEDevice.sendCommand[%s] %d: %s\n", Address, command.getCmdCode(), command.getCmdText());
		// Each command goes to the row-0 write characteristic, ended with CR LF.
		int ret = mBLEHandler.writeData(Address, SERVICE_TYPES[0][2], command.getCmdText() + "\r\n");
		// Counted like a data block, so onDataWrite for this characteristic decrements it.
		if (ret == 0) iWritesOut++;
		else gLogger.putt("BLEDevice.sendCommand: write error %d\n", ret);
	}

	@Override
	public boolean parsedData(int iCodeCmd, String sData) {
		String s = sData.trim();
		gLogger.putt("BLEDevice.parsedData[%s] %d: %s\n", Address, iCodeCmd, s);
		switch (iCodeCmd) {
			case CmdModeCommand.CMD_ENABLE_ECHO:
				// The echo reply marks the link as prepared, so later sessions skip header and
				// echo.
				bCmdPrepared = true;
				break;
			case JOB_ADC:
				// Returns false when the reply is not a number.
				return sendToScreen(ApplicationYACK.handleThermistor, Constants.MESSAGE_TEMPERATURE, s);
			case JOB_TILT:
				return sendToScreen(ApplicationYACK.handleTilt, Constants.MESSAGE_TILT, s);
			case JOB_VER:
				String sVer = field(s, "Version");
				// Example: "Module: A, Board: B, Built: C" has no Version field, so the third
				// entry falls back to the text before the first comma, "Module: A".
				String[] info = {field(s, "Module"), field(s, "Board"), sVer.isEmpty() ? s.split(",")[0].trim() : sVer, field(s, "Built")};
				mInterface.AddStrToLog(Address, TYPE_LOG.INFO, "Version: " + s, true);
				if (ApplicationYACK.handlerFirmware != null)
					ApplicationYACK.handlerFirmware.obtainMessage(Constants.MESSAGE_FIRMWARE_INFO, info).sendToTarget();
				break;
			case JOB_BATT:
				mInterface.AddStrToLog(Address, TYPE_LOG.INFO_BOLD, "Battery: " + s, true);
				break;
			case JOB_GET_BAUD:
				showBaudDialog(s);
				break;
		}
		// Header, save and the setting jobs need no parsing and are accepted.
		return true;
	}

	@Override
	public void finishSession(int iStatus, int iErrorCode) {
		mHandler.removeCallbacks(rSessionTimeout);
		// No handler means the wait for remote command mode ended, not a session.
		boolean bWasWaiting = (cmdHandler == null);
		// Only a real session can leave a prompt tail for ParceBLEdata to drop.
		bSessionTail = !bWasWaiting;
		cmdHandler = null;
		saPendingCmds = null;
		int job = bWasWaiting ? iPendingJob : iSessionJob;
		String sRes = (iStatus == 0) ? "Success" : (bWasWaiting ? "No remote command mode" : CmdModeHandler.getResponseCodeText(iErrorCode));
		gLogger.putt("BLEDevice.finishSession[%s] job %d: %d %d %s\n", Address, job, iStatus, iErrorCode, sRes);
		if (job == JOB_SESSION_KEY) {
			// An unknown session command means the device lacks the option, so the user is offered
			// to turn it off.
			if (iStatus != 0 && iErrorCode == CmdModeHandler.CODE_UNKNOWN_CMD) mInterface.showAlertToDisableSessionKey();
			else if (iStatus != 0) mInterface.showAlert("Session Key", sRes);
			else mInterface.AddStrToLog(Address, TYPE_LOG.INFO_BOLD, "Session key accepted", true);
		} else if (job == JOB_SET_BAUD || job == JOB_SETUP_S4) {
			// These jobs always end in an alert, success included.
			mInterface.showAlert(job == JOB_SET_BAUD ? "M6A baud rate" : "Setup S4", String.format("%s: %s", Name, sRes));
		} else if (iStatus != 0) {
			// Failed polls are logged with bShow false.
			mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, String.format("Command session %d: %s", job, sRes), job != JOB_ADC && job != JOB_TILT);
		}
		// A queued request runs next and keeps bRestoreStream set, so stream mode returns only
		// after the last queued session.
		if (saNextCmds != null) {
			String[] cmds = saNextCmds;
			saNextCmds = null;
			requestSession(iNextJob, cmds);
		} else if (bRestoreStream && iMode == 0) {
			bRestoreStream = false;
			writeTruMode(0);
		}
	}

	boolean sendToScreen(Handler h, int what, String s) {
		int v;
		try {
			// Example: "0x1F" gives 31 and "123" gives 123; "12.5" makes the method return false.
			v = s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return false;
		}
		// A closed screen (null handler) still counts as a parsed reply.
		if (h != null) h.obtainMessage(what, v, 0).sendToTarget();
		return true;
	}

	static String field(String s, String key) {
		// Example: field("Module: A, Board: B", "Board") gives "B"; key enters the pattern
		// unescaped, and the callers pass plain words.
		Matcher m = Pattern.compile(key + ":\\s*([^,]*)").matcher(s);
		return m.find() ? m.group(1).trim() : "";
	}

	static String[] pwmCmds(String sSetPwm, String sNone, int gpio, int level) {
		// Example: gpio 14 and level 100 give sSetPwm then "pwm 14 100 155"; level 0 or below
		// gives only sNone.
		return level > 0 ? new String[]{sSetPwm, String.format("pwm %d %d %d", gpio, level, 255 - level)} : new String[]{sNone};
	}

	/** 4 thermistor, 5 colour, 6 sound, 7 firmware, 11 tilt: remote command mode; 12 tilt PM; 13 RN42; 14 S4 setup. */
	public void StartMode(int mode) {
		gLogger.putt("BLEDevice.StartMode[%s] %d\n", Address, mode);
		switch (mode) {
			case 7:
				if (fwHelper == null) fwHelper = new FirmwareUpgradeHelper(mContext);
				// then remote command mode as the other screens
			case 4:
			case 5:
			case 6:
			case 11:
				iMode = mode;
				// Mode 11 adds the tilt setup command to its init session; the others send only
				// header and echo.
				if (mode == 11) runTruSession(JOB_INIT, Constants.CMD_TRU_CONN.CMD_TILT_INIT);
				else runTruSession(JOB_INIT);
				break;
			case 12:    // tilt PM watches advertisers itself; the device only stays in its mode
				iMode = mode;
				break;
			case 13:    // RN42 behind the adapter: its command mode, then "&" polls
				iMode = mode;
				// Leaves remote command mode first so "$$$" reaches the device as data.
				if (iServiceType == 0 && cur_mod_ams_device != 0) writeTruMode(0);
				mInterface.AddStrToLog(Address, TYPE_LOG.SEND, "$$$", true);
				// writeQuiet does not log, hence the explicit log line above.
				writeQuiet("$$$");
				break;
			case 14:
				// Sets the UART baud rate to 9600 and saves; finishSession reports the result in
				// an alert.
				runTruSession(JOB_SETUP_S4, "set ua b 9600", CmdModeCommand.prepareSaveCmd());
				break;
			default:
				gLogger.putt("BLEDevice.StartMode: unknown mode %d\n", mode);
		}
	}

	public void StopMode(int mode) {
		gLogger.putt("BLEDevice.StopMode[%s] %d\n", Address, mode);
		// The speaker stops through a session even when this screen is not the current mode.
		if (mode == 6) runTruSession(JOB_SET, Constants.CMD_TRU_CONN.CMD_SpeakerStop, Constants.CMD_TRU_CONN.CMD_GET_getSpeakerNone);
		else if (mode == 7 && fwHelper != null) {
			fwHelper.abortUpgrade();
			fwHelper = null;
		} else if (mode == 13) {
			// A switch reply still pending is no longer expected.
			bWaitSwitch = false;
			mInterface.AddStrToLog(Address, TYPE_LOG.SEND, Constants.CMD_TRU_CONN.CMD_READ_RN24_CLOSE_COMMAND_MODE, true);
			writeQuiet(Constants.CMD_TRU_CONN.CMD_READ_RN24_CLOSE_COMMAND_MODE);
		}
		// Only the open mode resets iMode.
		if (iMode == mode) {
			iMode = 0;
			// The device was switched for this screen: return to stream now when idle, else leave
			// bRestoreStream set so finishSession does it now that iMode is 0.
			if (bModeSwitched) {
				bModeSwitched = false;
				bRestoreStream = true;
				if (cmdHandler == null && saPendingCmds == null && saNextCmds == null) {
					bRestoreStream = false;
					writeTruMode(0);
				}
			}
		}
	}

	/** The requests of the mode screens (broadcasts handed on by MainActivity_BLE). */
	public void ProcModeData(Intent intent) {
		String action = intent.getAction();
		if (action == null) return;
		// A missing "cmd" reads as 0, which the poll and switch actions ignore.
		int cmd = intent.getIntExtra("cmd", 0);
		gLogger.putt("BLEDevice.ProcModeData[%s] %s cmd=%d\n", Address, action, cmd);
		switch (action) {
			case Constants.BLE_BCAST_THERMISTOR:
				if (cmd == 1) runTruSession(JOB_ADC, Constants.CMD_TRU_CONN.CMD_ADC);
				break;
			case Constants.BLE_BCAST_TILT:
				if (cmd == 1) runTruSession(JOB_TILT, Constants.CMD_TRU_CONN.CMD_TILT);
				break;
			case Constants.BLE_BCAST_COLOR:
				ArrayList<String> lst = new ArrayList<>();
				// Each colour becomes its set-PWM and pwm commands, or its off command at level 0,
				// all in one session.
				lst.addAll(Arrays.asList(pwmCmds(Constants.CMD_TRU_CONN.CMD_GET_RedSetPwm, Constants.CMD_TRU_CONN.CMD_GET_RedNone, 14, intent.getIntExtra("red", 0))));
				lst.addAll(Arrays.asList(pwmCmds(Constants.CMD_TRU_CONN.CMD_GET_GreenSetPwm, Constants.CMD_TRU_CONN.CMD_GET_GreenNone, 10, intent.getIntExtra("green", 0))));
				lst.addAll(Arrays.asList(pwmCmds(Constants.CMD_TRU_CONN.CMD_GET_BlueSetPwm, Constants.CMD_TRU_CONN.CMD_GET_BlueNone, 11, intent.getIntExtra("blue", 0))));
				runTruSession(JOB_SET, lst.toArray(new String[0]));
				break;
			case Constants.BLE_BCAST_SOUND:
				int f = intent.getIntExtra("frequency", 0);
				// f <= 0 also stops, which keeps the divisions below from dividing by zero.
				if (intent.hasExtra("stop") || f <= 0)
					runTruSession(JOB_SET, Constants.CMD_TRU_CONN.CMD_SpeakerStop, Constants.CMD_TRU_CONN.CMD_GET_getSpeakerNone);
				else {  // half periods in microsecond counts
					// Example: f 1000 gives "pwm 13 500 500"; f 3 gives 166666 high and 166667
					// low, the rounding going to the low part.
					int iHigh = 500000 / f;
					runTruSession(JOB_SET, Constants.CMD_TRU_CONN.CMD_GET_SpeakerSetPwm, String.format("pwm 13 %d %d", iHigh, 1000000 / f - iHigh));
				}
				break;
			case Constants.BLE_BCAST_RN24_SWITCH:
				if (cmd == 1) {
					// Set before the write so the reply line is recognised in onReplyLine.
					bWaitSwitch = true;
					writeQuiet(Constants.CMD_TRU_CONN.CMD_READ_RN24_SWITCH);
				}
				break;
			case Constants.BLE_BCAST_FIRMWARE:
				procFirmware(intent, cmd);
				break;
		}
	}

	/** cmd 1 version info, 2 flash "image", 10 helper's write, 5 percentage, 6 result. */
	void procFirmware(Intent intent, int cmd) {
		Handler h = ApplicationYACK.handlerFirmware;
		switch (cmd) {
			case 1:
				runTruSession(JOB_VER, Constants.CMD_TRU_CONN.CMD_VER);
				break;
			case 2:
				byte[] image = intent.getByteArrayExtra("image");
				// A request without an image is ignored.
				if (image == null) break;
				if (!hasChar(OTA_CONTROL) || !hasChar(OTA_DATA)) {
					mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, "The device has no OTA upgrade service", true);
					// Reported as a failed result: arg1 6 with arg2 1, the same message case 6
					// sends for a failure.
					if (h != null) h.obtainMessage(Constants.MESSAGE_FIRMWARE_FLASH, 6, 1).sendToTarget();
					break;
				}
				if (fwHelper == null) fwHelper = new FirmwareUpgradeHelper(mContext);
				mInterface.AddStrToLog(Address, TYPE_LOG.INFO_BOLD, String.format("Firmware upgrade: %d bytes", image.length), true);
				fwHelper.Start_OTA_upgrade(image);
				break;
			case 10:
				byte[] d = intent.getByteArrayExtra("control_data");
				int t = intent.getIntExtra("type_characteristic", -1);
				// type_characteristic 0 selects the control point and 1 the data characteristic;
				// anything else is dropped.
				String ch = (t == 0) ? OTA_CONTROL : (t == 1) ? OTA_DATA : null;
				if (d == null || ch == null) break;
				int ret = mBLEHandler.writeData(Address, ch, ByteBuffer.wrap(d));
				// A refused write ends the upgrade on the screen as failed.
				if (ret != 0 && h != null) h.obtainMessage(Constants.MESSAGE_FIRMWARE_FLASH, 6, 1).sendToTarget();
				break;
			case 5:
				// arg1 5 carries the progress percentage in arg2.
				if (h != null) h.obtainMessage(Constants.MESSAGE_FIRMWARE_FLASH, 5, intent.getIntExtra("upload_percentage", 0)).sendToTarget();
				break;
			case 6:
				// A missing result counts as failure, since the default is 1.
				int r = intent.getIntExtra("result_upgrade", 1);
				mInterface.AddStrToLog(Address, r == 0 ? TYPE_LOG.INFO_BOLD : TYPE_LOG.ERROR, "Firmware upgrade: " + (r == 0 ? "OK" : "failed"), true);
				if (h != null) h.obtainMessage(Constants.MESSAGE_FIRMWARE_FLASH, 6, r).sendToTarget();
				break;
		}
	}

	/** The firmware screen for this device (menu "Firmware OTA"). */
	public void StartOTAupdate() {
		gLogger.putt("BLEDevice.StartOTAupdate[%s]\n", Address);
		if (!hasChar(OTA_CONTROL) || !hasChar(OTA_DATA)) {
			mInterface.showAlert("Firmware OTA", String.format("%s has no OTA upgrade service", Name));
			return;
		}
		// StartMode(7) creates the helper and runs the init session before the screen opens.
		StartMode(7);
		// Only an Activity context can open the screen for a result.
		if (mContext instanceof Activity)
			((Activity) mContext).startActivityForResult(new Intent(mContext, FirmwareUpgradeActivity.class).putExtra("connect", true), MainActivity_BLE.REQUEST_FIRMWARE_UPGRADE);
	}

	// ========================= device commands =========================
	/** The Battery service's level, or the TruConnect "get batt" command. */
	public void readBattery() {
		boolean bSvc = isCharacteristicPresent(ConstBleLib.Battery_Service_UUID, ConstBleLib.Battery_Level_UUID, mCharList);
		// The Battery service is read when the user chose it or the device is not row 0; a row-0
		// device otherwise asks through a command session.
		if (bSvc && (checkBox_batt_service || iServiceType != 0)) mBLEHandler.readData(Address, ConstBleLib.Battery_Level_UUID);
		else if (iServiceType == 0) runTruSession(JOB_BATT, Constants.CMD_TRU_CONN.CMD_GET_BATT);
		else mInterface.AddStrToLog(Address, TYPE_LOG.INFO, Name + " has no battery service", true);
	}

	/** Leica DISTO: measure ("g" on the command characteristic); the distance comes back notified. */
	public void readDISTO() {
		if (!hasChar(DistoDev.DISTO_CHARACTERISTIC_COMMAND)) {
			mInterface.AddStrToLog(Address, TYPE_LOG.INFO, Name + " is not a Leica DISTO", true);
			return;
		}
		mInterface.AddStrToLog(Address, TYPE_LOG.SEND, "g", true);
		// Sent as a String write; the distance arrives on DISTO_CHARACTERISTIC_DISTANCE and is
		// decoded in ParceBLEdata.
		mBLEHandler.writeData(Address, DistoDev.DISTO_CHARACTERISTIC_COMMAND, "g");
	}

	/** The Device Information characteristics the device has (manufacturer, model, serial, versions). */
	public void ReadSettingsRS3() {
		int n = 0;
		for (String[] d : DIS_CHARS) {
			if (isCharacteristicPresent(ConstBleLib.Device_Information_Service, d[0], mCharList)) {
				// Each value comes back through ParceBLEdata and is labelled from DIS_CHARS.
				mBLEHandler.readData(Address, d[0]);
				n++;
			}
		}
		if (n == 0) mInterface.AddStrToLog(Address, TYPE_LOG.INFO, Name + " has no Device Information service", true);
	}

	public void getTruBleName() {
		// A handler without LIBHandlerAPItruconnect gives code 11, logged through getErrorString
		// like any failed call.
		int ret = (mBLEHandler instanceof LIBHandlerAPItruconnect) ? ((LIBHandlerAPItruconnect) mBLEHandler).getTruBleName(Address) : 11;
		if (ret != 0) mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, "TruBLE name: " + BleLibError.getErrorString(ret), true);
	}

	/** DB9: the session key in remote command mode; an unknown command offers to turn the option off. */
	public void session_key_password(String password) {
		// Logs a fixed label, not the command with its password.
		mInterface.AddStrToLog(Address, TYPE_LOG.SEND, "Session key", true);
		// Devices other than row 0 cannot take the command, so the offer to disable the option
		// appears at once.
		if (iServiceType != 0) mInterface.showAlertToDisableSessionKey();
		else runTruSession(JOB_SESSION_KEY, "sess " + password);
	}

	/** M6A: reads the UART baud rate ("get ua b"), then the dialog sets a new one ("set ua b N", "save"). */
	public void startM6aBaudrate() {
		// The reply reaches parsedData as JOB_GET_BAUD, which opens showBaudDialog.
		runTruSession(JOB_GET_BAUD, "get ua b");
	}

	void showBaudDialog(String sCur) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_m6a_baudrate, null);
		((TextView) v.findViewById(R.id.tvCurBaudCaption)).setText("Current baud rate: " + sCur);
		((TextView) v.findViewById(R.id.tvNewBaudCaption)).setText("New baud rate:");
		Spinner sp = v.findViewById(R.id.spinner_baudrate);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, BAUD_RATES);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		// Example: the reply "9600" selects index 3; a reply not in BAUD_RATES gives indexOf -1,
		// raised to 0.
		sp.setSelection(Math.max(0, Arrays.asList(BAUD_RATES).indexOf(sCur)));
		new AlertDialog.Builder(mContext).setTitle("M6A baud rate: " + Name).setView(v)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// The spinner value is read when OK is pressed.
					String sCmd = "set ua b " + sp.getSelectedItem();
					mInterface.AddStrToLog(Address, TYPE_LOG.SEND, sCmd, true);
					// Set and save run as one session, whose result comes as an alert from
					// finishSession.
					runTruSession(JOB_SET_BAUD, sCmd, CmdModeCommand.prepareSaveCmd());
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/** BB3 boot loader: 0 serial emulation, 1 keyboard emulation, 2 read state. */
	public void sendBootloaderCommand(int type) {
		// Types outside 0 to 2 are ignored; the pairing bytes go through setPairingModeBB3.
		if (type >= 0 && type <= 2) writeBB3(BB3_CMD[type]);
	}

	public void setPairingModeBB3(boolean bEnable) {
		writeBB3(BB3_CMD[bEnable ? 3 : 4]);
	}

	/** Reads the state; the dialog shows the current pairing mode and sets the chosen one. */
	public void startPairingBB3() {
		// Set before the write: onDataWrite reads the state back, and onBB3State then opens the
		// dialog.
		bPairingDialog = true;
		writeBB3(BB3_CMD[2]);
	}

	void writeBB3(byte b) {
		if (!isCharacteristicPresent(BB3BootloaderDev.SERVICE_BB3_BOOTLOADER_UUID, BB3_BOOT, mCharList)) {
			// Cleared so a later state read does not open a dialog nobody asked for.
			bPairingDialog = false;
			mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, Name + " has no BB3 boot-loader characteristic", true);
			return;
		}
		int ret = mBLEHandler.writeData(Address, BB3_BOOT, ByteBuffer.wrap(new byte[]{b}));
		if (ret != 0) mInterface.AddStrToLog(Address, TYPE_LOG.ERROR, "BB3 write failed: " + BleLibError.getErrorString(ret), true);
	}

	/** State byte: bits 0-1 mode (1 serial, 2 keyboard), bit 7 pairing enabled. */
	void onBB3State(int s) {
		// Example: 0x81 gives serial emulation with pairing enabled; 0x02 gives keyboard emulation
		// with pairing disabled.
		boolean bPairing = (s & 0x80) != 0;
		String sMode = (s & 3) == 1 ? "serial" : (s & 3) == 2 ? "keyboard" : "unknown";
		mInterface.AddStrToLog(Address, TYPE_LOG.INFO_BOLD, String.format("BB3 boot mode: %s emulation, pairing %s", sMode, bPairing ? "enabled" : "disabled"), true);
		if (!bPairingDialog) return;
		// Cleared so each request opens one dialog.
		bPairingDialog = false;
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_pairing_bb3_mode, null);
		((TextView) v.findViewById(R.id.tvCurPairingCaption)).setText("Current pairing mode: " + (bPairing ? "enabled" : "disabled"));
		RadioGroup rg = v.findViewById(R.id.rgPairing);
		rg.check(bPairing ? R.id.rbEnableBB3Pairing : R.id.rbDisableBB3Pairing);
		new AlertDialog.Builder(mContext).setTitle("BB3 pairing mode: " + Name).setView(v)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// OK writes the checked choice as a pairing command, whose completion triggers
					// another state read.
					boolean bOn = rg.getCheckedRadioButtonId() == R.id.rbEnableBB3Pairing;
					mInterface.AddStrToLog(Address, TYPE_LOG.SEND, bOn ? "Enable pairing mode" : "Disable pairing mode", true);
					setPairingModeBB3(bOn);
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/** RN42 macro: "$$$" (command mode), then each line after the first with CR, the next after the reply. */
	public void startCommandMacroMode(String sMacro) {
		String[] lines = sMacro.split("\n");
		lstMacro = new ArrayList<>();
		// Example: "name\nA\n\n B " gives the steps "A" and "B"; blank lines are dropped and the
		// rest trimmed.
		for (int i = 1; i < lines.length; i++)
			if (lines[i].trim().length() > 0) lstMacro.add(lines[i].trim());
		// Leaves remote command mode so the text reaches the device as data.
		if (iServiceType == 0 && cur_mod_ams_device != 0) writeTruMode(0);
		mInterface.AddStrToLog(Address, TYPE_LOG.SEND, "$$$", true);
		writeQuiet("$$$");
		mHandler.removeCallbacks(rMacroStep);
		// The first step comes after 1500 ms unless data from the device brings it forward.
		mHandler.postDelayed(rMacroStep, 1500);
	}

	void macroStep() {
		if (lstMacro == null) return;
		// An empty list ends the macro and clears lstMacro, which also stops ParceBLEdata from
		// scheduling steps.
		if (lstMacro.isEmpty()) {
			lstMacro = null;
			mInterface.AddStrToLog(Address, TYPE_LOG.INFO, "Command macro finished", true);
			return;
		}
		// Sent with CR through SendDataToBLE, so it is logged, split and encrypted like user text.
		SendDataToBLE(lstMacro.remove(0), "\r", false, false);
		// Fallback timing for when the device sends nothing back.
		mHandler.postDelayed(rMacroStep, 1500);
	}
}
