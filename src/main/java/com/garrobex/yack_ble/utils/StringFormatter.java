/*
 * Converts text to and from upper-case hex, two digits per character, and applies either
 * conversion line by line to multi-line input, where lines starting with "wait" are copied
 * unchanged.
 */
package com.garrobex.yack_ble.utils;

public class StringFormatter {

    public static String ASCIIToHex(String ascii)
    {
        char[] ch = ascii.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (char c : ch) {
            // The char's code is formatted as an int, so 'A' gives "41", but a char above 0xFF
            // such as '€' gives four digits, "20AC".
            builder.append(String.format("%02X", (int) c).toUpperCase());
        }
        return builder.toString();
    }

    public static String ASCIIToHexSplit(String ascii) {
        StringBuilder sRes = new StringBuilder();
        // split drops trailing empty strings, so "AB\n\n" yields one line and the trailing
        // newlines are lost. The loop below puts "\n" back only between lines.
        String[] ss = ascii.split("\n");

        for (int i=0; i < ss.length; i++) {
            if (ss[i].startsWith("wait"))
                sRes.append(ss[i]);
            else
                sRes.append(ASCIIToHex(ss[i]));

            if( i != (ss.length -1) ) {
                sRes.append("\n");
            }
        }

        return sRes.toString();
    }

    public static String hexToAscii(String strHex){
        StringBuilder strAscii = new StringBuilder();
        int iValue;

        // Null, empty or one-character input returns an empty string.
        if (strHex == null || strHex.length() <= 1)
            return strAscii.toString();

        int startPos = 0;

        byte[] btData = strHex.getBytes();
        // a leading 0x7F byte is skipped
        if ((short)btData[0] == 0x7F)
            startPos = 1;

        // Reads two characters per step and stops before an unpaired last character, so "414"
        // decodes only "41" and returns "A".
        for (int i = startPos; i < btData.length - 1; i += 2) {
            String strPair = strHex.substring(i, (i + 2));
            iValue = 0;
            try {
                // A pair that is not valid hex leaves iValue at 0 and is then handled like a zero
                // byte.
                iValue = Integer.decode("0x" + strPair);
            }
            catch (NumberFormatException e) {

            }

            // zero values are skipped before the text starts and end it afterwards
            if (iValue != 0)
                strAscii.append(String.format("%c", iValue));
            else {
                // Example: "0041420043" skips the leading 00, appends 'A' and 'B', then breaks on
                // the next 00, so the final 43 is never read and the result is "AB".
                if (strAscii.length() > 0)
                    break;
            }
        }

        return strAscii.toString();
    }

    public static String hexToAsciiSplit(String strHex) {
        StringBuilder sRes = new StringBuilder();
        String[] ss = strHex.split("\n");

        for (int i=0; i < ss.length; i++) {
            if (ss[i].startsWith("wait"))
                sRes.append(ss[i]);
            else
                sRes.append(hexToAscii(ss[i]));

            if( i != (ss.length -1) ) {
                sRes.append("\n");
            }
        }

        return sRes.toString();
    }

}
