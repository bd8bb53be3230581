/*
 * Gives this package the common engine logger, fetched once when the class loads and then returned
 * unchanged by every getInstance call.
 */
package com.obdator.engine.secureweb;

import com.obdator.engine.logger.ILogger;

/**
 * <b>INTERNAL USE ONLY</b>
 *
 */
public final class Logger {

    private static final ILogger mInstance;

    static {
        mInstance = com.obdator.engine.common.Logger.getInstance();
    }

    public static ILogger getInstance() {
        return mInstance;
    }

}
