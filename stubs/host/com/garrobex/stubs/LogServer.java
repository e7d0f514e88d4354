package com.garrobex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the log server (the CIH upload, https://files.example/upload_scanlist.php), which
 * can't be had. A plain local HTTP server on 127.0.0.1 that takes the multipart POST of
 * CihUploadLogRequest, checks its Isl- headers (Isl-Methodname iscanlist.uploadLog, Isl-Login
 * Base64 "Log", Isl-Username and Isl-Password Base64 of the account it was started with,
 * Isl-Filename Base64 of the uploaded file's name, Isl-Filesize its size in bytes), stores the
 * file in its folder and answers an XML-RPC methodResponse with one string: "OK", or the reason
 * it refused the upload. The app's upload URL is read from the system property
 * yack.cih.url (useForApp sets it to getUrl()).
 *
 * Start: in-process new LogServer(0, "yACK", password, folder).useForApp(), the phone host's
 * script line "logserver LOGIN PASSWORD", or java com.garrobex.stubs.LogServer [port [login
 * password [folder]]] (prints the -D setting).
 */
public class LogServer {

	public static final String URL_PROPERTY = "yack.cih.url";
	public static final String PATH = "/upload_scanlist.php";

	static LogServer current;

	static {
		register();
	}

	final HttpServer server;
	final String login, password;
	public final File dir;
	/** The files stored, in order. */
	public final List<File> files = new CopyOnWriteArrayList<>();
	/** The Isl- headers of the last request, and the text of the last reply. */
	public volatile Map<String, String> lastHeaders;
	public volatile String lastReply;
	/** Wraps the reply text in the XML-RPC layout sent (methodResponse unless a test sets another). */
	public volatile UnaryOperator<String> layout = LogServer::methodResponse;

	public LogServer(int port, String login, String password, File dir) throws IOException {
		this.login = login;
		this.password = password;
		this.dir = dir;
		dir.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	/** Points the app's upload at this server (same JVM). */
	public LogServer useForApp() {
		System.setProperty(URL_PROPERTY, getUrl());
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The XML-RPC reply XMLRPCParser reads: one string param. */
	public static String methodResponse(String text) {
		return "<?xml version=\"1.0\"?>\n<methodResponse><params><param><value><string>" + text
				+ "</string></value></param></params></methodResponse>\n";
	}

	static String decode(String b64) {
		try {
			return b64 == null ? null : new String(Base64.getDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		ex.getRequestHeaders().forEach((k, v) -> { if (k.toLowerCase().startsWith("isl-")) h.put(k, v.get(0)); });
		lastHeaders = h;
		String reply;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		// the file part of the multipart body: its name and content (ISO-8859-1 keeps bytes as chars)
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String fileName = null;
		byte[] content = null;
		if (b >= 0) {
			String delim = "--" + type.substring(b + 9).replace("\"", "").trim();
			for (int i = s.indexOf(delim); i >= 0; ) {
				int head = i + delim.length() + 2, data = s.indexOf("\r\n\r\n", head), end = data < 0 ? -1 : s.indexOf("\r\n" + delim, data + 4);
				if (end < 0) break;
				String partHead = s.substring(head, data);
				int f = partHead.indexOf("filename=\"");
				if (f >= 0) {
					fileName = partHead.substring(f + 10, partHead.indexOf('"', f + 10));
					content = s.substring(data + 4, end).getBytes(StandardCharsets.ISO_8859_1);
					break;
				}
				i = end + 2;
			}
		}
		if (!"POST".equals(ex.getRequestMethod())) reply = "POST expected";
		else if (!"iscanlist.uploadLog".equals(h.get("Isl-Methodname"))) reply = "Unknown method: " + h.get("Isl-Methodname");
		else if (!"Log".equals(decode(h.get("Isl-Login")))
				|| !login.equals(decode(h.get("Isl-Username"))) || !password.equals(decode(h.get("Isl-Password"))))
			reply = "Wrong login or password";
		else if (fileName == null || content == null) reply = "No file in the request";
		else if (!fileName.equals(decode(h.get("Isl-Filename")))) reply = "File name does not match Isl-Filename";
		else if (!String.valueOf(content.length).equals(h.get("Isl-Filesize"))) reply = "File size does not match Isl-Filesize";
		else {
			File out = new File(dir, new File(fileName).getName());
			Files.write(out.toPath(), content);
			files.add(out);
			reply = "OK";
		}
		lastReply = reply;
		byte[] r = layout.apply(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, r.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r);
		}
	}

	/** The phone host's script line "logserver LOGIN PASSWORD": starts a server for the app. */
	public static boolean step(String line) {
		String[] t = line.trim().split("\\s+");
		if (!t[0].equals("logserver") || t.length != 3) return false;
		try {
			if (current != null) current.stop();
			current = new LogServer(0, t[1], t[2], Files.createTempDirectory("logserver").toFile()).useForApp();
			System.out.println("log server stand-in: " + current.getUrl() + ", files in " + current.dir);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	static boolean registered;

	/** Offers step() to the phone host (idempotent: the class registers once, when loaded). */
	public static synchronized void register() {
		if (registered) return;
		registered = true;
		PhoneHost.addStepHandler(LogServer::step);
	}

	public static void main(String[] args) throws Exception {
		LogServer srv = new LogServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 2 ? args[1] : "yACK", args.length > 2 ? args[2] : "secret",
				args.length > 3 ? new File(args[3]) : Files.createTempDirectory("logserver").toFile());
		System.out.println("Log server stand-in: -D" + URL_PROPERTY + "=" + srv.getUrl() + " (files in " + srv.dir + ")");
	}
}
