/*
 * Volley request that POSTs a UTF-8 XML body and hands the reply bytes to the listener without any
 * decoding.
 */
package com.garrobex.yack_ble.network.cih;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

/**
 * POST of an XML-RPC body (text/xml) whose reply is kept as raw bytes (for file downloads).
 */
public class CustomBodyByteArrayRequest extends Request<byte[]> {

	private final String m_strBody;
	private final Response.Listener<byte[]> m_Listener;

	public CustomBodyByteArrayRequest(String url, String body, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		m_strBody = body;
		m_Listener = listener;
	}

	@Override
	public String getBodyContentType() {
		return "text/xml; charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		// A null body sends the POST with no content.
		return m_strBody == null ? null : m_strBody.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// The bytes are passed on unchanged, with cache headers taken from the response.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		m_Listener.onResponse(response);
	}
}
