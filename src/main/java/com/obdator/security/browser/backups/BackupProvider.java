/*
 * Serves the browser's bookmarks as a read-only content provider with a single URI, the
 * "bookmarks" path under the provider's authority. onCreate opens the site-history database and
 * keeps it in a static field that query reads. insert, update and delete change nothing and return
 * null or zero.
 */
package com.obdator.security.browser.backups;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.obdator.security.browser.DatabaseSiteHistory;

// Content provider for browser bookmarks.
public class BackupProvider extends ContentProvider
{
   private static final String DEFAULT_PROVIDER_AUTHORITY = "com.obdator.security.browser.backups.backupprovider";
   private static final String BOOKMARKS = "bookmarks";
   private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
   public static final int BOOKMARK_LIST = 1;

   /**
    * Static, so all instances share it; it stays null until onCreate runs, and query checks for
    * that.
    */
   private static DatabaseSiteHistory m_historyDb = null;

   static
   {
      // Registered once at class load, so any other authority or path yields NO_MATCH, and query
      // and getType then return null.
      MATCHER.addURI(DEFAULT_PROVIDER_AUTHORITY, BOOKMARKS, BOOKMARK_LIST);
   }

   /**
    * A directory MIME type, because the matched URI stands for a list of rows; getType returns it.
    */
   public static final String BOOKMARK_URL = "vnd.android.cursor.dir/" + DEFAULT_PROVIDER_AUTHORITY;

   @Override
   public boolean onCreate()
   {
      m_historyDb = new DatabaseSiteHistory(getContext());
      m_historyDb.open();

      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] p, String s, String[] sa, String q)
   {
      switch (MATCHER.match(uri))
      {
         case BOOKMARK_LIST:
         {
            // The projection, selection and sort arguments are ignored; the whole cursor from
            // getBookmarkCursor is returned as is.
            return m_historyDb != null ? m_historyDb.getBookmarkCursor() : null;
         }
      }

      return null;
   }

   @Override
   public String getType(Uri uri)
   {
      if (MATCHER.match(uri) == BOOKMARK_LIST)
      {
         return BOOKMARK_URL;
      }
      return null;
   }

   @Override
   public Uri insert(Uri arg0, ContentValues arg1)
   {
      return null;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
   {
      return 0;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs)
   {
      return 0;
   }

}
