/*
 * Hands out one lazily created Logger; getInstance is synchronized so two threads cannot each
 * create one.
 */
package com.garrobex.loggerlib;

/**
 * The one Logger of the process.
 */
public class LoggerSinglton {

    private static Logger sInstance;

    private LoggerSinglton() {}

    public static synchronized Logger getInstance() {
        if (sInstance == null) {
            sInstance = new Logger();
        }
        return sInstance;
    }
}
