/*
 * Numeric library error codes, with a table that turns each code into its name for messages.
 */
package com.garrobex.blelib;

public class BleLibError {

	public static final int SUCCESSFUL = 0;
	public static final int WRONG_PARAMETER = 1;
	public static final int NO_BLUETOOTH_MANAGER = 2;
	public static final int NO_BLUETOOTH_ADAPTER = 3;
	public static final int DEVICE_NOT_CONNECTED = 4;
	public static final int CAN_NOT_BIND_BLE_SERVICE = 5;
	public static final int DEVICE_ALREADY_CONNECTED = 6;
	public static final int CONNECT_FAILED = 7;
	public static final int GATT_ERROR = 8;

	public static final int MSG_CONNECTION_ERROR = 9;

	public static final int SCAN_FAILED = 10;
	public static final int NO_TRUCONNECT_DEVICE = 11;
	public static final int SERVICE_DISCOVERY_FAILED = 12;
	public static final int NO_CHARACTERISTIC = 13;
	public static final int SET_TX_NOTIFY_FAILED = 14;
	public static final int DATA_READ_FAILED = 15;
	public static final int DATA_WRITE_FAILED = 16;

	public static final int RESERV_1 = 18;
	public static final int RESERV_2 = 19;
	public static final int RESERV_3 = 20;

	/**
	 * Indexed by code value: entries 0 to 16 match the constants above in order, entry 17 has no
	 * constant, and 18 to 20 are the reserved slots.
	 */
	private static final String[] ERROR_TEXT = {
		"SUCCESSFUL",
		"WRONG_PARAMETER",
		"NO_BLUETOOTH_MANAGER",
		"NO_BLUETOOTH_ADAPTER",
		"DEVICE_NOT_CONNECTED",
		"CAN_NOT_BIND_BLE_SERVICE",
		"DEVICE_ALREADY_CONNECTED",
		"CONNECT_FAILED",
		"GATT_ERROR",
		"MSG_CONNECTION_ERROR",
		"SCAN_FAILED",
		"NO_TRUCONNECT_DEVICE",
		"SERVICE_DISCOVERY_FAILED",
		"NO_CHARACTERISTIC",
		"SET_TX_NOTIFY_FAILED",
		"DATA_READ_FAILED",
		"DATA_WRITE_FAILED",
		"NO_CONNECTION_FOUND",
		"",
		"",
		""//RESERV 3	
	};

	/**
	 * Returns the table entry for codes 0 to 20 and UNKNOWN_ERROR otherwise. Example: 8 gives
	 * GATT_ERROR, while -1 or 21 fall outside the table.
	 */
	public static String getErrorString(int iError) {
		String strError = "UNKNOWN_ERROR";
		
		if ((iError >= SUCCESSFUL) && (iError < ERROR_TEXT.length))
			strError = ERROR_TEXT[iError];
		
		return strError;
	}
}
