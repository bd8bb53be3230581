/*
 * Tagged logger facade that forwards each level call, with the current tag, to a pluggable
 * ILoggerImpl, and discards output until one is set.
 */
package com.obdator.engine.logger;

public class AdApiLogger implements ILogger {
    /**
     * Starts as the no-op EmptyLogger, so calls before setLogger are silently dropped and mLogger
     * is never null.
     */
    private ILoggerImpl mLogger = EmptyLogger.getBaseInstance();
    private String mDefaultTag = "LoggerLib";
    private String mTag = "LoggerLib";

    /**
     * defaultTag must be non-null since isEmpty is called on it; an empty tag keeps "LoggerLib".
     */
    public AdApiLogger(String defaultTag) {
        if (!defaultTag.isEmpty()) {
            mDefaultTag = defaultTag;
            mTag = defaultTag;
        }
    }

    public void setLogger(ILoggerImpl logger, String tag) {
        // An empty tag falls back to the constructor's tag, not the previous one: built with
        // "Scan", setLogger(x, "Net") then setLogger(y, "") gives "Scan".
        String newTag = tag.isEmpty() ? mDefaultTag : tag;
        ILoggerImpl newLogger = logger != null ? logger : EmptyLogger.getBaseInstance();

        mLogger = newLogger;
        mTag = newTag;
    }

    public String getTag() {
        return mTag;
    }

    public void wtf(String message, Throwable t) {
        mLogger.logAssert(mTag, message, t);
    }

    public void wtf(String message) {
        mLogger.logAssert(mTag, message);
    }

    public void e(String message, Throwable t) {
        mLogger.logError(mTag, message, t);
    }

    public void e(String message) {
        mLogger.logError(mTag, message);
    }

    public void w(String message, Throwable t) {
        mLogger.logWarning(mTag, message, t);
    }

    public void w(String message) {
        mLogger.logWarning(mTag, message);
    }

    public void i(String message, Throwable t) {
        mLogger.logInfo(mTag, message, t);
    }

    public void i(String message) {
        mLogger.logInfo(mTag, message);
    }

    public void d(String message, Throwable t) {
        mLogger.logDebug(mTag, message, t);
    }

    public void d(String message) {
        mLogger.logDebug(mTag, message);
    }

    public void v(String message, Throwable t) {
        mLogger.logVerbose(mTag, message, t);
    }

    public void v(String message) {
        mLogger.logVerbose(mTag, message);
    }
}
