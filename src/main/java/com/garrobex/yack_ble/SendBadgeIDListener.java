/*
 * Dialog button listener that keeps the activity, list data and the count, start and delay seek
 * bars, and passes them with the dialog and pressed button to
 * MainActivity_BLE.forwardSendBadgeIDClick.
 */
package com.garrobex.yack_ble;

import android.content.DialogInterface;
import android.widget.SeekBar;

import java.util.List;

public final class SendBadgeIDListener implements DialogInterface.OnClickListener {
    public final MainActivity_BLE activity;
    public final SeekBar count;
    public final List listData;
    public final SeekBar start;
    public final SeekBar sbDelay;

    public SendBadgeIDListener(MainActivity_BLE activity, SeekBar count, List listData, SeekBar start, SeekBar sbDelay) {
        this.activity = activity;
        this.count = count;
        this.listData = listData;
        this.start = start;
        this.sbDelay = sbDelay;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every button of the dialog ends up here; which tells the static handler which button was
        // pressed.
        MainActivity_BLE.forwardSendBadgeIDClick(this.activity, this.count, this.listData, this.start, this.sbDelay, dialog, which);
    }
}
