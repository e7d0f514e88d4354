/*
 * Tests log uploads to a LogServer that keeps its files in a temporary folder and is set as the
 * app's server. The cases are Settings > Logging > Send log with a right or a wrong password,
 * replies in two XML layouts, the crash report screen, and ForceCloseActivity started as if in a
 * new process. sendLog fills in the upload form, and waitFor keeps collecting screens until a
 * given text appears, because the reply arrives later on the main looper. The tests then check the
 * zips the server stored, the size of the log file, and the zips left in the app's files folder.
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.garrobex.stubs.LogServer;
import com.garrobex.stubs.PhoneHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 6: Settings > Logging > Send log, and the crash report, uploaded to the log server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendLogTest {
	@Rule
	public PhoneHost phone = new PhoneHost();
	LogServer server;

	@Before
	public void start() throws Exception {
		// The server accepts user yACK with the password the right-password tests type, and it
		// stores uploads in a fresh temp folder.
		server = new LogServer(0, "yACK", "secret", Files.createTempDirectory("logserver").toFile()).useForApp();
		// A new process: the shared logger still open on an earlier test's folder is closed, so the app opens its own.
		if (MainActivity_BLE.gLogger != null) MainActivity_BLE.gLogger.close();
		phone.start();
		// The username preference matches the server's user, so only the typed password decides
		// the outcome.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("username", "yACK").commit();
		// Opens Settings and then its Logging page at row 16, where each test starts.
		phone.steps("menu action_settings", "tapitem android:list 16");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Logging > Send log with a password, then waits (Volley answers on the main looper) until the upload ends. */
	String sendLog(String password, String done) throws Exception {
		return waitFor(done, "tapitem android:list 2",
				"type editLogPassword " + password, "type editTextDescription lost the link", "button positive");
	}

	/** The screens shown (toasts included) until one shows the text, 30 s at most. */
	String waitFor(String text, String... steps) throws Exception {
		String screen = phone.steps(steps);
		// Screens are appended rather than replaced, so a toast seen once stays in the result; 60
		// waits of 500 ms give the 30 s limit.
		for (int i = 0; i < 60 && !screen.contains(text); i++) screen += phone.steps("wait 500");
		return screen;
	}

	static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip)) {
			// Collections.list turns the entries Enumeration into a list that can be iterated.
			for (ZipEntry e : java.util.Collections.list(z.entries())) names.add(e.getName());
		}
		return names;
	}

	/** The zips in the app's files folder once the "rm" that FileManager.DeleteFile starts has had 2 s to run. */
	static List<File> zipsLeft() throws InterruptedException {
		List<File> zips = new ArrayList<>();
		// The first pass always lists the folder; later passes repeat only while zips remain, with
		// a 20 ms sleep after each, and stop after 100 passes, about 2 s.
		for (int i = 0; i < 100 && (i == 0 || !zips.isEmpty()); i++, Thread.sleep(20)) {
			zips.clear();
			for (File f : new File(Constants.INTERNAL_FILES_PATH).listFiles()) if (f.getName().endsWith(".zip")) zips.add(f);
		}
		return zips;
	}

	@Test
	public void rightPasswordUploadsTheZipAndOffersToClearTheLog() throws Exception {
		String screen = sendLog("secret", "Do you want to clear Log file?");
		assertTrue(screen, screen.contains("toast: \"CIH response: OK\""));
		// One upload arrives, holding the log, the history database, a preferences dump and the
		// typed description.
		assertEquals(1, server.files.size());
		List<String> names = entries(server.files.get(0));
		assertTrue(names.toString(), names.containsAll(List.of("yACK_BLE.txt", "history.sql", "yACKSharedPreferences.txt", "description.txt")));
		long before = new File(Constants.LOG_FILE).length();
		screen = phone.steps("button positive");
		assertTrue(screen, screen.contains("== LoggingPreferenceActivity"));
		// Yes on the clear question shortens the log file.
		assertTrue(new File(Constants.LOG_FILE).length() < before);
	}

	@Test
	public void wrongPasswordShowsTheRefusalAndClearsNothing() throws Exception {
		String screen = sendLog("wrong", "Wrong login or password");
		assertTrue(screen, screen.contains("android:message: \"Wrong login or password\""));
		assertTrue(server.files.isEmpty());
		long before = new File(Constants.LOG_FILE).length();
		screen = phone.steps("button positive");
		assertTrue(screen, screen.contains("== LoggingPreferenceActivity"));
		// The log is not cleared; it may still grow with new log lines, so the check is >=.
		assertTrue(new File(Constants.LOG_FILE).length() >= before);
	}

	/** The server's "OK" as the first element of an array whose tags run together up to a line break. */
	@Test
	public void arrayReplyIsReadFromItsFirstElement() throws Exception {
		// layout wraps the server's reply text t; here OK sits inside an array whose first value
		// runs straight into the surrounding tags.
		server.layout = t -> "<?xml version=\"1.0\"?>\n<methodResponse><params><param><value><array><data>\n<value><string>" + t
				+ "</string></value>\n</data></array></value></param></params></methodResponse>\n";
		String screen = sendLog("secret", "Do you want to clear Log file?");
		assertTrue(screen, screen.contains("toast: \"CIH response: OK\""));
	}

	/** The server's "OK" as the member of a struct written without whitespace. */
	@Test
	public void compactStructReplyIsReadFromItsMember() throws Exception {
		// Here OK is the value of the struct member "status", with no whitespace between any tags.
		server.layout = t -> "<?xml version=\"1.0\"?>\n<methodResponse><params><param><value><struct><member><name>status</name><value><string>" + t
				+ "</string></value></member></struct></value></param></params></methodResponse>\n";
		String screen = sendLog("secret", "Do you want to clear Log file?");
		assertTrue(screen, screen.contains("toast: \"CIH response: OK\""));
	}

	@Test
	public void uploadScreenRestartedInANewProcessSendsItsLog() throws Exception {
		String zip = Constants.INTERNAL_FILES_PATH + "/restarted.zip";
		// The zip is made first because the restarted screen is handed a ready file, the user and
		// the password in its extras.
		ApplicationYACK.addToZip(new String[]{Constants.LOG_FILE}, zip);
		MainActivity_BLE.gLogger.close();
		MainActivity_BLE.gLogger = null;                // the new process has no shared logger yet
		phone.activity().startActivity(new Intent(phone.activity(), ForceCloseActivity.class)
				.putExtra("logFile", zip).putExtra("isl_user", "yACK").putExtra("isl_logpassword", "secret"));
		// No steps are given: the screen starts the upload by itself once it opens.
		String screen = waitFor("Do you want to clear Log file?");
		assertTrue(screen, screen.contains("toast: \"CIH response: OK\""));
		assertEquals(1, server.files.size());
	}

	@Test
	public void crashReportAsksThenUploadsTheLog() throws Exception {
		String screen = phone.steps("crash");
		assertTrue(screen, screen.contains("== ForceCloseActivity") && screen.contains("buttonYes"));
		// Yes asks for the password in a dialog before uploading.
		screen = waitFor("Do you want to clear Log file?", "tap buttonYes", "type dialog secret", "button positive");
		assertTrue(screen, screen.contains("toast: \"CIH response: OK\""));
		assertEquals(1, server.files.size());
		// Crash uploads are named with a Crash_ prefix and carry only the log file.
		assertTrue(server.files.get(0).getName().startsWith("Crash_"));
		assertEquals(List.of("yACK_BLE.txt"), entries(server.files.get(0)));
	}

	@Test
	public void crashReportNoClosesIt() throws Exception {
		String screen = phone.steps("crash", "tap buttonNo");
		// No closes the app and uploads nothing.
		assertTrue(screen, screen.contains("== the app is closed"));
		assertTrue(server.files.isEmpty());
	}

	@Test
	public void zipIsRemovedAfterTheUploadWhateverTheOutcome() throws Exception {
		sendLog("secret", "Do you want to clear Log file?");
		assertEquals(List.of(), zipsLeft());
		// Declines to clear the log after the first upload.
		phone.steps("button negative");
		// With the server stopped, the second upload fails with a connection error, yet its zip
		// must still be deleted.
		server.stop();
		String screen = sendLog("secret", "Connection");
		assertTrue(screen, screen.contains("ConnectException"));
		assertEquals(List.of(), zipsLeft());
	}
}
