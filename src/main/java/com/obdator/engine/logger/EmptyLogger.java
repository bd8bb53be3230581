/*
 * No-op ILoggerImpl shared as one static instance; every method ignores its arguments and returns
 * at once.
 */
package com.obdator.engine.logger;

public class EmptyLogger implements ILoggerImpl {
    /**
     * The loggers use this instance as their default and as the replacement for a null
     * implementation, so they never need null checks before logging.
     */
    private static final EmptyLogger mLogger = new EmptyLogger();

    public static EmptyLogger getBaseInstance() {
        return mLogger;
    }

    public void logAssert(String logSource, String message, Throwable t) {}

    public void logAssert(String logSource, String message) {}

    public void logError(String logSource, String message, Throwable t) {}

    public void logError(String logSource, String message) {}

    public void logWarning(String logSource, String message, Throwable t) {}

    public void logWarning(String logSource, String message) {}

    public void logInfo(String logSource, String message, Throwable t) {}

    public void logInfo(String logSource, String message) {}

    public void logDebug(String logSource, String message, Throwable t) {}

    public void logDebug(String logSource, String message) {}

    public void logVerbose(String logSource, String message, Throwable t) {}

    public void logVerbose(String logSource, String message) {}
}
