/*
 * Uploads one file as a multipart request and reports the parsed XML-RPC reply under
 * CIH_CMD_UPLOAD_FILE. The file, login and password are kept in protected fields so a subclass can
 * build its own headers from them; this class passes no headers. As with the other requests, the
 * constructor only builds the request, and the caller enqueues it.
 */
package com.garrobex.yack_ble.network.cih;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garrobex.yack_ble.Constants;
import com.garrobex.yack_ble.MainActivity_BLE;
import com.garrobex.yack_ble.utils.XMLRPCParser;

import java.io.File;

public class CihUploadFileRequest extends CihBasicRequest {

	/**
	 * Set before the multipart request is built, because that request receives it.
	 */
	protected final File m_File;
	protected String m_strLogin;
	protected String m_strPassword;
		
	public CihUploadFileRequest(String strLogin, String strPassword, String strFile, CihResponseListener listener) {
		MainActivity_BLE.gLogger.putt("CihUploadFileRequest\n");
		m_File = new File(strFile);
		m_strLogin = strLogin;
		m_strPassword = strPassword;
		m_Listener = listener;
		MainActivity_BLE.gLogger.putt("after setup headers\n");
		m_MultipartRequest = new CustomBodyMultipartRequest<String>(System.getProperty("yack.cih.url", "https://files.example/upload_scanlist.php"),
			new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String strCihResponse = parseCihResponse(response);
				m_Listener.onResponse(Constants.CIH_CMD_UPLOAD_FILE, strCihResponse.equalsIgnoreCase(CihTemplates.CIH_OK), strCihResponse);
			}
		    },
		    new Response.ErrorListener() {
		
			@Override
			public void onErrorResponse(VolleyError error) {
				MainActivity_BLE.gLogger.putt("error from CIH: %s, %s\n",error.getLocalizedMessage(),getVolleyError(error));
				m_Listener.onErrorResponse(Constants.CIH_CMD_UPLOAD_FILE, error.getLocalizedMessage());
			}
		}, m_File, null);
	}
	/**
	 * Returns "No data from CIH" for a null reply and an empty string when there are no
	 * parameters. For an array it takes element 0; otherwise it takes the second parameter when
	 * there are two or more, else the first. Example: parameters "0" and "OK" give "OK", which the
	 * listener reports as success.
	 */
	@Override
	protected String parseCihResponse(String strMessage) {
		MainActivity_BLE.gLogger.putt("CihUploadFileRequest.parseCihResponse\n");
		String strCihMessage = "";

		MainActivity_BLE.gLogger.putt("XML response from CIH:\n%s\n", strMessage);
		
		if (strMessage == null) {
			strCihMessage = "No data from CIH";
			return strCihMessage;
		}
		
		XMLRPCParser xmlParser = XMLRPCParser.parse(strMessage);
		int iParams = xmlParser.getParamsNum();
		for (int i = 0; i < iParams; i++) {
			MainActivity_BLE.gLogger.putt("param%d: %s\n",i,xmlParser.getParamType(i));
		}
		if (iParams > 0) {
			if (xmlParser.getParamType(0).equalsIgnoreCase("array")) {
				int iArraySize = xmlParser.getParamArraySize(0);
				MainActivity_BLE.gLogger.putt("array size %d\n",iArraySize);
				strCihMessage = xmlParser.getParamArrayValue(0, 0);
				strCihMessage.contentEquals(CihTemplates.CIH_OK);
			} else {
				if (xmlParser.getParamsNum() > 1) {
					strCihMessage = (String) xmlParser.getParamValue(1);
				} else {
					strCihMessage = (String) xmlParser.getParamValue(0);
				}
				strCihMessage.contentEquals(CihTemplates.CIH_OK);
			}
		}
		return strCihMessage;
	}

	/*
	 * not used for xml response
	 */
	@Override
	protected String parseCihResponse(byte[] baData) {
		return null;
	}
}
