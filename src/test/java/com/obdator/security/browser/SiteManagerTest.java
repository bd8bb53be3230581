/*
 * Drives the site manager's bookmarks and history tabs in Robolectric through the calls a user's
 * taps would make. Bookmarks come in through SiteManager directly and through the browser's save
 * dialog; the test then filters, sorts, edits, deletes and opens them, and feeds the manager's
 * result intent back to the main screen. The history test records a visit, saves it as a bookmark,
 * reads it back from BackupProvider, clears history and imports from a provider registered under
 * the "browser" authority. Helpers build the manager, start a tab's activity by its tag, make
 * context-menu items that carry a list position, and pump the main looper until asynchronous
 * filtering settles.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.obdator.security.browser.backups.BackupProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The site manager with its bookmarks and history tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteManagerTest
{
    @Before
    public void freshProcess()
    {
        // The exact counts asserted below, such as two bookmarks or three visits, presume that
        // nothing stored by an earlier test is visible after this call.
        FreshProcess.start();
    }

    /**
     * Robolectric's TabHost neither builds tab indicators nor starts a tab's activity,
     * and its LocalActivityManager cannot launch one. This starts the Intent the site manager gave
     * the tab as a child activity of the manager, as a device's TabHost does when a tab is shown.
     */
    static TabBaseSite showTab(ActivitySiteManager manager, String tag)
    {
        TabHost host = manager.findViewById(android.R.id.tabhost);
        // The tab spec registered under the tag, "tid1" for bookmarks or "tid2" for history in
        // these tests, carries an Intent whose component names the tab's activity class.
        Intent content = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<TabBaseSite> tab = Robolectric.buildActivity(
                tabClass(content.getComponent().getClassName()), content);
        // The parent is set before setup so the tab's getParent() is the manager; the
        // open-in-new-tab case later reads its result from the manager, which depends on this
        // link.
        shadowOf(tab.get()).setParent(manager);
        return tab.setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<TabBaseSite> tabClass(String name)
    {
        try
        {
            // Class.forName returns Class<?>, so the cast to a TabBaseSite class is not checked
            // here.
            return (Class<TabBaseSite>) Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class fails the test as an AssertionError, so callers need not declare a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    static ActivitySiteManager manager(String extra)
    {
        // The named extra is always set to true; tests pass "BOOKMARKS" or "HISTORY". setup() runs
        // the whole start-up so the tab host can be found afterwards.
        return Robolectric.buildActivity(ActivitySiteManager.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySiteManager.class).putExtra(extra, true)).setup().get();
    }

    static ListView list(Activity tab)
    {
        return tab.findViewById(R.id.listview_urls);
    }

    static RoboMenuItem at(int id, final int position)
    {
        return new RoboMenuItem(id)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                // Both position and id are set to the row index and no target view is given. For
                // example, at(2, 1) aims the item with id 2 at the second row.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        // At most 1000 rounds of 20 ms, about 20 seconds in all; on timeout it returns without
        // failing, so the assertion that follows reports the problem.
        for (int ii = 0; ii < 1000 && !done.getAsBoolean(); ++ii)
        {
            Thread.sleep(20);
            // Sleeping gives background filtering time to finish; idling then runs whatever it
            // posted to the main thread, such as the adapter's new results.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void bookmarksListSearchSortEditDeleteAndOpen() throws Exception
    {
        // The plain activity serves only as the Context for SiteManager calls.
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // One bookmark is added directly and one through the browser's dialog, so the list starts
        // with two entries.
        SiteManager.addBookmark(app, "Beta", "https://b.example/", null, null);
        ActivitySecureWebMain main = BrowserTabsTest.start();
        BrowserTabsTest.enter(main, "https://a.example/");
        main.onContextItemSelected(new RoboMenuItem(301));   // the browser's "save as bookmark"
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.title_value)).setText("alpha");
        PreferencesTest.press(AlertDialog.BUTTON_POSITIVE);
        ActivitySiteManager manager = manager("BOOKMARKS");
        TabBaseSite tab = showTab(manager, "tid1");
        ListView list = list(tab);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        ((EditText) tab.findViewById(R.id.edit_search)).setText("ALP");
        // "ALP" matches "alpha" even though the case differs; filtering finishes asynchronously,
        // so the test waits for the count to drop to 1.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("https://a.example/", ((Site) list.getAdapter().getItem(0)).getUrl());
        ((EditText) tab.findViewById(R.id.edit_search)).setText("");
        idleUntil(() -> list.getAdapter().getCount() == 2);

        tab.onOptionsItemSelected(new RoboMenuItem(1));   // sort by title
        // "alpha" ranks before "Beta", so the sort ignores case: by plain character codes 'B' (66)
        // would come before 'a' (97).
        assertEquals("alpha", ((Site) list.getAdapter().getItem(0)).getTitle());

        tab.onContextItemSelected(at(204, 0));            // edit
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.title_value)).setText("Alpha site");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's save finish before the stored bookmarks are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SiteManager.getBookmarks(app, true).stream().anyMatch(s -> s.getTitle().equals("Alpha site")));

        // Sorting again pins the order after the edit, so row 1 is "Beta" ("Alpha site" still
        // sorts first).
        tab.onOptionsItemSelected(new RoboMenuItem(1));
        tab.onContextItemSelected(at(2, 1));              // delete "Beta"
        // The row disappears from the list and from storage alike.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, SiteManager.getBookmarks(app, true).size());

        tab.onContextItemSelected(at(1, 0));              // open in a new tab: the result goes out through the manager
        // The result is set on the manager rather than the tab, which is why showTab made the
        // manager the tab's parent.
        Intent result = shadowOf(manager).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        assertEquals("https://a.example/", result.getStringExtra("url"));
        assertTrue(result.getBooleanExtra("inNewTab", false));

        main.onActivityResult(5, Activity.RESULT_OK, result);
        // A second browser tab now holds the opened URL.
        assertEquals("2", BrowserTabsTest.tabs(main));
        assertEquals("https://a.example/", shadowOf(BrowserTabsTest.page(main)).getLastLoadedUrl());

        // A plain row click opens the bookmark in the current tab, so the tab count stays at "2".
        list.performItemClick(null, 0, 0);                // open: in the current tab
        main.onActivityResult(5, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
        assertEquals("2", BrowserTabsTest.tabs(main));
    }

    @Test
    public void historySaveAsBookmarkClearAndImportStockBookmarks()
    {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        ActivitySiteManager manager = manager("HISTORY");
        TabBaseSite history = showTab(manager, "tid2");
        // With no visits the list is hidden and the "no URL" text shows instead.
        assertEquals(View.GONE, list(history).getVisibility());   // nothing visited yet
        assertEquals(View.VISIBLE, history.findViewById(R.id.text_no_url).getVisibility());

        SiteManager.updateHistoryRecord(app, "Gamma", "https://g.example/", "https://g.example/", null);
        // Calling onResume makes the tab reload, as returning to it would; the visit recorded
        // above then appears.
        history.onResume();
        assertEquals(1, list(history).getAdapter().getCount());
        history.onContextItemSelected(at(201, 0));        // save as bookmark
        assertEquals("https://g.example/", SiteManager.getBookmarks(app, true).get(0).getUrl());
        // The saved bookmark is also readable through BackupProvider's bookmarks URI.
        Cursor backup = Robolectric.setupContentProvider(BackupProvider.class).query(
                Uri.parse("content://com.obdator.security.browser.backups.backupprovider/bookmarks"), null, null, null, null);
        assertTrue(backup.moveToFirst());
        assertEquals("https://g.example/", backup.getString(backup.getColumnIndex("url")));   // stored as given
        history.onOptionsItemSelected(new RoboMenuItem(4));   // clear history
        assertEquals(0, list(history).getAdapter().getCount());
        assertEquals(0, SiteManager.getHistory(app, true).size());

        Robolectric.setupContentProvider(StockBookmarks.class, "browser");
        TabBaseSite bookmarks = showTab(manager, "tid1");
        bookmarks.onOptionsItemSelected(new RoboMenuItem(550));   // import stock bookmarks
        // The single stock bookmark joins the one saved from history, giving 2.
        assertEquals(2, list(bookmarks).getAdapter().getCount());
        assertTrue(SiteManager.getBookmarks(app, true).stream().anyMatch(s -> s.getUrl().equals("https://stock.example/")));
    }

    @Test
    public void everyVisitIsCountedWhileTheHistoryIsCached()
    {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // Three visits to one URL produce a single history entry whose visit count is 3.
        for (int ii = 0; ii < 3; ++ii)
            SiteManager.updateHistoryRecord(app, "Delta", "https://d.example/", "https://d.example/", null);
        // The count stored is the database's, not the one cached after the earlier visits.
        assertEquals(3, SiteManager.getHistory(app, true).get(0).getVisits());
    }

    /**
     * The stock browser's bookmarks provider (content://browser/bookmarks) on a device: one bookmark.
     */
    public static class StockBookmarks extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // The cursor uses the caller's projection; the row below has six values, so a
            // projection of any other length makes addRow throw IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Values are matched to the projection's columns by position, in the order the
            // importer asks for them.
            cursor.addRow(new Object[] { 1, "Stock", "https://stock.example/", 3, 0L, null });
            return cursor;
        }
        /**
         * Only query is exercised by the import, so the other operations return empty results.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
