/*
 * Stores the block-page URL in the app's default shared preferences, keeps a small in-memory queue
 * of recently issued special URLs, and normalizes URLs. A URL counts as special if it is in the
 * queue or contains the stored block URL. This lets callers recognize pages the library itself
 * sent the browser to.
 */
package com.obdator.engine.secureweblib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Utility class for managing internal preferences of the SecureWeb library.
 */
public class SecureWebPrefs
{
    private SecureWebPrefs()
    {
    } // Static utility class

    private final static String REDIR_URL = "http://www.mobile-protect.example/protect/";

    private final static String PREF_SECURE_BROWSING_BLOCK_URL = "PREF_SECURE_BROWSING_BLOCK_URL";
    private static final String PREF_SECURE_BROWSING_BLOCK_URL_DEFAULT = "http://www.security-vendor.example/blank.htm";
    private static final int PAGE_QUEUE_SIZE = 5;
    /**
     * Kept by addSpecialUrl at no more than PAGE_QUEUE_SIZE entries, with the oldest removed
     * first; the queue is static and shared across threads.
     */
    private static final ConcurrentLinkedQueue<String> mPageQueue = new ConcurrentLinkedQueue<>();

    private static boolean inQueue(String url)
    {
        return mPageQueue.contains(url);
    }

    /**
     * Duplicates are skipped. With five entries already queued, the oldest is polled before
     * adding, so a sixth distinct URL evicts the first.
     */
    static void addSpecialUrl(String url)
    {
        if (!inQueue(url))
        {
            ConcurrentLinkedQueue<String> pageQueue = mPageQueue;
            if (pageQueue.size() >= PAGE_QUEUE_SIZE)
            {
                pageQueue.poll();
            }
            pageQueue.add(url);
        }
    }

    private static boolean contains(String url, String urlToCheck)
    {
        // Returns false when either side is null or the check string is empty, so an empty stored
        // block URL never matches every page.
        return url != null && urlToCheck != null && urlToCheck.length() > 0 && url.contains(urlToCheck);
    }

    static boolean isSpecialUrl(Context context, String url)
    {
        return inQueue(url) || contains(url, getBlockUrlPreference(context));
    }

    public static String getBlockPageUrl(Context context)
    {
        return getBlockUrlPreference(context);
    }

    public static void setBlockPageUrl(Context context, String newBlockPageUrl)
    {
        setBlockUrlPreference(context, newBlockPageUrl);
    }

    public static String normalizeUrl(String url)
    {
        final char urlSeparator = '?';
        final String prefix = "http";
        final String suffix = "://";
        final int suffixLength = suffix.length();

        String normalized = "";
        if (url != null)
        {
            normalized = url;

            if (normalized.startsWith(prefix))
            {
                int start = normalized.indexOf(suffix);
                if (start > 0)
                {
                    normalized = normalized.substring(start + suffixLength);
                }
            }

            int separatorIndex = normalized.indexOf(urlSeparator);
            if (separatorIndex >= 0)
            {
                normalized = normalized.substring(0, separatorIndex);
            }
        }
        return normalized;
    }

    private static String getBlockUrlPreference(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the built-in default URL when nothing has been stored.
        return prefs.getString(PREF_SECURE_BROWSING_BLOCK_URL, PREF_SECURE_BROWSING_BLOCK_URL_DEFAULT);
    }

    private static void setBlockUrlPreference(Context context, String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so a read made right after this call returns the new value.
        prefs.edit().putString(PREF_SECURE_BROWSING_BLOCK_URL, value).commit();
    }

    static String getRedirectPageUrl()
    {
        return REDIR_URL;
    }
}
