/*
 * Dialog button listener that keeps the activity, the HID radio group and its BLE, iOS and Windows
 * buttons, and passes them with the dialog and pressed button to
 * MainActivity_BLE.forwardSetHidModeClick.
 */
package com.garrobex.yack_ble;

import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class SetHidModeListener implements DialogInterface.OnClickListener {
    public final MainActivity_BLE activity;
    public final RadioGroup rgHID;
    public final RadioButton rbBLE;
    public final RadioButton rbIOS;
    public final RadioButton rbWin;

    public SetHidModeListener(MainActivity_BLE activity, RadioGroup rgHID, RadioButton rbBLE, RadioButton rbIOS, RadioButton rbWin) {
        this.activity = activity;
        this.rgHID = rgHID;
        this.rbBLE = rbBLE;
        this.rbIOS = rbIOS;
        this.rbWin = rbWin;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every button of the dialog ends up here; the handler reads the chosen mode from the
        // radio buttons.
        MainActivity_BLE.forwardSetHidModeClick(this.activity, this.rgHID, this.rbBLE, this.rbIOS, this.rbWin, dialog, which);
    }
}
