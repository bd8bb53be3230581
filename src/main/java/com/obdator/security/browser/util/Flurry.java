/*
 * Wraps the FlurryAgent analytics calls so that any exception they throw is turned into a log line
 * instead of reaching the caller. Session starts and ends are reference-counted against one shared
 * context: a repeated start for the same context only raises a counter, and the matching ends
 * lower it until the last one really ends the session. A start for a different context replaces
 * the tracked one, builds and configures the agent, and then opens the session. The public methods
 * are synchronized on the class, so the shared counter and context change together. The key and
 * version name are read from resources once and then cached.
 */
package com.obdator.security.browser.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.obdator.security.browser.R;

import java.util.HashMap;
import java.util.Map;

public class Flurry
{
	/**
	 * Number of extra starts on currentSession beyond the first; 0 means the next matching end
	 * closes the session.
	 */
	private static int		currentSessionCount;
	/**
	 * Context whose session is open, compared with equals; null once the last matching end has
	 * run.
	 */
	private static Object	currentSession;
	private static String	m_flurryKey;
	private static String	m_productVersion;

	private Flurry()
	{
	}

	/**
	 * Example: start(A) sets the count to 0, start(A) raises it to 1, end(A) drops it to 0, and a
	 * second end(A) clears A and ends the Flurry session.
	 */
	public static synchronized void onStartSession(Context context)
	{

		FlurryAgent.setReportLocation(false);
		if (context != null)
		{
			if (context.equals(currentSession))
			{
				currentSessionCount++;

			}
			else
			{
				currentSession = context;
				currentSessionCount = 0;
				try
				{
					// The agent is built and the version set before onStartSession, so the session
					// starts with the key and version name already in place.
					new FlurryAgent.Builder().withLogEnabled(true).withCaptureUncaughtExceptions(true)
							.withContinueSessionMillis(10).withLogLevel(android.util.Log.VERBOSE).build(context, getFlurryKey(context));
					setProductVersion(context);
					FlurryAgent.onStartSession(context);
				}
				catch (Exception e)
				{
					// currentSession is already set here even when this step fails, so a later
					// start for the same context only raises the count.
					com.obdator.security.browser.util.Log.w("Exception occurred in FlurryAgent.onStartSession");
				}
			}
		}
	}

	public static synchronized void onEndSession(Context context)
	{

		if (context != null)
		{
			if (context.equals(currentSession))
			{
				if (currentSessionCount > 0)
				{
					currentSessionCount--;
				}
				else
				{
					currentSession = null;
					try
					{
						FlurryAgent.onEndSession(context);
					}
					catch (Exception e)
					{
						com.obdator.security.browser.util.Log.w("Exception occurred in FlurryAgent.onEndSession1");
					}
				}
			}
			else
			{
				// An end for a context other than the tracked one goes straight to the agent and
				// leaves the count and the tracked context untouched.
				try
				{
					FlurryAgent.onEndSession(context);
				}
				catch (Exception e)
				{
					com.obdator.security.browser.util.Log.e("Exception occurred in FlurryAgent.onEndSession2");
				}
			}
		}
	}

	public static synchronized void onError(String errorId, String message, String errorClass)
	{
		try
		{
			FlurryAgent.onError(errorId, message, errorClass);
		}
		catch (Exception e)
		{
			com.obdator.security.browser.util.Log.w("Exception occurred in FlurryAgent.onError");
		}
	}

	public static synchronized void onEvent(String eventId)
	{
		try
		{
			FlurryAgent.logEvent(eventId);
		}
		catch (Exception e)
		{
			com.obdator.security.browser.util.Log.w("Exception occurred in FlurryAgent.onEvent(String)");
		}
	}

	public static synchronized void onEvent(String eventId, Map<String, String> parameters)
	{
		try
		{
			FlurryAgent.logEvent(eventId, parameters);
		}
		catch (Exception e)
		{
			com.obdator.security.browser.util.Log.w("Exception occurred in FlurryAgent.onEvent(String, Map)");
		}
	}

	public static synchronized void onEvent(String name, String parameterName, String parameterValue)
	{
		// A null parameter name logs the bare event, while a null value with a non-null name is
		// still put into the map.
		if (parameterName == null)
		{
			onEvent(name);
		}
		else
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put(parameterName, parameterValue);
			onEvent(name, params);
		}
	}

	/**
	 * Called only from onStartSession after its null check, so the context is non-null here.
	 */
	private static String getFlurryKey(Context context)
	{
		if (m_flurryKey == null)
		{
			m_flurryKey = context.getResources().getString(R.string.flurry_key_browser);
		}

		return m_flurryKey;
	}

	private static void setProductVersion(Context context)
	{
		if (m_productVersion == null)
		{
			m_productVersion = context.getResources().getString(R.string.flurry_product_version);
		}
		if (m_productVersion != null)
		{
			FlurryAgent.setVersionName(m_productVersion);
		}
	}
}
