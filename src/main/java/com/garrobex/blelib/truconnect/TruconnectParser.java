package com.garrobex.blelib.truconnect;

import com.garrobex.blelib.LIBHandler;

/**
 * A class which can parse the data received from truconnect device.
 */
public class TruconnectParser {

    //responses code
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;
    public static final int CODE_PARSE_ERROR = 2;
    public static final int CODE_UNKNOWN_CMD = 3;
    public static final int CODE_TOO_FEW_ARGS = 4;
    public static final int CODE_TOO_MANY_ARGS = 5;
    public static final int CODE_UNKNOWN_VAR = 6;
    public static final int CODE_INVALID_ARG = 7;

    public static final String ERROR_DATA = "RECEIVED_ERROR";

    /**
     * Indexed by response code: 0 to 7 match the CODE_ constants, while 8 and 9 have no constant.
     */
    public static final String[] CODE_STRING = { "Success", "Truconnect. Command failed", "Truconnect. Parse error",
            "Truconnect. Unknown command", "Truconnect. Too few args", "Truconnect. Too many args",
            "Truconnect. Unknown variable or option", "Truconnect. Invalid argument", "Truconnect.Timeout",
            "Truconnect.Security mismatch" };

    private int m_iResponseCode = -1;
    private int m_iResponseDataLength = -1;
    public String m_strTotalBuffer = "";

    /**
     * Returns {data, code text} once the length in the header matches the data received. It
     * returns null while data is incomplete or no header is found.
     */
    public String[] parseResponse(int iTruStatus, String strData) {
        String[] strRet = null;
        LIBHandler.gLogger.putt("TrueConnectHandler.parseData: L=%d\n", strData.length());

        //each response packet splits into lines that ends with \r\n
        String[] straPackets = strData.split("\r\n");
        // A trailing "\r\n" yields no empty last element, so a single line with no break returns
        // null.
        if (straPackets == null || straPackets.length <= 1) {
            return null;
        }

        // Echo is assumed present unless the status is 2 or 3, in which case it is checked on the
        // first line.
        int iEcho = 1; //means that there was really an echo that is automatically detected in two commands:
        if (iTruStatus == 2 || iTruStatus == 3) { //echo + response header
            iEcho = isThereEcho(iTruStatus, straPackets[0]) ? 1 : 0; //check if echo is present in response
        }

        int iPacketHeaderPosition = findPacketHeaderPosition(straPackets);

        if (straPackets.length > 1 && iPacketHeaderPosition > -1) {
            //parse packet header data
            parseHeader(straPackets[iPacketHeaderPosition].replace("\r\n", ""));

            if (m_iResponseDataLength >= 2) {

                //first calculate length of non-response data
                int iActualResponseDataLength = strData.length() - (straPackets[iPacketHeaderPosition].length() + 2
                        + (straPackets[0].length() + 2) * iEcho);

                //read until the end of data
                String strResponseData = "";
                int nStart = iPacketHeaderPosition;
                if (nStart < 0)  {
                    nStart = iEcho;
                }
                for (int i = nStart + 1; i < straPackets.length; i++) {
                    // Lines starting with ">" are prompts. Only their text length is subtracted;
                    // their "\r\n" stays counted.
                    if (!straPackets[i].startsWith(">")) {
                        strResponseData += straPackets[i];
                    } else {
                        //cut off other prompts from total length
                        iActualResponseDataLength -= straPackets[i].length();
                    }
                }

                //in some cases (mainly setting changing commands) there is response data that actually
                //is not counted by the device in the header
                int Actual2 = 0;
                if (straPackets.length > 4) {
                    // Example: 6 lines gives Actual2 = 4, which allows for the line breaks the
                    // header length includes.
                    Actual2 = (straPackets.length - 4) * 2; // new lines counted in the header
                }
                LIBHandler.gLogger.putt("TrueConnectHandler.parseResponse: iRespL=%d ActualL=%d [Actual2=%d] straPackets.length=%d\n",
                        m_iResponseDataLength, iActualResponseDataLength, Actual2, straPackets.length);

                //all data is here
                if ((iActualResponseDataLength == m_iResponseDataLength)
                        || (iActualResponseDataLength + Actual2 == m_iResponseDataLength)) {
                    LIBHandler.gLogger.putt("all data received\n");
                    LIBHandler.gLogger.putt("TrueConnectHandler.parseData: %s\n", strData);
                    String strCodeText = getResponseCodeText(m_iResponseCode);
                    LIBHandler.gLogger.putt("response code: %d (%s)\n", m_iResponseCode, strCodeText);
                    // Data lines are joined with no separator between them.
                    return new String[]{strResponseData.replace("\r\n", ""),
                            strCodeText};
                }

            } else {
                // A header length below 2 clears m_strTotalBuffer and the method returns null.
                m_strTotalBuffer = "";
            }
        }
        return strRet;
    }

    /**
     * Determine if there is an echo of the command in response.
     *
     * @param tru_status - status
     * @param strData    - data to check
     */
    boolean isThereEcho(int tru_status, String strData) {
        boolean bRes = false;
        switch (tru_status) {
            case 2:
                // Status 2 looks for the header-on command text and status 3 for the echo-on text;
                // any other status means no echo.
                bRes = strData.contains("set sy c h 1\r".replace("\r", ""));
                break;
            case 3:
                bRes = strData.contains("set sy c e 1\r".replace("\r", ""));
                break;
            default:
                break;
        }
        LIBHandler.gLogger.putt("TrueConnectHandler.isThereEcho: %B\n", bRes);
        return bRes;
    }

    /**
     * Iterative search to find header inside response.
     *
     * @param straPackets - response lines
     */
    int findPacketHeaderPosition(String[] straPackets) {
        int ind = -1;
        for (int i = 0; i < straPackets.length; i++) {
            if (isPacketHeader(straPackets[i])) {
                ind = i;
                break;
            }
        }
        LIBHandler.gLogger.putt("TrueConnectHandler.findPacketHeaderPosition: %d\n", ind);
        return ind;
    }

    /**
     * Check if given data is a first header.
     */
    private boolean isPacketHeader(String strPacket) {
        if (LIBHandler.iLogMode == LIBHandler.LOG_MORE) {
            LIBHandler.gLogger.putt("isPacketHeader: %s (length=%d)\n", strPacket, strPacket.length());
        }
        // A header is exactly 7 chars: "R", one code digit, then a 5-digit length. The first such
        // line wins.
        boolean bRes = (strPacket != null && strPacket.length() == 7 && strPacket.startsWith("R"));
        LIBHandler.gLogger.putt("isPacketHeader:%s [l=%d] Result=%s\n", strPacket, strPacket.length(), bRes ? "true" : "false");
        return bRes;
    }

    /**
     * Parse header to get code and response data length.
     */
    private boolean parseHeader(String strPacket) {
        LIBHandler.gLogger.putt("parseHeader: %s\n", strPacket);
        String strCode = String.valueOf(strPacket.charAt(1));
        // Non-digit text throws NumberFormatException, which is not caught and leaves
        // parseResponse. The return value is always false.
        m_iResponseCode = Integer.valueOf(strCode);
        m_iResponseDataLength = Integer.valueOf(strPacket.substring(2));

        LIBHandler.gLogger.putt("detected code: %d, response data length: %d\n",
                m_iResponseCode, m_iResponseDataLength);
        return false;
    }


    /**
     * Process response code.
     *
     * @return boolean if to call data received callback
     */
    private boolean processResponseCode(int iCode, String strDataResponse) {
        boolean bResult = false;
        String strCodeText = getResponseCodeText(iCode);
        LIBHandler.gLogger.putt("response code: %d (%s)\n", iCode, strCodeText);
        switch (iCode) {
            case CODE_SUCCESS:
                bResult = true;
                break;

            default:
                break;
        }
        return bResult;
    }

    public static String getResponseCodeText(int iCode) {
        String strCodeText;
        try {
            // Codes below 0 or above 9, including the initial -1, get the fallback text.
            strCodeText = CODE_STRING[iCode];
        } catch (IndexOutOfBoundsException e) {
            strCodeText = "Unknown response code: " + iCode;
        }
        return strCodeText;
    }

}
