/*
 * Keeps a process-wide set of content URIs and deletes, from each of them, the rows whose url
 * column contains a given string. Registration and deletion both synchronize on the set, so a URI
 * added on one thread is seen by deletions on another and iteration never overlaps an add. The
 * public entry point wraps a context's resolver in a LegacyCleaner, which forwards straight to the
 * same static deletion.
 */
package com.obdator.engine.secureweblib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Special utility class to support maintaining a record of specific URIs from which to remove entries from
 * devices browser history.
 */
public final class HistoryCleaner
{
    /**
     * Shared by all callers and used as its own lock; being a set, adding a URI twice has no
     * effect.
     */
    private static final HashSet<Uri> mHistoryUris = new HashSet<>();

    private HistoryCleaner()
    {
    }

    static void addHistoryUri(Uri uri)
    {
        synchronized (mHistoryUris)
        {
            mHistoryUris.add(uri);
        }
    }

    static void deleteFromHistory(ContentResolver cr, String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return;
        }

        String[] whereArgs = new String[]{"%" + url + "%"};

        synchronized (mHistoryUris)
        {
            // Each URI is tried on its own. Any exception thrown by one delete is swallowed so the
            // remaining URIs are still tried, and an empty set deletes nothing.
            for (Uri uri : mHistoryUris)
            {
                try
                {
                    cr.delete(uri, "url LIKE ?", whereArgs);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * The handler is stored in the LegacyCleaner, but this path runs the deletion synchronously on
     * the calling thread.
     */
    public static void deleteFromHistory(Context context,
                                         Handler mainThreadHandler,
                                         String url)
    {
        new LegacyCleaner(context.getContentResolver(), mainThreadHandler).deleteFromHistory(url);
    }

    private static class LegacyCleaner
    {

        /**
         * Read by the deleteHistory runnable below, which clears it after going through every
         * entry.
         */
        private final ArrayList<String> m_historyUrlsToDelete = new ArrayList<>();
        private final ContentResolver mResolver;
        private final Handler mHandler;

        public LegacyCleaner(ContentResolver cr, Handler mainThreadHandler)
        {
            mResolver = cr;
            mHandler = mainThreadHandler;
        }

        public void deleteFromHistory(String url)
        {
            HistoryCleaner.deleteFromHistory(mResolver, url);
        }

        private final Runnable deleteHistory = new Runnable()
        {
            public void run()
            {
                // Each queued URL is passed to the reflective provider deletion. A log line is
                // written for any URL whose call never completed, and the list is cleared at the
                // end.
                for (int i = 0; i < m_historyUrlsToDelete.size(); i++)
                {
                    boolean partiallySuccessful = false;

                    for (int attempt = 0; attempt < 5; ++attempt)
                    {
                        try
                        {
                            String url = m_historyUrlsToDelete.get(i);
                            if (mResolver == null || url == null)
                            {
                                continue;
                            }
                                try
                                {
                                    BrowserReflection.deleteFromHistory(mResolver, url);
                                    partiallySuccessful = true;
                                    break;
                                }
                                catch (Exception e)
                                {
                                    // Any other failure ends the attempts for this URL
                                    break;
                                }

                        }
                        catch (SQLiteException e)
                        {
                            // Retry after a short pause
                            try
                            {
                                Thread.sleep(10);
                            }
                            catch (InterruptedException e1)
                            {
                            }
                        }
                    }

                    if (!partiallySuccessful)
                    {
                        Log.e("Could not delete URL from history due to SQLite exceptions");
                    }
                }
                m_historyUrlsToDelete.clear();
            }
        };
    }
}
