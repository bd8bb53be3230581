/*
 * Stands in for com.flurry.android.FlurryAgent, the Flurry analytics SDK (a hosted analytics
 * service). Only what this project calls. It sends and stores nothing: sessions, events and errors
 * go to the Android log, when the agent was built with logging on.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean sLogEnabled;
    private static int sLogLevel = Log.WARN;
    private static String sVersionName;

    private FlurryAgent() {
    }

    /**
     * Location is never collected by the stand-in, so the setting changes nothing.
     */
    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setVersionName(String versionName) {
        sVersionName = versionName;
    }

    public static void onStartSession(Context context) {
        log("session start: " + context.getClass().getName() + " version " + sVersionName);
    }

    public static void onEndSession(Context context) {
        log("session end: " + context.getClass().getName());
    }

    public static void onError(String errorId, String message, String errorClass) {
        log("error " + errorId + ": " + message + " (" + errorClass + ")");
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    private static synchronized void log(String message) {
        if (sLogEnabled) {
            Log.println(sLogLevel, TAG, message);
        }
    }

    /**
     * Sets up the agent. Crash capture and session continuation belong to the hosted service, so
     * the stand-in keeps only the log settings.
     */
    public static final class Builder {

        private boolean mLogEnabled;
        private int mLogLevel = Log.WARN;

        public Builder withLogEnabled(boolean logEnabled) {
            mLogEnabled = logEnabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureExceptions) {
            return this;
        }

        public Builder withContinueSessionMillis(long sessionMillis) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        public void build(Context context, String apiKey) {
            synchronized (FlurryAgent.class) {
                sLogEnabled = mLogEnabled;
                sLogLevel = mLogLevel;
            }
            log("agent built for key " + apiKey);
        }
    }
}
