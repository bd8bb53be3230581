/*
 * Static forwarders to one shared Logger, with one method per level (v, d, i, w, e); each takes a
 * message and optionally a Throwable.
 */
package com.obdator.engine.secureweblib;

/**
 * A static facade to the {@link com.obdator.engine.secureweblib.Logger} instance.
 */
public final class Log
{

    /**
     * Obtained once, when Log is first initialized, so every call goes to the same instance.
     */
    private static final Logger mLog = Logger.getInstance();

    public static void v(String msg)
    {
        mLog.v(msg);
    }

    public static void v(String msg, Throwable tr)
    {
        mLog.v(msg, tr);
    }

    public static void d(String msg)
    {
        mLog.d(msg);
    }

    public static void d(String msg, Throwable tr)
    {
        mLog.d(msg, tr);
    }

    public static void i(String msg)
    {
        mLog.i(msg);
    }

    public static void i(String msg, Throwable tr)
    {
        mLog.i(msg, tr);
    }

    public static void w(String msg)
    {
        mLog.w(msg);
    }

    public static void w(String msg, Throwable tr)
    {
        mLog.w(msg, tr);
    }

    public static void e(String msg)
    {
        mLog.e(msg);
    }

    public static void e(String msg, Throwable tr)
    {
        mLog.e(msg, tr);
    }
}
