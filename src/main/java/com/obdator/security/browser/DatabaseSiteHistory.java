/*
 * Stores browsing history and bookmarks in one SQLite table and a plain URL/date visit log in a
 * second, created through an inner SQLiteOpenHelper. A history row also counts as a bookmark when
 * its bookmark column is set. Deleting history from a bookmarked row zeroes its date and visits
 * instead of removing it, while deleting a bookmark only clears the flag. open() must run before
 * anything else because it sets m_db, and it also prunes unbookmarked history older than 30 days.
 * Bookmarks can be merged in from Bookmark.URI, and restoreDb copies a backup file over the
 * database file.
 */
package com.obdator.security.browser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.obdator.security.browser.util.Bookmark;
import com.obdator.security.browser.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;

public class DatabaseSiteHistory {
    /**
     * restoreDb also uses this name through getDatabasePath, so renaming it changes which file a
     * restore overwrites.
     */
    private static final String DATABASE_NAME = "sites";
    private static final String BACKUP_DATABASE_NAME = "sites_backup";
    private static final String HISTORY_TABLE_NAME = "history_table";
    private static final String HISTORY_LOG_TABLE_NAME = "history_log_table";
    /**
     * Version 2 is the one that adds the log table; onUpgrade special-cases the step from 1 to 2.
     */
    private static final int DATABASE_VERSION = 2;

    public static final String FIELD_KEY_ID = "_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_URL = "url";
    public static final String FIELD_FAVICON = "favicon";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_VISITS = "visits";
    public static final String FIELD_BOOKMARK = "bookmark";

    /**
     * Null until open(). close(), the cursors and every write use it without a null check.
     */
    private SQLiteDatabase m_db;
    private final Context m_context;
    private final SiteHistoryDbHelper m_dbHelper;

    private class SiteHistoryDbHelper extends SQLiteOpenHelper {
        // SQL Statement to create a new database.
        private static final String CREATE_TABLE = "create table "
                + HISTORY_TABLE_NAME + " (" + FIELD_KEY_ID
                + " integer primary key autoincrement, " + FIELD_TITLE
                + " text not null, " + FIELD_URL + " text not null, "
                + FIELD_DATE + " long, " + FIELD_VISITS + " integer, "
                + FIELD_BOOKMARK + " integer, " + FIELD_FAVICON + " blob);";

        private static final String CREATE_LOG_TABLE = "create table "
                + HISTORY_LOG_TABLE_NAME + " (" + FIELD_KEY_ID
                + " integer primary key autoincrement, " + FIELD_URL
                + " text not null, " + FIELD_DATE + " long);";

        public SiteHistoryDbHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Errors are only logged, so a failed create leaves tables missing and later queries fail
         * instead.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.v("MyDBhelper onCreate", "Creating all the tables");
            try {
                db.execSQL(CREATE_TABLE);
                db.execSQL(CREATE_LOG_TABLE);
            } catch (SQLiteException e) {
                Log.w("Create table exception", e.getMessage(), e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion
                    + " to " + newVersion);

            // Going from 1 to 2 only adds the log table and keeps the history rows. Any other
            // upgrade drops and recreates the history table. The log table is left in place, so
            // CREATE_LOG_TABLE fails inside onCreate, and that failure is caught there after the
            // history table already exists.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL(CREATE_LOG_TABLE);
            } else {
                db.execSQL("drop table if exists " + HISTORY_TABLE_NAME);
                onCreate(db);
            }
        }
    }

    public DatabaseSiteHistory(Context context) {
        m_context = context;
        m_dbHelper = new SiteHistoryDbHelper(m_context, DATABASE_NAME, null,
                DATABASE_VERSION);
    }

    public void close() {
        m_db.close();
    }

    /**
     * truncateHistory catches its own SQLiteException, so the read-only fallback only happens when
     * getWritableDatabase itself fails. In that mode writes fail.
     */
    public void open() {
        try {
            m_db = m_dbHelper.getWritableDatabase();
            truncateHistory();
        } catch (SQLiteException ex) {
            Log.w("open database exception caught:" + ex.getMessage(), ex);
            m_db = m_dbHelper.getReadableDatabase();
        }
    }

    /**
     * Each returned cursor belongs to the caller, who must close it.
     */
    public Cursor getHistoryCursor() {
        Cursor mCursor = m_db.query(HISTORY_TABLE_NAME, null, null, null, null,
                null, null);
        return mCursor;
    }

    public Cursor getBookmarkCursor() {
        // Any positive flag counts as a bookmark here, while the delete paths treat only exactly 1
        // as bookmarked.
        Cursor mCursor = m_db.query(HISTORY_TABLE_NAME, null, FIELD_BOOKMARK + " > 0", null, null,
                null, null);
        return mCursor;
    }

    public Cursor getHistoryLogCursor() {
        Cursor mCursor = m_db.query(HISTORY_LOG_TABLE_NAME, null, null, null, null,
                null, null);
        return mCursor;
    }

    /**
     * Returns the _id of the first row whose url equals either argument, or -1 if nothing matches.
     * A null url falls back to searchUrl, so only one address is matched. A null searchUrl returns
     * -1 without a query. When several rows match, which id comes back depends on the query's
     * unspecified order.
     */
    public int lookupIdByUrl(String searchUrl, String url) {
        int returnValue = -1;
        if (searchUrl != null) {

            // URLs are stored as given, so they are matched as parameters.
            String where = FIELD_URL + " = ? OR " + FIELD_URL + " = ?";

            Cursor mCursor = m_db.query(HISTORY_TABLE_NAME, null, where,
                    new String[] { searchUrl, url == null ? searchUrl : url }, null, null, null);
            if (mCursor != null) {
                try {
                    if (mCursor.moveToFirst()) {
                        returnValue = mCursor.getInt(mCursor
                                .getColumnIndex(FIELD_KEY_ID));
                    }
                } finally {
                    mCursor.close();
                }
            }
        }

        return returnValue;
    }

    /**
     * add a record to the history table
     *
     * @return rowid or -1
     */
    public long insertHistoryRecord(String title, String url, byte[] favicon,
            Long date, int visits, int bookmark) {
        long returnValue = -1;
        try {
            // The title column is NOT NULL, so a missing title is stored as an empty string. A
            // null url skips the insert and the method returns -1.
            if (title == null) {
                title = "";
            }
            if (url != null) {

                ContentValues initialValues = new ContentValues();
                initialValues.put(FIELD_TITLE, title);
                initialValues.put(FIELD_URL, url);
                initialValues.put(FIELD_FAVICON, favicon);
                initialValues.put(FIELD_DATE, date);
                initialValues.put(FIELD_VISITS, visits);
                initialValues.put(FIELD_BOOKMARK, bookmark);
                returnValue = m_db.insert(HISTORY_TABLE_NAME, null,
                        initialValues);
            }
        } catch (SQLiteException ex) {
            Log.w("insert into database exception caught: " + ex.getMessage(), ex);
        }
        return returnValue;
    }


    /**
     * Appends one row per call and never merges repeats. A null date is stored as NULL.
     */
    public long insertHistoryLogRecord(String url, Long date) {
        long returnValue = -1;
        if (url != null) {
            try {
                ContentValues initialValues = new ContentValues();
                initialValues.put(FIELD_URL, url);
                initialValues.put(FIELD_DATE, date);
                returnValue = m_db.insert(HISTORY_LOG_TABLE_NAME, null,
                        initialValues);

            } catch (SQLiteException ex) {
                Log.w("insert into database exception caught: " + ex.getMessage(), ex);
            }
        }
        return returnValue;
    }

    /**
     * update a record in the history table
     *
     * @param favicon
     *            (null)
     * @param date
     *            (null)
     * @param visits
     *            (null)
     * @param bookmark
     *            (null)
     * @return number of rows updated or -1
     */
    public long updateHistoryRecord(int id, String title, String url,
            byte[] favicon, Long date, Integer visits, Integer bookmark) {

        long returnValue = -1;

        // The id is an int, so building the WHERE clause by concatenation yields only a number.
        String where = FIELD_KEY_ID + " = " + id;
        try {
            ContentValues updateValues = new ContentValues();
            if (title != null) {
                updateValues.put(FIELD_TITLE, title);
            }
            if (url != null) {
                updateValues.put(FIELD_URL, url);
            }
            if (favicon != null) {
                updateValues.put(FIELD_FAVICON, favicon);
            }
            // The date argument only switches the update on; the value stored is always the
            // current time. For example, importStockBookmarks passes 0L and still gets the row
            // stamped with now.
            if (date != null) {
                Date currentTime = new Date();

                // Put the current DATE in the datalayer
                updateValues.put(FIELD_DATE,
                        Long.valueOf(currentTime.getTime()));
            }

            if (visits != null) {
                updateValues.put(FIELD_VISITS, visits);
            }
            if (bookmark != null) {
                updateValues.put(FIELD_BOOKMARK, bookmark);
            }

            returnValue = m_db.update(HISTORY_TABLE_NAME, updateValues, where,
                    null);
        } catch (SQLiteException ex) {
            Log.w("insert into database exception caught: " + ex.getMessage(), ex);
            returnValue = -1;
        }
        return returnValue;
    }

    /**
     * Only rows flagged exactly 1 are changed, and the row itself stays so its history survives.
     * It returns 1 after the update, or -1 if the id is missing or the row is not bookmarked.
     */
    public int deleteBookmarkRecord(int id) {
        int returnValue = -1;
        String where = FIELD_KEY_ID + " = " + id;
        Cursor mCursor = m_db.query(HISTORY_TABLE_NAME, null, where, null, null,
                null, null);
        if (mCursor != null) {
            try {
                if (mCursor.moveToFirst()) {
                    if (mCursor.getInt(mCursor.getColumnIndex(FIELD_BOOKMARK)) == 1) {
                        // just turn off the bookmark
                        ContentValues updateValues = new ContentValues();
                        updateValues.put(FIELD_BOOKMARK, 0);
                        returnValue = m_db.update(HISTORY_TABLE_NAME,
                                updateValues, where, null);
                    }
                }
            } finally {
                mCursor.close();
            }
        }
        return returnValue;
    }

    /**
     * A bookmarked row is kept with date 0 and visits 0 so the bookmark survives; any other row is
     * deleted. For example, row 7 with bookmark 1 and visits 12 keeps its title and url but drops
     * to 0 visits. The result is the affected row count, or -1 when the id doesn't exist.
     */
    public int deleteHistoryRecord(int id) {
        int returnValue = -1;
        String where = FIELD_KEY_ID + " = " + id;
        Cursor mCursor = m_db.query(HISTORY_TABLE_NAME, null, where, null, null,
                null, null);
        if (mCursor != null) {
            try {
                if (mCursor.moveToFirst()) {
                    // check to see if the bookmark is also a history item, if
                    // not just delete
                    if (mCursor.getInt(mCursor.getColumnIndex(FIELD_BOOKMARK)) == 1) {
                        // just make the date and visits = 0
                        ContentValues updateValues = new ContentValues();
                        updateValues.put(FIELD_DATE, 0); // unix time
                        updateValues.put(FIELD_VISITS, 0);
                        returnValue = m_db.update(HISTORY_TABLE_NAME,
                                updateValues, where, null);
                    } else {
                        returnValue = m_db.delete(HISTORY_TABLE_NAME, where,
                                null);
                    }
                }
            } finally {
                mCursor.close();
            }
        }

        return returnValue;
    }

    /**
     * Applies the deleteHistoryRecord rule to every row. The result is only the count from the
     * last row handled, or -1 for an empty table. Any exception stops the walk silently, so rows
     * before it are already changed.
     */
    public int clearHistoryTable() {
        Cursor cursor = getHistoryCursor();
        int returnValue = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex(DatabaseSiteHistory.FIELD_KEY_ID));

                        String where = FIELD_KEY_ID + " = " + id;
                        // check to see if the bookmark is also a history item,
                        // if
                        // not just delete
                        if (cursor.getInt(cursor.getColumnIndex(FIELD_BOOKMARK)) == 1) {
                            // just make the date and visits = 0
                            ContentValues updateValues = new ContentValues();
                            updateValues.put(FIELD_DATE, 0);
                            updateValues.put(FIELD_VISITS, 0);
                            returnValue = m_db.update(HISTORY_TABLE_NAME,
                                    updateValues, where, null);
                        } else {
                            returnValue = m_db.delete(HISTORY_TABLE_NAME,
                                    where, null);
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                // we will consider this an error but log not important
            } finally {
                cursor.close();
            }
        }
        return returnValue;
    }

    public int clearHistoryLogTable() {
        // A null WHERE clause deletes every row and returns the number removed.
        return m_db.delete(HISTORY_LOG_TABLE_NAME, null, null);
    }

    /**
     * For each provider row flagged as a bookmark, in descending visits order, it inserts a new
     * bookmarked row with zero visits or updates the matching row. An update overwrites title, url
     * and favicon, sets the flag, and stamps the date with the current time while keeping the
     * visits. The return value is always -1.
     */
    public int importStockBookmarks() {
        ContentResolver cr = m_context.getContentResolver();
        String[] projection = new String[] { "_id", "title", "url", "visits",
                "date", "favicon" };
        String selection = FIELD_BOOKMARK + " = 1";
        final Cursor mCursor = cr.query(Bookmark.URI, projection, selection,
                null, "visits DESC");

        if (mCursor != null) {
            try {
                int iTitle = mCursor.getColumnIndex(FIELD_TITLE);
                int iUrl = mCursor.getColumnIndex(FIELD_URL);
                int iFavicon = mCursor.getColumnIndex(FIELD_FAVICON);

                if (mCursor.moveToFirst()) {
                    while (mCursor.isAfterLast() == false) {
                        // The same URL is passed twice, so the lookup matches on that one address.
                        int rowId = lookupIdByUrl(mCursor.getString(iUrl),
                                mCursor.getString(iUrl));

                        if (-1 == rowId) {
                            insertHistoryRecord(mCursor.getString(iTitle),
                                    mCursor.getString(iUrl),
                                    mCursor.getBlob(iFavicon), 0l, 0, 1);
                        } else {
                            updateHistoryRecord(rowId,
                                    mCursor.getString(iTitle),
                                    mCursor.getString(iUrl),
                                    mCursor.getBlob(iFavicon), 0l, null,
                                    1);
                        }
                        mCursor.moveToNext();
                    }
                }
            } finally {
                mCursor.close();
            }
        }
        return -1;
    }

    /**
     * Copies the backup from the external storage webroot folder over the live database file. This
     * happens only when the backup exists and the restored preference is still false. Any error is
     * logged and the database is left as it was at that point.
     */
    void restoreDb(Context context) {
        try {
            // SD card location;
            String PATH = Environment.getExternalStorageDirectory().getPath() + "/webroot/" + BACKUP_DATABASE_NAME;

            File currentDB = context.getDatabasePath(DATABASE_NAME);
            File backupDB = new File(PATH);

            if (backupDB.exists()
                    && !AppPreferencesSecureWeb.getBooleanPreference(context,
                            "PREF_BACKUP_DATABASE_RESTORED", false)) {
                FileChannel src = new FileInputStream(backupDB).getChannel();
                FileChannel dst = new FileOutputStream(currentDB).getChannel();

                // Copy in chunks of at most 128 MB until nothing more is transferred
                long sliceSize = 128*1024*1024;  // 128 MB
                // The loop advances by chunkSize until transferFrom moves nothing. For a 300 MB
                // backup, transfers run at 0, 128 MB and 256 MB, the last one moving 44 MB, and
                // the next at 384 MB returns 0. For a 2 MB file the chunk is 2 MB and the second
                // call ends the loop. An empty file copies nothing.
                long chunkSize = Math.min(sliceSize, src.size());
                for (long pos = 0; dst.transferFrom(src, pos, chunkSize) > 0; pos += chunkSize) {
                }

                src.close();
                dst.close();
                // Since the restore was done successfully, delete the old backup from our external storage
                if (!backupDB.delete()) {
                    AppPreferencesSecureWeb.setBooleanPreference(context,
                            "PREF_BACKUP_DATABASE_RESTORED", true);
                }
            }

        } catch (Exception e) {
            Log.e("Error occurred restoring DB" + e.getLocalizedMessage());
        }
    }

    /**
     * The cutoff is local midnight 30 days back. For example, when the method is called at 15:00
     * on day D, rows dated before 00:00 on D-30 go. Rows with a NULL bookmark count as
     * unbookmarked. Rows with a NULL date never match the comparison and stay. Bookmarked rows
     * reset to date 0 stay too. The result is the number of rows deleted, or -1 after an error.
     */
    private int truncateHistory() {
        int returnValue = -1;
        try {

            // Delete history entries older than 30 days.
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_YEAR, -30);

            String where = "(" + FIELD_BOOKMARK + " = 0 OR "
                    + FIELD_BOOKMARK + " IS NULL) AND "
                    + FIELD_DATE +" < " + cal.getTimeInMillis();

            returnValue = m_db.delete(HISTORY_TABLE_NAME, where, null);
            Log.v(String.format(
                        "Deleted %d history entries older than 30 days", returnValue));
        } catch (SQLiteException ex) {
            Log.w("truncate history exception caught: " + ex.getMessage(), ex);
        }

        return returnValue;
    }
}
