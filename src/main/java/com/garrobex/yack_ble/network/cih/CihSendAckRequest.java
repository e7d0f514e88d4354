/*
 * Sends a download acknowledgement for one file as an XML-RPC call and reports the server's reply
 * to a listener under CIH_CMD_GET_FILE_ACK. The constructor builds the request but does not
 * enqueue it; callers fetch it with getRequest.
 */
package com.garrobex.yack_ble.network.cih;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garrobex.yack_ble.Constants;
import com.garrobex.yack_ble.MainActivity_BLE;
import com.garrobex.yack_ble.utils.XMLRPCParser;

public class CihSendAckRequest extends CihBasicRequest {
	
	public CihSendAckRequest(String strLogin, String strPassword, ISLFile islFile, CihResponseListener listener, String version) {
		MainActivity_BLE.gLogger.putt("CihSendAckRequest.islFile %s\n",islFile.getFilename());
		String strXML = CihTemplates.sendAckRequest(strLogin,strPassword,islFile,version);
		m_Listener = listener;
		// The endpoint comes from the system property yack.cih.url, with a built-in default when
		// the property is unset.
		m_StringRequest = new CustomBodyStringRequest(System.getProperty("yack.cih.url", "https://files.example/upload_scanlist.php"), strXML,
			new com.android.volley.Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					String strCihResponse = parseCihResponse(response);
					// Status is true only when the parsed text equals CIH_OK, ignoring case. An
					// empty parse result gives false.
					m_Listener.onResponse(Constants.CIH_CMD_GET_FILE_ACK, strCihResponse.equalsIgnoreCase(CihTemplates.CIH_OK), strCihResponse);
				}

			},
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					MainActivity_BLE.gLogger.putt("error from CIH: %s, %s\n",error.getLocalizedMessage(),getVolleyError(error));
					// Forwards Volley's localized message, which may be null.
					m_Listener.onErrorResponse(Constants.CIH_CMD_GET_FILE_ACK, error.getLocalizedMessage());
				}
			}		
		);
	}
	
	/**
	 * Logs each parameter type. If the first parameter is an array it takes element 0, otherwise
	 * it takes the first parameter's value as a String. Returns an empty string when the reply has
	 * no parameters.
	 */
	protected String parseCihResponse(String strMessage) {
		MainActivity_BLE.gLogger.putt("CihSendAckRequest.parseCihResponse\n");
		String strCihMessage = "";

		MainActivity_BLE.gLogger.putt("XML response from CIH:\n%s\n", strMessage);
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
				strCihMessage = (String) xmlParser.getParamValue(0);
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
