/*
 * Builds XML-RPC methodCall bodies as plain strings, one per server method. Every parameter is
 * sent as a string value. Login, password and file fields pass through Base64Coder first, while
 * the version string goes in unencoded. Callers use the result as a request body.
 */
package com.garrobex.yack_ble.network.cih;

import com.garrobex.yack_ble.utils.Base64Coder;

public class CihTemplates {
	/**
	 * Reply text that the request listeners treat as success, compared ignoring case.
	 */
	public final static String CIH_OK = "OK";
	public final static String CIH_SUCCESS = "Success";
	
	/*
	 * getSettings()
	 */
	public static final String getSettingsRequest(String strVersion, String strLogin, String strPassword) {

		// Parameters in order: version, encoded login, encoded password. A null version is
		// appended as the text "null" by string concatenation.
		String strXml = new String("");

		strXml += "<?xml version=\"1.0\"?>\n";
		strXml += "<methodCall>\n";
		strXml += "<methodName>iscanlist.getSettings</methodName>\n";
		strXml += "<params>\n";
		strXml += "<param><value><string>";
		strXml += strVersion;
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(strLogin);
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(strPassword);
		strXml += "</string></value></param>\n";

		strXml += "</params>\n";
		strXml += "</methodCall>\n";

		return strXml;
	}
	
	/*
	 * getFileList()
	 */
	public static final String getFileListRequest(String strVersion, String strLogin, String strPassword, int iForceDownloadAllFiles) {

		// Adds a fourth parameter: the flag formatted as a decimal and then encoded, so 1 is sent
		// as the encoding of "1".
		String strXml = "";

		strXml += "<?xml version=\"1.0\"?>\n";
		strXml += "<methodCall>\n";
		strXml += "<methodName>iscanlist.getFileList</methodName>\n";
		strXml += "<params>\n";
		strXml += "<param><value><string>";
		strXml += strVersion;
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(strLogin);
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(strPassword);
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(String.format("%d",iForceDownloadAllFiles));
		strXml += "</string></value></param>\n";
		strXml += "</params>\n";
		strXml += "</methodCall>\n";

		return strXml;
	}

	/*
	 * downloadFile()
	 */
	public static final String getFileRequest(String strLogin, String strPassword, ISLFile islFile, String version) {

		// Calls iscanlist.download with the login, password, file name and the file's change
		// count. When version is null its parameter is left out, so the login moves to the first
		// position.
		String strXml = "";

		strXml += "<?xml version=\"1.0\"?>\n";
		strXml += "<methodCall>\n";
		strXml += "<methodName>iscanlist.download</methodName>\n";
		strXml += "<params>\n";
		if (version != null) {
			strXml += "<param><value><string>";
			strXml += version;
			strXml += "</string></value></param>\n";
		}
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(strLogin);
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(strPassword);
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(islFile.getFilename());
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		// The change count goes as decimal text, so 3 becomes "3" before encoding.
		strXml += Base64Coder.encodeString(String.valueOf(islFile.getChanges()));
		strXml += "</string></value></param>\n";
		strXml += "</params>\n";
		strXml += "</methodCall>\n";

		return strXml;
	}
	
	/*
	 * sendAckRequest
	 */
	public static final String sendAckRequest(String strLogin, String strPassword, ISLFile islFile, String version) {

		// Same layout as getFileRequest, including the optional version, but it names
		// iscanlist.downloadACK.
		String strXml = "";

		strXml += "<?xml version=\"1.0\"?>\n";
		strXml += "<methodCall>\n";
		strXml += "<methodName>iscanlist.downloadACK</methodName>\n";
		strXml += "<params>\n";
		if (version != null) {
			strXml += "<param><value><string>";
			strXml += version;
			strXml += "</string></value></param>\n";
		}
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(strLogin);
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(strPassword);
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(islFile.getFilename());
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(String.valueOf(islFile.getChanges()));
		strXml += "</string></value></param>\n";
		strXml += "</params>\n";
		strXml += "</methodCall>\n";

		return strXml;
	}
	/*
	 * getSessionsRequest()
	 */
	public static final String getSessionsRequest(String strVersion, String strLogin, String strPassword) {

		// Unlike the file requests, this one always writes the version parameter, even when
		// version is null.
		String strXml = new String("");

		strXml += "<?xml version=\"1.0\"?>\n";
		strXml += "<methodCall>\n";
		strXml += "<methodName>cih.getAttendeeSessions</methodName>\n";
		strXml += "<params>\n";
		strXml += "<param><value><string>";
		strXml += strVersion;
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(strLogin);
		strXml += "</string></value></param>\n";
		strXml += "<param><value><string>";
		strXml += Base64Coder.encodeString(strPassword);
		strXml += "</string></value></param>\n";
		strXml += "</params>\n";
		strXml += "</methodCall>\n";

		return strXml;
	}
}
