package com.garrobex.yack_ble;

import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Passes a dialog click, together with the activity, radio group and three radio buttons given to
 * the constructor, on to a static method of MainActivity_BLE.
 */
public final class SetHidModeListener implements DialogInterface.OnClickListener {
    public final MainActivity_BLE f$0;
    public final RadioGroup f$1;
    public final RadioButton f$2;
    public final RadioButton f$3;
    public final RadioButton f$4;

    public SetHidModeListener(MainActivity_BLE mainActivity_BLE, RadioGroup radioGroup, RadioButton radioButton, RadioButton radioButton2, RadioButton radioButton3) {
        this.f$0 = mainActivity_BLE;
        this.f$1 = radioGroup;
        this.f$2 = radioButton;
        this.f$3 = radioButton2;
        this.f$4 = radioButton3;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity_BLE.$r8$lambda$iJEcKZR7cHoMEGUAP0vOf_ZVuz0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, dialogInterface, i);
    }
}
