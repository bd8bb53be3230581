/*
 * Provides one logger for this package, created eagerly with the name InfoLib passed to its base.
 */
package com.obdator.engine.info;

import com.obdator.engine.logger.LoggerBase;

public class Logger extends LoggerBase
{
    private final static Logger mInstance = new Logger();

    /**
     * Private, so getInstance returns the only instance.
     */
    private Logger()
    {
        super("InfoLib");
    }

    public static Logger getInstance()
    {
        return mInstance;
    }
}
