package com.obdator.engine.info;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.obdator.engine.secureweb.Log;

/**
 * Answers the InfoProviderContract URIs in-process: each device URI is served by its
 * DeviceinfoData table, the app URIs by AppinfoData. Every query refreshes its data first, so a
 * cursor shows the device as it is at the time of the call.
 */
public final class InfoProvider
{
    private static final int DEVICE_ACCOUNTS = 1;
    private static final int DEVICE_BUILD = 2;
    private static final int DEVICE_OS = 3;
    private static final int DEVICE_TELEPHONY = 4;
    private static final int INSTALLED_APPS = 5;
    private static final int RUNNING_APPS = 6;

    private static final UriMatcher m_matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        m_matcher.addURI(InfoProviderContract.AUTHORITY, InfoProviderContract.DeviceInfo.Accounts.URL_SUFFIX, DEVICE_ACCOUNTS);
        m_matcher.addURI(InfoProviderContract.AUTHORITY, InfoProviderContract.DeviceInfo.Build.URL_SUFFIX, DEVICE_BUILD);
        m_matcher.addURI(InfoProviderContract.AUTHORITY, InfoProviderContract.DeviceInfo.Os.URL_SUFFIX, DEVICE_OS);
        m_matcher.addURI(InfoProviderContract.AUTHORITY, InfoProviderContract.DeviceInfo.Telephony.URL_SUFFIX, DEVICE_TELEPHONY);
        m_matcher.addURI(InfoProviderContract.AUTHORITY, InfoProviderContract.AppInfo.InstalledApps.URL_SUFFIX, INSTALLED_APPS);
        m_matcher.addURI(InfoProviderContract.AUTHORITY, InfoProviderContract.AppInfo.RunningApps.URL_SUFFIX, RUNNING_APPS);
    }

    private final Context m_context;

    public InfoProvider(Context context)
    {
        m_context = context;
    }

    /**
     * A null projection asks for every column of the table. A URI outside the contract gives
     * null.
     */
    public Cursor query(Uri uri, String[] projection)
    {
        switch (m_matcher.match(uri))
        {
            case DEVICE_ACCOUNTS:  return DeviceinfoData.DeviceAccounts.query(m_context, projection, null, null, null);
            case DEVICE_BUILD:     return DeviceinfoData.DeviceBuild.query(m_context, projection, null, null, null);
            case DEVICE_OS:        return DeviceinfoData.DeviceOs.query(m_context, projection, null, null, null);
            case DEVICE_TELEPHONY: return DeviceinfoData.DeviceTelephony.query(m_context, projection, null, null, null);
            case INSTALLED_APPS:   return AppinfoData.queryInstalled(m_context, projection, null, null, null);
            case RUNNING_APPS:     return AppinfoData.queryRunning(m_context, projection, null, null, null);
            default:
                Log.w("Unknown info URI: " + uri);
                return null;
        }
    }
}
