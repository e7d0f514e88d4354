/*
 * Keeps BLE commands for all devices in one shared queue and sends them to their connections one
 * at a time. Callers enqueue with an addCommand overload and then call triggerNextCommand, which
 * under mCommandLock peeks the head through processNextCommand, sends it with SendCommandToBLE and
 * marks a command in progress on status 0. Non-write commands leave the queue before they are
 * sent, while a write stays at the head when it is held or retried. A write gap set by
 * setWriteTimeout starts a main-thread timer after a write, and later writes wait at the head
 * until the timer fires and triggers again.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

/**
 * Runs queued BLE commands one at a time. A command counts as in progress from a successful send
 * until something calls setCommandInProgress(false), either the queue running empty, a write held
 * back by its gap, or code that holds this handler.
 */
public class BLEQueueHandler {
    /**
     * Write gaps keyed by device address, one entry per address as kept by setWriteTimeout;
     * processNextCommand falls back to the entry stored under the address "all" when a write's own
     * address has none.
     */
    SearchableList<DelayWrData> listDelayWriteData = new SearchableList<>();
    /**
     * Read and written only through isCommandInProgress and setCommandInProgress, both of which
     * lock mCommandLock.
     */
    private boolean mCommandInProgress = false;
    /**
     * Guards the queue, the in-progress flag and mCurrentCommand. Java monitors are reentrant, so
     * methods that already hold it, such as triggerNextCommand and processNextCommand, can still
     * call the helpers that lock it again.
     */
    public volatile Object mCommandLock = new Object();
    /**
     * May be null; SendCommandToBLE then fails each command with status 1, and isGattConnected
     * reports false.
     */
    BLEConnectionList mConnList;
    private BLECommandQueue mQueue;
    /**
     * The head command being processed; processNextCommand sets it from the peeked head and nulls
     * it when the queue is empty or a write is held back.
     */
    private BLECommand mCurrentCommand;

    /**
     * One write-gap setting: the device address, or "all" for the default, and the minimum delay
     * between writes in milliseconds, since processNextCommand hands lDelay to
     * Handler.postDelayed.
     */
    public class DelayWrData{
        public DelayWrData(String addr, long delay){
            Address = addr;
            lDelay = delay;
        }

        @Override
        public String toString(){
            return Address;
        }

        String Address;
        long lDelay;
    }

    //**********************************************************************************
    BLEQueueHandler(BLEConnectionList ConnList) {
        // The queue starts empty, and nothing is sent until triggerNextCommand is called.
        mConnList = ConnList;
        mQueue = new BLECommandQueue();
    }

    /**
     * Clears only the retry counter, which is static and therefore shared by every handler
     * instance.
     */
    private void resetBuffers(){
        mRetryCount = 0;
    }


    /**
     * Stores the write gap for Address, replacing the entry that set finds and appending a new one
     * when set returns -1. A delay of zero or less turns the gap off for that address, because
     * processNextCommand only starts a timer for lDelay > 0. Example: setWriteTimeout("all", 50)
     * gives every address without its own entry a 50 ms gap.
     */
    void setWriteTimeout(String Address, long lWrTimeout){
        sWrTimeoutAddress = Address;
        lWriteTimeout = lWrTimeout;
        DelayWrData delayWrDat = new DelayWrData(Address, lWrTimeout);

        int ind = listDelayWriteData.set(Address, delayWrDat);
        if (ind == -1) {
            listDelayWriteData.add(delayWrDat);
        }
        BLEService.gLogger.putt("BLEQueueHandler:setWriteTimeout. [%s] Delay:%d ListSize:%d Ind:%d\n",
                Address, lWrTimeout, listDelayWriteData.size(), ind);
    }

    /**
     * Called both by outside code and by methods already holding mCommandLock; the reentrant lock
     * lets those nested calls through.
     */
    void setCommandInProgress(boolean inProgress) {
        synchronized (mCommandLock){
            mCommandInProgress = inProgress;
            if (BLEService.iLogMode == LIBHandler.LOG_MORE)
                BLEService.gLogger.putt("BLEQueueHandler:setCommandInProgress=%B\n", inProgress);
        }
    }

    boolean isCommandInProgress() {
        synchronized (mCommandLock) {
            return mCommandInProgress;
        }
    }

    /**
     * Cancels any pending write gap first, so the timer callback no longer calls
     * triggerNextCommand, then clears the queue for Addr. The in-progress flag is dropped only if
     * the queue is left empty; while commands remain queued the flag keeps its value.
     */
    public void clearQueue(String Addr) {
        BLEService.gLogger.putt("BLEQueueHandler:clearQueue commands: %s\n", Addr);
        removeCallbacksTimeoutWrite();
        mQueue.clear(Addr);
        synchronized (mCommandLock) {
            if (mQueue.size() == 0){
                setCommandInProgress(false);
            }
        }
    }

    /**
     * The check and the send happen under one hold of mCommandLock, so two callers cannot both see
     * the flag false and send two commands. Returns null both when a command is still in progress
     * and when the queue is empty; otherwise it returns the processed command with its status set.
     */
    public BLECommand triggerNextCommand() {
        boolean bCommandInProgress;
        BLECommand cmd = null;

        synchronized (mCommandLock) {
            bCommandInProgress = isCommandInProgress();
            if (!bCommandInProgress) {
                cmd = processNextCommand();
                if (cmd != null) {
                    // Only status 0 marks the command in progress; after a failure or the -1 of a
                    // held write the flag stays false, so the next triggerNextCommand goes
                    // straight to the head again.
                    if (cmd.getStatus() == 0) {//success
                        setCommandInProgress(true);
                    }
                }
            } else {
                BLEService.gLogger.putt("BLEQueueHandler:Command in progress, not triggering\n");
            }
        }
        if (BLEService.iLogMode == LIBHandler.LOG_MORE) {
            if (cmd != null) {
                BLEService.gLogger.putt("BLEQueueHandler:triggerNextCommand. Type:%s\n", cmd.getType());
            } else
                BLEService.gLogger.putt("BLEQueueHandler:triggerNextCommand. NULL\n");
        }
        return cmd;
    }

    //**********************************************************************************
    BLECommand getNextCommand() {
        // Removes and returns the queue head, or null on an empty queue; processNextCommand calls
        // it only to drop the head and ignores the result.
        BLECommand command;
        synchronized (mCommandLock) {
            try {
                command = mQueue.next();
            } catch (NoSuchElementException e){
                command = null;
            }
        }
        return command;
    }

    //**********************************************************************************
    BLECommand getNextElementCommand() {
        // Returns the head without removing it, or null when the queue reports emptiness through
        // NoSuchElementException.
        BLECommand command;
        synchronized (mCommandLock) {
            try {
                command = mQueue.element();
            } catch (NoSuchElementException e){
                command = null;
            }
        }
        return command;
    }

    //**********************************************************************************
    BLECommand processNextCommand() {
        // Peeks the head and decides its fate: a write stays queued while a gap holds it or a
        // failed string write is retried, and every other command leaves the queue before
        // SendCommandToBLE runs. Returns the command with its status set, or null for an empty
        // queue.
        BLECommand command;
        synchronized (mCommandLock) {
            // Peek rather than remove, because a write may have to stay at the head.
            command = getNextElementCommand();
            mCurrentCommand = command;//process
            if (command != null) {
                if ((command.getType() == BLEcmdType.WRITE_BYTES) || (command.getType() == BLEcmdType.WRITE_STRING)) {
                    // The write's own address is tried first, then the "all" entry; with neither,
                    // writes for this address go out without a gap.
                    DelayWrData delayWrDat = listDelayWriteData.get(mCurrentCommand.getAddr());
                    if (delayWrDat == null) {
                        delayWrDat = listDelayWriteData.get("all");
                    }

                    if (delayWrDat != null) {
                        if (delayWrDat.lDelay > 0) {
                            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:processNextCommand[%s]: %d \n",
                                    delayWrDat.Address, delayWrDat.lDelay);
                            // There is a single timer, so a pending gap holds this write whatever
                            // address started it. The write keeps its place at the head with
                            // status -1, and every command behind it also waits until the timer
                            // fires and calls triggerNextCommand.
                            if (timeoutWriteRunnable != null) {
                                BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:processNextCommand. In timeout of Write \n");
                                command.setStatus(-1);
                                setCommandInProgress(false);
                                mCurrentCommand = null;//finish
                                return command;
                            } else {//start
                                // No gap is running: start one and send this write now, so the
                                // next write goes out no sooner than lDelay after this send.
                                startTimeoutWrite(delayWrDat.lDelay);
                            }
                        }
                    }
                } else {
                    // non-write commands leave the queue before they are sent
                    getNextCommand();
                }

                // Status codes come from SendCommandToBLE: 0 for success, 1 to 11 for a failure
                // that also sets an error message on the command.
                int status = SendCommandToBLE(command);
                command.setStatus(status);
                BLEService.gLogger.putt("status :%d\n", status);

                if ((command.getType() == BLEcmdType.WRITE_BYTES) || (command.getType() == BLEcmdType.WRITE_STRING)) {
                    // Only status 8, a failed WRITE_STRING, is retried, by leaving the command at
                    // the head. Example with RETRY_COUNT_MAX 3: failures at counts 0, 1 and 2 keep
                    // the command and raise the count to 3; the fourth failure takes the outer
                    // else, resets the count and drops the command, so it is sent at most four
                    // times.
                    if ((status == 8) && (mRetryCount < RETRY_COUNT_MAX)) {
                        BLEService.gLogger.putt("BLEQueueHandler:processNextCommand. write error. (RetryCount=%d) \n", mRetryCount);
                        if (mRetryCount < RETRY_COUNT_MAX) {
                            mRetryCount++;
                            BLEService.gLogger.putt("BLEQueueHandler:processNextCommand. mRetryCount < RETRY_COUNT_MAX \n");
                        } else
                            getNextCommand();
                    } else {
                        // Success or any non-retried failure ends the write: reset the counter and
                        // remove it from the queue.
                        mRetryCount = 0;
                        getNextCommand();
                    }
                }
            } else {
                // On an empty queue the remove finds nothing and returns null, and mCurrentCommand
                // is cleared with the flag.
                getNextCommand();
                setCommandInProgress(false);
                mCurrentCommand = null;//finish
            }
            return command;
        }
    }

    //**********************************************************************************
    public boolean isGattConnected(String addr){
        // True only when a connection list exists, it holds a connection for addr, and that
        // connection reports STATE_CONNECTED.
        boolean bRet = false;
        if (mConnList != null) {
            BLEConnection mConn = mConnList.get_by_addr(addr);
            if (mConn != null) {
                bRet = (mConn.getConnectionState() == ConstBleLib.STATE_CONNECTED);
            }
        }
        return bRet;
    }

    //**********************************************************************************
    int SendCommandToBLE(BLECommand nextCommand)
    {
        // Performs one command on its device's connection and returns a status: 1 no connection
        // list, 2 no connection for the address, 3 not connected, 4 to 9 a failed connect,
        // disconnect, notify, read, string write or byte write, 10 characteristic not found, 11
        // unhandled type, and 0 otherwise.
        String addr = nextCommand.getAddr();
        BLEcmdType TypeCmd = nextCommand.getType();
        boolean BooleanArg = nextCommand.getBoolean();
        String strService = nextCommand.getService();
        String strCharacteristic = nextCommand.getCharacteristic();
        BluetoothGattCharacteristic gattCharacteristic = null;
        int iRetCode = 0;

        if (mConnList != null) {
            BLEConnection mConn = mConnList.get_by_addr(addr);
            if (mConn == null) {
                BLEService.gLogger.putt("Connection == null\n");
                iRetCode = 2;
                nextCommand.setErrorMessage("connection is null");
            } else if ((TypeCmd != BLEcmdType.CONNECT) && !isGattConnected(addr)) {
                BLEService.gLogger.putt("GATT == null\n");
                iRetCode = 3;
                nextCommand.setErrorMessage("GATT is null");
            } else {
                // A non-empty service narrows the characteristic lookup to that service; with no
                // characteristic given it stays null, and NOTIFY, READ and both writes fail with
                // 10.
                if (strCharacteristic != null) {
                    if (strService != null && (strService.length() > 0)) {
                        gattCharacteristic = mConn.getCharacteristic(strService, strCharacteristic);
                    } else
                        gattCharacteristic = mConn.getCharacteristic(strCharacteristic);
                }

                // Name used only in the log line built below.
                String StrUuid = "";
                if (gattCharacteristic != null)
                    StrUuid = BLEGattAttributes.lookup(strCharacteristic, gattCharacteristic.getUuid().toString());

                String strCmd = String.format("SendBLECommand.[characteristic=%s]:\n[addr=%s] [type=%s]\n", StrUuid, addr, TypeCmd.toString());
                switch (TypeCmd) {
                    case CONNECT:
                        strCmd += " CONNECT\n";
                        if (!mConn.connect(addr, BooleanArg)) {
                            iRetCode = 4;
                            nextCommand.setErrorMessage("CONNECT error");
                        }
                        break;
                    case DISCONNECT:
                        strCmd += " DISCONNECT\n";
                        if (!mConn.disconnect()) {
                            iRetCode = 5;
                            nextCommand.setErrorMessage("DISCONNECT error");
                        }
                        break;
                    case NOTIFY:
                        if (gattCharacteristic != null) {
                            strCmd += String.format(" NOTIFY: %B\n", nextCommand.getBoolean());
                            if (!mConn.setCharacteristicNotification(gattCharacteristic, nextCommand.getBoolean())) {
                                iRetCode = 6;
                                nextCommand.setErrorMessage("NOTIFY error");
                            }
                        }
                        else {
                            iRetCode = 10;
                            nextCommand.setErrorMessage("NOTIFY error: Characteristic is null");
                        }
                        break;
                    case READ:
                        if (gattCharacteristic != null) {
                            strCmd += " READ\n";
                            if (!mConn.readCharacteristic(gattCharacteristic)) {
                                iRetCode = 7;
                                nextCommand.setErrorMessage("READ error");
                            }
                        }
                        else {
                            iRetCode = 10;
                            nextCommand.setErrorMessage("READ error: Characteristic is null");
                        }
                        break;
                    case WRITE_STRING:
                        if (gattCharacteristic != null) {
                            String str = nextCommand.getStringData();
                            strCmd +=  String.format(" WRITE_STRING[%d]: %s\n", str.length(), str);
                            gattCharacteristic.setValue(str);
                            if (!mConn.writeCharacteristicValue(gattCharacteristic)) {
                                iRetCode = 8;
                                nextCommand.setErrorMessage("WRITE_STRING error");
                            }
                        }
                        else {
                            iRetCode = 10;
                            nextCommand.setErrorMessage("WRITE_STRING error: Characteristic is null");
                        }
                        break;
                    case WRITE_BYTES:
                        if (gattCharacteristic != null) {
                            // array() returns the whole backing array, so all of it is logged and
                            // written regardless of the buffer's position and limit. Example:
                            // bytes 0x01 and 0xAB log as WRITE_BYTES:[2] [01][AB].
                            byte[] bb = nextCommand.getBinaryData().array();
                            strCmd += String.format(" WRITE_BYTES:[%d] ", bb.length);
                            for(int i = 0; i < bb.length; i++){
                                strCmd += String.format("[%02X]", bb[i]);
                            }
                            strCmd += "\n";
                            gattCharacteristic.setValue(nextCommand.getBinaryData().array());
                            if (!mConn.writeCharacteristicValue(gattCharacteristic)){
                                iRetCode = 9;
                                nextCommand.setErrorMessage("WRITE_BYTES error");
                            }
                        }
                        else{
                            iRetCode = 10;
                            nextCommand.setErrorMessage("WRITE_BYTES error: Characteristic is null");
                        }
                        break;
                    default:
                        iRetCode = 11;//undefined command
                        nextCommand.setErrorMessage("Undefined command");
                        break;
                }
                BLEService.gLogger.putt(strCmd);
            }
        } else {
            iRetCode = 1;
            BLEService.gLogger.putt("ConnectionList == null\n");
            nextCommand.setErrorMessage("device is not connected");
        }

        BLEService.gLogger.putt("*** BLEQueueHandler:SendCommandToBLE.End. Status:%d ****\n", iRetCode);
        return iRetCode;
    }

    //**********************************************************************************
    boolean addCommand(String addr, BLEcmdType type){
        // Each overload wraps its arguments in a new BLECommand and appends it under mCommandLock,
        // returning the queue's add result. Adding sends nothing, so callers follow with
        // triggerNextCommand; the logged size is the count before the add.
        boolean bRet = false;
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s\n", addr, mQueue.size(), type.name());
            bRet = mQueue.add(new BLECommand(addr, type));
        }
        return bRet;
    }

    //**********************************************************************************
    boolean addCommand(String addr, BLEcmdType type, boolean boolArg){
        boolean bRet = false;
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s\n", addr, mQueue.size(), type.name());
            bRet = mQueue.add(new BLECommand(addr, type, boolArg));
        }
        return bRet;
    }

    //**********************************************************************************
    boolean addCommand(String addr, BLEcmdType type, String btCharact){
        boolean bRet = false;
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n",
                    addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(btCharact, btCharact));
            bRet = mQueue.add(new BLECommand(addr, type, btCharact));
        }
        return bRet;
    }

    //**********************************************************************************
    boolean addCommand(String addr, BLEcmdType type, String btCharact, boolean boolArg){
        boolean bRet = false;
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n",
                    addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(btCharact, btCharact));
            bRet = mQueue.add(new BLECommand(addr, type, btCharact, boolArg));
        }
        return bRet;
    }

    //**********************************************************************************
    boolean addCommand(String addr, BLEcmdType type, String btService, String btCharact, boolean boolArg){
        boolean bRet = false;
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n",
                    addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(btCharact, btCharact));
            bRet = mQueue.add(new BLECommand(addr, type, btService, btCharact, boolArg));
        }
        return bRet;
    }

    //**********************************************************************************
    boolean addCommand(String addr, BLEcmdType type, String btCharact, String data){
        boolean bRet = false;
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n",
                    addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(btCharact, btCharact));
            bRet = mQueue.add(new BLECommand(addr, type, btCharact, data));
        }
        return bRet;
    }

    //**********************************************************************************
    boolean addCommand(String addr, BLEcmdType type, String btService, String btCharact, String data){
        boolean bRet = false;
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n",
                    addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(btCharact, btCharact));
            bRet = mQueue.add(new BLECommand(addr, type, btService, btCharact, data));
        }
        return bRet;
    }

    //**********************************************************************************
    boolean addCommand(String addr, BLEcmdType type, String btCharact, ByteBuffer data){
        // The buffer needs an accessible backing array, since SendCommandToBLE later calls array()
        // on it.
        boolean bRet = false;
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n",
                    addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(btCharact, btCharact));
            bRet = mQueue.add(new BLECommand(addr, type, btCharact, data));
        }
        return bRet;
    }

    //**********************************************************************************
    boolean addCommand(String addr, BLEcmdType type, String btService, String btCharact, ByteBuffer data){
        boolean bRet = false;
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n",
                    addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(btCharact, btCharact));
            bRet = mQueue.add(new BLECommand(addr, type, btService, btCharact, data));
        }
        return bRet;
    }

    /**
     * Retries allowed for a failed string write after its first send, so up to four sends in all.
     */
    public static final int RETRY_COUNT_MAX = 3;
    /**
     * Static, so shared by every BLEQueueHandler; processNextCommand resets it whenever a write
     * leaves the queue.
     */
    public static int mRetryCount = 0;
    long lWriteTimeout = 0;
    String sWrTimeoutAddress = "";
    private Handler mHandlerTimeoutWrite;
    /**
     * Non-null only while a write gap is pending; processNextCommand treats a non-null runnable as
     * the signal to hold the next write.
     */
    private Runnable timeoutWriteRunnable;

    /**
     * Posts a one-shot callback on the main looper after iTime milliseconds, so the follow-up
     * triggerNextCommand runs on the main thread. processNextCommand calls it only when no
     * runnable is pending, so it never replaces a live timer.
     */
    void startTimeoutWrite(long iTime){
        BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:StartTimeoutWrite (Queue size: %d)\n",
                mQueue.size());
        mHandlerTimeoutWrite = new Handler(Looper.getMainLooper());
        timeoutWriteRunnable = () -> {
            // The fields are cleared first so that processNextCommand, reached through
            // triggerNextCommand below, sees no pending gap and sends the held write, unless a
            // command sent since is still in progress: its completion sends it then.
            timeoutWriteRunnable = null;
            mHandlerTimeoutWrite = null;
            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:timeoutWriteRunnable.run() (Queue size: %d)\n",
                    mQueue.size());
            triggerNextCommand();
        };
        mHandlerTimeoutWrite.postDelayed(timeoutWriteRunnable, iTime);
    }

    /**
     * Cancels a pending gap callback and clears both fields, so the next write is sent at once and
     * starts a fresh gap; with nothing pending it only logs.
     */
    void removeCallbacksTimeoutWrite(){
        if (mHandlerTimeoutWrite != null) {
            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:removeCallbacksTimeoutWrite.true\n");
            if (timeoutWriteRunnable != null) {
                mHandlerTimeoutWrite.removeCallbacks(timeoutWriteRunnable);
                timeoutWriteRunnable = null;
            }
            mHandlerTimeoutWrite = null;
        } else
            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:removeCallbacksTimeoutWrite.false\n");
    }
}
