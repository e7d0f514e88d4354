/*
 * Drives HidModeEngine directly, with Lib recording every write and read and a listener logging
 * each UI callback into ui. The engine first reads the mode characteristic and, once in mode 3,
 * sends its text commands over RX one at a time. tx feeds replies back in the R<code><length>
 * form, and answer replays the waiting commands with Success or an error. Tests compare the
 * commands and UI events in order. The mode constants match the sy h k values 0 (FAST), 1 (iOS)
 * and 2 (Win10).
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Wireless (HID) mode dialog's engine: the TruConnect remote commands it writes for a read and for
 * each mode write, and how CmdModeHandler reads the replies (header R&lt;code&gt;&lt;length&gt;, echo and
 * prompt lines, replies in pieces, error codes).
 */
@RunWith(RobolectricTestRunner.class)
public class HidModeEngineTest {
    static final String ADDR = "00:11:22:33:44:55";
    /**
     * Text commands go to RX and the one-byte mode to MODE; Lib asserts that each write targets
     * the right one.
     */
    static final String RX = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";
    static final String MODE = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";

    /** The library as HidModeEngine sees it: records what is written and read. */
    static class Lib implements LIBHandlerAPI {
        final List<String> sent = new ArrayList<>();
        /**
         * Holds each text command still waiting for a reply. reboot is never added, so answer
         * sends no reply for it.
         */
        final List<String> unanswered = new ArrayList<>();
        public int writeData(String a, String ch, String data) {
            assertEquals(RX, ch);
            // Line endings are stripped so commands compare as bare text: "save\r\n" is recorded
            // as "save".
            String cmd = data.replace("\r\n", "");
            sent.add(cmd);
            if (!cmd.equals("reboot")) unanswered.add(cmd);
            return 0;
        }
        /**
         * The first byte written to MODE is recorded as "mode N", and a read as "read mode".
         */
        public int writeData(String a, String ch, ByteBuffer data) { assertEquals(MODE, ch); sent.add("mode " + data.get(0)); return 0; }
        public int readData(String a, String ch) { assertEquals(MODE, ch); sent.add("read mode"); return 0; }
        public int init(Context c) { return 0; }
        public void deinit() { }
        public void SetCallbacks(LIBCallbacks c) { }
        public void UnregisterCallbacks(LIBCallbacks c) { }
        public void setLogger(Logger l) { }
        public void setLoggingMode(int m) { }
        public void setGenuine(String a, boolean g) { }
        public int connect(String a, boolean r) { return 0; }
        public int disconnect(String a, boolean d) { return 0; }
        public void setAutoConnect(String a, boolean r) { }
        public int setWriteTimeout(String a, long t) { return 0; }
        public int writeData(String a, String s, String ch, String data) { return writeData(a, ch, data); }
        public int writeData(String a, String s, String ch, ByteBuffer data) { return writeData(a, ch, data); }
        public int readData(String a, String s, String ch) { return readData(a, ch); }
        public int setNotify(String a, String ch, boolean b) { return 0; }
        public int setNotify(String a, String s, String ch, boolean b) { return 0; }
    }

    final Lib lib = new Lib();
    final List<String> ui = new ArrayList<>();
    HidModeEngine engine;

    @Before
    public void setUp() {
        MainActivity_BLE.gLogger = LoggerSinglton.getInstance();
        // onShowDialog's message is replaced by a fixed text, while onFinish records its message
        // as given.
        engine = new HidModeEngine(ADDR, lib, RuntimeEnvironment.getApplication(), new HidModeEngine.HidModeInterface() {
            public void onReadHidMode(String a, int mode) { ui.add("mode " + mode); }
            public void onSessionResult(String a, int session, int result) { ui.add("session " + session + " " + result); }
            public void onShowDialog(String a, String msg) { ui.add("power on and reconnect"); }
            public void onRebootDialog(String a, int mode) { ui.add("reboot dialog " + mode); }
            public void onFinish(String a, String msg, boolean show) { ui.add(msg); }
        });
    }

    /** A TX notification in TruConnect's reply format. */
    void tx(String text) { engine.onCmdModeData(text.getBytes(StandardCharsets.ISO_8859_1)); }

    /**
     * The length counts the data plus its CRLF. For example, reply("get sy h k", 0, "2") gives
     * "get sy h k\r\nR000003\r\n2\r\n> ", and code 7 with "Invalid argument" gives the header
     * R700018.
     */
    static String reply(String echo, int code, String data) {
        String body = data + "\r\n";
        return (echo == null ? "" : echo + "\r\n") + String.format("R%d%05d\r\n", code, body.length()) + body + "> ";
    }

    /** Answers each command as the device does (Success), except failCmd, which gets code 7. */
    void answer(String failCmd) {
        // Replies go oldest first. A reply can make the engine send the next command, which this
        // loop then answers in the same call.
        while (!lib.unanswered.isEmpty()) {
            String cmd = lib.unanswered.remove(0);
            tx(cmd.equals(failCmd) ? reply(cmd, 7, "Invalid argument") : reply(cmd, 0, "Success"));
        }
    }

    @Test
    public void readingTheModeSwitchesToCommandModeAndParsesTheReplies() {
        engine.readHidMode();
        engine.onTruconnectMode(1);                   // the device is in stream mode
        engine.onTruconnectMode(3);
        tx(reply(null, 0, "Success"));                // "set sy c h 1": no echo yet
        tx("set sy c e 1\r\nR0000");                  // a reply in three pieces
        tx("09\r\nSucc");
        tx("ess\r\n> ");
        // The header declares 3 bytes, but "1\r\n" has not arrived yet.
        tx("get sy h k\r\nR000003\r\n");
        assertEquals(List.of(), ui);                  // length says one line more is coming
        tx("1\r\n> ");
        // Reading 1 made the engine write mode 3. In the next test the mode is already 3, so no
        // mode write appears.
        assertEquals(List.of("read mode", "mode 3", "set sy c h 1", "set sy c e 1", "get sy h k"), lib.sent);
        // The last line's data, 1, is reported as the mode, and the read session ends with result
        // 0.
        assertEquals(List.of("mode 1", "session " + HidModeEngine.MODE_READ + " 0"), ui);
    }

    @Test
    public void anEmptyReplySendsTheNextCommand() {
        engine.readHidMode();
        engine.onTruconnectMode(3);
        tx(reply(null, 0, "Success"));
        tx("set sy c e 1\r\nR000000\r\n> ");         // a header that declares no data
        tx(reply("get sy h k", 0, "2"));
        assertEquals(List.of("read mode", "set sy c h 1", "set sy c e 1", "get sy h k"), lib.sent);
        assertEquals(List.of("mode 2", "session " + HidModeEngine.MODE_READ + " 0"), ui);
    }

    @Test
    public void eachModeWriteSendsItsSteps() {
        engine.writeHidMode(HidModeEngine.HID_MODE_WIN, HidModeEngine.HID_MODE_IOS);  // Win10 -> iOS goes through FAST
        engine.onTruconnectMode(3);
        answer(null);
        // The first leg writes 0, saves and reboots, then reports result 2 and asks for power-on
        // and reconnection.
        assertEquals(List.of("read mode", "set sy c h 1", "set sy c e 1", "set sy h k 0", "save", "reboot"), lib.sent);
        assertEquals(List.of("session " + HidModeEngine.MODE_SET_BLE + " 2", "power on and reconnect"), ui);
        lib.sent.clear();
        ui.clear();
        // After reconnecting, the engine resumes the second leg: it switches from stream mode,
        // sets sy h k to 1 and saves, but leaves the reboot to the dialog.
        engine.onConnectedDevice(ADDR);
        engine.onTruconnectMode(1);
        engine.onTruconnectMode(3);
        answer(null);
        assertEquals(List.of("mode 3", "set sy c h 1", "set sy c e 1", "set sy h k 1", "save"), lib.sent);
        assertEquals(List.of("session " + HidModeEngine.MODE_SET_IOS + " 0", "reboot dialog 1"), ui);
        lib.sent.clear();
        ui.clear();
        engine.writeReboot();                         // the reboot dialog was dismissed
        assertEquals(List.of("reboot"), lib.sent);
        // Only writeReboot ends the session, with session result 2 and the final message giving
        // result 0.
        assertEquals(List.of("session " + HidModeEngine.MODE_SET_IOS + " 2",
                "Session 'Set HID-iOS' completed with the result: 0 (Success)"), ui);

        // iOS to FAST and FAST to Win10 each take one leg: the target mode is written, and the
        // last UI event is the reboot dialog for it.
        for (int[] c : new int[][]{{HidModeEngine.HID_MODE_IOS, HidModeEngine.HID_MODE_BLE}, {HidModeEngine.HID_MODE_BLE, HidModeEngine.HID_MODE_WIN}}) {
            lib.sent.clear();
            ui.clear();
            engine.writeHidMode(c[0], c[1]);
            engine.onTruconnectMode(3);
            answer(null);
            assertEquals(List.of("read mode", "set sy c h 1", "set sy c e 1", "set sy h k " + c[1], "save"), lib.sent);
            assertEquals("reboot dialog " + c[1], ui.get(ui.size() - 1));
        }
    }

    @Test
    public void anErrorCodeEndsTheSession() {
        engine.writeHidMode(HidModeEngine.HID_MODE_BLE, HidModeEngine.HID_MODE_WIN);
        engine.onTruconnectMode(3);
        // Code 7 on the mode write stops the session before save, and both the session result and
        // the message carry 7.
        answer("set sy h k 2");
        assertEquals(List.of("read mode", "set sy c h 1", "set sy c e 1", "set sy h k 2"), lib.sent);
        assertEquals(List.of("session " + HidModeEngine.MODE_SET_WIN + " 1",
                "Session 'Set HID-Win10' completed with the result: 7 (Invalid argument)"), ui);
    }
}
