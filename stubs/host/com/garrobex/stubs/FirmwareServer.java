package com.garrobex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Stand-in for the firmware file server (ConstBleLib.TruConnDev.UPGADE_FILE_LOCATIONS), which
 * can't be had. A plain local HTTP server on 127.0.0.1: GET /filelist.xml gives the list of images
 * in the XML-RPC form that XMLFileListParser reads (fileName, fileSize, md5, changes,
 * modificationDate, active per entry; the last two unless optionalFields is cleared), GET /NAME
 * gives an image. FirmwareUpgradeActivity reads its base URL from the system property
 * yack.firmware.url (set it to getBaseUrl()).
 *
 * Image: FirmwareUpgradeHelper's 10-byte little-endian header (magic, header size, version
 * major/minor/revision/build, payload size), then the payload sent to the device; the payload's
 * last 4 bytes are the CRC-32 (java.util.zip.CRC32, little-endian) of the bytes before them, which
 * the device stand-in checks. A damaged image has a wrong CRC there.
 *
 * Start: in-process new FirmwareServer(0).putSamples().useForApp(), the phone host's script line
 * "firmwareserver" (the same), or java com.garrobex.stubs.FirmwareServer [port [dir]] (prints the
 * -D setting).
 */
public class FirmwareServer {

	public static final String URL_PROPERTY = "yack.firmware.url";
	public static final String LIST = "filelist.xml";
	public static final String GOOD = "yack-fw-1.2.3.4.bin";
	public static final String DAMAGED = "yack-fw-damaged.bin";

	static FirmwareServer current;
	static boolean registered;

	static {
		register();
	}

	final HttpServer server;
	final Map<String, byte[]> files = new LinkedHashMap<>();
	/** Whether the list's entries carry the optional modificationDate and active. */
	public boolean optionalFields = true;

	public FirmwareServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public FirmwareServer put(String name, byte[] data) {
		files.put(name, data);
		return this;
	}

	/** Serves every file of dir under its own name. */
	public FirmwareServer putDir(File dir) throws IOException {
		File[] list = dir.listFiles(File::isFile);
		Arrays.sort(list);
		for (File f : list) put(f.getName(), Files.readAllBytes(f.toPath()));
		return this;
	}

	/** A valid image (GOOD, version 1.2.3.4) and one with a wrong CRC (DAMAGED). */
	public FirmwareServer putSamples() {
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + 3);
		put(GOOD, buildImage(data, 1, 2, 3, 4, false));
		return put(DAMAGED, buildImage(data, 1, 2, 3, 5, true));
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Points FirmwareUpgradeActivity at this server (same JVM). */
	public FirmwareServer useForApp() {
		System.setProperty(URL_PROPERTY, getBaseUrl());
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Header + data + CRC-32 of data (wrong when damaged). data plus CRC must fit in 16 bits. */
	public static byte[] buildImage(byte[] data, int major, int minor, int revision, int build, boolean damaged) {
		int size = data.length + 4;
		CRC32 crc = new CRC32();
		crc.update(data);
		long c = crc.getValue() ^ (damaged ? 0x5A5A5A5AL : 0);
		byte[] img = new byte[10 + size];
		byte[] head = {'Y', 'K', 10, 0, (byte) major, (byte) minor, (byte) revision, (byte) build,
				(byte) size, (byte) (size >> 8)};
		System.arraycopy(head, 0, img, 0, 10);
		System.arraycopy(data, 0, img, 10, data.length);
		for (int i = 0; i < 4; i++) img[10 + data.length + i] = (byte) (c >> (8 * i));
		return img;
	}

	String listXml() throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<methodResponse><params><param><value>");
		if (files.isEmpty()) return sb.append("<string>No files.</string></value></param></params></methodResponse>\n").toString();
		sb.append("<array><data>\n");
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(e.getValue())) md5.append(String.format("%02x", b));
			sb.append("<value><struct>")
				.append("<member><name>fileName</name><value><string>").append(e.getKey()).append("</string></value></member>")
				.append("<member><name>fileSize</name><value><int>").append(e.getValue().length).append("</int></value></member>")
				.append("<member><name>md5</name><value><string>").append(md5).append("</string></value></member>")
				.append("<member><name>changes</name><value><int>0</int></value></member>");
			if (optionalFields) sb.append("<member><name>modificationDate</name><value><string>2024-01-01 00:00:00</string></value></member>")
				.append("<member><name>active</name><value><int>1</int></value></member>");
			sb.append("</struct></value>\n");
		}
		return sb.append("</data></array></value></param></params></methodResponse>\n").toString();
	}

	void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(1);
		byte[] body;
		int code = 200;
		try {
			if (name.equals(LIST)) {
				body = listXml().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/xml");
			} else if (files.containsKey(name)) {
				body = files.get(name);
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			} else {
				code = 404;
				body = ("Not found: " + name).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The phone host's script line "firmwareserver": serves the samples to the app. */
	public static boolean step(String line) {
		if (!line.trim().equals("firmwareserver")) return false;
		try {
			if (current != null) current.stop();
			current = new FirmwareServer(0).putSamples().useForApp();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.out.println("firmware server stand-in: " + current.getBaseUrl() + " serves " + String.join(", ", current.files.keySet()));
		return true;
	}

	/** Offers step() to the phone host (idempotent: the class registers once, when loaded). */
	public static synchronized void register() {
		if (registered) return;
		registered = true;
		PhoneHost.addStepHandler(FirmwareServer::step);
	}

	public static void main(String[] args) throws Exception {
		FirmwareServer srv = new FirmwareServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		if (args.length > 1) srv.putDir(new File(args[1]));
		else srv.putSamples();
		System.out.println("Firmware file server stand-in: -D" + URL_PROPERTY + "=" + srv.getBaseUrl());
	}
}
