package com.obdator.engine.common;

import com.obdator.engine.logger.ILogger;
import com.obdator.engine.logger.LoggerBase;

/**
 * Simplified logger assistant that takes care of managing details such as TAG and making message formatting simple. The returned logger instance is
 * initialized with a LOG TAG.
 */
public final class Logger extends LoggerBase {
	/** single static instance of this class */
	private final static ILogger mInstance = new Logger();
	
	/**
	 * The constructor is private, so the static instance is the only logger, and all its messages
	 * carry the "WebrootSdk" tag.
	 */
	private Logger () {
		super("WebrootSdk");
	}

	/**
	 * @return default logger instance
	 */
	static public ILogger getInstance() {

		return mInstance;
	}
}
