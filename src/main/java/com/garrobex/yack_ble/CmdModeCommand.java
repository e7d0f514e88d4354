/*
 * Pairs a numeric command code with the text sent to the device in command mode, and builds that
 * text for the fixed commands. CmdModeHandler reads the code after sending to decide how to check
 * the reply, so the code and text given to the constructor should describe the same command.
 */
package com.garrobex.yack_ble;

public class CmdModeCommand {

    public static final int CMD_ENABLE_HEADER = 1;
    public static final int CMD_ENABLE_ECHO   = 2;
    public static final int CMD_SAVE = 3;
    public static final int CMD_REBOOT = 4;
    public static final int CMD_READ_HID_MODE  = 5;
    public static final int CMD_WRITE_HID_MODE = 6;
    protected static final int CMD_GET_ALL = 7;

    private int m_iCmd = -1;
    private String m_strCmd = "";


    CmdModeCommand(int iCmd, String strCmd)
    {
        m_iCmd = iCmd;
        m_strCmd = strCmd;
    }

    public int getCmdCode()
    {
        return m_iCmd;
    }

    public String getCmdText()
    {
        return m_strCmd;
    }


    public static final String prepareEnableHeaderCmd()
    {
        return "set sy c h 1";
    }

    public static final String prepareEnableEchoCmd()
    {
        return "set sy c e 1";
    }

    public static final String prepareSaveCmd()
    {
        return "save";
    }

    public static final String prepareRebootCmd()
    {
        return "reboot";
    }

    public static final String prepareWriteHidModeCmd(int iHidMode)
    {
        // %d writes the mode as a plain decimal, e.g. 2 gives "set sy h k 2".
        return String.format("set sy h k %d", iHidMode);
    }

    public static final String prepareReadHidModeCmd()
    {
        return "get sy h k";
    }
}
