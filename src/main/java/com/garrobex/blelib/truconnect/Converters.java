package com.garrobex.blelib.truconnect;

/**
 * Class is responsible to all model related conversions.
 */
public class Converters {

    /**
     * Converts adv name from format ProductName.SN.rest to format ProductName-SN
     * If there was an error during conversion it returns empty string ""
     *
     * @param BLEnam - initial advertising name (ProductName.SN.rest)
     * @return result of conversion
     */
    public static String ConvertBLEname(String BLEnam) {
        // Example: "ab.123.x" gives "ab-123". A name without a second dot, or one starting with a
        // dot, gives "".
        String strRetName = "";

        if (BLEnam == null) {
            return strRetName;
        }

        String deviceType = "";
        String SN = "";
        int end = BLEnam.indexOf(".");
        if (end > 0) {
            deviceType = BLEnam.substring(0, end);
            String s = BLEnam.substring(end + 1);
            end = s.indexOf(".");
            if (end > 0) {
                SN = s.substring(0, end);
            }
        }
        if (deviceType.length() > 0 && SN.length() > 0) {
            strRetName = String.format("%s-%s", deviceType, SN);
        }
        return strRetName;
    }

    /**
     * Uses the same rule as ConvertBLEname: "ab.123.x" gives "123". Unlike ConvertBLEname it has
     * no null check.
     */
    public static String getSNfromBLEname(String BLEnam) {
        String SN = "";
        int end = BLEnam.indexOf(".");
        if (end > 0) {
            String s = BLEnam.substring(end + 1);
            end = s.indexOf(".");
            if (end > 0) {
                SN = s.substring(0, end);
            }
        }
        return SN;
    }
}
