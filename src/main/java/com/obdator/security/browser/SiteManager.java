/*
 * Keeps the browser's bookmarks and history in one database table, reached through a single shared
 * DatabaseSiteHistory, with two static in-memory lists as caches. Each public database entry point
 * calls initializeDb first, which opens the database and creates the lists on first use. Each row
 * serves as both history and bookmark: a positive bookmark column puts it in the bookmark list and
 * a positive visit count puts it in history, so bookmarking or visiting a known URL updates that
 * row in place. A separate history-log table collects visited URLs when a preference allows it,
 * and getHistoryLog drains that table.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.obdator.security.browser.util.Flurry;
import com.obdator.security.browser.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class SiteManager {
    /**
     * Cached history, filled by refreshHistory and returned by reference, so callers see and can
     * change the same list.
     */
    private static ArrayList<Site> m_history;
    private static ArrayList<Site> m_bookmarks;
    private static DatabaseSiteHistory m_historyDb;

    public static final int SM_BY_TITLE = 1;
    public static final int SM_BY_VISITS = 2;
    public static final int SM_BY_DATE = 3;

    /**
     * Global sort mode read by Site.compareTo; it starts as newest first.
     */
    private static int m_sortMode = SM_BY_DATE;

    public static void setSortMode(int sortMode) {
        m_sortMode = sortMode;
    }

    public static int getSortMode() {
        return m_sortMode;
    }

    /**
     * Get the bookmarks
     *
     * @param ctx
     * @return a mutable list of sites
     */
    public static ArrayList<Site> getBookmarks(Context ctx, boolean force) {
        initializeDb(ctx);
        // An empty cache counts as stale, so while there are no bookmarks every call reads the
        // table again.
        if (force || m_bookmarks.size() == 0) {
            refreshBookmarks(ctx);
        }
        return m_bookmarks;
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 for the favicon column; a null bitmap gives
     * null bytes.
     */
    public static byte[] BitmapToByteArray(Bitmap bitmap) {
        byte[] bitmapData = null;
        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(bitmap);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap = ((BitmapDrawable)drawable).getBitmap();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            bitmapData = baos.toByteArray();
        }
        return bitmapData;
    }

    /**
     * Adds a bookmark
     *
     * @param ctx
     */
    public static void addBookmark(Context ctx, String title, String url, String originalUrl,
                                   Bitmap favicon) {
        Flurry.onEvent("Add Bookmark");

        initializeDb(ctx);
        // guessUrl turns typed text into a full URL, adding a scheme when one is missing, so the
        // lookup can match stored rows.
        if (!TextUtils.isEmpty(url)) {
             url = URLUtil.guessUrl(url);
        }

        // The lookup takes both the normalised URL and the original one; -1 means no row was
        // found.
        Integer id = m_historyDb.lookupIdByUrl(url, originalUrl);

        byte[] faviconByteArray = null;
        if (favicon != null) {
            faviconByteArray = BitmapToByteArray(favicon);
        }

        if (id == -1) {
            // A new bookmark row gets date 0, zero visits and bookmark flag 1, so refreshHistory,
            // which keeps only rows with visits above 0, leaves it out of history.
            m_historyDb.insertHistoryRecord(title, url, faviconByteArray, 0L, 0, 1);
        }
        else {
            // The stored row is read; if it is gone, visits is passed as null.
            Site site = findSiteInDb(id);
            Integer visits = null;
            if (site != null) {
                visits = site.getVisits() + 1;
            }
            // Bookmarking an existing row counts as a visit: a row with 4 visits is stored with 5,
            // the current time and bookmark flag 1.
            m_historyDb.updateHistoryRecord(id, title, url, faviconByteArray,
                                            new Date().getTime(), visits, 1);
        }
    }

    /**
     * Delete a bookmark
     *
     * @param ctx
     * @param id
     */
    public static void deleteBookmark(Context ctx, int id) {
        initializeDb(ctx);
        m_historyDb.deleteBookmarkRecord(id);
    }

    /**
     * Load bookmarks off the disk
     *
     * @param ctx
     */
    public static void refreshBookmarks(Context ctx) {
        initializeDb(ctx);
        // The cache is cleared before reading, so with a null cursor it ends up empty.
        m_bookmarks.clear();
        Cursor cursor = m_historyDb.getHistoryCursor();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Scans every row in the table and keeps only those whose bookmark column
                        // is positive.
                        if (cursor.getInt(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_BOOKMARK)) > 0) {
                            m_bookmarks.add(siteAt(cursor));
                        }
                        cursor.moveToNext();
                    }
                }
            } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
            }
        }
    }

    static void restoreDb(Context ctx) {
        initializeDb(ctx);
        // The caches are left as they were; getBookmarks or getHistory with force set to true
        // reloads them.
        m_historyDb.restoreDb(ctx);
    }

    public static void importBookmarks(Context ctx) {
        initializeDb(ctx);
        // Bookmarks are reloaded so the cache holds the imported rows; the history cache is not
        // reloaded.
        m_historyDb.importStockBookmarks();
        refreshBookmarks(ctx);
    }

    /**
     * Get the history of the urls.
     *
     * @param ctx
     * @return a mutable history list of sites
     */
    public static ArrayList<Site> getHistory(Context ctx, boolean force) {
        initializeDb(ctx);
        if (force || m_history.size() == 0) {
            refreshHistory(ctx);
        }
        return m_history;
    }

    /**
     * Each piece is created only while it is still null, so repeated calls reuse the open database
     * and the existing lists; the method is not synchronized.
     */
    public static void initializeDb(Context ctx) {
        if (m_historyDb == null) {
            m_historyDb = new DatabaseSiteHistory(ctx);
            m_historyDb.open();
        }
        if (m_history == null) {
            m_history = new ArrayList<Site>();
        }
        if (m_bookmarks == null) {
            m_bookmarks = new ArrayList<Site>();
        }
    }

    /**
     * Refresh the in memory history from the db
     * @param ctx
     */
    public static void refreshHistory(Context ctx) {
        initializeDb(ctx);
        m_history.clear();
        Cursor cursor = m_historyDb.getHistoryCursor();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int count = 0;
                    // At most 100 rows are read, and count includes rows skipped for zero visits,
                    // so 30 unvisited bookmark rows among the first 100 leave only 70 history
                    // entries.
                    while (!cursor.isAfterLast() && count < 100) {
                        Integer localId = cursor.getInt(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_KEY_ID));
                        String title = cursor.getString(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_TITLE));
                        String url = cursor.getString(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_URL));
                        Integer visits = cursor.getInt(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_VISITS));
                        Date date = new Date(cursor.getLong(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_DATE)));
                        byte[] faviconBytes = cursor.getBlob(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_FAVICON));
                        if (visits > 0) {
                            // Built with bookmark false even for bookmarked rows, so Site.delete
                            // on a history entry removes the history record, not the bookmark.
                            Site site = new Site(title, url, faviconBytes, date, visits, false, localId);
                            m_history.add(site);
                        }
                        cursor.moveToNext();
                        count++;
                    }
                }
            } finally {
            cursor.close();
            }
        }
    }

    /**
     * Load history from history log table off the disk
     *
     * @param ctx
     */
    public static ArrayList<VisitedUrl> getHistoryLog(Context ctx) {

        initializeDb(ctx);

        ArrayList<VisitedUrl> historyLog = new ArrayList<VisitedUrl>();
        // Each call drains the log: it reads every row and then clears the table, so a second call
        // returns only the visits logged since.
        Cursor cursor = m_historyDb.getHistoryLogCursor();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String url = cursor.getString(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_URL));
                        Long date = cursor.getLong(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_DATE));
                        historyLog.add(new VisitedUrl(url, date));
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }

            // The table is cleared only when a cursor was obtained; with a null cursor it is left
            // alone and an empty list is returned.
            m_historyDb.clearHistoryLogTable();
        }
        return historyLog;
    }

    /**
     * Searches the cached history first, then the cached bookmarks, loading either cache if it is
     * empty, and returns null when neither holds the id. A row in both lists resolves to its
     * history copy.
     */
    public static Site findSiteById(Context ctx, int id) {
        Site site = null;
        ArrayList<Site> items = getHistory(ctx, false);
        for (Site item : items) {
            if (item.getId() == id) {
                site = item;
                break;
            }
        }
        if (site == null) {
            items = getBookmarks(ctx, false);
            for (Site item : items) {
                if (item.getId() == id) {
                    site = item;
                    break;
                }
            }
        }
        return site;
    }

    /**
     * Reads the row with the given id straight from the database, or returns null if absent.
     */
    private static Site findSiteInDb(int id) {
        // Linear scan of the whole table; it relies on m_historyDb already being open, and both
        // callers run initializeDb before it.
        Cursor cursor = m_historyDb.getHistoryCursor();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        if (cursor.getInt(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_KEY_ID)) == id) {
                            // Returning from inside the try still runs the finally block, so the
                            // cursor is closed.
                            return siteAt(cursor);
                        }
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The site in the cursor's current row of the history table.
     */
    private static Site siteAt(Cursor cursor) {
        Integer localId = cursor.getInt(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_KEY_ID));
        String title = cursor.getString(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_TITLE));
        String url = cursor.getString(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_URL));
        Date date = new Date(cursor.getLong(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_DATE)));
        Integer visits = cursor.getInt(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_VISITS));
        byte[] faviconBytes = cursor.getBlob(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_FAVICON));
        // Any positive value in the bookmark column counts as bookmarked.
        boolean bookmark = cursor.getInt(cursor.getColumnIndex(DatabaseSiteHistory.FIELD_BOOKMARK)) > 0;
        return new Site(title, url, faviconBytes, date, visits, bookmark, localId);
    }

    /**
     * Update the history
     * @param ctx
     */
    public static void updateHistoryRecord(Context ctx, String title, String url,
                                           String originalUrl, Bitmap favicon) {

        // Don't store nulls or about queries.
        if (url == null && originalUrl == null) {
            return;
        }
        // Skipped only when both URLs are about: URLs; an about: URL paired with a real one is
        // still stored.
        if (URLUtil.isAboutUrl(originalUrl) && URLUtil.isAboutUrl(url)) {
            return;
        }
        initializeDb(ctx);

        Integer id = -1;

        byte[] faviconByteArray = null;
        if (favicon != null){
            faviconByteArray = BitmapToByteArray(favicon);
        }

        id = m_historyDb.lookupIdByUrl(url, originalUrl);

        if (id == -1) {
            // A first visit stores 1 visit and bookmark 0, which puts the row into history.
            m_historyDb.insertHistoryRecord(title, url, faviconByteArray,
                    new Date().getTime(), 1, 0);
        }
        else {
            Site site = findSiteInDb(id);
            if (site != null) {
                // The title passed depends on the stored one. A null stored title sends "", an
                // empty one sends the new title, and any other sends null.
                if (site.getTitle() == null) {
                    m_historyDb.updateHistoryRecord(id, "", url, faviconByteArray,
                            new Date().getTime(), site.getVisits() + 1, null);
                }
                else if (site.getTitle().equals("")) {
                    m_historyDb.updateHistoryRecord(id, title, url, faviconByteArray,
                            new Date().getTime(), site.getVisits() + 1, null);
                }
                else {
                    m_historyDb.updateHistoryRecord(id, null, url, faviconByteArray,
                            new Date().getTime(), site.getVisits() + 1, null);
                }
            }
            // A missing row is only logged; no new row is inserted in its place.
            if (site == null) {
                Log.d("site not found!");
            }
        }

        // Add to history log table
        boolean historyLog;
        // The log records url, not originalUrl. It is written even when the existing row was not
        // found.
        historyLog = AppPreferencesSecureWeb.getBooleanPreference(ctx, "PREF_HISTORY_LOG_ENABLED");
        // Log records are written only when the PREF_HISTORY_LOG_ENABLED preference is true.
        if (historyLog) {
            m_historyDb.insertHistoryLogRecord(url, new Date().getTime());
        }
    }

    /**
     * Delete a history record
     * @param ctx
     * @param id
     */
    public static void deleteHistoryRecord(Context ctx, int id) {
        initializeDb(ctx);
        m_historyDb.deleteHistoryRecord(id);
    }

    /**
     * Deletes the entire history
     * @param ctx
     */
    public static void clearHistory(Context ctx) {
        initializeDb(ctx);
        // Only the database table is cleared; the cached m_history list keeps its entries until
        // refreshHistory runs.
        m_historyDb.clearHistoryTable();
    }
    /**
     * Action Chooser to share a site
     * @param activity
     */
    public static void shareSite(Activity activity, String title, String url) {
        Flurry.onEvent("Share Site");
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, url);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        try {
            // If no activity can handle the chooser, the exception is caught and nothing is shown.
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.browser_share_page)));
        } catch (ActivityNotFoundException ex) {
        }
    }
}
