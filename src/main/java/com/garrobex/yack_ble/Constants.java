/*
 * Holds app-wide constants: date patterns, file paths on external storage, message codes,
 * broadcast actions, protocol bytes, upload header names and device command strings, plus a MAC
 * address check. The paths are built once during class initialisation from SDCARD_PATH, in
 * declaration order.
 */
package com.garrobex.yack_ble;

import android.os.Environment;

import java.util.regex.Pattern;

public final class Constants
{

    private Constants(){}

    public static final String DEB = "BLE";

    /**
     * Patterns in SimpleDateFormat form; TimeFormatDB uses only underscores as separators, so its
     * output has no spaces or colons.
     */
    public static final String DataTimeFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String TimeFormatDB = "yyyy_MM_dd_HH_mm_ss";
    public static final String TimeOnlyFormat = "HH:mm:ss";

    public static final String NAME_APP = "yACK FAST";

    /**
     * Removes every "/mnt" from the external storage path, e.g. "/mnt/sdcard" becomes "/sdcard".
     */
    public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath().replace("/mnt", "");

    public static final String DATA_FOLDER = "yACK_files";

    public static String INTERNAL_FILES_PATH = "";
    /**
     * These static fields are computed once, in textual order, when the class initialises, so
     * assigning SDCARD_PATH or FOLDER_PATH later does not update the paths derived from them.
     */
    public static String FOLDER_PATH = SDCARD_PATH +"/" + DATA_FOLDER;
    public static String HISTORY_DB = FOLDER_PATH+"/history.sql";
    public static String HISTORY_BACKUP = FOLDER_PATH+"/historyBackup.sql";
    public static String CHAT_TXT = FOLDER_PATH+"/yACK_BLE_chat.txt";
    public static String LOG_FILE = FOLDER_PATH+"/yACK_BLE.txt";
    public static String SHARED_PREF_FILE = FOLDER_PATH+"/yACKSharedPreferences.txt";

    public static int iVersionHistoryDB = 3;

    public static final int CountDeviceList = 10;

    public static final int MAX_BLOCK_BLE = 20;

    /**
     * Codes 101 to 107, one per message kind, each with its own value.
     */
    public static final int MESSAGE_TEMPERATURE = 101;
    public static final int MESSAGE_FIRMWARE_INFO = 102;
    public static final int MESSAGE_FIRMWARE_FLASH = 103;
    public static final int MESSAGE_END_FIRMWARE_RESET = 104;
    public static final int MESSAGE_TILT = 105;
    public static final int MESSAGE_RN24_SWITCH = 106;
    public static final int MESSAGE_BAUDRATE = 107;

    /**
     * Intent action strings; a receiver must filter on exactly the same text, including the
     * trailing 1 of the RN24 switch action.
     */
    public static final String BLE_BCAST_TILT = "com.garrobex.yack_ble.action.TILT";
    public static final String BLE_BCAST_RN24_SWITCH = "com.garrobex.yack_ble.action.RN24_SWITCH1";
    public static final String BLE_BCAST_THERMISTOR = "com.garrobex.yack_ble.action.THERMISTOR";
    public static final String BLE_BCAST_FIRMWARE = "com.garrobex.yack_ble.action.BLE_BCAST_FIRMWARE";
    public static final String BLE_BCAST_COLOR = "com.garrobex.yack_ble.action.COLOR";
    public static final String BLE_BCAST_SOUND = "com.garrobex.yack_ble.action.SOUND";

    /* Intent extra keys */
    public static final String EXTRA_DEVICE_ADDRESS = "com.garrobex.yack_ble.device_address";
    public static final String EXTRA_DEVICE_NAME    = "com.garrobex.yack_ble.device_name";

    //ACTION_BYTE ACK/NACK/CR/LF
    public static final byte ACTION_BYTE_ACK = (byte) 0x06;
    public static final byte ACTION_BYTE_NACK = (byte) 0x15;
    public static final byte ACTION_BYTE_CR = (byte) 0x0D;
    public static final byte ACTION_BYTE_LF = (byte) 0x0A;
    /**
     * Packs CR and LF into one int: 0x0D00 | 0x0A is 0x0D0A, with CR in the high byte and LF in
     * the low byte.
     */
    public static final int ACTION_BYTE_CRLF = 0x0D00 | 0x0A;

    //upload service
    public static final int CIH_CMD_UPLOAD_LOG = 1;
    public static final int CIH_CMD_GET_FILE_ACK = 2;
    public static final int CIH_CMD_UPLOAD_FILE = 3;
    public static final String CIH_DOMAIN = "files-portal.example";
    public static final String CIH_XML_RPC = "https://files-portal.example/upload_scanlist.php";
    public static final String CIH_CONTENT = "Content-Type";
    public static final String CIH_CONTENT_TYPE = "application/zip";
    public static final String CIH_DB_TYPE = "Cih-Database-Type";
    public static final String CIH_FILENAME = "Cih-Filename";
    public static final String CIH_FILESAIZE = "Cih-File-Size";
    public static final String CIH_FILE_TYPE = "Cih-File-Type";
    public static final String CIH_GRID_ROW_COLUMN_ID = "Cih-Grid-Row-Id-Column";
    public static final String CIH_ISL_APP_NAME = "Isl-Application-Name";
    public static final String CIH_ISL_DECICE_ID = "Isl-Device-ID";
    public static final String CIH_ISL_DEVICE = "Isl-Device";
    public static final String CIH_ISL_FILENAME = "Isl-Filename";
    public static final String CIH_ISL_FILESAIZE = "Isl-Filesize";
    public static final String CIH_ISL_LOGIN = "Isl-Login";
    public static final String CIH_ISL_METHOD_NAME = "Isl-Methodname";
    public static final String CIH_ISL_PASSWORD = "Isl-Password";
    public static final String CIH_ISL_SCANNER_SN = "Isl-Scanner-SN";
    public static final String CIH_ISL_SEQUENCE_NUMBER = "Isl-Sequence-Number";
    public static final String CIH_ISL_SESSION_NAME = "Cih-Attendee-Session-Name";
    public static final String CIH_ISL_USERNAME = "Isl-Username";
    public static final String CIH_ISL_VERSION = "Isl-Version";
    public static final String CIH_LOGIN = "Cih-Login";
    public static final String CIH_MD5 = "Isl-MD5";
    public static final String CIH_METHOD_NAME = "Cih-Methodname";
    public static final String CIH_METHOD_UPLOAD_IMAGE = "cih.uploadFile";
    public static final String CIH_METHOD_UPLOAD_LOG = "iscanlist.uploadLog";
    public static final String CIH_PASSWORD = "Cih-Password";
    public static final String CIH_VERSION = "Cih-Version";
    public static final String CIH__ISL_PERSISTENT = "Isl-Persistent-Data";
    public static final String ISL_DOMAIN = "files-portal.example";
    public static final String ISL_LOGIN = "https://files-portal.example/login.php";
    public static final String ISL_LOGO = "https://files-portal.example/login.php";
    public static final String ISL_XML_RPC = "https://files-portal.example/upload_scanlist.php";

    /**
     * Indexed by mode: 0 is "Stream" and 1 is "Command".
     */
    public static final String[] sMode = {"Stream", "Command"};

    //six hex byte pairs separated by ':' or '-'
    private static final Pattern PATTERN_MAC = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");

    /**
     * The whole string must match: six two-digit hex groups with ':' or '-' between them, each
     * separator chosen on its own, so "00:1A-2B:3C:4D:5E" passes while a trailing space fails.
     */
    public static boolean validateMAC(String mac)
    {
        return PATTERN_MAC.matcher(mac).matches();
    }

    /**
     * An inner class holding only string constants, used to group device command texts; most of
     * them carry no line terminator, which CMD_END supplies.
     */
    public class CMD_TRU_CONN
    {
        public final static String CMD_SUCCESS = "success";
        public final static String CMD_ADC = "adc 12";
        public final static String CMD_GET_BATT = "get batt";
        public final static String CMD_TILT = "gge 9";
        public final static String CMD_TILT_INIT = "gdi 9 ipu";
        /**
         * Same text as CmdModeCommand.prepareEnableEchoCmd, and CMD_headerOn matches
         * prepareEnableHeaderCmd; they are separate literals, so changing one does not change the
         * other.
         */
        public static final String CMD_echoOn = "set sy c e 1";
        public static final String CMD_echoOff = "set sy c e 0";
        public static final String CMD_promptOn = "set sy c p 1";
        public static final String CMD_promptOff = "set sy c p 0";
        public static final String CMD_headerOn = "set sy c h 1";
        public static final String CMD_headerOff = "set sy c h 0";
        public static final String CMD_VER = "ver";
        public final static String CMD_GET_RedSetPwm = "gfu 14 pwm";
        public final static String CMD_GET_RedNone = "gfu 14 none";
        public final static String CMD_GET_BlueSetPwm = "gfu 11 pwm";
        public final static String CMD_GET_BlueNone = "gfu 11 none";
        public final static String CMD_GET_GreenSetPwm = "gfu 10 pwm";
        public final static String CMD_GET_GreenNone = "gfu 10 none";
        public final static String CMD_GET_SpeakerSetPwm = "gfu 13 pwm";
        public final static String CMD_GET_getSpeakerNone = "gfu 13 none";

        /**
         * Unlike the commands above, these two already end with a carriage return.
         */
        public static final String CMD_READ_RN24_SWITCH = "&"+"\r";
        public static final String CMD_READ_RN24_CLOSE_COMMAND_MODE = "---"+"\r";
        public static final String CMD_SpeakerStop = "pwm 13 stop";
        public static final String CMD_END = "\r";
    }

}
