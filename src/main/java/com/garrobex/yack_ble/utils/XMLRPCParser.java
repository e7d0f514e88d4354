/*
 * Turns an XML-RPC text into an indexed list of parameters in a single pass over pull-parser
 * events. Each "param" and "member" start tag appends an entry, a "value" start tag gives the
 * newest entry a value holder typed "string", and "array" retypes that holder to a list. The
 * bTagFound flag marks when the next text node belongs to the newest entry; that text either
 * replaces its value or, for arrays, is appended to it. The public getters read entries back by
 * index through the XMLParams, XMLParam and XMLValue chain.
 */
package com.garrobex.yack_ble.utils;

import android.text.TextUtils;

import com.garrobex.yack_ble.MainActivity_BLE;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLRPCParser {
	
    /**
     * Names are compared case-sensitively with the local name from the parser; "integer" is only
     * checked in XMLValue.getValue and is never assigned as a type by parse.
     */
    public static final String TAG_ARRAY = "array";
    private static final String TAG_INTEGER = "integer";
    private static final String TAG_STRING = "string";
    private static final String TAG_INT = "int";
    private static final String TAG_VALUE = "value";
    private static final String TAG_PARAM = "param";
    private static final String TAG_MEMBER = "member";
    
    protected XMLParams m_params = new XMLParams();
    

    /**
     * Example: "<params><param><value><string>hi</string></value></param></params>" adds one entry
     * at param, gives it a string-typed holder and sets the flag at value, keeps that type at
     * string, and stores "hi" from the text node, so getParamValue(0) returns "hi".
     */
    public static XMLRPCParser parse(String strXML) {    	
        XMLRPCParser parser = new XMLRPCParser();

        try {
            XmlPullParser xpp = prepareXpp(strXML);
            boolean bTagFound = false;
            // The event type is read before each step and next() is called at the end of the loop,
            // so the first event handled is START_DOCUMENT.
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:
                    
                        break;
                    case XmlPullParser.START_TAG:
                        String strTagName = xpp.getName();
                        
                        if(strTagName.contentEquals(TAG_PARAM)) {
                        	parser.m_params.addParam();
                        }
                        
                        // Only the first value tag of an entry creates its holder; later value
                        // tags leave the stored type and value as they are.
                        if(strTagName.contentEquals(TAG_VALUE)) {
                        	if (parser.m_params.getSize() > 0) {
                        		XMLParam param = parser.m_params.getLastParam();
                        		if (param.isValueInitialized() != true) {
                                	param.addValue();
                                	parser.m_params.getLastParam().setType(TAG_STRING);
                                    bTagFound = true;
                        		}
                        	}
                        }
                        
                        // Members are entries in the same flat list as params, so each struct
                        // field counts toward getParamsNum.
                        if(strTagName.contentEquals(TAG_MEMBER)) {
                        	MainActivity_BLE.gLogger.putt("found tag MEMBER\n");
                        	parser.m_params.addParam();
                        	// The new param has no value holder yet, so no text goes to it before its value tag.
                        	bTagFound = false;
                        }
                        
                        // Needs a param whose value tag was already seen; otherwise getLastParam
                        // or setType throws. Switching to "array" replaces the stored value with
                        // an empty list; only the elements' texts go into it.
                        if(strTagName.contentEquals(TAG_ARRAY)) {
                        	parser.m_params.getLastParam().setType(TAG_ARRAY);
                        	bTagFound = false;
                        }                        
                        
                        // This branch and the int branch need the newest entry to have a holder.
                        // With no entries, getLastParam throws IndexOutOfBoundsException, and
                        // before a value tag, getType throws NullPointerException; neither is
                        // caught below, so parse itself throws.
                        if(strTagName.contentEquals(TAG_STRING)) {
                        	MainActivity_BLE.gLogger.putt("found tag STRING\n");
                        	String strParamType = parser.m_params.getLastParam().getType(); 
                        
                        	if (strParamType == null)
                        		parser.m_params.getLastParam().setType(TAG_STRING);
                        	bTagFound = true;                            
                        } 
                        
                        // The value tag has already typed the holder "string", so an int element
                        // under it keeps that type: "<value><int>5</int></value>" stores the text
                        // "5" as a String.
                        if(strTagName.contentEquals(TAG_INT)) {
                        	MainActivity_BLE.gLogger.putt("found tag INT\n");
                        	String strParamType = parser.m_params.getLastParam().getType(); 
                        
                        	if (strParamType == null)
                        		parser.m_params.getLastParam().setType(TAG_INT);
                        	bTagFound = true;                            
                        }
                        
                        String tmp = "";
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            tmp += xpp.getAttributeName(i) + " = " + xpp.getAttributeValue(i) + ", ";
                        }
                        if (!TextUtils.isEmpty(tmp)) {
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String strTagNameEnd = xpp.getName();
                        MainActivity_BLE.gLogger.putt("end tag found %s\n", strTagNameEnd);
                        
                        // Only a closing string tag clears the flag here; the text branch also
                        // clears it after taking one node.
                        if(strTagNameEnd.contentEquals(TAG_STRING)) {
                            bTagFound = false;                               
						}                        
						break;
                    case XmlPullParser.TEXT: {
                        if(bTagFound) {
                        	MainActivity_BLE.gLogger.putt("get text for last param: %s\n", 
                        			parser.m_params.getLastParam().getType());
                        	String strParamType = parser.m_params.getLastParam().getType();
                        	// In an array, each flagged text is appended as one element. Otherwise
                        	// setValue replaces the previous text, so the last flagged text node
                        	// of an entry wins.
                        	if( strParamType.equalsIgnoreCase(TAG_ARRAY) == true) {
                        		parser.m_params.getLastParam().addArrayValue(xpp.getText());
                        	} else {
                        		MainActivity_BLE.gLogger.putt("new text: %s\n", xpp.getText());
                        		parser.m_params.getLastParam().setValue(xpp.getText());                        		
                        	}
                        	bTagFound = false;
                        }
                        break;
                    }
                }
                xpp.next();
            }

        } catch (XmlPullParserException e) {
            // Parser errors are only printed and end the loop, so the entries read up to that
            // point are returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parser;
    }

    /**
     * Namespace awareness makes getName return the local name without a prefix, which is what the
     * tag constants are compared with.
     */
    private static XmlPullParser prepareXpp(String strXML) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(strXML));
        return xpp;
    }
    
    // extended methods
    public int getParamsNum() {
    	return m_params.getSize();
    }
    
    /**
     * These getters give null for an index at or past the end, and getParamArraySize gives -1. A
     * negative index reaches ArrayList.get and throws.
     */
    public Object getParamValue(int iParam) {
     	return m_params.getParamValue(iParam);
    }
    
    public String getParamType(int iParam) {
    	return m_params.getParamType(iParam);
    }
    
    public String getParamArrayValue(int iParam, int iPos) {
    	return m_params.getParamArrayValue(iParam, iPos);
    }
    
    /**
     * Works only for entries typed "array"; for any other entry, the cast in XMLValue or a null
     * holder makes it throw.
     */
    public int getParamArraySize(int iParam) {
    	return m_params.getParamArraySize(iParam);
    }
    
    // items
    private class XMLParams {
    	protected ArrayList<XMLParam> m_params; 
    	    	
    	public XMLParams() {
    		m_params = new ArrayList<XMLParam>();
    	}
    	
    	protected void addParam() {
    		m_params.add( new XMLParam() );
    	}
    	
    	/**
    	 * Throws IndexOutOfBoundsException when the list is empty, so each parse branch that calls
    	 * it needs an earlier param or member tag.
    	 */
    	protected XMLParam getLastParam()
    	{
    		return m_params.get( m_params.size() - 1 );
    	}
    	
    	protected int getSize() {
    		return m_params.size();
    	}
    	
    	protected String getParamType(int iParam) {
    		String strType = null;
    		
    		if( iParam < m_params.size() ) {
    			strType = m_params.get(iParam).getType();
    		}    		
    		return strType;
    	}
    	
        protected Object getParamValue(int iParam) {
        	Object val = null;
            
        	if( iParam < m_params.size() ) {
    			val = m_params.get(iParam).getValue();
    		}
            
            return val;
        }
        
        protected int getParamArraySize(int iParam) {
        	int iSize = -1;
            
        	if( iParam < m_params.size() ) {
        		iSize = m_params.get(iParam).getArraySize();            	
    		}
            
            return iSize;        	
        }
        
        protected String getParamArrayValue(int iParam, int iPos) {
        	String val = null;
            
        	if( iParam < m_params.size() ) {
    			val = m_params.get(iParam).getArrayValue(iPos);
    		}
            
            return val;        	
        }
    }
    
    /**
     * The holder is null until addValue is called. Every method except isValueInitialized and
     * addValue dereferences it, so they throw NullPointerException for an entry whose value tag
     * was never seen.
     */
    private class XMLParam {
    	protected XMLValue m_value;
    	
    	public XMLParam() {
    		m_value = null;
    	}
    	
    	protected void addValue() {
    		m_value = new XMLValue();
    	}
    	
    	protected void setType(String strType) {
    		m_value.setType(strType);
    	}

    	protected void setValue(String strValue) {
    		m_value.setValue(strValue);
    	}
    	
    	public void setValue(Integer iValue) {
    		m_value.setValue(iValue);
    	}
    	
    	protected boolean isValueInitialized() {
    		return (m_value!= null);
    	}
    	
    	protected Object getValue() {
            return m_value.getValue();
        }
    	
        protected String getType() {
            return m_value.getType();
        }
        
        protected int getArraySize() {
        	return m_value.getArraySize();
        }
        
        protected String getArrayValue(int iPos) {
        	return m_value.getArrayValue(iPos);
        }        
    	
        protected void addArrayValue(String strValue) {
        	m_value.addArrayValue(strValue);
        	
        }
    }
    
    /**
     * Keeps either a single value or, once typed "array", a list of element texts in the same
     * Object field.
     */
    private class XMLValue {
        private Object m_Value;
        private String m_strType;
        
        protected void setType(String strType)
        {
        	// Retyping to "array" replaces whatever value was stored with an empty list; other
        	// types leave the value unchanged.
        	m_strType = strType;
        	if( m_strType.equalsIgnoreCase(TAG_ARRAY) )
        		m_Value = new ArrayList<String>();
        }
        
        protected void addArrayValue(String strValue) {
        	// The unchecked cast succeeds only after setType("array"); if a String is stored, it
        	// throws ClassCastException.
        	ArrayList<String> Values = (ArrayList<String>) m_Value;
        	Values.add(strValue);
        }
        
        protected String getArrayValue(int iPos) {
        	ArrayList<String> Values = (ArrayList<String>) m_Value;
        	return Values.get(iPos);
        }
        
        protected int getArraySize() {
        	ArrayList<String> Values = (ArrayList<String>) m_Value;
        	return Values.size();
        }

        protected void setValue(String strValue) {
        	m_Value = new String(strValue);
        }
        
        public void setValue(Integer iValue) {
        	m_Value = iValue.intValue();
        }
        
        public String getType() {
            return m_strType;
        }

        /**
         * The value is returned only for types "string" and "integer"; "array" and "int" give
         * null, and a holder that was never typed throws NullPointerException.
         */
        protected Object getValue() {
        	Object val = null;
        	
        	if(m_strType.contentEquals(TAG_STRING) ) {
        		val = m_Value;
        	}
        	
        	if(m_strType.contentEquals(TAG_INTEGER) ) {
        		val = m_Value;
        	}
        	        	
        	return val;
        }        
    }
}
