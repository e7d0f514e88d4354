package com.garrobex.yack_ble;

import android.content.DialogInterface;
import android.widget.SeekBar;

import java.util.List;

/**
 * Passes a dialog click, together with the activity, three seek bars and a list given to the
 * constructor, on to a static method of MainActivity_BLE.
 */
public final class SendBadgeIDListener implements DialogInterface.OnClickListener {
    public final MainActivity_BLE f$0;
    public final SeekBar f$1;
    public final List f$2;
    public final SeekBar f$3;
    public final SeekBar f$4;

    public SendBadgeIDListener(MainActivity_BLE mainActivity_BLE, SeekBar seekBar, List list, SeekBar seekBar2, SeekBar seekBar3) {
        this.f$0 = mainActivity_BLE;
        this.f$1 = seekBar;
        this.f$2 = list;
        this.f$3 = seekBar2;
        this.f$4 = seekBar3;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity_BLE.$r8$lambda$_x10JtZuyeVr4DOEwEG77giGiEw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, dialogInterface, i);
    }
}
