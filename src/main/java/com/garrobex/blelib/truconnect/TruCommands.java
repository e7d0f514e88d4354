/*
 * Builds TruConnect setting commands as strings ending in a carriage return, with 1 or 0 chosen by
 * the flag. TruconnectParser matches echoes against the same text with the "\r" removed.
 */
package com.garrobex.blelib.truconnect;

/**
 * Utility for formatting Truconnect commands.
 */
public class TruCommands {

    /**
     * Package-private, so only classes in this package can create an instance.
     */
    TruCommands() {
    }

    public static String PromptStr(boolean promptOn) {
        if (promptOn) {
            return "set sy c p 1\r";
        } else {
            return "set sy c p 0\r";
        }
    }

    public static String EchoStr(boolean echoOn) {
        if (echoOn) {
            return "set sy c e 1\r";
        } else {
            return "set sy c e 0\r";
        }
    }

    public static String ResponseHeaderStr(boolean headerOn) {
        if (headerOn) {
            return "set sy c h 1\r";
        } else {
            return "set sy c h 0\r";
        }
    }
}
