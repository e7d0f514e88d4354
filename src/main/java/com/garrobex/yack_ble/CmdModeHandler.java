/*
 * Runs a queued session of command-mode commands over one connection and rebuilds their replies
 * from incoming text chunks. setSession takes the queue and sends its first command. Each received
 * chunk goes to processCmdModeResponse, which appends it to m_strSavedData, splits it on CRLF,
 * finds the header line and waits until the byte count declared there has arrived. A complete
 * reply goes to the callback interface, and on success the next command is sent, so commands run
 * one at a time in list order. The session ends through finishSession after the last command, on a
 * failed reply, or right after a reboot is sent.
 */
package com.garrobex.yack_ble;

import java.util.ArrayList;

class CmdModeHandler
{
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;
    public static final int CODE_PARSE_ERROR = 2;
    public static final int CODE_UNKNOWN_CMD = 3;
    public static final int CODE_TOO_FEW_ARGS = 4;
    public static final int CODE_TOO_MANY_ARGS = 5;
    public static final int CODE_UNKNOWN_VAR = 6;
    public static final int CODE_INVALID_ARG = 7;


    /**
     * Text for each response code, indexed by the code value; indices 8 and 9 have no CODE_
     * constant here, and getResponseCodeText handles codes outside 0 to 9.
     */
    private static final String[] CODE_STRING = {
            "Success",
            "Command failed",
            "Parse error",
            "Unknown command",
            "Too few args",
            "Too many args",
            "Unknown variable or option",
            "Invalid argument",
            "Timeout",
            "Security mismatch"
    };

    /**
     * sendCommand does the actual transmission, parsedData gets the body of a successful reply and
     * its return value decides whether the session goes on, and finishSession reports the end with
     * a status and an error code.
     */
    public interface CmdModeHandlerInterface
    {
        void sendCommand(CmdModeCommand command);
        boolean parsedData(int iCodeCmd, String strData);
        void finishSession(int iStatus, int iErrorCode);
    }

    /**
     * The caller's list is used directly and is emptied as commands are taken from its front and
     * by clear() at session end, so the caller must not reuse it during a session.
     */
    private ArrayList<CmdModeCommand>    m_lstCommands;

    /**
     * Code of the command whose reply is awaited; -1 means none is outstanding.
     */
    protected int m_iLastCommand = -1;
    private int m_iResponseCode = -1;
    private int m_iResponseDataLength  = -1;

    /**
     * Holds received text across calls until a whole reply is consumed or the session ends, so a
     * chunk that splits a line is joined here before splitting.
     */
    String m_strSavedData = "";

    String m_Addr = "";

    CmdModeHandlerInterface  m_InterfCmdMode;

    CmdModeHandler(String addr, CmdModeHandlerInterface piCmdMode)
    {
        m_Addr = addr;
        m_InterfCmdMode = piCmdMode;
    }

    /**
     * Replacing the queue does not reset m_strSavedData or m_iLastCommand, and a null or empty
     * list sends nothing and never calls finishSession.
     */
    void setSession(ArrayList<CmdModeCommand> pLstCommands)
    {
        m_lstCommands = pLstCommands;

        if (m_lstCommands != null && m_lstCommands.size() > 0)
        {
            CmdModeCommand command_loc = getNextCommandFromQueue();
            sendCommand(command_loc);
        }
    }

    /**
     * Returns true only when a reply has been consumed, which clears the buffer; false means more
     * data is needed and the text so far stays buffered. For echo and header commands a single
     * line is still examined, while every other command needs at least two lines.
     */
    boolean processCmdModeResponse(String strData)
    {
        MainActivity_BLE.gLogger.putt("processCmdModeResponse[%s]: old data: %s\n", m_Addr, m_strSavedData);
        m_strSavedData += strData;
        MainActivity_BLE.gLogger.putt("processCmdModeResponse[%s]: new data: %s\n", m_Addr, m_strSavedData);

        boolean bResult = false;


        MainActivity_BLE.gLogger.putt("CmdModeParser: L=%d \n", m_strSavedData.length());
        // String.split drops trailing empty strings, so a final CRLF leaves no empty last packet,
        // e.g. "a\r\nb\r\n" gives two packets.
        String[] straPackets = m_strSavedData.split("\r\n");


        //check if we have enough data to start processing
        if ((straPackets == null || straPackets.length <= 1)  && (m_iLastCommand != CmdModeCommand.CMD_ENABLE_ECHO &&
                                                                  m_iLastCommand != CmdModeCommand.CMD_ENABLE_HEADER))
        {
            MainActivity_BLE.gLogger.putt("CmdModeParser.parseResponse.2\n");
        }
        else
        {
            // For commands other than echo and header the first line is always treated as an echo
            // when the length is worked out below.
            boolean isEcho = true;

            if (m_iLastCommand == CmdModeCommand.CMD_ENABLE_ECHO ||
                m_iLastCommand == CmdModeCommand.CMD_ENABLE_HEADER)
            {
                //detect if there is echo in the received data
                isEcho = isThereEcho(m_iLastCommand, straPackets[0]);
            }

            int iPacketHeaderPosition = findPacketHeaderPosition(straPackets);

            //checking all response data
            if (straPackets.length > 1 && iPacketHeaderPosition > -1)
            {
                parseHeader(straPackets[iPacketHeaderPosition].replace("\r\n", ""));

                // A declared length of 0 or 1 is checked as any other, so an empty reply also
                // sends the next command or finishes the session.
                if (m_iResponseDataLength >= 0) {

                    // Subtracts the header line and, when isEcho, the first line, each with its
                    // CRLF. Example: "get sy h k\r\nR000003\r\n3\r\n" is 24 chars, and 24 - (7+2)
                    // - (10+2) = 3 matches the declared 3, so the declared length counts the
                    // data's trailing CRLF.
                    int iActualResponseDataLength = m_strSavedData.length()
                            - (straPackets[iPacketHeaderPosition].length() + 2 + (isEcho ? (straPackets[0].length() + 2) : 0));
                    String strResponseData = "";

                    int nStart = iPacketHeaderPosition;
                    if(nStart < 0)
                    {
                        nStart = isEcho ? 1 : 0;
                    }

                    //collect all response bytes
                    for (int i = nStart + 1; i < straPackets.length; i++)
                    {
                        // Lines starting with '>' are left out of the data, and their length,
                        // without their CRLF, is taken off the count.
                        if (!straPackets[i].startsWith(">"))
                        {
                            // Data lines are joined with no separator between them.
                            strResponseData += straPackets[i];

                        }
                        else
                        {
                            //this is an additional packet that may appear in the data and needs to be excluded
                            iActualResponseDataLength -= straPackets[i].length();
                        }
                    }


                    //add 2 bytes for each empty extra data line
                    int Actual2 = 0;
                    // Gives a second accepted count when there are more than four lines and the
                    // declared length is under 500: two extra chars for each line past the fourth,
                    // e.g. 6 lines give 4.
                    if (straPackets.length > 4 && m_iResponseDataLength < 500) {
                        Actual2 = (straPackets.length - 4) * 2;
                    }
                    MainActivity_BLE.gLogger.putt("CmdModeParser.parseResponse: iRespL=%d ActualL=%d [Actual2=%d] straPackets.length=%d\n",
                            m_iResponseDataLength, iActualResponseDataLength, Actual2, straPackets.length);

                    // If neither count matches, bResult stays false and the buffer waits for the
                    // next chunk, including when the count has overshot.
                    if (iActualResponseDataLength == m_iResponseDataLength ||
                            iActualResponseDataLength + Actual2 == m_iResponseDataLength)
                    {

                        MainActivity_BLE.gLogger.putt("CmdModeParser.all data received\n");
                        MainActivity_BLE.gLogger.putt("CmdModeParser.parseData: %s\n", m_strSavedData);

                        bResult = true;

                        //final version of the data without line breaks
                        strResponseData = strResponseData.replace("\r\n", "");

                        //check response code
                        if (processResponseCode(m_iResponseCode, strResponseData))
                        {
                            //send next command from command queue
                            CmdModeCommand command = getNextCommandFromQueue();
                            // A null command means the queue is empty, so the session finishes
                            // with success codes and the shared state is reset for the next
                            // session.
                            if (command != null)
                            {
                                sendCommand(command);
                            }
                            else
                            {
                                //all commands done
                                m_lstCommands.clear();
                                m_iLastCommand = -1;
                                m_strSavedData = "";
                                m_InterfCmdMode.finishSession(CODE_SUCCESS, CODE_SUCCESS);
                            }
                        }
                        else
                        {
                            //error finish session
                            String sRes = String.format("CmdModeParser. response from command failed: %d\n", m_iResponseCode);
                            // Reached for a non-zero response code and also for a success code
                            // whose data parsedData rejected; in that second case the error code
                            // passed on is 0.
                            MainActivity_BLE.gLogger.putt(sRes);
                            m_lstCommands.clear();
                            m_iLastCommand = -1;
                            m_strSavedData = "";
                            m_InterfCmdMode.finishSession(CODE_FAIL, m_iResponseCode);
                        }
                    }
                }
                else
                {
                    //empty response data
                    bResult = true;
                }
            }
            else
            {
                MainActivity_BLE.gLogger.putt("CmdModeParser.parseResponse.3\n");
            }
        }

        if (bResult)
        {
            // Cleared only after a consumed reply, so a partial reply is joined with the next
            // chunk.
            m_strSavedData = "";
        }

        return bResult;
    }


    private CmdModeCommand getNextCommandFromQueue()
    {
        CmdModeCommand cmd = null;
        if (m_lstCommands != null && m_lstCommands.size() > 0)
        {
            cmd = m_lstCommands.remove(0);
        }

        return cmd;
    }

    /**
     * Returns the index of the first header-like line, or -1; later header-like lines are ignored.
     */
    int findPacketHeaderPosition(String[] straPackets)
    {
        int ind = -1;
        for (int i = 0; i < straPackets.length; i++)
        {
            if (isPacketHeader(straPackets[i])){
                ind = i;
                break;
            }
        }

        MainActivity_BLE.gLogger.putt("CmdModeParser.findPacketHeaderPosition: %d\n", ind);
        return ind;
    }

    private boolean parseHeader(String strPacket)
    {

        MainActivity_BLE.gLogger.putt("parseHeader: %s\n", strPacket);

        String strCode = "";
        // The header is one letter, a one-digit code and a five-digit length, e.g. "R000012" gives
        // code 0 and length 12. Non-digit characters make Integer.valueOf throw
        // NumberFormatException.
        m_iResponseCode = Integer.valueOf(strCode + strPacket.charAt(1));
        m_iResponseDataLength = Integer.valueOf(strPacket.substring(2));
        MainActivity_BLE.gLogger.putt("detected code: %d, response data length: %d\n", m_iResponseCode, m_iResponseDataLength);
        return false;
    }


    /**
     * Checks whether the line contains the echo or header command text; for any other command it
     * returns false.
     */
    boolean isThereEcho(int lastCommand, String strData)
    {//detect if there is echo in the received data
        boolean bRes = false;

        switch (lastCommand)
        {
            case CmdModeCommand.CMD_ENABLE_HEADER:
                bRes = strData.contains(CmdModeCommand.prepareEnableHeaderCmd());
                break;
            case CmdModeCommand.CMD_ENABLE_ECHO:
                bRes = strData.contains(CmdModeCommand.prepareEnableEchoCmd());
                break;
        }

        MainActivity_BLE.gLogger.putt("CmdModeParser.isThereEcho: %B\n", bRes);
        return bRes;
    }


    private boolean isPacketHeader(String strPacket)
    {
        boolean bRes = false;
        // Exactly seven characters starting with 'R', the layout parseHeader depends on.
        if (strPacket != null && strPacket.length() == 7 && strPacket.startsWith("R"))
        {
            bRes = true;
        }

        MainActivity_BLE.gLogger.putt("CmdModeParser.isPacketHeader:%s [l=%d] Result=%s\n", strPacket, strPacket.length(), (bRes ? "true" : "false"));
        return  bRes;
    }

    private boolean processResponseCode(int iCode, String strDataResponse)
    {
        boolean bResult = false;

        String strCodeText = getResponseCodeText(iCode);
        MainActivity_BLE.gLogger.putt("CmdModeParser.processResponseCode.response code: %d (%s)\n", iCode, strCodeText);


        // Only CODE_SUCCESS can give true, and only if the interface accepts the data; every other
        // code, known or not, returns false and ends the session.
        switch (iCode)
        {
            case CODE_SUCCESS:
                bResult = processCmdData(strDataResponse);
                break;

            case CODE_FAIL:
                break;

            case CODE_PARSE_ERROR:
                break;

            case CODE_UNKNOWN_CMD:
                break;

            case CODE_TOO_FEW_ARGS:
                break;

            case CODE_TOO_MANY_ARGS:
                break;

            case CODE_UNKNOWN_VAR:
                break;

            case CODE_INVALID_ARG:
                break;
            default:
                break;
        }

        return bResult;

    }

    public static String getResponseCodeText(int iCode)
    {
        String strCodeText;
        // An index below 0 or above 9 throws ArrayIndexOutOfBoundsException, a subclass of the
        // caught type, and becomes fallback text, e.g. 12 gives "Unknown response code: 12".
        try
        {
            strCodeText = CODE_STRING[iCode];
        }
        catch (IndexOutOfBoundsException e)
        {
            strCodeText = "Unknown response code: " + iCode;
        }
        return strCodeText;
    }

    private boolean processCmdData(String straResponseData)
    {
        MainActivity_BLE.gLogger.putt("processCmdData[cmd %d]: %s\n", m_iLastCommand, straResponseData);

        return m_InterfCmdMode.parsedData(m_iLastCommand, straResponseData);
    }

    public void sendCommand(CmdModeCommand command)
    {
        // Stored before sending so that the replies that follow are parsed for this command.
        m_iLastCommand = command.getCmdCode();
        m_InterfCmdMode.sendCommand(command);
        // A reboot ends the session at once, and any commands still queued after it are discarded.
        if (m_iLastCommand == CmdModeCommand.CMD_REBOOT)
        {
            //no response expected after reboot, finish session with status 2
            m_lstCommands.clear();
            m_iLastCommand = -1;
            m_strSavedData = "";
            m_InterfCmdMode.finishSession(2, 0);
        }
    }


}
