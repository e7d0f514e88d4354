/*
 * Produces a 16-character device identifier. detectDeviceID first asks MediaDrm for a
 * device-unique byte array and keeps its first 16 hex characters; any other result sends control
 * to detectDeviceIDOld, which needs READ_PHONE_STATE and tries the Android ID or telephony device
 * ID, then a network hardware address, and left-pads the result with zeros. getWiFiMAC chains its
 * own fallbacks: WifiManager, then the wlan0 network interface, then the Bluetooth address
 * setting, then a fixed address string. Most steps log through the shared gLogger; only
 * isHasPermission checks it for null.
 */
package com.garrobex.yack_ble.utils;

import static com.garrobex.yack_ble.MainActivity_BLE.gLogger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceID {
    /**
     * A null from getUniqueID becomes an empty string so it can be logged and then fails the
     * length test. Only an ID of exactly 16 characters is kept; anything else falls back to
     * detectDeviceIDOld.
     */
    public static String detectDeviceID(Context context) {
        String result;
        gLogger.putt("detectDeviceID.start\n");
        result = getUniqueID();
        if (result == null) {
            result = "";
        } // use empty string here
        gLogger.putt("detectDeviceID: %s\n", result);
        if (result == null || result.length() != 16) // check if it is not proper ID
            result = detectDeviceIDOld(context);
        else {
            gLogger.putt("device id: %s\n", result);
        }
        return result;
    }

    /**
     * Returns an empty string when READ_PHONE_STATE is not granted, since every lookup sits inside
     * that check. Exceptions in the telephony block are swallowed, leaving deviceID as it was.
     */
    public static String detectDeviceIDOld(Context context) {
        gLogger.putt("detectDeviceIDOld\n");
        String deviceID = "";

        if (isHasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (telephonyMan != null) {
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        // from Android 10 it will be generated from ID android
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // if Android 10 or larger
                                deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        else {
                            if (telephonyMan.getDeviceId() != null) {
                                try {
                                    deviceID = telephonyMan.getDeviceId();
                                } catch (SecurityException ex) {
                                    gLogger.putt("UtilsSDM.getDeviceId(): %s \n", ex.getMessage());
                                }
                            }
                            // if device id is null
                            if (deviceID == null || deviceID.length() == 0)
                                deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                        gLogger.putt("detectDeviceID.getDeviceId: %s\n", deviceID);
                    }
                }
            } catch (Exception ex) {
            }

            // The hardware-address fallback runs only when deviceID ended up null or no
            // TelephonyManager was available. An empty string from a failed lookup skips it and is
            // later padded to sixteen zeros.
            if ((deviceID == null) || (telephonyMan == null)) // not enough permission to get telephony service, then get WiFi mac
            {
                deviceID = getWiFiMAC(context);
                if (deviceID == null) {
                    deviceID = "00.00.00.00.00.00";
                    gLogger.putt("Unable to get WIFi MAC\n");
                }
                gLogger.putt("WiFi address: %s\n", deviceID);
                // Separators are stripped, so aa:bb:cc:dd:ee:ff becomes the 12-character
                // aabbccddeeff.
                if (deviceID.contains(".")) {
                    deviceID = deviceID.replace(".", "");
                }
                if (deviceID.contains(":")) {
                    deviceID = deviceID.replace(":", "");
                }
            }
            // check lengh of device ID
            int rest = 16 - deviceID.length(); // pad device id with zerro's because need length 16
            // Left-padding example: a 12-character address gives rest 4 and becomes
            // 0000aabbccddeeff. A longer ID is kept whole, not cut, and is only logged.
            if (rest > 0) {
                for (int i = 0; i < rest; i++)
                    deviceID = "0" + deviceID;  // add zerro symbol to string
            } else {
                gLogger.putt("DeviceID length greater 16!\n");
            }
            gLogger.putt("device id: %s\n", deviceID);
        }
        return deviceID;
    }

    static String getBluetoothMAC(Context context) {
        String result = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        return result;
    }

    /**
     * Reads the Bluetooth address first so it can be logged and serve as a later fallback. Wi-Fi
     * may be switched on so that WifiManager can report an address.
     */
    static String getWiFiMAC(Context context) {
        String wifiMac = "";
        String bluetoothMac = getBluetoothMAC(context);
        gLogger.putt("UtilsSDM BT MAC: %s\n", bluetoothMac);
        gLogger.putt("UtilsSDM.getWiFiMAC\n");
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            if (wifiMan.isWifiEnabled() == false)
                wifiMan.setWifiEnabled(true); // enable WIFi for get his MAC
            // try to get WIFi MAC using WifiManager
            wifiMac = detectWiFiMAC(wifiMan);
            gLogger.putt("UtilsSDM after detectWiFiMAC: %s\n", wifiMac);
        } catch (Exception ex) {
            gLogger.putt("UtilsSDM can't get wifi info: %s\n", ex.toString());
        }

        // A null or 02:00:00:00:00:00 result from WifiManager moves on to network interface
        // enumeration.
        if (wifiMac != null && !wifiMac.equals("02:00:00:00:00:00")) {
            return wifiMac;
        }
        // try to get WIFi MAC using NetworkInterfaces
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            gLogger.putt("UtilsSDM try to detect network interfaces: %d\n", all.size());
            int nn = 0;
            // This first pass only logs each interface that has a hardware address; it returns
            // nothing.
            for (NetworkInterface nif : all) {
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null)
                    continue;
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                gLogger.putt("wlan %d [%s]:  %s\n", nn, res1, nif.getName());
                nn++;
            }
            // Only an interface named wlan0, compared ignoring case, is used. The first match
            // either returns its formatted address or breaks out of the loop.
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                gLogger.putt("wlan0 detected\n");
                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 without a hardware address ends the search, and the Bluetooth
                // fallback is tried.
                if (macBytes == null) {
                    break;
                }

                StringBuilder res1 = new StringBuilder();
                // Each byte is masked to 0..255 and written without zero-padding, so 0x0A becomes
                // a, not 0a.
                for (byte b : macBytes) {
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                gLogger.putt("wlan0 has MAC: %s\n", res1);
                return res1.toString();
            }
        } catch (Exception ex) {
            gLogger.putt("UtilsSDM can't get wifi info: %s\n", ex.toString());
        }
        // Reached when enumeration found no wlan0, wlan0 had no address, or enumeration threw. A
        // non-empty Bluetooth address is preferred to the fixed string.
        if (bluetoothMac != null && bluetoothMac.length() > 0) {
            return bluetoothMac;
        }

        return "02:00:00:00:00:00";
    }

    static String detectWiFiMAC(WifiManager wifiMan) {
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        return wifiInf.getMacAddress();
    }

    /**
     * Logs only when gLogger is set, so the permission check works even without the logger.
     */
    public static boolean isHasPermission(Context context, String sPermission) {
        boolean bRet = false;
        if (ContextCompat.checkSelfPermission(context, sPermission) == PackageManager.PERMISSION_GRANTED) {
            bRet = true;
        }
        if (gLogger != null) {
            gLogger.putt("***** UtilsSDM.isHasPermission:[result:%B]:%s\n", bRet, sPermission);
        }
        return bRet;
    }

    /**
     * Builds a MediaDrm from the fixed UUID and reads its deviceUniqueId property. Fewer than 16
     * bytes, or any exception, yields null. The hex string has two characters per byte, so the 16
     * returned characters cover the first 8 bytes. The finally block releases the MediaDrm on
     * every path.
     */
    public static String getUniqueID() {
        UUID WIDEVINE_UUID = new
                UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
        MediaDrm wvDrm = null;
        try {
            wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] wideVineId = wvDrm.getPropertyByteArray("deviceUniqueId");
            if (wideVineId == null || wideVineId.length < 16)
                return null;
            String sID = bytesToHex(wideVineId);
            gLogger.putt("MediaDrm: %s\n", sID);
            return sID.substring(0, 16);
        } catch (Exception e) {
            return null;
        } finally {
            if (wvDrm != null)
                wvDrm.release();
        }
    }

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Each byte is masked to 0..255, and its high and low nibbles then index HEX_ARRAY. For
     * example, 0xAB gives v 171, high nibble 10 and low nibble 11, so the output is ab. Output is
     * lowercase and twice the input length.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
