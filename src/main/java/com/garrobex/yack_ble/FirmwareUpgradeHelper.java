/*
 * Drives a firmware upgrade over BLE as a small state machine. Start_OTA_upgrade parses a
 * little-endian header from the file bytes, copies the image that follows it and fires the first
 * event. Every write to the device goes out as a broadcast intent carrying the bytes and a flag
 * for the control or data characteristic. The upgrade advances only when
 * ota_responce_control_point reports the device's one-byte status or ota_responce_wtite_data
 * reports that a data write finished. The order is prepare, download with the image size, 20-byte
 * data chunks, then verify with a CRC-32 built up over the sent chunks; progress and the final
 * result are broadcast on the same action, told apart by the cmd extra.
 */
package com.garrobex.yack_ble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FirmwareUpgradeHelper {
    /**
     * CRC register width in bits; the remainder is kept in a long and masked to these 32 bits
     * after every step.
     */
    public static final int WIDTH  = (8 * 4);
    /**
     * Bit 31 of the 32-bit remainder, tested before each shift to decide whether the polynomial is
     * XORed in.
     */
    public static final long TOPBIT = 2147483648L;
    /**
     * Together with the all-ones initial value, the all-ones final XOR and the reflected input and
     * output below, these are the parameters of the common reflected CRC-32.
     */
    public static final long POLYNOMIAL = 0x04C11DB7L;
    public static final long INITIAL_REMAINDER = 0xFFFFFFFFL;
    public static final long FINAL_XOR_VALUE = 0xFFFFFFFFL;

    /**
     * Command codes, sent as the first byte of a control-characteristic write.
     */
    public static final byte WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD = 1;
    public static final byte WS_UPGRADE_COMMAND_DOWNLOAD = 2;
    public static final byte WS_UPGRADE_COMMAND_VERIFY = 3;
    public static final byte WS_UPGRADE_COMMAND_FINISH = 4;
    public static final byte WS_UPGRADE_COMMAND_GET_STATUS = 5;
    public static final byte WS_UPGRADE_COMMAND_CLEAR_STATUS = 6;
    public static final byte WS_UPGRADE_COMMAND_ABORT = 7;

    //// responce status
    public static final int WS_UPGRADE_STATUS_OK = 0;
    public static final int WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND = 1; // command not supported
    public static final int WS_UPGRADE_STATUS_ILLEGAL_STATE = 2;   // illegal state
    public static final int WS_UPGRADE_STATUS_VERIFICATION_FAILED = 3;  // verification failed
    public static final int WS_UPGRADE_STATUS_INVALID_IMAGE = 4;   // invalid image
    public static final int WS_UPGRADE_STATUS_INVALID_IMAGE_SIZE = 5;   // invalid image size
    public static final int WS_UPGRADE_STATUS_MORE_DATA = 6;   // more data required
    public static final int WS_UPGRADE_STATUS_INVALID_APPID = 7;   // invalid Application ID
    public static final int WS_UPGRADE_STATUS_INVALID_VERSION = 8;   // firmware version cannot be older than the original running firmware.

    /**
     * Indexed by the status byte from the control point, so the order must match the
     * WS_UPGRADE_STATUS_ values 0 to 8.
     */
    public static final String[] sEVENT_STATUS_OTA = new String[] {
            "OK", "UNSUPPORTED_COMMAND", "ILLEGAL_STATE", "VERIFICATION_FAILED",
            "INVALID_IMAGE", "INVALID_IMAGE_SIZE", "MORE_DATA", "INVALID_APPID", "INVALID_VERSION"
    };


    public enum ota_state {
        WS_UPGRADE_STATE_IDLE,
        WS_UPGRADE_STATE_READY_FOR_DOWNLOAD,
        WS_UPGRADE_STATE_DATA_TRANSFER,
        WS_UPGRADE_STATE_VERIFICATION,
        WS_UPGRADE_STATE_VERIFIED,
        WS_UPGRADE_STATE_ABORTED
    }

    public enum ota_event {
        WS_UPGRADE_HEADER_RECEIVERD,
        WS_UPGRADE_RESPONSE_OK,
        WS_UPGRADE_START_VERIFICATION,
        WS_UPGRADE_RESPONSE_FAILED,
        WS_UPGRADE_ABORT,
    }

    /**
     * Chooses the characteristic for a write; write_data_to_ble turns CH_CONTROL into 0 and
     * CH_DATA into 1 in the broadcast.
     */
    public enum ota_type_char {
        CH_DATA,
        CH_CONTROL,
    }

    /**
     * Index of the next image byte to send, which is also the count of bytes sent so far.
     */
    int m_offset;
    /**
     * Running CRC remainder, carried from chunk to chunk and finalized once after the last chunk.
     */
    long m_crc32;
    /**
     * Shared 20-byte scratch buffer for both command payloads and data chunks.
     */
    byte[] control_data;
    int m_PatchSize;
    byte[] m_ImageData;

    private ota_state upgradeState;

    /**
     * Parsed upgrade file header; the outer class keeps one instance only so it can call
     * createFromBytes, which returns a new object.
     */
    public class firmwareHeader {
        private int magic;
        private int headerSize;
        private short firmwareVersion_major;
        private short firmwareVersion_minor;
        private short firmwareVersion_revision;
        private short firmwareVersion_build;
        private long firmwareSize;

        private firmwareHeader() {
        }

        public String GetHeaderInfo() {
            return String.format("Header size: %d bytes", headerSize) +
                    String.format("\nFirmware version: %d.%d.%d.%d",
                            firmwareVersion_major,
                            firmwareVersion_minor,
                            firmwareVersion_revision,
                            firmwareVersion_build) +
                    String.format("\nFirmware size: %d bytes", firmwareSize);
        }

        public FirmwareUpgradeHelper.firmwareHeader createFromBytes(byte[] bytes) throws IOException {
            FirmwareUpgradeHelper.firmwareHeader data = new FirmwareUpgradeHelper.firmwareHeader();
            // Layout read in order: 2 bytes magic, 2 bytes header size (low byte first), 4
            // one-byte version parts, 2 bytes firmware size.
            ByteBuffer buf = ByteBuffer.wrap(bytes);

            data.magic = buf.get() + buf.get() * 256;
            // Masking with 0xff keeps bytes above 127 positive, e.g. bytes 0x10 0x00 give a header
            // size of 16.
            data.headerSize = (short)(buf.get() & 0xff) + (short)(buf.get() & 0xff) * 256;
            data.firmwareVersion_major = (short)(buf.get() & 0xff);
            data.firmwareVersion_minor = (short)(buf.get() & 0xff);
            data.firmwareVersion_revision = (short)(buf.get() & 0xff);
            data.firmwareVersion_build = (short)(buf.get() & 0xff);
            // firmware size is stored as 16-bit little-endian
            long val1 = (buf.get() & 0xff);
            // Bytes 0x34 0x12 give 0x34 + 0x12 * 256 = 4660.
            long val2 = (buf.get() & 0xff) * 256;
            data.firmwareSize = (val1 + val2);

            MainActivity_BLE.gLogger.putt(data.GetHeaderInfo());
            return data;
        }
    }

    Context cntx;
    public firmwareHeader fW_Header;

    public FirmwareUpgradeHelper(Context context) {
        cntx = context;
        control_data = new byte[20];
        m_offset = 0;
        m_crc32 = 0;
        fW_Header = new firmwareHeader();
        // The helper starts in the IDLE state, so no event does anything until Start_OTA_upgrade
        // fires the header event.
        ota_init();
    }

    //-------------------------------------------------
    public byte[] intToBytes(int my_int) {
        // Big-endian, the ByteBuffer default, unlike toBytes below.
        ByteBuffer bbuf = ByteBuffer.allocate(4);
        bbuf.putInt(my_int);
        return bbuf.array();
    }

    byte[] toBytes(int i)
    {
        // Little-endian: 0x12345678 becomes 78 56 34 12.
        final byte[] result = new byte[4];

        result[3] = (byte) ((i >> 24) & 0xFF);
        result[2] = (byte) ((i >> 16) & 0xFF);
        result[1] = (byte) ((i >> 8) & 0xFF);
        result[0] = (byte) (i & 0xFF);
        return result;
    }

    public void Start_OTA_upgrade(byte[] bin_data) {
        try {
            fW_Header = fW_Header.createFromBytes( bin_data );
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            // Only the 16-bit size from the header is used, so the image holds at most 65535
            // bytes.
            m_ImageData = new byte[(int)fW_Header.firmwareSize];
            // The image starts headerSize bytes into the file. If the file is shorter than
            // headerSize plus firmwareSize the copy throws, the failure is broadcast and the
            // upgrade does not start.
            System.arraycopy(bin_data, fW_Header.headerSize, m_ImageData, 0, (int)fW_Header.firmwareSize);
        } catch (Exception ex) {
            ex.printStackTrace();
            SendStatusUpgrade(1);
            return;
        }
        m_PatchSize = (int)fW_Header.firmwareSize;
        // Resetting to IDLE first means a new start always begins with the prepare command,
        // whatever state an earlier attempt stopped in.
        ota_init();
        ota_process_event( ota_event.WS_UPGRADE_HEADER_RECEIVERD );
    }

    private void ota_upload() {
        // Bytes left to send, capped at 20 per write; a 45-byte image goes out as 20, 20 and 5.
        int dwBytes = m_PatchSize - m_offset;
        if ( dwBytes > 20 ) dwBytes = 20;
        System.arraycopy(m_ImageData, m_offset, control_data, 0, dwBytes);
        // The CRC covers exactly the bytes written, in the same order, so it matches what the
        // device received.
        m_crc32 = crcSlow(m_crc32, control_data, dwBytes);
        write_data_to_ble( control_data, dwBytes, ota_type_char.CH_DATA );
        // Advanced only after the write is handed off, so ota_responce_wtite_data sees the total
        // sent so far.
        m_offset += dwBytes;
        return;
    }

    /** data write completed */
    public void ota_responce_wtite_data(int status) {
        MainActivity_BLE.gLogger.putt("HFW. data wrote. status=%d\n", status);
        // A failed write or a call outside DATA_TRANSFER sends nothing further and reports no
        // progress.
        if ( status != 0 ) {
            return;
        }
        if ( upgradeState != ota_state.WS_UPGRADE_STATE_DATA_TRANSFER ) {
            return;
        }

        // The offset is still 0 between the download command and the first chunk, so a write
        // completion in that gap sends no data; the first chunk waits for the control point's OK.
        if (m_offset > 0) {
            if (m_offset < fW_Header.firmwareSize) {
                ota_upload();
            }
            else {
                // Once all bytes are sent the remainder is finalized and the state machine sends
                // the verify command, which moves the state out of DATA_TRANSFER so later write
                // completions are ignored.
                m_crc32 = crcComplete( m_crc32 );
                ota_process_event( ota_event.WS_UPGRADE_START_VERIFICATION );
            }
        }
        // Rounded to the nearest percent: 20 of 30 bytes gives 66.67 + 0.5, truncated to 67; the
        // last chunk reports 100 because the offset is only reset when the next download starts.
        int PatchPercentage = (int) ( (double) m_offset * (double)100 / (double) fW_Header.firmwareSize + 0.5 );
        SendPercentage(PatchPercentage);
    }

    /** control point response */
    public void ota_responce_control_point(byte[] data) {
        if (data == null) {
            MainActivity_BLE.gLogger.putt("HFW.ota_responce. data == null\n");
            return;
        }
        String sResp = "Unknown responce";
        // Only one-byte responses drive the state machine; any other length is just logged as
        // unknown.
        if ( data.length == 1 ) {
            int iResponce = (int) data[0];
            // The byte is signed, so values above 127 are negative and keep the unknown text,
            // though they still count as a failure below.
            if (iResponce >= 0 && iResponce < sEVENT_STATUS_OTA.length)
                sResp = sEVENT_STATUS_OTA[iResponce];

            if ( iResponce == WS_UPGRADE_STATUS_OK ) {
                ota_process_event(ota_event.WS_UPGRADE_RESPONSE_OK);
            }
            else {
                ota_process_event(ota_event.WS_UPGRADE_RESPONSE_FAILED);
            }
        }
        MainActivity_BLE.gLogger.putt("HFW.ota_responce = %s\n", sResp);
    }

    //-----------------------------
    /** initialization */
    void ota_init() {
        upgradeState = ota_state.WS_UPGRADE_STATE_IDLE;
    }

    /** state machine  */
    private void ota_process_event(ota_event event) {
        MainActivity_BLE.gLogger.putt("HFW.ota_process_event\n");

        // Each state acts on a few events and ignores the rest; VERIFIED ignores all events until
        // ota_init runs again.
        switch ( upgradeState ) {
            case WS_UPGRADE_STATE_IDLE:
                if ( event == ota_event.WS_UPGRADE_HEADER_RECEIVERD ) {
                    MainActivity_BLE.gLogger.putt("HFW.ota_process_event State=WS_UPGRADE_STATE_IDLE  event=WS_UPGRADE_HEADER_RECEIVERD\n");
                    control_data[0] = WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD;
                    upgradeState = ota_state.WS_UPGRADE_STATE_READY_FOR_DOWNLOAD;
                    write_data_to_ble(control_data, 1, ota_type_char.CH_CONTROL);
                }
                break;
            case WS_UPGRADE_STATE_READY_FOR_DOWNLOAD:
                if ( event == ota_event.WS_UPGRADE_RESPONSE_OK ) {
                    MainActivity_BLE.gLogger.putt("HFW.ota_process_event State=WS_UPGRADE_STATE_READY_FOR_DOWNLOAD  event=WS_UPGRADE_RESPONSE_OK\n");
                    control_data[0] = WS_UPGRADE_COMMAND_DOWNLOAD;
                    // Image size in two bytes, low byte first: 4660 is sent as 0x34 then 0x12.
                    control_data[1] = (byte)( fW_Header.firmwareSize & 0xFF );
                    control_data[2] = (byte)( (fW_Header.firmwareSize >> 8) & 0xFF );
                    m_offset = 0; // reset here, not after the last chunk, so the last percentage stays 100
                    upgradeState = ota_state.WS_UPGRADE_STATE_DATA_TRANSFER;
                    write_data_to_ble(control_data, 3, ota_type_char.CH_CONTROL);
                }
                break;
            case WS_UPGRADE_STATE_DATA_TRANSFER:
                if ( event == ota_event.WS_UPGRADE_RESPONSE_OK ) {
                    MainActivity_BLE.gLogger.putt("HFW.ota_process_event State=WS_UPGRADE_STATE_DATA_TRANSFER  event=WS_UPGRADE_RESPONSE_OK\n");
                    // The OK to the download command starts the transfer: offset and CRC are reset
                    // before the first chunk is sent.
                    m_offset = 0;
                    m_crc32 = INITIAL_REMAINDER;
                    ota_upload();
                }
                else if ( event == ota_event.WS_UPGRADE_START_VERIFICATION ) {
                    MainActivity_BLE.gLogger.putt("HFW.ota_process_event State=WS_UPGRADE_STATE_DATA_TRANSFER  event=WS_UPGRADE_START_VERIFICATION\n");
                    control_data[0] = WS_UPGRADE_COMMAND_VERIFY;
                    // The finished CRC follows the command byte, low byte first, making a 5-byte
                    // write.
                    byte[] crc_res = toBytes((int)m_crc32);
                    System.arraycopy(crc_res, 0, control_data, 1, 4);
                    upgradeState = ota_state.WS_UPGRADE_STATE_VERIFICATION;
                    write_data_to_ble(control_data, 5, ota_type_char.CH_CONTROL);
                }
                else if ( event == ota_event.WS_UPGRADE_ABORT ) {
                    MainActivity_BLE.gLogger.putt("HFW.ota_process_event State=WS_UPGRADE_STATE_DATA_TRANSFER  event=WS_UPGRADE_ABORT\n");
                    control_data[0] = WS_UPGRADE_COMMAND_ABORT;
                    upgradeState = ota_state.WS_UPGRADE_STATE_ABORTED;
                    write_data_to_ble(control_data, 1, ota_type_char.CH_CONTROL);
                }
                break;
            case WS_UPGRADE_STATE_VERIFICATION:
                if ( event == ota_event.WS_UPGRADE_RESPONSE_OK ) {
                    MainActivity_BLE.gLogger.putt("HFW.ota_process_event State=WS_UPGRADE_STATE_VERIFICATION  event=WS_UPGRADE_RESPONSE_OK\n");
                    upgradeState = ota_state.WS_UPGRADE_STATE_VERIFIED;
                    SendStatusUpgrade(0);
                }
                else if ( event == ota_event.WS_UPGRADE_RESPONSE_FAILED ) {
                    MainActivity_BLE.gLogger.putt("HFW.ota_process_event State=WS_UPGRADE_STATE_VERIFICATION  event=WS_UPGRADE_RESPONSE_FAILED\n");
                    upgradeState = ota_state.WS_UPGRADE_STATE_ABORTED;
                    SendStatusUpgrade(1);
                }
                break;
            case WS_UPGRADE_STATE_VERIFIED:
                MainActivity_BLE.gLogger.putt("HFW.ota_process_event State=WS_UPGRADE_STATE_VERIFIED\n");
                break;
            case WS_UPGRADE_STATE_ABORTED:
                MainActivity_BLE.gLogger.putt("HFW.ota_process_event State=WS_UPGRADE_STATE_ABORTED\n");
                // Any event arriving after an abort returns the machine to IDLE without sending
                // anything.
                upgradeState = ota_state.WS_UPGRADE_STATE_IDLE;
                break;
        }
    }

    public void abortUpgrade() {
        ota_process_event( ota_event.WS_UPGRADE_ABORT );
    }


    //-----------------------------
    private void write_data_to_ble(byte[] data, int len, ota_type_char t_ch) {
        // Only the first len bytes are sent, and the copy keeps the payload apart from
        // control_data, which the next command or chunk overwrites.
        byte mass_data[] = new byte[len];
        System.arraycopy(data, 0, mass_data, 0, len);
        int type_ch = -1;
        if ( t_ch == ota_type_char.CH_CONTROL ) type_ch = 0;
        else if ( t_ch == ota_type_char.CH_DATA ) type_ch = 1;
        MainActivity_BLE.gLogger.putt("FWH write_control_data --- command\n");
        Intent i = new Intent("com.garrobex.yack_ble.action.BLE_BCAST_FIRMWARE");
        // The cmd extra tells these broadcasts apart: 10 is a write request, 5 a progress
        // percentage, 6 the final result (0 success, 1 failure).
        i.putExtra("cmd", 10);
        i.putExtra("control_data", mass_data);
        i.putExtra("type_characteristic", type_ch);
        cntx.sendBroadcast(i);
    }
    private void SendPercentage(int percentage) {
        Intent i = new Intent("com.garrobex.yack_ble.action.BLE_BCAST_FIRMWARE");
        i.putExtra("cmd", 5);
        i.putExtra("upload_percentage", percentage);
        cntx.sendBroadcast(i);
    }

    private void SendStatusUpgrade(int result) {
        Intent i = new Intent("com.garrobex.yack_ble.action.BLE_BCAST_FIRMWARE");
        i.putExtra("cmd", 6);
        i.putExtra("result_upgrade", result);
        cntx.sendBroadcast(i);
    }

    private void ShowDialog(String title, String msg) {
        MainActivity_BLE.gLogger.putt("HFW. ShowDialog\n");
        // Shows a message with a single OK button on the helper's context.
        final AlertDialog.Builder quitDialog = new AlertDialog.Builder(cntx);
        quitDialog.setTitle(title);
        quitDialog.setMessage(msg);
        quitDialog.setPositiveButton(android.R.string.ok, null);
        quitDialog.show();
    }
    //-----------------------------


    public long REFLECT_DATA(long X) {
        // Only the low 8 bits are read, so a negative byte widened to long reflects the same as
        // its unsigned value.
        return reflect(X, (byte) (8));
    }

    public long REFLECT_REMAINDER(long X) {
        return reflect(X, (byte) (WIDTH));
    }

    /** reverses the lowest nBits bits of data */
    long reflect(long data, byte nBits)
    {
        // Reverses the low nBits bits: with nBits 8, 0x06 becomes 0x60 and 0x01 becomes 0x80.
        long ref = 0L;
        data &= 0x00000000FFFFFFFFL;
        for (byte bit = 0; bit < nBits; ++bit) {
            if(( 1L & data) > 0) {
                ref |= (1 << ((nBits - 1) - bit));
                ref &= 0x00000000FFFFFFFFL;
            }
            data = (data >>> 1);
            data &= 0x00000000FFFFFFFFL;
        }
        return ref;
    }

    /** bitwise CRC-32 update over the first nBytes of message */
    long crcSlow(long crc32, byte[] message, int nBytes) {
        long remainder = crc32;
        long curByte = 0L;
        for (int byte1 = 0; byte1 < nBytes; ++byte1)
        {
            // Input bytes are reflected first, as the reflected CRC-32 requires, and then fed
            // MSB-first into the top 8 bits of the register.
            curByte = REFLECT_DATA(message[byte1]);
            curByte = curByte & 0x00000000FFFFFFFFL;
            remainder ^= (curByte << (WIDTH - 8));
            remainder = remainder & 0x00000000FFFFFFFFL;

            // Eight shift steps per byte; when bit 31 is set before the shift, the polynomial is
            // XORed in after it.
            for (byte bit = 8; bit > 0; --bit) {
                if (( TOPBIT & remainder) > 0) {
                    remainder = (remainder << 1);
                    remainder = remainder & 0x00000000FFFFFFFFL;
                    remainder = (remainder ^ POLYNOMIAL);
                    remainder = remainder & 0x00000000FFFFFFFFL;
                } else {
                    remainder = (remainder << 1);
                    remainder = remainder & 0x00000000FFFFFFFFL;
                }
            }
        }
        return remainder;
    }

    long crcComplete(long crc32) {
        // Reflects the whole 32-bit register and XORs it with all ones; it must run once, after
        // the last chunk, not per chunk.
        return (((REFLECT_REMAINDER(crc32) & 0xFFFFFFFFL) ^ FINAL_XOR_VALUE) & 0xFFFFFFFFL);
    }
}
