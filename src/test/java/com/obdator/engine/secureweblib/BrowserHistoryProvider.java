/*
 * Stands in for a browser's own history provider: onCreate makes history and bookmarks tables in a
 * fresh SQLite database, and query, insert and delete pick the table from the URI's last path
 * segment. Insert always notifies observers of the URI, and delete does so only when a row went,
 * which lets the browser observers in the tests see a visit arrive and be cleaned away.
 */
package com.obdator.engine.secureweblib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A watched browser's own provider in the tests: its history and bookmarks tables (the last path
 * segment) with the columns of android.provider.Browser.BookmarkColumns; every change is notified.
 */
public class BrowserHistoryProvider extends ContentProvider {

    private SQLiteDatabase m_db;

    @Override
    public boolean onCreate() {
        // With a null path the database lives only in memory, so each provider instance starts
        // with empty tables.
        m_db = SQLiteDatabase.create(null);
        for (String table : new String[] {"history", "bookmarks"}) {
            m_db.execSQL("CREATE TABLE " + table
                    + " (_id INTEGER PRIMARY KEY, url TEXT, date INTEGER, visits INTEGER, created INTEGER)");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return m_db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = m_db.insert(uri.getLastPathSegment(), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int deleted = m_db.delete(uri.getLastPathSegment(), selection, args);
        // A delete that matched nothing sends no change notification.
        if (deleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Rows are never changed here, and no notification goes out.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
