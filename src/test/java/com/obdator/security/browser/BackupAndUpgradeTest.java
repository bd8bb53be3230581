/*
 * Checks two ways into the browser package from outside its own code: the backup content provider
 * and the receiver of package-replaced broadcasts. FreshProcess.start runs before each test. The
 * first test writes one bookmark and one history visit through SiteManager and reads them back
 * through the provider. The second stores an old start page, then delivers a package replacement
 * first for another package and then for this one.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.URLUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A backup reads the bookmarks through BackupProvider; an update of this package resets an
 * outdated start page.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupAndUpgradeTest
{
    private static final Uri BOOKMARKS = Uri.parse("content://com.obdator.security.browser.backups.backupprovider/bookmarks");
    private final Context m_context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        FreshProcess.start();
    }

    @Test
    public void backupReadsBookmarksOnly()
    {
        SiteManager.addBookmark(m_context, "Recipes", "recipes.example", null, null);
        SiteManager.updateHistoryRecord(m_context, "News", "https://news.example/", null, null);

        try (Cursor bookmarks = m_context.getContentResolver().query(BOOKMARKS, null, null, null, null))
        {
            // Two records were written but only one row comes back, so the history visit is left
            // out of the backup.
            assertEquals(1, bookmarks.getCount());
            bookmarks.moveToFirst();
            assertEquals("Recipes", bookmarks.getString(bookmarks.getColumnIndex("title")));
            assertEquals("http://recipes.example/", bookmarks.getString(bookmarks.getColumnIndex("url")));
        }
        // A URI with a row id appended gets a null cursor, not a single row.
        assertNull(m_context.getContentResolver().query(Uri.withAppendedPath(BOOKMARKS, "1"), null, null, null, null));
    }

    @Test
    public void packageReplacedResetsOutdatedStartPage() throws Exception
    {
        AppPreferencesSecureWeb.setStringPreference(m_context, "PREF_BROWSER_START_PAGE", "http://homepage.example/old");
        // An update of another package must leave the stored start page unchanged.
        replaced("com.other.app");
        assertEquals("http://homepage.example/old", AppPreferencesSecureWeb.getStringPreference(m_context, "PREF_BROWSER_START_PAGE"));

        replaced(m_context.getPackageName());
        // The expected start page is the default home screen string run through URLUtil.guessUrl.
        assertEquals(URLUtil.guessUrl(m_context.getString(R.string.browser_default_homescreen)),
                AppPreferencesSecureWeb.getStringPreference(m_context, "PREF_BROWSER_START_PAGE"));
    }

    /**
     * Robolectric registers manifest receivers without their data filter, so a broadcast with data
     * never reaches them: the broadcast goes, as Android sends it, to the receiver the package
     * manager resolves from the manifest.
     */
    private void replaced(String packageName) throws Exception
    {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", packageName, null));
        // The first resolved receiver is used; if the manifest declares none for this action,
        // get(0) throws.
        ResolveInfo receiver = m_context.getPackageManager().queryBroadcastReceivers(intent, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(m_context, intent);
    }
}
