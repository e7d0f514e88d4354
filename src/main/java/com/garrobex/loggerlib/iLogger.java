package com.garrobex.loggerlib;

/**
 * Takes the log lines instead of the file when set with Logger.setiLogger.
 */
public interface iLogger {
    void write_log(byte[] data);
}
