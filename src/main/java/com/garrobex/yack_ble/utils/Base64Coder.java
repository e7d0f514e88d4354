package com.garrobex.yack_ble.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of the values the CIH protocol sends encoded (Isl- headers, XML-RPC templates).
 */
public class Base64Coder {

    /** Base64 (standard alphabet, no line breaks) of the UTF-8 bytes of s; null gives "". */
    public static String encodeString(String s) {
        if (s == null) return "";
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
