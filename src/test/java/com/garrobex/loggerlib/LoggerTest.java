/*
 * Drives Logger against files in a temporary folder. Its AsyncTask writes are queued in a list
 * instead of being run, so read() can flush them in start order and idle the main looper before it
 * reads the file back. The tests cover appending to an existing file, the format of timestamped
 * lines, lines dropped while closed, the size limit that restarts the file, FILE_NO_LIMIT, and
 * clear.
 */
package com.garrobex.loggerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The log file as the app drives it: open for append, timestamped lines, size limit, close and reopen, clear. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The AsyncTask writes wait here until flushed, in the order they were started. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() {
        // From here on, every AsyncTask that is executed lands in background instead of on a
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    private String read(File f) throws Exception {
        while (!background.isEmpty()) background.remove(0).run();
        // Runs anything the tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void appendsTimestampedLinesAndReopensAfterClose() throws Exception {
        File f = tmp.newFile("yACK_BLE.txt");
        Files.write(f.toPath(), "earlier run\n".getBytes(StandardCharsets.UTF_8));
        Logger log = new Logger();

        assertTrue(log.open(f.getPath(), true));
        assertTrue(log.isOpened());
        log.putt("BLE.init = %d\n", 5);
        String s = read(f);
        assertTrue(s, s.startsWith("earlier run\n"));
        // The header gives the default limit of 4194304 bytes, which is 4 × 1024 × 1024.
        assertTrue(s, s.contains("Log opened. Max size: 4194304 bytes\n"));
        // The expected line is the date, the time with milliseconds, a bracketed number, then the
        // formatted text.
        assertTrue(s, s.matches("(?s).*\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[\\d+\\]: BLE\\.init = 5\n"));

        log.close();
        assertFalse(log.isOpened());
        // A putt while closed is dropped, not kept for the reopen.
        log.putt("while closed\n");
        assertTrue(log.open(log.getFilename(), true));
        log.putt("after reopen\n");
        s = read(f);
        assertFalse(s, s.contains("while closed"));
        assertTrue(s, s.startsWith("earlier run\n") && s.contains("BLE.init = 5") && s.endsWith("after reopen\n"));
    }

    @Test
    public void fileOverTheLimitStartsAgainAndZeroMeansNoLimit() throws Exception {
        File f = new File(tmp.getRoot(), "limited.txt");
        Logger log = new Logger();
        log.setFileLengthLimit(1);          // logging_size in KB, set before open as MainActivity_BLE does
        assertTrue(log.open(f.getPath(), true));
        // 80 'x' characters make each timestamped line over 100 bytes, so 20 lines pass the
        // 1024-byte limit.
        String pad = new String(new char[80]).replace('\0', 'x');
        for (int i = 0; i < 20; i++) {
            log.putt("line %02d %s\n", i, pad);
            // Each line is flushed before the next one is logged.
            read(f);
        }
        String s = read(f);
        assertTrue(s, s.contains("Log removed successfully.\n") && s.contains("=== Start new log ===\n"));
        assertFalse(s, s.contains("line 00"));
        assertTrue(s, s.endsWith("line 19 " + pad + "\n"));
        // After a restart the file may be up to about one line over 1024 bytes.
        assertTrue("size " + f.length(), f.length() <= 1024 + 120);

        log.setFileLengthLimit(Logger.FILE_NO_LIMIT);
        for (int i = 20; i < 60; i++) log.putt("line %02d %s\n", i, pad);
        s = read(f);
        assertTrue(s, s.contains("line 19") && s.contains("line 59"));
        // 40 lines of over 100 bytes each pass 4000 bytes, which shows the limit is gone.
        assertTrue(f.length() > 4000);

        log.clear();
        log.putt("after clear\n");
        s = read(f);
        assertFalse(s, s.contains("line 59"));
        assertTrue(s, s.endsWith("after clear\n"));

        log.close();
        // clear on a closed log returns false, and the file name stays set.
        assertFalse(log.clear());
        assertEquals(f.getPath(), log.getFilename());
    }
}
