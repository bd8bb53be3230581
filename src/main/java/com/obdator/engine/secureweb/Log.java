/*
 * Static facade that forwards every call to a single ILogger, obtained once from
 * Logger.getInstance() when the class loads. Each level, v, d, i, w and e, has a message-only form
 * and a form with a Throwable, and each passes its arguments straight to the logger method of the
 * same name.
 */
package com.obdator.engine.secureweb;

import com.obdator.engine.logger.ILogger;

/**
 * Forwards log calls to the engine logger instance.
 */
public final class Log {
    private static final ILogger mLog = Logger.getInstance();

    public static void v(String message) {
        mLog.v(message);
    }

    public static void v(String message, Throwable t) {
        mLog.v(message, t);
    }

    public static void d(String message) {
        mLog.d(message);
    }

    public static void d(String message, Throwable t) {
        mLog.d(message, t);
    }

    public static void i(String message) {
        mLog.i(message);
    }

    public static void i(String message, Throwable t) {
        mLog.i(message, t);
    }

    public static void w(String message) {
        mLog.w(message);
    }
    
    public static void w(String message, Throwable t) {
        mLog.w(message, t);
    }

    public static void e(String message) {
        mLog.e(message);
    }

    public static void e(String message, Throwable t) {
        mLog.e(message, t);
    }
}
