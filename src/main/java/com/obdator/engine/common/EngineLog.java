/*
 * Static facade that sends verbose, debug, info, warning and error messages, each with or without
 * a Throwable, to one ILogger.
 */
package com.obdator.engine.common;

import com.obdator.engine.logger.ILogger;

public class EngineLog {
    /**
     * Obtained once when the class loads, so every call uses the same logger.
     */
    private static final ILogger mLog = Logger.getInstance();

    public static void v(String msg) {
        mLog.v(msg);
    }

    public static void v(String msg, Throwable t) {
        mLog.v(msg, t);
    }

    public static void d(String msg) {
        mLog.d(msg);
    }

    public static void d(String msg, Throwable t) {
        mLog.d(msg, t);
    }

    public static void i(String msg) {
        mLog.i(msg);
    }

    public static void i(String msg, Throwable t) {
        mLog.i(msg, t);
    }

    public static void w(String msg) {
        mLog.w(msg);
    }

    public static void w(String msg, Throwable t) {
        mLog.w(msg, t);
    }

    public static void e(String msg) {
         mLog.e(msg);
    }

    public static void e(String msg, Throwable t) {
         mLog.e(msg, t);
    }

}
