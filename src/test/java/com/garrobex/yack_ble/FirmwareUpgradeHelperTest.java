package com.garrobex.yack_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.loggerlib.LoggerSinglton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The OTA upgrade as FirmwareUpgradeHelper runs it: the BLE_BCAST_FIRMWARE broadcasts it sends, answered
 * the way BLEDevice feeds back the control point's notifications and the data writes' completions.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeHelperTest {
    static final int SIZE = 305;                        // 0x0131: 15 chunks of 20 and one of 5
    Application app;
    byte[] file;
    byte[] image = new byte[SIZE];
    int seen;

    @Before
    public void setUp() {
        MainActivity_BLE.gLogger = LoggerSinglton.getInstance();
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < SIZE; i++) image[i] = (byte) (i * 7 + 3);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // little-endian header: magic, header size 12, version 1.2.3.4, image size; 2 spare bytes
        f.write(new byte[]{0x5A, (byte) 0xA5, 12, 0, 1, 2, 3, 4, (byte) (SIZE & 0xFF), (byte) (SIZE >> 8), 9, 9}, 0, 12);
        f.write(image, 0, SIZE);
        f.write(new byte[]{7, 7, 7}, 0, 3);             // trailing bytes are not part of the image
        file = f.toByteArray();
    }

    /** The firmware broadcasts sent since the last call. */
    List<Intent> sent() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<Intent> out = new ArrayList<>(all.subList(seen, all.size()));
        seen = all.size();
        for (Intent i : out) assertEquals("com.garrobex.yack_ble.action.BLE_BCAST_FIRMWARE", i.getAction());
        return out;
    }

    static Intent control(List<Intent> l, byte... expected) {
        assertEquals(1, l.size());
        Intent i = l.get(0);
        assertEquals(10, i.getIntExtra("cmd", -1));
        assertEquals(0, i.getIntExtra("type_characteristic", -1));
        assertArrayEquals(expected, i.getByteArrayExtra("control_data"));
        return i;
    }

    /** Runs header, PREPARE_DOWNLOAD, DOWNLOAD and the data; returns the VERIFY command and checks the chunks. */
    byte[] upload(FirmwareUpgradeHelper h) {
        h.Start_OTA_upgrade(file);
        control(sent(), FirmwareUpgradeHelper.WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD);
        h.ota_responce_control_point(new byte[]{0});
        control(sent(), FirmwareUpgradeHelper.WS_UPGRADE_COMMAND_DOWNLOAD, (byte) 0x31, (byte) 0x01);
        h.ota_responce_wtite_data(0);                  // the DOWNLOAD write completes before the answer
        assertEquals(0, sent().get(0).getIntExtra("upload_percentage", -1));
        h.ota_responce_control_point(new byte[]{0});

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        List<Integer> percent = new ArrayList<>();
        List<Intent> l = sent();
        while (true) {
            Intent data = l.get(0);
            if (data.getIntExtra("type_characteristic", -1) == 0) break;   // the control point again: VERIFY
            assertEquals(1, data.getIntExtra("type_characteristic", -1));
            byte[] chunk = data.getByteArrayExtra("control_data");
            assertEquals(Math.min(20, SIZE - received.size()), chunk.length);
            received.write(chunk, 0, chunk.length);
            h.ota_responce_wtite_data(0);
            l = sent();
            assertEquals(2, l.size());
            percent.add(l.get(1).getIntExtra("upload_percentage", -1));
        }
        assertArrayEquals(image, received.toByteArray());
        assertEquals(16, percent.size());
        assertEquals(Arrays.asList(13, 20), percent.subList(0, 2));   // counted with the chunk just sent
        assertEquals(100, (int) percent.get(15));        // the last step shows 100 %, not 0
        return l.get(0).getByteArrayExtra("control_data");
    }

    @Test
    public void imageGoesOutIn20ByteChunksAndIsVerifiedWithItsCrc32() {
        FirmwareUpgradeHelper h = new FirmwareUpgradeHelper(app);
        byte[] verify = upload(h);
        CRC32 crc = new CRC32();
        crc.update(image);
        long v = crc.getValue();
        assertArrayEquals(new byte[]{FirmwareUpgradeHelper.WS_UPGRADE_COMMAND_VERIFY,
                (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}, verify);
        assertEquals("Header size: 12 bytes\nFirmware version: 1.2.3.4\nFirmware size: 305 bytes", h.fW_Header.GetHeaderInfo());

        h.ota_responce_control_point(new byte[]{FirmwareUpgradeHelper.WS_UPGRADE_STATUS_OK});
        Intent result = sent().get(0);
        assertEquals(6, result.getIntExtra("cmd", -1));
        assertEquals(0, result.getIntExtra("result_upgrade", -1));

        upload(h);                                      // a second upgrade starts over; the device refuses the CRC
        h.ota_responce_control_point(new byte[]{FirmwareUpgradeHelper.WS_UPGRADE_STATUS_VERIFICATION_FAILED});
        assertEquals(1, sent().get(0).getIntExtra("result_upgrade", -1));
    }
}
