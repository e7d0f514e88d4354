/*
 * Abstract base for parsers that turn an XML buffer into a list. Its helpers work on plain
 * substrings: they find a tag text, take the content of the first element of a given type after
 * it, and record in iNextPos where the tag was found.
 */
package com.garrobex.yack_ble.utils;

import java.util.List;

public abstract class XMLParser {

	public XMLParser() {
	}
	
	public abstract <T> List<T> parse(StringBuffer xmlBuffer);

	/**
	 * Set to the index of the tag text by the last lookup that returned a value; it stays -1 until
	 * then.
	 */
	protected int iNextPos = -1;
	protected String m_strISLCodeString = null;
	public String getLastCodeString() {
		return m_strISLCodeString;
	}
	/**
	 * Both type markers are searched from the tag position, so "<name><string>ab</string>" with
	 * tag "<name>" and type "string" gives "ab". Type "int" parses the text with Integer and
	 * throws NumberFormatException on text that is not a number, and other types give null.
	 */
	Object getValueObject(String xmlrpc, String strTag, String strType) {
		Object value = null;
		int iPos = xmlrpc.indexOf(strTag);
		
		if (iPos != -1) {
			String strTagTypeBegin = "<" + strType + ">";
			String strTagTypeEnd = "</" + strType + ">";

			int iPosTagTypeBegin = xmlrpc.indexOf(strTagTypeBegin, iPos);
			int iPosTagTypeEnd = xmlrpc.indexOf(strTagTypeEnd, iPos);
			
			if( (iPosTagTypeBegin != -1) && (iPosTagTypeEnd != -1) ) {
				String strValue = xmlrpc.substring(strTagTypeBegin.length() + iPosTagTypeBegin, iPosTagTypeEnd);
				
				if(strType.equalsIgnoreCase("string")) {
					value = new String(strValue);
					iNextPos = iPos;
				}
				if(strType.equalsIgnoreCase("int")) {
					value = new Integer(strValue);
					iNextPos = iPos;
				}
			}
		}
		
		return value;
	}
	
	String getValueString(String xmlrpc, String strTag, String strType) {
		String value = null;
		int iPos = xmlrpc.indexOf(strTag);
		
		if (iPos != -1) {
			String strTagTypeBegin = "<" + strType + ">";
			String strTagTypeEnd = "</" + strType + ">";

			int iPosTagTypeBegin = xmlrpc.indexOf(strTagTypeBegin, iPos);
			int iPosTagTypeEnd = xmlrpc.indexOf(strTagTypeEnd, iPos);
			
			if( (iPosTagTypeBegin != -1) && (iPosTagTypeEnd != -1) ) {
				String strValue = xmlrpc.substring(strTagTypeBegin.length() + iPosTagTypeBegin, iPosTagTypeEnd);
				
				if(strType.equalsIgnoreCase("string")) {
					value = new String(strValue);
					iNextPos = iPos;
				}
			}
		}
		
		return value;
	}
	
	int getValueInt(String xmlrpc, String strTag, String strType) {
		int value = 0;
		
		return value;
	}
	
	long getValueLong(String xmlrpc, String strTag, String strType) {
		long value = 0;
		
		return value;
	}	
}
