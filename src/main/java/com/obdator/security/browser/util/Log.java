/*
 * Filters log calls by one global threshold before passing them to android.util.Log. Each v, d, i,
 * w and e overload fills in the default tag or a null throwable and ends up in log, which compares
 * the call's level with the threshold. Setting the threshold to NONE suppresses every call. A
 * suppressed call returns -1; otherwise the platform call's return value is passed through.
 */
package com.obdator.security.browser.util;

/**
 * Wrapper around android.util.Log:
 * 
 * - ability to enable/disable lower-level logging for ALL tags in LogCat at one time
 * - a default tag is used when no tag is given
 */
public class Log
{
	private static final String TAG = "SecureWeb";

	// Default levels:
	private static final LoggingLevel DEFAULT_LEVEL = LoggingLevel.VERBOSE;
	/**
	 * Threshold shared by every tag and caller; only setLoggingLevel changes it.
	 */
	private static LoggingLevel m_loggingLevel = DEFAULT_LEVEL;

	private Log()
	{
	}

	public static void setLoggingLevel(LoggingLevel level)
	{
		// A null level resets the threshold to VERBOSE, so everything is logged.
		if (level == null)
		{
			m_loggingLevel = DEFAULT_LEVEL;
		}
		else
		{
			m_loggingLevel = level;
		}
	}

	public enum LoggingLevel
	{
		/**
		 * The declaration order is the severity order that log compares by, with NONE last so it
		 * ranks above every real level.
		 */
		VERBOSE, DEBUG, INFO, WARN, ERROR, NONE
	};

	private static int log(LoggingLevel level, String tag, String message, Throwable t)
	{
		// This passes when the call's level is at or above the threshold. Example: with WARN set,
		// DEBUG gives 3-1=2 and is dropped, while ERROR gives 3-4=-1 and is logged.
		if (m_loggingLevel.compareTo(level) < 1)
		{
			switch (level)
			{
			case VERBOSE:
				return android.util.Log.v(tag, message, t);
			case DEBUG:
				return android.util.Log.d(tag, message, t);
			case INFO:
				return android.util.Log.i(tag, message, t);
			case WARN:
				return android.util.Log.w(tag, message, t);
			case ERROR:
				return android.util.Log.e(tag, message, t);
			// NONE passes the check only when the threshold is also NONE, and it lands here, so it
			// is never written.
			default:
				break;
			}
		}
		return -1;
	}

	public static int v(String tag, String message, Throwable tr)
	{ return log(LoggingLevel.VERBOSE, tag, message, tr); }

	public static int v(String tag, String message)
	{ return v(tag, message, null); }

	public static int v(String message)
	{ return v(TAG, message, null); }

	/**
	 * The message comes first in this overload; the two-String form v(tag, message) is told apart
	 * by the second argument's type.
	 */
	public static int v(String msg, Throwable tr)
	{ return v(TAG, msg, tr); }

	public static int d(String tag, String message, Throwable tr)
	{ return log(LoggingLevel.DEBUG, tag, message, tr); }

	public static int d(String tag, String message)
	{ return d(tag, message, null); }

	public static int d(String message)
	{ return d(TAG, message, null); }

	public static int d(String message, Throwable tr)
	{ return d(TAG, message, tr); }

	public static int i(String tag, String message, Throwable tr)
	{ return log(LoggingLevel.INFO, tag, message, tr); }

	public static int i(String tag, String message)
	{ return i(tag, message, null); }

	public static int i(String message)
	{ return i(TAG, message, null); }

	public static int i(String message, Throwable tr)
	{ return i(TAG, message, tr); }

	public static int w(String tag, String message, Throwable tr)
	{ return log(LoggingLevel.WARN, tag, message, tr); }

	public static int w(String tag, String message)
	{ return w(tag, message, null); }

	public static int w(String message)
	{ return w(TAG, message, null); }

	public static int w(String message, Throwable tr)
	{ return w(TAG, message, tr); }

	public static int e(String tag, String message, Throwable tr)
	{ return log(LoggingLevel.ERROR, tag, message, tr); }

	public static int e(String tag, String message)
	{ return e(tag, message, null); }

	public static int e(String message)
	{ return e(TAG, message, null); }

	public static int e(String message, Throwable tr)
	{ return e(TAG, message, tr); }
}
