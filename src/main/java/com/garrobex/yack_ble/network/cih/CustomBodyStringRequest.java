/*
 * Volley request that POSTs a UTF-8 XML body and hands the decoded reply text to the listener on
 * Volley's delivery thread.
 */
package com.garrobex.yack_ble.network.cih;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * POST of an XML-RPC body (text/xml); the reply is handed on as a String.
 */
public class CustomBodyStringRequest extends Request<String> {

	private final String m_strBody;
	private final Response.Listener<String> m_Listener;

	public CustomBodyStringRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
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
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// Volley's parseCharset uses the Content-Type charset, defaulting to ISO-8859-1 when
			// none is given, so an undeclared UTF-8 reply can be misdecoded.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// Reached only for a charset name the platform does not know; the platform default is
			// used instead.
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		m_Listener.onResponse(response);
	}
}
