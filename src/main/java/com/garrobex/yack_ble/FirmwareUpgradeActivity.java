/*
 * A three-step upgrade runs on this screen: load the image list, download one image, then
 * broadcast it to the device for flashing. loadList and downloadFirmware do their HTTP work on
 * plain threads and hand results back through runOnUiThread. firmwareFiles, imageData, bConnect
 * and bFlashing are written only on the UI thread, and updateButtons turns them into button
 * states. Device replies arrive on handlerFirmware, which onCreate publishes in ApplicationYACK's
 * static field. The steps must go in order: flashing needs a downloaded image and a device that
 * has answered the info request.
 */
package com.garrobex.yack_ble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.blelib.ConstBleLib;
import com.garrobex.yack_ble.network.cih.ISLFile;
import com.garrobex.yack_ble.utils.XMLFileListParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device's module, board, version and build date, loads the list of images from the
 * firmware file server, downloads the chosen one and has the checked device flash it over the air
 * (its FirmwareUpgradeHelper). Requests go out as BLE_BCAST_FIRMWARE broadcasts (cmd 1 info, cmd 2
 * flash with the "image" bytes); the answers come back through ApplicationYACK.handlerFirmware.
 */
public class FirmwareUpgradeActivity extends AppCompatActivity {

	/** The server's list of images, in the XML-RPC form that XMLFileListParser reads. */
	public static final String FIRMWARE_LIST = "filelist.xml";

	/**
	 * Published to ApplicationYACK.handlerFirmware in onCreate, and removed in onDestroy only
	 * while the field still points at this instance's handler.
	 */
	public Handler handlerFirmware;

	Spinner spinnerFirmware;
	Button btnLoadList, btnDownloadFirmware, btnFlash;
	ProgressBar progressLoad, progressFlash;
	TextView tvModule, tvBoard, tvVer, tvBuilt, tvVersionName;
	ArrayAdapter<String> adapterFirmware;
	/**
	 * Replaced as a whole after each list load, in the same order as the spinner's adapter, so a
	 * spinner position indexes straight into this list.
	 */
	List<ISLFile> firmwareFiles = new ArrayList<>();
	/**
	 * Null until a download has succeeded and its header has been read, and reset at the start of
	 * each download, so a stale image is never flashed.
	 */
	byte[] imageData = null;
	/**
	 * Starts from the launching intent, becomes true when the device answers with its info, and
	 * becomes false on MESSAGE_END_FIRMWARE_RESET.
	 */
	boolean bConnect = false;
	/**
	 * True from flashFirmware until ShowResult; while it is set, both the download and flash
	 * buttons stay disabled.
	 */
	boolean bFlashing = false;

	protected ApplicationYACK app;

	/** The system property yack.firmware.url points the file server at another host (runs use it). */
	static String getFirmwareUrl() {
		// The list and image names are appended directly to this base, so it is expected to end
		// with a path separator.
		return System.getProperty("yack.firmware.url", ConstBleLib.TruConnDev.UPGADE_FILE_LOCATIONS);
	}

	// -----------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_upgrade);

		app = (ApplicationYACK) getApplication();
		// Defaults to false when the extra is absent; the info request at startup is then skipped.
		bConnect = getIntent().getBooleanExtra("connect", false);

		spinnerFirmware = (Spinner) findViewById(R.id.spinnerFirmware);
		btnLoadList = (Button) findViewById(R.id.btnLoadList);
		btnDownloadFirmware = (Button) findViewById(R.id.btnDownloadFirmware);
		btnFlash = (Button) findViewById(R.id.btnFlash);
		progressLoad = (ProgressBar) findViewById(R.id.progressLoad);
		progressFlash = (ProgressBar) findViewById(R.id.progressFlash);
		tvModule = (TextView) findViewById(R.id.tvModule);
		tvBoard = (TextView) findViewById(R.id.tvBoard);
		tvVer = (TextView) findViewById(R.id.tvVer);
		tvBuilt = (TextView) findViewById(R.id.tvBuilt);
		tvVersionName = (TextView) findViewById(R.id.tvVersionName);

		// Backed by a fresh modifiable ArrayList, so the adapter's clear() and add() work when the
		// list is reloaded.
		adapterFirmware = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
		adapterFirmware.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFirmware.setAdapter(adapterFirmware);

		btnLoadList.setOnClickListener(v -> loadList());
		btnDownloadFirmware.setOnClickListener(v -> downloadFirmware());
		btnFlash.setOnClickListener(v -> flashFirmware());

		// 102: obj = String[]{module, board, version, built}; 103: arg1 = 5 progress (arg2 = %) or
		// 6 result (arg2 = 0 OK); 104: connect (arg1 0) or disconnect (arg1 = status).
		handlerFirmware = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case Constants.MESSAGE_FIRMWARE_INFO:
						// Expects at least four entries (module, board, version, built); a shorter
						// array throws here.
						String[] info = (String[]) msg.obj;
						tvModule.setText(info[0]);
						tvBoard.setText(info[1]);
						tvVer.setText(info[2]);
						tvBuilt.setText(info[3]);
						bConnect = true;
						updateButtons();
						break;
					case Constants.MESSAGE_FIRMWARE_FLASH:
						if (msg.arg1 == 5) progressFlash.setProgress(msg.arg2);
						else if (msg.arg1 == 6) ShowResult(msg.arg2 == 0, msg.arg2 == 0 ? "Firmware upgrade OK"
								: "Firmware upgrade failed: the device refused the image (verification failed)");
						break;
					case Constants.MESSAGE_END_FIRMWARE_RESET:
						// Connect and disconnect look alike here, so the info is asked again: only a
						// connected device answers it and enables flashing.
						bConnect = false;
						tvModule.setText(""); tvBoard.setText(""); tvVer.setText(""); tvBuilt.setText("");
						// A reset during flashing counts as a failure, which clears bFlashing
						// through ShowResult and re-enables the buttons.
						if (bFlashing) ShowResult(false, "Firmware upgrade failed: the connection changed");
						updateButtons();
						requestFirmwareInfo();
						break;
				}
			}
		};
		// Replies reach this screen only through this static field, so it is set once the handler
		// exists; it replaces any handler stored earlier.
		ApplicationYACK.handlerFirmware = handlerFirmware;

		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Follows the application's keep-screen-on setting each time the screen is created.
		if (app.bKeep_Screen_On) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		updateButtons();
		// When started disconnected, no request is sent here; the info is asked for later, when
		// MESSAGE_END_FIRMWARE_RESET arrives.
		if (bConnect) requestFirmwareInfo();
	}

	@Override
	protected void onDestroy() {
		// The check keeps a newer instance that has already registered its handler from being
		// unhooked.
		if (ApplicationYACK.handlerFirmware == handlerFirmware) ApplicationYACK.handlerFirmware = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.firmware_upgrade, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_refresh) {
			MainActivity_BLE.gLogger.putt("FirmwareUpgradeActivity. Selected menu_refresh\n");
			requestFirmwareInfo();
		} else if (id == android.R.id.home) {
			MainActivity_BLE.gLogger.putt("FirmwareUpgradeActivity. Selected home\n");
			finish();
		}
		// Every item is reported as handled, so the superclass is never consulted.
		return true;
	}

	// -----------------------------------------------------------------------------------------
	void updateButtons() {
		// Download needs a loaded list; flash needs a connection and an image. For example, with
		// bConnect true and imageData null, only download is enabled.
		btnDownloadFirmware.setEnabled(!bFlashing && !firmwareFiles.isEmpty());
		btnFlash.setEnabled(!bFlashing && bConnect && imageData != null);
	}

	/** The checked device sends "ver" and answers with MESSAGE_FIRMWARE_INFO. */
	void requestFirmwareInfo() {
		MainActivity_BLE.gLogger.putt("FirmwareUpgradeActivity requestFirmwareInfo\n");
		Intent cmdIntent = new Intent(Constants.BLE_BCAST_FIRMWARE);
		cmdIntent.putExtra("cmd", 1);
		sendBroadcast(cmdIntent);
	}

	void loadList() {
		// For example, a base ending in a separator plus "filelist.xml" gives the list's full URL.
		final String sUrl = getFirmwareUrl() + FIRMWARE_LIST;
		MainActivity_BLE.gLogger.putt("FirmwareUpgradeActivity loadList %s\n", sUrl);
		// Disabled until the UI callback re-enables it, so two loads never overlap.
		btnLoadList.setEnabled(false);
		progressLoad.setProgress(0);
		new Thread(() -> {
			List<ISLFile> files = new ArrayList<>();
			String sError = null;
			try {
				XMLFileListParser parser = new XMLFileListParser();
				// The reply bytes are decoded as UTF-8 and wrapped in a StringBuffer for the
				// parser.
				files = parser.parse(new StringBuffer(new String(httpGet(sUrl), "UTF-8")));
				// An empty list counts as an error: the parser's last code string is shown if
				// there is one, else "No files.".
				if (files.isEmpty()) sError = parser.getLastCodeString() != null ? parser.getLastCodeString() : "No files.";
			} catch (Exception ex) {
				// Any failure (HTTP status, I/O or parsing) becomes the message, and files stays
				// the empty list, so the spinner ends up empty.
				sError = ex.toString();
			}
			final List<ISLFile> result = files;
			final String sMsg = sError;
			runOnUiThread(() -> {
				// The list and the adapter are refilled together, so positions keep matching.
				firmwareFiles = result;
				adapterFirmware.clear();
				for (ISLFile f : result) adapterFirmware.add(f.getFilename());
				if (!result.isEmpty()) spinnerFirmware.setSelection(0);
				btnLoadList.setEnabled(true);
				updateButtons();
				// For example, three parsed files show "3 firmware images"; an error shows
				// "Firmware list: " plus the message.
				Toast.makeText(this, sMsg != null ? "Firmware list: " + sMsg : result.size() + " firmware images", Toast.LENGTH_SHORT).show();
			});
		}).start();
	}

	void downloadFirmware() {
		int pos = spinnerFirmware.getSelectedItemPosition();
		// The spinner reports -1 when it is empty, and the range check also rejects a position the
		// current list does not have.
		if (pos < 0 || pos >= firmwareFiles.size()) return;
		final String sName = firmwareFiles.get(pos).getFilename();
		MainActivity_BLE.gLogger.putt("FirmwareUpgradeActivity download %s\n", sName);
		// Cleared before the thread starts, so flash stays disabled while the download runs.
		imageData = null;
		tvVersionName.setText("");
		btnDownloadFirmware.setEnabled(false);
		updateButtons();
		new Thread(() -> {
			byte[] data = null;
			String sMsg;
			try {
				// Image names are appended to the same base URL as the list.
				data = httpGet(getFirmwareUrl() + sName);
				// The header is read as FirmwareUpgradeHelper reads it before flashing.
				sMsg = new FirmwareUpgradeHelper(this).fW_Header.createFromBytes(data).GetHeaderInfo();
			} catch (Exception ex) {
				// A download whose header cannot be read is dropped, so only images with a
				// readable header are kept for flashing.
				data = null;
				sMsg = "Not a firmware image: " + ex;
			}
			final byte[] image = data;
			final String sInfo = sMsg;
			runOnUiThread(() -> {
				imageData = image;
				tvVersionName.setText(sName + "\n" + sInfo);
				updateButtons();
				// The toast shows the image name on success, or the error text on failure.
				Toast.makeText(this, image != null ? "Downloaded " + sName : sInfo, Toast.LENGTH_SHORT).show();
			});
		}).start();
	}

	/** The checked device's FirmwareUpgradeHelper flashes the image; it reports through 103. */
	void flashFirmware() {
		// Guards against a call made without an image or connection, even though the button is
		// normally disabled then.
		if (imageData == null || !bConnect) return;
		MainActivity_BLE.gLogger.putt("FirmwareUpgradeActivity flash %d bytes\n", imageData.length);
		// Set before the broadcast, and cleared only by ShowResult, when a result or a reset
		// message arrives.
		bFlashing = true;
		progressFlash.setProgress(0);
		updateButtons();
		Intent cmdIntent = new Intent(Constants.BLE_BCAST_FIRMWARE);
		cmdIntent.putExtra("cmd", 2);
		// The whole image travels in the broadcast intent as a byte-array extra.
		cmdIntent.putExtra("image", imageData);
		sendBroadcast(cmdIntent);
	}

	void ShowResult(boolean bOk, String sMsg) {
		MainActivity_BLE.gLogger.putt("FirmwareUpgradeActivity result: %s\n", sMsg);
		// Cleared on success and on failure, so the buttons come back either way.
		bFlashing = false;
		updateButtons();
		// Only a success sets RESULT_OK; otherwise the caller gets the activity's default result,
		// RESULT_CANCELED.
		if (bOk) setResult(RESULT_OK);
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_activity_firmware_upgrade)
				.setMessage(sMsg)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** Runs on a background thread; progressLoad follows the bytes read. */
	byte[] httpGet(String sUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
		try {
			// Any status other than 200 throws with the code and URL, and the caller's catch shows
			// that text.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " " + sUrl);
			// getContentLength returns -1 when the server gives no length; progress then jumps to
			// 100 on the first chunk.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				// For example, 4096 of 10000 bytes gives 40; the long multiply keeps
				// out.size()*100 from overflowing int on images over about 21 MB.
				final int percent = total > 0 ? (int) (out.size() * 100L / total) : 100;
				// One UI update is posted per chunk read; percent is final so the lambda can
				// capture it.
				runOnUiThread(() -> progressLoad.setProgress(percent));
			}
			return out.toByteArray();
		} finally {
			// Runs on every path, including the HTTP-status throw.
			conn.disconnect();
		}
	}
}
