/*
 * Drives ActivitySecureWebMain under Robolectric by calling its menu, intent, click and dialog
 * handlers directly on a live instance, then reading back the tab counter button, the address
 * field and the last URL the shadow WebView loaded. The static helpers start, page, tabs, address
 * and enter are also used by DownloadsTest. Tab state outlives one activity instance: the restart
 * test starts a second activity in the same test and expects the tabs the first one left. A
 * loopback HttpServer serves a page for the view-source screen.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The main activity's own handlers, driven on the instance after it has handed off.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabsTest
{
    /**
     * Runs before every test; the counts asserted below begin at one tab, so each test depends on
     * starting from the state FreshProcess.start sets up.
     */
    @Before
    public void freshProcess()
    {
        FreshProcess.start();
    }

    /**
     * setup() takes the activity through create, start, resume and makes it visible, so handlers
     * can be called on it as on a running screen.
     */
    static ActivitySecureWebMain start()
    {
        return Robolectric.buildActivity(ActivitySecureWebMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * The current tab's WebView is the first child of the layout_webview frame; the cast throws
     * ClassCastException if another kind of view sits there, and after a tab switch the helper
     * must be called again to get the new page.
     */
    static WebView page(ActivitySecureWebMain main)
    {
        return (WebView) ((FrameLayout) main.findViewById(R.id.layout_webview)).getChildAt(0);
    }

    /**
     * The tab_manager button shows the tab count as its label, so tests compare strings such as
     * "2".
     */
    static String tabs(ActivitySecureWebMain main)
    {
        return ((Button) main.findViewById(R.id.tab_manager)).getText().toString();
    }

    static String address(ActivitySecureWebMain main)
    {
        return ((EditText) main.findViewById(R.id.edit_address)).getText().toString();
    }

    /**
     * Only a key-down Enter event is dispatched; the tests expect that single event to submit the
     * address.
     */
    static void enter(ActivitySecureWebMain main, String text)
    {
        EditText address = main.findViewById(R.id.edit_address);
        address.setText(text);
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void tabsOpenSwitchCloseAndComeBackAfterRestart()
    {
        ActivitySecureWebMain main = start();
        // A fresh start shows exactly one tab.
        assertEquals("1", tabs(main));
        main.onContextItemSelected(new RoboMenuItem(402));   // open new tab
        // The scheme-less entry is loaded with http and a trailing slash added.
        enter(main, "example.com");
        assertEquals("http://example.com/", shadowOf(page(main)).getLastLoadedUrl());
        main.onContextItemSelected(new RoboMenuItem(402));
        // One initial tab, the example.com tab and a second new tab make three.
        assertEquals("3", tabs(main));
        ((Gallery) main.findViewById(R.id.gallery_pages)).performItemClick(null, 1, 1);
        // The test expects the gallery's position 1 to be a start-page tab here; after it is
        // closed and the activity restarts, position 1 holds the example.com tab.
        assertEquals(AppPreferencesSecureWeb.PREF_BROWSER_START_PAGE_DEFAULT, address(main));
        main.onContextItemSelected(new RoboMenuItem(403));   // close current
        assertEquals("2", tabs(main));

        // A second instance in the same test reads back the two tabs the first instance left.
        ActivitySecureWebMain again = start();
        assertEquals("2", tabs(again));
        ((Gallery) again.findViewById(R.id.gallery_pages)).performItemClick(null, 1, 1);
        assertEquals("http://example.com/", address(again));
        again.onContextItemSelected(new RoboMenuItem(404));  // close all: a fresh start page stays
        assertEquals("1", tabs(again));
        assertEquals(AppPreferencesSecureWeb.PREF_BROWSER_START_PAGE_DEFAULT, address(again));
    }

    @Test
    public void webSearchWithoutQueryOpensNoTab()
    {
        ActivitySecureWebMain main = start();
        main.onNewIntent(new Intent(Intent.ACTION_WEB_SEARCH));   // nothing to search for
        // With no query the tab count stays at 1 and the address still shows the start page.
        assertEquals("1", tabs(main));
        assertEquals(AppPreferencesSecureWeb.PREF_BROWSER_START_PAGE_DEFAULT, address(main));
    }

    @Test
    public void tabsStopAtTwenty()
    {
        ActivitySecureWebMain main = start();
        // Twenty-five open requests on top of the first tab would give 26, but the counter stops
        // at 20.
        for (int ii = 0; ii < 25; ++ii)
            main.onContextItemSelected(new RoboMenuItem(402));
        assertEquals("20", tabs(main));
        WebView wv = page(main);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://example.com/");   // at most 4 pages stay active
        // Reads the private field m_browserTabs by reflection, so renaming that field breaks this
        // test.
        BrowserPageList pages = ReflectionHelpers.getField(main, "m_browserTabs");
        // Of the 20 tabs, exactly 4 report isActive after the page-finished callback.
        assertEquals(4, pages.getList().stream().filter(IBrowserPage::isActive).count());
    }

    @Test
    public void addressBarLoadsUrlsAndSearchesText()
    {
        ActivitySecureWebMain main = start();
        // Preferences are set by their key names as plain strings.
        AppPreferencesSecureWeb.setStringPreference(main, "PREF_BROWSER_SEARCH_PROVIDER", "https://www.bing.com/search");
        AppPreferencesSecureWeb.setStringPreference(main, "PREF_BROWSER_SAFE_SEARCH_CRITERIA", "On");
        enter(main, "https://example.com/a");
        assertEquals("https://example.com/a", shadowOf(page(main)).getLastLoadedUrl());
        enter(main, "cats and dogs");
        // Text with spaces is searched rather than loaded: "cats and dogs" becomes
        // q=cats+and+dogs, and safe search "On" appends adlt=strict for this provider.
        assertEquals("https://www.bing.com/search?q=cats+and+dogs&adlt=strict", shadowOf(page(main)).getLastLoadedUrl());

        AppPreferencesSecureWeb.setStringPreference(main, "PREF_BROWSER_SEARCH_PROVIDER", "https://www.google.com/search");
        AppPreferencesSecureWeb.setStringPreference(main, "PREF_BROWSER_SAFE_SEARCH_CRITERIA", "Off");
        enter(main, "");   // an empty address searches for nothing
        // With the second provider and safe search "Off", the query goes in a "#q=" fragment and
        // no safe-search parameter is added.
        assertEquals("https://www.google.com/search#q=", shadowOf(page(main)).getLastLoadedUrl());
    }

    @Test
    public void backForwardZoomFindSourceShareAndStartPage()
    {
        ActivitySecureWebMain main = start();
        enter(main, "https://example.com/a");
        enter(main, "https://example.com/b");
        WebView wv = page(main);
        shadowOf(wv).pushEntryToHistory("https://example.com/a");   // the history a device's WebView keeps
        shadowOf(wv).pushEntryToHistory("https://example.com/b");
        // The back button is checked after onPageFinished, which is where the test expects its
        // enabled state to be refreshed.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://example.com/b");
        assertTrue(main.findViewById(R.id.button_back).isEnabled());
        main.findViewById(R.id.button_back).performClick();
        assertEquals("https://example.com/a", wv.getUrl());
        main.findViewById(R.id.button_forward).performClick();
        assertEquals("https://example.com/b", wv.getUrl());

        // The handlers take a View argument; null is passed because the tests call them without a
        // clicked view.
        main.onTextZoom(null);
        Dialog zoom = ShadowDialog.getLatestDialog();
        SeekBar bar = zoom.findViewById(R.id.text_zoom_bar);
        bar.setProgress(35);
        // setProgress alone does not end a touch, so the listener's onStopTrackingTouch is called
        // by hand; the test expects progress 35 to set a text zoom of 200 and the label "200%".
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(200, wv.getSettings().getTextZoom());
        assertEquals("200%", ((TextView) zoom.findViewById(R.id.text_zoom_percent)).getText().toString());

        main.onFind(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.find_bar).getVisibility());
        // A second call hides the find bar the first call showed.
        main.onFind(null);
        assertEquals(View.GONE, main.findViewById(R.id.find_bar).getVisibility());

        main.onViewSource(null);
        Intent source = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewUrlContents.class.getName(), source.getComponent().getClassName());
        // The source screen is started with the current page's URL in the "url" extra.
        assertEquals("https://example.com/b", source.getStringExtra("url"));

        main.onContextItemSelected(new RoboMenuItem(302));   // share
        // Sharing starts a chooser; the share intent itself travels in its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/b", share.getStringExtra(Intent.EXTRA_TEXT));
        main.onContextItemSelected(new RoboMenuItem(303));   // set start page
        assertEquals("https://example.com/b", AppPreferencesSecureWeb.getStringPreference(main, "PREF_BROWSER_START_PAGE"));
    }

    @Test
    public void optionsMenuOpensSettingsHelpAboutAndVault()
    {
        ActivitySecureWebMain main = start();
        Menu menu = new RoboMenu(main);
        // onPrepareOptionsMenu fills the RoboMenu, so findItem can find items 1008, 1001, 1007 and
        // 1011 afterwards.
        main.onPrepareOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(1008));
        assertEquals(ActivityBrowserPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(menu.findItem(1001));
        assertEquals(ActivitySecureWebAbout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(menu.findItem(1007));
        assertEquals("https://help-referrer.example/android/SecureWeb/index.htm", shadowOf(page(main)).getLastLoadedUrl());
        main.onOptionsItemSelected(menu.findItem(1011));
        assertEquals("https://vault-portal.example", shadowOf(page(main)).getLastLoadedUrl());
        // The help and vault pages each open in a new tab, taking the count from 1 to 3.
        assertEquals("3", tabs(main));
    }

    @Test
    public void viewSourceShowsThePageTextOrTheBadUrl() throws Exception
    {
        // Port 0 lets the system pick a free loopback port; a backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html>hi</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            // The body length is sent as the content length before the bytes are written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            // The URL is built from the address and port the server actually bound.
            String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
            ViewUrlContents view = Robolectric.buildActivity(ViewUrlContents.class,
                    new Intent().putExtra("url", url)).setup().get();
            TextView text = view.findViewById(R.id.url_source);
            // The page is fetched off the main thread, so the test waits until the text equals the
            // served body before asserting.
            SiteManagerTest.idleUntil(() -> text.getText().toString().equals("<html>hi</html>"));
            assertEquals("<html>hi</html>", text.getText().toString());
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }

        // "nowhere" has no scheme; the screen is expected to show text beginning with the
        // malformed-URL message formatted with that string.
        ViewUrlContents bad = Robolectric.buildActivity(ViewUrlContents.class, new Intent().putExtra("url", "nowhere")).setup().get();
        assertTrue(((TextView) bad.findViewById(R.id.url_source)).getText().toString()
                .startsWith(String.format(bad.getString(R.string.view_source_malformed_url), "nowhere")));
    }
}
