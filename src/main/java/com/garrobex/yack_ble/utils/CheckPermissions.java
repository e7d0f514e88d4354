package com.garrobex.yack_ble.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garrobex.yack_ble.R;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions the app needs to scan for and connect to BLE devices, and
 * reports endCheckPermissions() once all of them are granted. The camera permission (QR connect)
 * is asked separately by MainActivity_BLE with request code 1, so this class uses its own code.
 */
public class CheckPermissions {

    public interface iCheckPermission {
        void endCheckPermissions();
    }

    public static final int REQUEST_PERMISSIONS = 100;

    private final Activity activity;
    private final View anchor;
    private final iCheckPermission pCheckPermission;

    public CheckPermissions(Activity activity, View anchor, iCheckPermission pInterface) {
        this.activity = activity;
        this.anchor = anchor;
        this.pCheckPermission = pInterface;
    }

    private static String[] neededPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private static ArrayList<String> missingPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : neededPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing;
    }

    /** True when the BLE scan and connect permissions of this Android version are granted. */
    public static boolean hasBluetoothPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when everything is granted. Otherwise it asks for the missing permissions
     * (after a rationale when the system asks for one) and returns false; the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkListOfPermissions() {
        ArrayList<String> missing = missingPermissions(activity);
        if (missing.isEmpty()) return true;

        final String[] request = missing.toArray(new String[0]);
        boolean bRationale = false;
        for (String permission : request) {
            bRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (bRationale) {
            new AlertDialog.Builder(anchor != null ? anchor.getContext() : activity)
                    .setMessage(R.string.location_permission_is_needed)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(activity, request, REQUEST_PERMISSIONS))
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, request, REQUEST_PERMISSIONS);
        }
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) return;
        if (missingPermissions(activity).isEmpty()) {
            if (pCheckPermission != null) pCheckPermission.endCheckPermissions();
        } else {
            Toast.makeText(activity, R.string.open_permission_and_grant_location_permission_to_disc_ble, Toast.LENGTH_LONG).show();
        }
    }
}
