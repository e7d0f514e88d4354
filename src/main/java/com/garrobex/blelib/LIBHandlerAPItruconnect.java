package com.garrobex.blelib;

/**
 * TruConnect calls of the library (mode characteristic and remote command settings).
 */
public interface LIBHandlerAPItruconnect {
    int readMode(String addr);
    int writeMode(String addr, int mode);
    int getTruBleName(String addr);
    int prepareForTilt(String addr);
    int prepareForConsole(String addr);
    int setPrompt(String addr, boolean promptOn);
    int setEcho(String addr, boolean echoOn);
    int setResponseHeader(String addr, boolean headerOn);
}
