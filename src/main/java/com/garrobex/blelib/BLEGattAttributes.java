/*
 * Builds a fixed table from GATT UUID strings to readable names and answers lookups against it.
 * The static block fills the map once through put when the class is first initialized, and nothing
 * writes to it afterwards, so lookup only reads it. Keys and queries are both lower-cased with
 * Locale.US, which makes matching case-insensitive and independent of the phone's language
 * setting. An unknown or null UUID yields the caller's default, so a caller such as BLEDevice can
 * pass the UUID itself as default and always get printable text.
 */
package com.garrobex.blelib;

import java.util.HashMap;
import java.util.Locale;

/**
 * Readable names of the GATT services and characteristics in ConstBleLib, for log and screen text.
 */
public class BLEGattAttributes {

    /**
     * Keys are lower-case UUID strings and values are display names; HashMap.put of a key already
     * present replaces the older name, so if two constants hold the same UUID the later line of
     * the static block wins.
     */
    private static final HashMap<String, String> attributes = new HashMap<>();

    /**
     * Single way of filling the map, so every key gets the same lower-casing that lookup applies
     * to its query.
     */
    private static void put(String uuid, String name) {
        attributes.put(uuid.toLowerCase(Locale.US), name);
    }

    static {
        // Generic entries come first (standard services, the notification descriptor, device
        // information, battery, transmit power), then one group per device family taken from the
        // nested ConstBleLib classes.
        put(ConstBleLib.GAP_UUID, "Generic Access");
        put(ConstBleLib.GATT_UUID, "Generic Attribute");
        put(ConstBleLib.CONFIG_DESCRIPTOR, "Client Characteristic Configuration");
        put(ConstBleLib.Device_Information_Service, "Device Information");
        put(ConstBleLib.Model_Number, "Model Number");
        put(ConstBleLib.Serial_Number, "Serial Number");
        put(ConstBleLib.Hardware_Revision, "Hardware Revision");
        put(ConstBleLib.Software_Revision, "Software Revision");
        // Written as a literal because it is the one entry here not taken from ConstBleLib;
        // BLEDevice.DIS_CHARS uses the same literal, so the two must change together.
        put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision");
        put(ConstBleLib.Manufacturer_Name_String, "Manufacturer Name");
        put(ConstBleLib.Battery_Service_UUID, "Battery Service");
        put(ConstBleLib.Battery_Level_UUID, "Battery Level");
        put(ConstBleLib.SERVICE_TX_POWER, "Tx Power");
        put(ConstBleLib.CHARACTERISTIC_TX_POWER_LEVEL, "Tx Power Level");
        put(ConstBleLib.VIRTUAL_PERIPHERAL_UUID, "Virtual Peripheral");

        // The OTA service and its two characteristics are part of the TruConnDev group; BLEDevice
        // tests the same constants to route OTA traffic.
        put(ConstBleLib.TruConnDev.SERVICE_TRUCONNECT_UUID, "TruConnect Service");
        put(ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_RX_UUID, "TruConnect RX");
        put(ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_TX_UUID, "TruConnect TX");
        put(ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_MODE_UUID, "TruConnect Mode");
        put(ConstBleLib.TruConnDev.SERVICE_OTA_UPGRADE_UUID, "OTA Upgrade Service");
        put(ConstBleLib.TruConnDev.CHARACTERISTIC_OTA_DATA_UUID, "OTA Data");
        put(ConstBleLib.TruConnDev.CHARACTERISTIC_OTA_UPGRADE_CONTROL_POINT_UUID, "OTA Control Point");

        put(ConstBleLib.OpticonOpn2006Dev.SERVICE_OPTICON_OPN2006_UUID, "Opticon OPN2006 Service");
        put(ConstBleLib.OpticonOpn2006Dev.CHARACTERISTIC_OPTICON_OPN2006_READ_UUID, "Opticon OPN2006 Read");
        put(ConstBleLib.OpticonOpn2006Dev.CHARACTERISTIC_OPTICON_OPN2006_WRITE_UUID, "Opticon OPN2006 Write");
        put(ConstBleLib.CipherLab_1862_UHFDev.SERVICE_1862_UHF_UUID, "CipherLab 1862 Service");
        put(ConstBleLib.CipherLab_1862_UHFDev.CHARACTERISTIC_1862_UHF_UUID, "CipherLab 1862 Data");
        put(ConstBleLib.TW4Dev.SERVICE_TWN4_UUID, "TWN4 Service");
        put(ConstBleLib.TW4Dev.CHARACTERISTIC_TWN4_UUID, "TWN4 Data");

        put(ConstBleLib.DistoDev.DISTO_SERVICE, "DISTO Service");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_DISTANCE, "DISTO Distance");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT, "DISTO Distance Unit");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_INCLINATION, "DISTO Inclination");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT, "DISTO Inclination Unit");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION, "DISTO Direction");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT, "DISTO Direction Unit");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE, "DISTO Horizontal Incline");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_VERTICAL_INCLINE, "DISTO Vertical Incline");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_COMMAND, "DISTO Command");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_STATE_RESPONSE, "DISTO State Response");
        put(ConstBleLib.DistoDev.DISTO_CHARACTERISTIC_MODEL_NAME, "DISTO Model Name");

        put(ConstBleLib.SioDev.SERIALIO_SERVICE, "SerialIO Service");
        put(ConstBleLib.SioDev.SERIALIO_CHARACTERISTIC_WRITE, "SerialIO Write");
        put(ConstBleLib.SioDev.SERIALIO_CHARACTERISTIC_READ, "SerialIO Read");
        // In BLEDevice.SERVICE_TYPES this one characteristic is used both for writing and for
        // notifications, so it gets a single name.
        put(ConstBleLib.HM10Dev.HM10_SERVICE, "HM10 / iTag Service");
        put(ConstBleLib.HM10Dev.HM10_CHARACTERISTIC, "HM10 / iTag Data");
        put(ConstBleLib.iTagDev.IMMEDIATE_ALERT_SERVICE, "Immediate Alert");
        put(ConstBleLib.iTagDev.LINK_LOSS_SERVICE, "Link Loss");
        put(ConstBleLib.iTagDev.IMMEDIATE_ALERT_LEVEL, "Alert Level");

        put(ConstBleLib.PosiTectorProbeDev.PROBE_UUID_SERV, "PosiTector Probe Service");
        put(ConstBleLib.PosiTectorProbeDev.PROBE_UUID_reading, "Probe Reading");
        put(ConstBleLib.PosiTectorProbeDev.PROBE_UUID_reading_enable, "Probe Reading Enable");
        put(ConstBleLib.PosiTectorProbeDev.PROBE_UUID_modes, "Probe Modes");
        put(ConstBleLib.PosiTectorProbeDev.PROBE_UUID_reset_poweroff, "Probe Reset / Power off");
        put(ConstBleLib.PosiTectorProbeDev.PROBE_UUID_probe_type, "Probe Type");
        put(ConstBleLib.PosiTectorProbeDev.PROBE_UUID_probe_sn, "Probe Serial Number");

        // WeightScaleDev supplies two services here: a UART-style service with its RX and TX
        // characteristics, and the weight-scale service with its measurement and feature
        // characteristics.
        put(ConstBleLib.WeightScaleDev.UART_SERVICE, "Nordic UART Service");
        put(ConstBleLib.WeightScaleDev.CHARACTERISTIC_UART_RX, "Nordic UART RX");
        put(ConstBleLib.WeightScaleDev.CHARACTERISTIC_UART_TX, "Nordic UART TX");
        put(ConstBleLib.WeightScaleDev.WEIGHT_SCALE_SERVICE, "Weight Scale");
        put(ConstBleLib.WeightScaleDev.CHARACTERISTIC_WEIGHT_SCALE_MEASURE, "Weight Measurement");
        put(ConstBleLib.WeightScaleDev.CHARACTERISTIC_WEIGHT_SCALE_FEATURE, "Weight Scale Feature");
        put(ConstBleLib.Ultra_RE40Dev.SERVICE_ULRTA_RE40_UUID, "Ultra-RE40 Service");
        put(ConstBleLib.Ultra_RE40Dev.CHARACTERISTIC_ULTRA_RE40_RX_UUID, "Ultra-RE40 RX");
        put(ConstBleLib.Ultra_RE40Dev.CHARACTERISTIC_ULTRA_RE40_TX_UUID, "Ultra-RE40 TX");
        put(ConstBleLib.UltraBB2NordicDev.SERVICE_ULTRA_BB2_NORDIC_UUID, "Ultra-BB2 Service");
        put(ConstBleLib.UltraBB2NordicDev.CHARACTERISTIC_ULTRA_BB2_NORDIC_RX_UUID, "Ultra-BB2 RX");
        put(ConstBleLib.UltraBB2NordicDev.CHARACTERISTIC_ULTRA_BB2_NORDIC_TX_UUID, "Ultra-BB2 TX");
        put(ConstBleLib.BB2eNordicDev.SERVICE_BB2E_NORDIC_UUID, "BB2E Service");
        put(ConstBleLib.BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_RX_UUID, "BB2E RX");
        put(ConstBleLib.BB2eNordicDev.CHARACTERISTIC_BB2E_NORDIC_TX_UUID, "BB2E TX");
        put(ConstBleLib.BB3BootloaderDev.SERVICE_BB3_BOOTLOADER_UUID, "BB3 Bootloader Service");
        put(ConstBleLib.BB3BootloaderDev.CHARACTERISTIC_BB3_BOOTLOADER_UUID, "BB3 Bootloader");
    }

    /**
     * Name of a known UUID (any case), else defaultName. A null uuid gives defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        // Checked before lower-casing, since calling toLowerCase on null would throw
        // NullPointerException.
        if (uuid == null) return defaultName;
        // Example: lookup("00002A26-0000-1000-8000-00805F9B34FB", "x") lower-cases the query to
        // the key stored from the literal entry and returns "Firmware Revision".
        String name = attributes.get(uuid.toLowerCase(Locale.US));
        // HashMap.get gives null for a missing key, which becomes defaultName; a null defaultName
        // is returned as it is.
        return name == null ? defaultName : name;
    }
}
