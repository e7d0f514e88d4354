/*
 * Classifies a device name string into scanner families through stateless static predicates. Each
 * predicate returns false for null and otherwise tests marker substrings, mostly with indexOf,
 * where >= 0 means anywhere in the name and == 0 means a prefix. Matching is case-sensitive except
 * in isDeviceITAG, so some predicates list two spellings. The predicates do not depend on each
 * other, and one name can satisfy several: "DB9-01" passes both isDeviceDB9 and isDeviceM6A, so a
 * caller that needs a single type must choose an order. Some predicates reject markers that belong
 * to others, such as isDeviceScanfob rejecting sub-type markers and isDeviceBlueSnap rejecting
 * "RTS".
 */
package com.garrobex.yack_ble.utils;

import java.util.Locale;

public class ScannerTypeDetector {
    /**
     * Name markers grouped by family under the inline labels. Several equal markers tested below,
     * such as "RS3" and "NF2", but the array holds only bare strings and carries no rule about
     * whether a marker must be a prefix or may appear anywhere.
     */
    public static final String[] BlE_DEVICE_NAME_READ = {
            "SNF", "SUH", "RS3", "DB9", "Scanfob", "EUA", "RS4", "idChamp-1862",
            // Disto
            "DISTO",
            // GPS
            "GPS",
            // idChamp
            "NF2", "DX1",
            // RSA
            "RSA",
            // RTS
            "RTS",
            // ITAG
            "ITAG",
            "EUB4",
            // NF4
            "NF4",
            // EziWeigh
            "S3"
    };

    public static final boolean isDeviceScanfobUHF(final String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // Any of the five markers anywhere in the name is enough, so "X-SUH" passes here while
        // isDeviceSUH rejects it because it needs "SUH" at index 0.
        return strDeviceName.indexOf("SUH") >= 0 || strDeviceName.indexOf("Scanfob-UHF") >= 0 ||
                strDeviceName.indexOf("Scanfob-Ui") >= 0 || strDeviceName.indexOf("TERTIUM_BB") >= 0 ||
                strDeviceName.indexOf("ICEKEY UHF") >= 0;
    }

    public static final boolean isDeviceScanfobHF(final String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // This is an anywhere-match, whereas isDeviceSNF needs "SNF" at the start, so "Tag SNF"
        // passes only here.
        return strDeviceName.indexOf("SNF") >= 0 || strDeviceName.indexOf("Scanfob-HF") >= 0
                || strDeviceName.indexOf("Scanfob-Ni") >= 0;
    }

    public static final boolean isDeviceScanfob2Di(final String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("Scanfob-i") >= 0 || strDeviceName.indexOf("Scanfob-3002i") >= 0 ||
                strDeviceName.indexOf("OPN-3002i") >= 0;
    }

    public static final boolean isDeviceScanfob(final String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // A name qualifies when it has one of the base markers, is at most 25 characters long and
        // contains none of the sub-type markers after it. For example, "Scanfob-2006" (12
        // characters) passes, "Scanfob-HF12" fails on the "Scanfob-HF" exclusion, and any name
        // over 25 characters fails whatever it contains. The 25 limit pairs with isDeviceCS3070,
        // which needs more than 25 characters for its "Scanfob-CS3070-" branch.
        return (strDeviceName.indexOf("Scanfob") >= 0
                || strDeviceName.indexOf("Scanfob-") >= 0
                || strDeviceName.indexOf("OPN2006") >= 0
                || strDeviceName.indexOf("Scanfob-p") >= 0)
                && strDeviceName.length() <= 25 /* reference device name length*/
                && strDeviceName.indexOf("Scanfob-!") == -1 /* reference 2002i name */
                && strDeviceName.indexOf("Scanfob-q") == -1 /* reference qID name */
                && strDeviceName.indexOf("Scanfob-UHF") == -1 /* Reference SUH */
                && strDeviceName.indexOf("Scanfob-HF") == -1 /* Reference SNF */
                && strDeviceName.indexOf("Scanfob-i") == -1 /* Reference 3002i */
                && strDeviceName.indexOf("Scanfob-j") == -1 /* Reference 4000i */
                && strDeviceName.indexOf("Scanfob-Ni") == -1 /* Reference HF */
                && strDeviceName.indexOf("Scanfob-Ui") == -1 /* Reference UHF */
                && strDeviceName.indexOf("Scanfob-CS3070") == -1 /* Reference CS3070*/;
    }

    public static boolean isDeviceCS3070(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // && binds tighter than ||, so this reads as (contains "Scanfob-CS3070-" and longer than
        // 25) or contains "CS3070-".
        return strDeviceName.indexOf("Scanfob-CS3070-") >= 0 && strDeviceName.length() > 25  /* reference device name length*/
                || strDeviceName.indexOf("CS3070-") >= 0;
    }

    public static boolean isDeviceScanfob2002i(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // A prefix test, so the marker must open the name. isDeviceScanfob rejects the same marker
        // anywhere, which keeps the two predicates apart.
        return strDeviceName.indexOf("Scanfob-!") == 0;
    }

    public static boolean isDeviceScanfob4000i(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("Scanfob-j") == 0;
    }

    public static boolean isDeviceLaserchamp(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        boolean bRes = false;

        // Either marker anywhere in the name sets the flag, which starts false, so a name with
        // neither marker returns false.
        if (strDeviceName.indexOf("LaserChamp") >= 0 || strDeviceName.indexOf("Cordless") >= 0)
            bRes = true;

        return bRes;
    }

    public static boolean isDeviceSPPBridge(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // Uses the same marker as isDeviceBlueSnap but without its "RTS" exclusion, so a name with
        // both "BlueSnap" and "RTS" passes here and in isDeviceBlueSnapRTS, but not in
        // isDeviceBlueSnap.
        return (strDeviceName.indexOf("BlueSnap") >= 0);
    }

    public static final boolean isDeviceRestock(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("Restock-") >= 0);
    }

    public static final boolean isDeviceKDC200(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // Because this is a substring match, "KDC20" also covers longer names such as "KDC205".
        return (strDeviceName.indexOf("KDC20") >= 0 || strDeviceName.indexOf("KDC300") >= 0);
    }

    public static final boolean isDeviceFS900(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("FS901_") >= 0);
    }

    public static final boolean isDeviceIdBlue(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("IDBlue_") >= 0);
    }

    public static final boolean isDeviceIP30(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("IP30-") >= 0);
    }

    public static final boolean isDeviceWaveTrend(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // indexOf is case-sensitive, so both capitalisations are listed, and "WAVETREND" would not
        // match.
        return (strDeviceName.indexOf("WaveTrend") >= 0 || strDeviceName.indexOf("Wavetrend") >= 0);
    }

    public static final boolean isDeviceWiSnap(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("WiFly") >= 0 || strDeviceName.indexOf("WiSnap") >= 0);
    }

    public static final boolean isDeviceUhf1128(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // Matches the full marker anywhere, or "-1128" only as the last characters, so
        // "Reader-1128" passes and "Reader-1128A" does not.
        return strDeviceName.indexOf("idChamp-1128") >= 0 || strDeviceName.endsWith("-1128");
    }

    public static final boolean isDeviceUhf1153(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("idChamp-1153") >= 0 || strDeviceName.endsWith("-1153");
    }

    public static final boolean isDeviceVWand(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.contains("vWand");
    }

    public static final boolean isDeviceDigiweigh101(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // Prefix match on the whole model string, so trailing text after the model number is
        // allowed but any leading text fails.
        return strDeviceName.indexOf("DIGIWEIGH Model DWP-101") == 0;
    }

    public static final boolean isDeviceDigiweigh102(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("DIGIWEIGH Model DWP-102") == 0;
    }

    public static final boolean isDevicePrimescales101(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("Prime Scales Model PS-IN101") == 0;
    }

    public static final boolean isDeviceiRunt(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("iRunt-") == 0;
    }

    public static final boolean isDeviceRuntasaurus(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("Runtasaurus") == 0;
    }

    public static final boolean isDeviceCHS7(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("Socket CHS") == 0;
    }


    public static final boolean isDeviceSNF(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("SNF") == 0;
    }

    public static final boolean isDeviceDX1(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("DX1") >= 0 || strDeviceName.indexOf("DX1") >= 0 && strDeviceName.indexOf("idChamp") >= 0) ;
    }

    public static final boolean isDeviceSUH(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // Either marker counts only at index 0. Names starting with "BUL" fall in this type too,
        // although isDeviceScanfobUHF does not test "BUL".
        return (strDeviceName.indexOf("SUH") == 0) || (strDeviceName.indexOf("BUL") == 0) ;
    }

    public static final boolean isDeviceRS3(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // True when the name starts with "RS3" or "EM-RS3", or has "RS3" anywhere together with
        // "idChamp". So "idChamp-RS3" passes here and in isDeviceRS3_SPP, while "Reader RS3"
        // passes neither.
        return (strDeviceName.indexOf("RS3") == 0 || strDeviceName.indexOf("EM-RS3") == 0 ||
                strDeviceName.indexOf("RS3") >= 0  && strDeviceName.indexOf("idChamp") >= 0 );
    }

    public static final boolean isDeviceRS3_SPP(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("idChamp-RS3") >= 0  );
    }

    public static final boolean isDeviceRS4(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // Names starting with "RS420" are turned away first, because they would otherwise pass the
        // "RS4" prefix test. The exclusion applies only at index 0, so "idChamp RS420" still
        // passes through the idChamp branch below.
        if(strDeviceName.indexOf("RS420") == 0 ) {
            return false;
        }

        return (strDeviceName.indexOf("RS4") == 0 ||
                strDeviceName.indexOf("EM-RS4") == 0 ||
                strDeviceName.indexOf("RS4") >= 0  && strDeviceName.indexOf("idChamp") >= 0 );
    }

    public static final boolean isDeviceNF2(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // Three prefix forms, or "NF2" anywhere alongside "idChamp". "Model NF2" alone fails every
        // clause.
        return (strDeviceName.indexOf("NF2") == 0 ||
                strDeviceName.indexOf("idChamp NF2-5011") == 0 ||
                strDeviceName.indexOf("EM-NF2") == 0 ||
                strDeviceName.indexOf("NF2") >= 0 && strDeviceName.indexOf("idChamp") >= 0);
    }

    public static final boolean isDeviceDB9(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("DB9") == 0);
    }

    public static final boolean isDeviceEUA(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // isDeviceScanfobQID accepts "EUA" anywhere, so "X-EUA" passes that predicate but not this
        // one, which needs the prefix or "idChamp".
        return (strDeviceName.indexOf("EUA") == 0 ||
                strDeviceName.indexOf("EUA") >= 0 && strDeviceName.indexOf("idChamp") >= 0);
    }

    public static final boolean isDeviceEUB4(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // Any name containing "EUB" passes, for example "EUB2-07", not only names with "EUB4".
        return (strDeviceName.indexOf("EUB4") == 0 || strDeviceName.indexOf("EUB") >= 0 ||
                strDeviceName.indexOf("EUB4") >= 0 && strDeviceName.indexOf("idChamp") >= 0 );
    }

    public static final boolean isDeviceS2006(String strDeviceName) {
        if (strDeviceName == null )
            return false;

        // Unlike isDeviceScanfob, there is no length limit and no sub-type exclusion here, so
        // "Scanfob-HF1" passes both this predicate and isDeviceScanfobHF.
        return (strDeviceName.indexOf("Scanfob") == 0 ||
                strDeviceName.indexOf("OPN2006") >= 0 ||
                strDeviceName.indexOf("Scanfob-p") == 0);
    }

    public static final boolean isDeviceScanfobQID(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("EUA") >= 0 ||
                strDeviceName.indexOf("qIDmini") >= 0 ||
                strDeviceName.indexOf("Scanfob-q") == 0);
    }

    public static final boolean isDeviceU1862(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("1862U") == 0 ||
                strDeviceName.indexOf("idC-1862") >= 0 ||
                strDeviceName.indexOf("idChamp-1862") >= 0 );
    }

    public static final boolean isDeviceCfRu5103(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("idChamp Ultra-RSA") >= 0 ||
                strDeviceName.indexOf("RSA") == 0 );
    }


    public static final boolean isDeviceCfRu5106(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // "5106" anywhere is enough, so a name such as "Unit-51060" passes as well.
        return (strDeviceName.indexOf("idChamp RU5106") >= 0 ||
                strDeviceName.indexOf("5106") >= 0 );
    }

    public static final boolean isDeviceCfRu5109(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("idChamp RU5109") >= 0 ||
                strDeviceName.indexOf("5109") >= 0 );
    }

    public static final boolean isDeviceDISTO(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return (strDeviceName.indexOf("DISTO") >= 0 || strDeviceName.indexOf("disto") >= 0);
    }

    public static final boolean isDeviceBlueSnap(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // Names with "RTS" are left to isDeviceBlueSnapRTS, so for names containing "BlueSnap"
        // exactly one of the two predicates is true.
        return (strDeviceName.indexOf("BlueSnapSP-") >= 0 || strDeviceName.indexOf("BlueSnap") >= 0) &&
                strDeviceName.indexOf("RTS") == -1; // Reference BlueSnap RTS
    }

    public static final boolean isDeviceBlueSnapGPS(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // The hyphen is required, so "GPS-7" passes and "GPS7" does not.
        return (strDeviceName.indexOf("GPS-") >= 0);
    }

    public static final boolean isDeviceBlueSnapRTS(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // && binds before ||, so this reads as (contains "BlueSnap" and "RTS") or starts with
        // "RTS".
        return (strDeviceName.indexOf("BlueSnap") >= 0 && strDeviceName.indexOf("RTS") >= 0 ||
                strDeviceName.indexOf("RTS") == 0);
    }

    public static final boolean isDeviceITAG(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // The name is upper-cased with Locale.ROOT so the result does not depend on the default
        // locale, where Turkish rules would map "i" to a dotted capital. "ITAG" must then be at
        // the start, so "iTag-01" becomes "ITAG-01" and passes.
        return strDeviceName.toUpperCase(Locale.ROOT).indexOf("ITAG") == 0;
    }

    public static final boolean isDeviceOEM200(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // "OEM200" anywhere is enough on its own, while "NF3" counts only when "idChamp" is also
        // present.
        return strDeviceName.indexOf("OEM200") >= 0 || (strDeviceName.indexOf("NF3") >= 0 && strDeviceName.indexOf("idChamp") >= 0 );
    }

    public static final boolean isDeviceNF4(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("NF4") >= 0 || (strDeviceName.indexOf("NF4") >= 0 && strDeviceName.indexOf("idChamp") >= 0 ) ||
                strDeviceName.indexOf("TWN4") >= 0;
    }

    public static final boolean isDeviceEziWeighScale(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // "S3" in either case qualifies, but a name containing upper-case "RS3" is left to
        // isDeviceRS3. That exclusion is case-sensitive, so "rs3" still passes here through "s3".
        return (strDeviceName.indexOf("S3") >= 0 || strDeviceName.indexOf("s3") >= 0) &&
                strDeviceName.indexOf("RS3") == -1; // Reference RS3
    }

    public static final boolean isDevicePosiTector(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        return strDeviceName.indexOf("WiEx") >= 0 ||
                strDeviceName.indexOf("PosiTector") >= 0;
    }

    public static final boolean isDeviceM6A(String strDeviceName) {
        if (strDeviceName == null)
            return false;

        // "DB9" anywhere also counts, so a name starting with "DB9" satisfies both this predicate
        // and isDeviceDB9.
        return strDeviceName.indexOf("M6A") >= 0 ||
                strDeviceName.indexOf("DB9") >= 0;
    }
}
