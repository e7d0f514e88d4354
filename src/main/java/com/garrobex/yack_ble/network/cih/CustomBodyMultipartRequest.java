/*
 * Volley request that builds a single-part multipart body from a file on each getBody call, posts
 * it without retries, and decodes the reply as text before casting it to T.
 */
package com.garrobex.yack_ble.network.cih;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * POST of one file as multipart/form-data (form field "file") with the given extra headers (the
 * map may be null). The reply is handed on as a String.
 */
public class CustomBodyMultipartRequest<T> extends Request<T> {

	/**
	 * Computed once when the class loads, from the clock, so every request in the process shares
	 * this boundary.
	 */
	private static final String BOUNDARY = "yACK-" + Long.toHexString(System.currentTimeMillis());
	private static final String CRLF = "\r\n";

	private final Response.Listener<T> m_Listener;
	private final File m_File;
	private final Map<String, String> m_Headers;

	public CustomBodyMultipartRequest(String url, Response.Listener<T> listener, Response.ErrorListener errorListener, File file, Map<String, String> headers) {
		super(Method.POST, url, errorListener);
		m_Listener = listener;
		m_File = file;
		m_Headers = headers;
		// An upload is not repeated on a timeout, so the server gets the file once.
		setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	@Override
	public Map<String, String> getHeaders() {
		// An empty map stands in for null, so Volley always gets a header map.
		return m_Headers != null ? m_Headers : new HashMap<String, String>();
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// Part header: boundary line, disposition with the file's name, octet-stream type,
			// then a blank line before the data.
			String head = "--" + BOUNDARY + CRLF
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + m_File.getName() + "\"" + CRLF
					+ "Content-Type: application/octet-stream" + CRLF + CRLF;
			bos.write(head.getBytes(StandardCharsets.UTF_8));
			// A missing file still produces a well-formed body, with an empty part.
			if (m_File.exists()) bos.write(Files.readAllBytes(m_File.toPath()));
			// The closing boundary carries the trailing "--" that ends the multipart body.
			bos.write((CRLF + "--" + BOUNDARY + "--" + CRLF).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A read failure returns null, so the request goes out with no body.
			return null;
		}
		return bos.toByteArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// The charset comes from the Content-Type header; an unsupported one falls back to the
			// platform default.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		// The unchecked cast means T must accept a String, or the listener will throw
		// ClassCastException.
		return Response.success((T) parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(T response) {
		m_Listener.onResponse(response);
	}
}
