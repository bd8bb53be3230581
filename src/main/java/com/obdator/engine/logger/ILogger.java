package com.obdator.engine.logger;

/**
 * A tagged logger that forwards each level to its ILoggerImpl sink. setLogger swaps the sink and
 * the tag; each level has a plain form and one with a Throwable.
 */
public interface ILogger {
    void setLogger(ILoggerImpl logger, String tag);
    String getTag();
    void wtf(String message, Throwable t);
    void wtf(String message);
    void e(String message, Throwable t);
    void e(String message);
    void w(String message, Throwable t);
    void w(String message);
    void i(String message, Throwable t);
    void i(String message);
    void d(String message, Throwable t);
    void d(String message);
    void v(String message, Throwable t);
    void v(String message);
}
