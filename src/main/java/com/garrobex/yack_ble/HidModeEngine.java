/*
 * Drives a BLE device through command-mode sessions that read or change its HID mode. A public
 * call queues engine steps in m_lstEngineMode and requests a read of the mode characteristic. When
 * onTruconnectMode reports command mode, the queue head becomes a list of text commands run by a
 * CmdModeHandler, which sends them through sendCommand and reports back through parsedData and
 * finishSession. finishSession starts the next step, pauses for a reconnect prompt, or reports to
 * the HidModeInterface owner. Incoming command-mode bytes must be passed to onCmdModeData for a
 * session to progress.
 */
package com.garrobex.yack_ble;

import android.content.Context;
import android.widget.Toast;

import com.garrobex.blelib.ConstBleLib.TruConnDev;
import com.garrobex.blelib.LIBHandlerAPI;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class HidModeEngine implements CmdModeHandler.CmdModeHandlerInterface{

    public interface HidModeInterface {
        void onReadHidMode(String sAddress, int iCurrentMode);
        void onSessionResult(String sAddress, int iSessionType, int iSessionResult);
        void onShowDialog(String sAddress, String sMessage);
        void onRebootDialog(String sAddress, int iMode);
        void onFinish(String sAddress, String sMessage, boolean bResult);
    }

    /**
     * Device HID mode values, parsed from the read reply; they index HID_MODE_LABELS.
     */
    public static final int HID_MODE_BLE = 0;
    public static final int HID_MODE_IOS = 1;
    public static final int HID_MODE_WIN = 2;

    /**
     * Engine steps for m_lstEngineMode. MODE_WAIT_REBOOT runs no commands and only prompts the
     * user, and MODE_SET_REBOOT never becomes mCurrentEngineMode.
     */
    public static final int MODE_READ = 0;
    public static final int MODE_SET_BLE = 1;
    public static final int MODE_WAIT_REBOOT = 2;
    public static final int MODE_SET_IOS = 3;
    public static final int MODE_SET_WIN = 4;
    public static final int MODE_READ_BEFORE_SET = 5;
    public static final int MODE_SET_REBOOT = 6;

    public static final String[] HID_MODE_LABELS = {"FAST", "HID-iOS", "HID-Win10"};


    private int mHidMode = -1;
    /**
     * Pending steps in order; finishSession and onTruconnectMode start the head and then remove
     * it.
     */
    private ArrayList<Integer> m_lstEngineMode = new ArrayList<>();
    /**
     * Step of the session started last; finishSession uses it to choose the callback.
     */
    int mCurrentEngineMode = -1;
    /**
     * Mode parsed from the last read reply; -1 when it is unknown or not numeric.
     */
    int iCurrentDeviceHidMode = -1;
    /**
     * Target mode kept by writeHidMode(int) until its read replies; it is then reset to -1.
     */
    int iHidModeSet = -1;

    String sAddress = "";
    private ArrayList<CmdModeCommand> m_lstCommands =  new ArrayList<>();
    CmdModeHandler cmdModeHandler;
    boolean bReboot = false;
    int iReconnectCount = 0;

    LIBHandlerAPI mBLEHandler;
    Context ctx;

    HidModeInterface m_InterfModeEngine;


    HidModeEngine(String addr, LIBHandlerAPI bleHandler, Context context, HidModeInterface iInterfModeEngine) {
        sAddress = addr;
        mBLEHandler = bleHandler;
        ctx = context;
        m_InterfModeEngine = iInterfModeEngine;
    }

    /**
     * Counts reconnections of this engine's own device only; other addresses are ignored.
     */
    public void onConnectedDevice(String addr) {
        MainActivity_BLE.gLogger.putt("HidModeEngine.onConnectedDevice: [%s] %s \n", sAddress, addr);
        if (addr.equals(sAddress)) {
            iReconnectCount++;
            m_lstEngineMode.size();
        }
    }

    public String getAddress() { return sAddress; }

    public int getReconnectCount() { return iReconnectCount; }

    /**
     * Queues a single read step and requests the mode characteristic. Returns true when the BLE
     * read call returns zero or below.
     */
    public boolean readHidMode() {
        MainActivity_BLE.gLogger.putt("HidModeEngine.readHidMode.\n");
        m_lstEngineMode.clear();
        m_lstEngineMode.add(MODE_READ);
        return readTruconectMode();
    }

    /**
     * Builds the steps for a change from the old mode to the new one. A switch between iOS and
     * Windows passes through BLE with a reboot pause. For example, Windows (or 20) to iOS queues
     * SET_BLE, WAIT_REBOOT, SET_IOS, while BLE to iOS queues only SET_IOS. An unknown new mode
     * leaves the queue empty.
     */
    public boolean writeHidMode(int iHidModeOld, int iHidModeNew) {
        MainActivity_BLE.gLogger.putt("HidModeEngine.writeHidMode(%d -> %d)\n", iHidModeOld, iHidModeNew);
        m_lstEngineMode.clear();
        switch (iHidModeNew) {
            case HID_MODE_BLE:
                m_lstEngineMode.add(MODE_SET_BLE);
                break;
            case HID_MODE_IOS:
                if (iHidModeOld == HID_MODE_WIN || iHidModeOld == 20) {
                    m_lstEngineMode.add(MODE_SET_BLE);
                    m_lstEngineMode.add(MODE_WAIT_REBOOT);
                }
                m_lstEngineMode.add(MODE_SET_IOS);
                break;
            case HID_MODE_WIN:
                if (iHidModeOld == HID_MODE_IOS || iHidModeOld == 10) {
                    m_lstEngineMode.add(MODE_SET_BLE);
                    m_lstEngineMode.add(MODE_WAIT_REBOOT);
                }
                m_lstEngineMode.add(MODE_SET_WIN);
                break;
        }
        MainActivity_BLE.gLogger.putt("HidModeEngine.writeHidMode.m_lstEngineMode: %d\n", m_lstEngineMode.size());
        return readTruconectMode();
    }

    /**
     * Two-phase write: this queues a read, and parsedData then calls the two-argument writeHidMode
     * with the mode read, so the steps match the device's actual mode.
     */
    public boolean writeHidMode(int iHidModeNew) {
        MainActivity_BLE.gLogger.putt("HidModeEngine.writeHidMode(%d)\n", iHidModeNew);
        iHidModeSet = iHidModeNew;
        m_lstEngineMode.clear();
        m_lstEngineMode.add(MODE_READ_BEFORE_SET);
        return readTruconectMode();
    }

    /**
     * Starts a reboot-only session at once, without touching the queue or the mode characteristic;
     * mCurrentEngineMode keeps the earlier step.
     */
    void writeReboot() {
        bReboot = true;
        MainActivity_BLE.gLogger.putt("HidModeEngine.writeReboot\n");
        makeSession(MODE_SET_REBOOT, true);
    }

    /**
     * Turns one step into an ordered command list and gives it to a new CmdModeHandler. Each
     * session first enables headers and echo. A set step writes and saves the mode, then adds a
     * reboot only when more steps follow.
     */
    private void makeSession(int iMode, boolean bLastSession) {
        MainActivity_BLE.gLogger.putt("HidModeEngine.makeSession: %d \n", iMode);
        if (iMode != MODE_SET_REBOOT) mCurrentEngineMode = iMode;

        m_lstCommands.clear();

        // command codes: 1 header on, 2 echo on, 3 save, 4 reboot, 5 read HID mode, 6 write HID mode
        switch (iMode) {
            case MODE_READ:
            case MODE_READ_BEFORE_SET:
                m_lstCommands.add(new CmdModeCommand(CmdModeCommand.CMD_ENABLE_HEADER, CmdModeCommand.prepareEnableHeaderCmd()));
                m_lstCommands.add(new CmdModeCommand(CmdModeCommand.CMD_ENABLE_ECHO, CmdModeCommand.prepareEnableEchoCmd()));
                m_lstCommands.add(new CmdModeCommand(CmdModeCommand.CMD_READ_HID_MODE, CmdModeCommand.prepareReadHidModeCmd()));
                break;
            case MODE_SET_BLE:
            case MODE_SET_IOS:
            case MODE_SET_WIN:
                int iHidMode = HID_MODE_BLE;
                if (iMode == MODE_SET_IOS) iHidMode = HID_MODE_IOS;
                else if (iMode == MODE_SET_WIN) iHidMode = HID_MODE_WIN;
                m_lstCommands.add(new CmdModeCommand(CmdModeCommand.CMD_ENABLE_HEADER, CmdModeCommand.prepareEnableHeaderCmd()));
                m_lstCommands.add(new CmdModeCommand(CmdModeCommand.CMD_ENABLE_ECHO, CmdModeCommand.prepareEnableEchoCmd()));
                m_lstCommands.add(new CmdModeCommand(CmdModeCommand.CMD_WRITE_HID_MODE, CmdModeCommand.prepareWriteHidModeCmd(iHidMode)));
                m_lstCommands.add(new CmdModeCommand(CmdModeCommand.CMD_SAVE, CmdModeCommand.prepareSaveCmd()));
                // The last set step skips the reboot, and finishSession asks the owner through
                // onRebootDialog instead.
                if (!bLastSession)
                    m_lstCommands.add(new CmdModeCommand(CmdModeCommand.CMD_REBOOT, CmdModeCommand.prepareRebootCmd()));
                break;
            case MODE_SET_REBOOT:
                m_lstCommands.add(new CmdModeCommand(CmdModeCommand.CMD_REBOOT, CmdModeCommand.prepareRebootCmd()));
                break;
        }

        // A new handler for every session, so no state is carried over from the previous one.
        cmdModeHandler = new CmdModeHandler(sAddress, this);

        cmdModeHandler.setSession(m_lstCommands);

    }

    @Override
    public boolean parsedData(int iLastCommand, String sData) {
        MainActivity_BLE.gLogger.putt("HidModeEngine.parsedData.LastCommand:%d (mCurrentEngineMode:%d):  %s \n", iLastCommand, mCurrentEngineMode, sData);

        // 5: read HID mode command
        if (iLastCommand == CmdModeCommand.CMD_READ_HID_MODE) {

            if (mCurrentEngineMode == MODE_READ || iLastCommand == CmdModeCommand.CMD_READ_HID_MODE) {
                Toast.makeText(ctx,"Hid mode: " + sData, Toast.LENGTH_LONG).show();
                try {
                    iCurrentDeviceHidMode = Integer.parseInt(sData); //BLE 0, IOS 1, WIN 2
                } catch (NumberFormatException e) {
                    iCurrentDeviceHidMode = -1;
                }
            }

            if (mCurrentEngineMode == MODE_READ) {
                m_InterfModeEngine.onReadHidMode(sAddress, iCurrentDeviceHidMode);
            }
            else if (iLastCommand == CmdModeCommand.CMD_READ_HID_MODE) {
                // Replaces the queue with the steps from the current mode to the target and
                // rereads the mode characteristic.
                writeHidMode(iCurrentDeviceHidMode, iHidModeSet);
                iHidModeSet = -1;
            }
        }

        return true;
    }

    @Override
    public void sendCommand(CmdModeCommand command) {
        MainActivity_BLE.gLogger.putt("HidModeEngine.sendCommand: %d \n", command.getCmdCode());
        mBLEHandler.writeData(sAddress, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", command.getCmdText() + "\r\n");
    }

    @Override
    public void finishSession(int iReason, int iResult) {
        MainActivity_BLE.gLogger.putt("HidModeEngine.finishSession: Reason:%d, Result:%d lstEngine:%d \n",iReason , iResult, m_lstEngineMode.size());

        if (iReason == 0
                || iReason == 1
                || iReason == 2) {
            cmdModeHandler = null;
            MainActivity_BLE.gLogger.putt("HidModeEngine = null\n");
        }

        m_InterfModeEngine.onSessionResult(sAddress, mCurrentEngineMode, iReason);

        if (m_lstEngineMode.size() > 0) {
            int iMode = m_lstEngineMode.get(0);
            if (iMode == MODE_WAIT_REBOOT) {
                m_InterfModeEngine.onShowDialog(sAddress,"If device power is controlled by button, power on device now and connect it again, to continue setup");
            } else
                makeSession(iMode, m_lstEngineMode.size() > 1 ? false : true);
            // Removed after it starts, so the queue holds only steps that have not begun.
            m_lstEngineMode.remove(0);
        }
        else if (iReason == 0 && iResult == 0
                && (mCurrentEngineMode == MODE_SET_BLE || mCurrentEngineMode == MODE_SET_IOS || mCurrentEngineMode == MODE_SET_WIN)) {

            // Maps the finished set step back to the HID mode it wrote.
            int iCurMode = -1;
            if (mCurrentEngineMode == MODE_SET_BLE) iCurMode = HID_MODE_BLE;
            else if (mCurrentEngineMode == MODE_SET_IOS) iCurMode = HID_MODE_IOS;
            else if (mCurrentEngineMode == MODE_SET_WIN) iCurMode = HID_MODE_WIN;

            m_InterfModeEngine.onRebootDialog(sAddress, iCurMode);
        }

        else if (mCurrentEngineMode != MODE_READ || iResult != 0) {

            String sSession = "";
            if (mCurrentEngineMode == MODE_READ) sSession = "'Read HID mode'";
            if (mCurrentEngineMode == MODE_SET_BLE)
                sSession = String.format("'Set %s'", HID_MODE_LABELS[HID_MODE_BLE]);
            else if (mCurrentEngineMode == MODE_SET_IOS)
                sSession = String.format("'Set %s'", HID_MODE_LABELS[HID_MODE_IOS]);
            else if (mCurrentEngineMode == MODE_SET_WIN)
                sSession = String.format("'Set %s'", HID_MODE_LABELS[HID_MODE_WIN]);

            // For example, a failed iOS set with result 3 reads: Session 'Set HID-iOS' completed
            // with the result: 3, followed by the handler's text for code 3.
            String sResult = String.format("Session %s completed with the result: %d (%s)",sSession , iResult, CmdModeHandler.getResponseCodeText(iResult));

            boolean bShowDIalog = false;

            // Sent only for a nonzero result or reason 2, always with false as the flag.
            if (iResult != 0 || iReason == 2)
                m_InterfModeEngine.onFinish(sAddress, sResult, bShowDIalog);

            // A rejected read still reports the last parsed mode, which is -1 if none has been
            // parsed yet.
            if (mCurrentEngineMode == MODE_READ && iResult == CmdModeHandler.CODE_INVALID_ARG) {
                m_InterfModeEngine.onReadHidMode(sAddress, iCurrentDeviceHidMode);
            }

        }

    }

    /**
     * Decodes the bytes with the platform default charset and passes them to the active handler;
     * with no session they are dropped.
     */
    public void onCmdModeData(byte[] bData) {
        String sData = new String(bData);
        MainActivity_BLE.gLogger.putt("HidModeEngine.setCmdModeData: %s \n", sData);
        if (cmdModeHandler != null) {
            cmdModeHandler.processCmdModeResponse(sData);
        }
    }

    /**
     * Receives the device's mode-characteristic value. In command mode the queue head starts as a
     * session. In any other mode, command mode is written and nothing starts.
     */
    public void onTruconnectMode(int iTruconnectMode) {
        MainActivity_BLE.gLogger.putt("HidModeEngine.onTruconnectMode: %d \n", iTruconnectMode);
        // 3: command mode
        if (iTruconnectMode == TruConnDev.REMOTE_COMMAND_MODE) {
            if (m_lstEngineMode.size() > 0) {
                makeSession(m_lstEngineMode.get(0), m_lstEngineMode.size() > 1 ? false : true);
                m_lstEngineMode.remove(0);
            }
        }
        else {
            boolean bRet = writeTruconectMode(TruConnDev.REMOTE_COMMAND_MODE);
            MainActivity_BLE.gLogger.putt("HidModeEngine.writeTruconectMode: %B \n", bRet);
        }
    }

    /**
     * Writes the mode as a single byte. Returns true when the BLE call returns zero or below,
     * false for any positive value.
     */
    boolean writeTruconectMode(int mode) {
        byte[] b =new byte[]{(byte)mode};
        int iRetVal = mBLEHandler.writeData(sAddress, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7", ByteBuffer.wrap(b));
        MainActivity_BLE.gLogger.putt(String.format("Set mode = %d res=%d\n",mode,iRetVal));

        return (iRetVal > 0 ? false : true);
    }

    /**
     * Only requests the read, so the value is not available here. Returns true when the call
     * returns zero or below.
     */
    boolean readTruconectMode() {
        int iRetVal = mBLEHandler.readData(sAddress, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
        MainActivity_BLE.gLogger.putt(String.format("readTruconectMode\n",iRetVal));

        return (iRetVal > 0 ? false : true);
    }

}
