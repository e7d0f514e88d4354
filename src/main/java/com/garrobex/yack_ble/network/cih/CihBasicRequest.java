/*
 * Base class for the server requests: a subclass builds one Volley request in its constructor and
 * stores it in one of the three protected fields, then parses the reply into a status string that
 * the listener receives. getVolleyError turns a Volley failure into a short label for logging.
 */
package com.garrobex.yack_ble.network.cih;

import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public abstract class CihBasicRequest {
	/**
	 * Set by subclass constructors and called from their Volley callbacks.
	 */
	protected CihResponseListener m_Listener = null;
	protected CustomBodyStringRequest m_StringRequest = null;
	protected CustomBodyByteArrayRequest m_StreamRequest = null;
	protected CustomBodyMultipartRequest m_MultipartRequest = null;

	public CustomBodyStringRequest getRequest() {
		return m_StringRequest;
	}
	public CustomBodyByteArrayRequest getStreamRequest() {
		return m_StreamRequest;
	}
	public CustomBodyMultipartRequest getMultipartRequest() {
		return m_MultipartRequest;
	}
	protected abstract String parseCihResponse(String strMessage);
	protected abstract String parseCihResponse(byte[] baData);
	/**
	 * Does nothing here; a subclass can override it to store values.
	 */
	public void saveSettings(SharedPreferences prefs) {
	}
	/**
	 * The checks run in order and the first match wins. In Volley, NoConnectionError is a subclass
	 * of NetworkError, so it must be tested first to keep its own label. Any other type, including
	 * null, gives "unknown error".
	 */
	public static String getVolleyError(VolleyError error) {
        String result = "unknown error";

        if (error instanceof TimeoutError) {
            result = "Timeout Error";
        } else if (error instanceof NoConnectionError) {
            result = "No connection Error";
        } else if (error instanceof AuthFailureError) {
            result = "AuthFailure Error";
        } else if (error instanceof ServerError) {
            result = "Server Error";
        } else if (error instanceof NetworkError) {
            result = "Network Error";
        } else if (error instanceof ParseError) {
            result = "Parse Error";
        }

        return result;
    }

}
