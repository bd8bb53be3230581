/*
 * Back-end contract the tagged loggers forward to: six levels, each with and without a Throwable,
 * taking the tag as logSource.
 */
package com.obdator.engine.logger;

public interface ILoggerImpl {
    /**
     * Assert is the most severe level; the implementations here map it to Log.wtf or ignore it.
     */
    void logAssert(String logSource, String message, Throwable t);
    void logAssert(String logSource, String message);
    void logError(String logSource, String message, Throwable t);
    void logError(String logSource, String message);
    void logWarning(String logSource, String message, Throwable t);
    void logWarning(String logSource, String message);
    void logInfo(String logSource, String message, Throwable t);
    void logInfo(String logSource, String message);
    void logDebug(String logSource, String message, Throwable t);
    void logDebug(String logSource, String message);
    void logVerbose(String logSource, String message, Throwable t);
    void logVerbose(String logSource, String message);
}
