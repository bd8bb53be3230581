/*
 * ILoggerImpl back end that sends each call straight to android.util.Log, with logSource as the
 * Log tag, through one shared static instance.
 */
package com.obdator.engine.logger;

import android.util.Log;

public class StandardLogger implements ILoggerImpl {
    /**
     * Stateless, so the single instance can be handed to any number of loggers.
     */
    private static final StandardLogger mLogger = new StandardLogger();

    public static StandardLogger getBaseInstance() {
        return mLogger;
    }

    public void logAssert(String logSource, String message, Throwable t) {
        // Assert level maps to Log.wtf; the other levels map to e, w, i, d and v in order.
        Log.wtf(logSource, message, t);
    }

    public void logAssert(String logSource, String message) {
        Log.wtf(logSource, message);
    }

    public void logError(String logSource, String message, Throwable t) {
        // Overloads with a Throwable pass it through so Log appends its stack trace.
        Log.e(logSource, message, t);
    }

    public void logError(String logSource, String message) {
        Log.e(logSource, message);
    }

    public void logWarning(String logSource, String message, Throwable t) {
        Log.w(logSource, message, t);
    }

    public void logWarning(String logSource, String message) {
        Log.w(logSource, message);
    }

    public void logInfo(String logSource, String message, Throwable t) {
        Log.i(logSource, message, t);
    }

    public void logInfo(String logSource, String message) {
        Log.i(logSource, message);
    }

    public void logDebug(String logSource, String message, Throwable t) {
        Log.d(logSource, message, t);
    }

    public void logDebug(String logSource, String message) {
        Log.d(logSource, message);
    }

    public void logVerbose(String logSource, String message, Throwable t) {
        Log.v(logSource, message, t);
    }

    public void logVerbose(String logSource, String message) {
        Log.v(logSource, message);
    }
}
