/*
 * Uploads a log file. The superclass constructor stores the file and credentials and builds a
 * request with no headers; this constructor then replaces it with one that reports
 * CIH_CMD_UPLOAD_LOG and carries metadata headers. The super call has to come first because
 * getHeadets reads the fields it sets.
 */
package com.garrobex.yack_ble.network.cih;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garrobex.yack_ble.Constants;
import com.garrobex.yack_ble.MainActivity_BLE;
import com.garrobex.yack_ble.utils.Base64Coder;

import java.util.HashMap;

public class CihUploadLogRequest extends CihUploadFileRequest {
	public CihUploadLogRequest(String strLogin, String strPassword, String strFile, CihResponseListener listener) {
		super(strLogin,strPassword,strFile,listener);
		m_MultipartRequest = new CustomBodyMultipartRequest<String>(System.getProperty("yack.cih.url", "https://files.example/upload_scanlist.php"),
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
				String strCihResponse = parseCihResponse(response);
				m_Listener.onResponse(Constants.CIH_CMD_UPLOAD_LOG, strCihResponse.equalsIgnoreCase(CihTemplates.CIH_OK), strCihResponse);
			}
	    },
	    new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
			MainActivity_BLE.gLogger.putt("error from CIH: %s, %s\n",error.getLocalizedMessage(),getVolleyError(error));
			m_Listener.onErrorResponse(Constants.CIH_CMD_UPLOAD_LOG, error.getLocalizedMessage());
		  }
	  }, m_File, getHeadets());
	}

    /**
     * Header values are Base64 text, except Isl-Filesize, which is the decimal byte count from
     * File.length and is 0 for a missing file. Isl-Login holds the encoded constant "Log", while
     * the user's login goes in Isl-Username.
     */
    protected HashMap<String, String> getHeadets(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Isl-Methodname", "iscanlist.uploadLog");
        map.put("Isl-Login",  Base64Coder.encodeString("Log"));
        map.put("Isl-Password",  Base64Coder.encodeString(m_strPassword));
        map.put("Isl-Filename",  Base64Coder.encodeString(m_File.getName()));
        map.put("Isl-Filesize",  String.valueOf(m_File.length()));
	    map.put("Isl-MD5", Base64Coder.encodeString(""));
	    map.put("Isl-Device", Base64Coder.encodeString("Android"));
	    map.put("Isl-Username", Base64Coder.encodeString(m_strLogin));
	    map.put("Isl-Application-Name", Base64Coder.encodeString("yACK_BLE 4.89"));
        return map;
    }
}
