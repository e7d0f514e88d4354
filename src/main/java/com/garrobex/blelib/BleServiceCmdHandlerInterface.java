package com.garrobex.blelib;

import android.os.Message;

/**
 * Receives BLEService's replies (with "id" in the bundle) on any thread. The message then belongs
 * to the receiver.
 */
interface BleServiceCmdHandlerInterface {
    void BleCmdProcData(Message msg);
}
