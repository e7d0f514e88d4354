/*
 * Checks the log upload request without a network: the headers it prepares and how XML-RPC replies
 * become listener calls. Each test builds a request around a fresh 1234-byte file and a listener
 * that records every call as text in screen. A test can then compare the whole sequence of calls
 * at the end.
 */
package com.garrobex.yack_ble.network.cih;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.yack_ble.MainActivity_BLE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The log upload request as CihEngine.doCihUploadLog builds it: its Isl- headers and how the XML-RPC reply reaches the screen. */
@RunWith(RobolectricTestRunner.class)
public class CihUploadLogRequestTest {
    /**
     * Gives each test its own folder for the zip, deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final List<String> screen = new ArrayList<>();
    CihUploadLogRequest request;

    @Before
    public void setUp() throws Exception {
        MainActivity_BLE.gLogger = LoggerSinglton.getInstance();
        File zip = tmp.newFile("yACK_BLE_log.zip");
        // Zero bytes are enough here, since only the length is reported, as the plain text "1234".
        Files.write(zip.toPath(), new byte[1234]);
        // Each callback is recorded as "cmd ok text" or "cmd error text", in the order of arrival.
        request = new CihUploadLogRequest("tester", "s3cret", zip.getPath(), new CihResponseListener() {
            public void onResponse(int cmd, boolean ok, String text) { screen.add(cmd + " " + ok + " " + text); }
            public void onErrorResponse(int cmd, String text) { screen.add(cmd + " error " + text); }
        });
    }

    /**
     * Most Isl- headers carry Base64 of UTF-8 text. Isl-Methodname and Isl-Filesize are compared
     * as they stand.
     */
    static String b64(String s) { return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8); }

    @Test
    public void sendsTheIslHeaders() throws Exception {
        Map<String, String> h = request.getMultipartRequest().getHeaders();
        assertEquals("iscanlist.uploadLog", h.get("Isl-Methodname"));
        // Isl-Login holds "Log", while the user name travels in Isl-Username.
        assertEquals("Log", b64(h.get("Isl-Login")));
        assertEquals("s3cret", b64(h.get("Isl-Password")));
        assertEquals("tester", b64(h.get("Isl-Username")));
        assertEquals("yACK_BLE_log.zip", b64(h.get("Isl-Filename")));
        assertEquals("1234", h.get("Isl-Filesize"));
        assertEquals("Android", b64(h.get("Isl-Device")));
    }

    /**
     * Runs a reply through the request's own parse and delivery steps on this thread, so the
     * listener is called at once.
     */
    void serverAnswers(String xml) {
        CustomBodyMultipartRequest<String> m = request.getMultipartRequest();
        m.deliverResponse(m.parseNetworkResponse(new NetworkResponse(xml.getBytes(StandardCharsets.UTF_8),
                Map.of("Content-Type", "text/xml; charset=utf-8"))).result);
    }

    @Test
    public void xmlRpcRepliesReachTheScreen() {
        // A plain string result gives ok true with that string.
        serverAnswers("<?xml version=\"1.0\"?>\n<methodResponse><params><param><value><string>OK</string></value></param></params></methodResponse>\n");
        // A fault gives ok false with its faultString. The faultCode does not reach the screen.
        serverAnswers("<?xml version=\"1.0\"?>\n<methodResponse>\n <fault>\n  <value>\n   <struct>\n"
                + "    <member><name>faultCode</name><value><int>4</int></value></member>\n"
                + "    <member><name>faultString</name><value><string>Wrong password</string></value></member>\n"
                + "   </struct>\n  </value>\n </fault>\n</methodResponse>\n");
        // For an array result, only the first string, OK, is shown.
        serverAnswers("<methodResponse><params><param><value><array><data>"
                + "<value><string>OK</string></value><value><string>stored 1234 bytes</string></value>"
                + "</data></array></value></param></params></methodResponse>");
        // All three replies come back under command 1.
        assertEquals(List.of("1 true OK", "1 false Wrong password", "1 true OK"), screen);
    }
}
