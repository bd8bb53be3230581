package com.obdator.engine.secureweblib;

import com.obdator.engine.logger.LoggerBase;

/**
 * Singleton {@link LoggerBase} for the SecureWebLib, used through the {@link Log} facade.
 */
public final class Logger extends LoggerBase
{
    private Logger()
    {
        super("SecureWebLib");
    }

    /**
     * Created once at class initialization. getInstance always returns this same object.
     */
    private static final Logger mInstance = new Logger();

    public static Logger getInstance()
    {
        return mInstance;
    }
}
