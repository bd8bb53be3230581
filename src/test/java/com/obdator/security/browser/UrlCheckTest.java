/*
 * Checks what the main screen does once the engine has classified a starting page's URL against a
 * StradaServer. setUp blocks category 11, starts the main screen and takes its WebView. Each test
 * reports page starts through the WebViewClient; start() waits for the engine's verdict from a
 * listener, and next() takes the activity the main screen then started. The cases cover the
 * alert's three choices, the block list, forced safe search, and restricted sites with image
 * suppression.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.obdator.engine.secureweb.SecureWebBrowsing;
import com.obdator.engine.secureweb.SecureWebBrowsingListener;
import com.obdator.engine.secureweb.UrlBlockList;
import com.obdator.engine.secureweb.UrlCategory;
import com.obdator.engine.secureweb.UrlClassificationEnum;
import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;
import com.obdator.security.browser.contentmanagement.RestrictToSitePatterns;
import com.obdator.standin.StradaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A page starts loading in the browser: BrowserPage.onPageStarted has the engine classify its URL
 * against the Strada stand-in, and the main screen lets it load, redirects it or opens the alert.
 * The WebView of the host loads nothing, so the test reports each page start as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlCheckTest
{
    private final Context m_context = RuntimeEnvironment.getApplication();
    /**
     * The listener adds outcomes and start() takes them with a timeout, so a verdict can arrive
     * after onPageStarted has returned.
     */
    private final BlockingQueue<String> m_outcomes = new LinkedBlockingQueue<>();
    private StradaServer m_strada;
    private WebView m_webView;

    @Before
    public void setUp() throws Exception
    {
        FreshProcess.start();
        m_strada = StradaServer.start();
        // Set before the main screen starts, so the engine's URL checks go to m_strada.
        LicenseManager.setLicenseServer(m_context, m_strada.url());
        // Adult and Pornography (11) blocked at every reputation.
        CategoryList.update(m_context, 11, true, 100);

        ActivitySecureWebMain main = BrowserTabsTest.start();
        // Draining this start-up hand-off means later next() calls see only intents caused by the
        // tests.
        next();   // the hand-off to the upgrade screen
        m_webView = BrowserTabsTest.page(main);
    }

    @After
    public void tearDown()
    {
        // Stops the server after each test, since each setUp starts a new one.
        m_strada.stop();
    }

    @Test
    public void blockedCategoryOpensAlertAndProceedIgnoresFor30Seconds() throws Exception
    {
        // A blocked verdict names the full URL with its scheme, while the alert's extra and
        // allowed verdicts drop it ("adult.example/").
        assertEquals("blocked http://adult.example/", start("http://adult.example/"));
        Intent alert = next();
        assertEquals(ActivitySWBAlert.class.getName(), alert.getComponent().getClassName());
        assertEquals("adult.example/", alert.getStringExtra("url"));

        Activity screen = Robolectric.buildActivity(ActivitySWBAlert.class, alert).setup().get();
        assertEquals("Warning: adult.example/", ((TextView) screen.findViewById(R.id.text_status)).getText().toString());
        assertEquals(m_context.getString(R.string.alert_safe_browsing_line1_bad),
                ((TextView) screen.findViewById(R.id.text_status_line_1)).getText().toString());
        // Proceeding starts the original URL again with a "redirect" extra.
        screen.findViewById(R.id.button2).performClick();
        Intent proceed = next();
        assertEquals("http://adult.example/", proceed.getDataString());
        assertTrue(proceed.hasExtra("redirect"));

        // Right after proceeding, the same URL is classified as allowed instead of blocked.
        assertEquals("allowed adult.example/", start("http://adult.example/"));
    }

    @Test
    public void alertBlockGoesToBlockPageAndNeverBlockIgnoresTheHost() throws Exception
    {
        start("http://adult.example/");
        Intent alert = next();
        Activity screen = Robolectric.buildActivity(ActivitySWBAlert.class, alert).setup().get();
        // button1 sends the page to the engine's block page URL.
        screen.findViewById(R.id.button1).performClick();
        assertEquals(SecureWebBrowsing.getBlockPageUrl(m_context), next().getDataString());

        // A different host under the same domain is still blocked at this point.
        assertEquals("blocked http://www.adult.example/video", start("http://www.adult.example/video"));
        screen = Robolectric.buildActivity(ActivitySWBAlert.class, next()).setup().get();
        screen.findViewById(R.id.button3).performClick();
        assertEquals("http://www.adult.example/video", next().getDataString());
        assertEquals("allowed www.adult.example/other", start("http://www.adult.example/other"));
        assertEquals("allowed adult.example/other", start("http://adult.example/other"));
    }

    @Test
    public void allowedCategoryLoadsAndSafeSearchIsForced() throws Exception
    {
        assertEquals("allowed news.example/today", start("http://news.example/today"));
        // An allowed page starts no other activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        PreferencesEnum.setStringValue(m_context, PreferencesEnum.PREFERENCE_SAFE_SEARCH, "true");
        start("https://www.google.com/search?q=dice");
        // The query already has "q=dice", so the forced parameter is appended as "&safe=strict".
        assertEquals("https://www.google.com/search?q=dice&safe=strict", shadowOf(m_webView).getLastLoadedUrl());
    }

    @Test
    public void blockListRedirectsToTheBlockUrl() throws Exception
    {
        UrlBlockList.add(m_context, "shop.example", true);
        // A configured block page URL replaces the engine's own block page as the redirect target.
        PreferencesEnum.setStringValue(m_context, PreferencesEnum.PREFERENCE_BLOCK_PAGE_URL, "http://blocked.example/");
        assertEquals("blocked http://shop.example/cart", start("http://shop.example/cart"));
        Intent redirect = next();
        assertEquals("http://blocked.example/", redirect.getDataString());
        assertTrue(redirect.getBooleanExtra("redirect", false));
        // The blocked domain covers its subdomains, not other hosts ending in the same letters.
        assertEquals("allowed workshop.example/cart", start("http://workshop.example/cart"));
    }

    @Test
    public void restrictedSiteRedirectsAndImagesAreSuppressed() throws Exception
    {
        RestrictToSitePatterns.getInstance(m_context).restore("[\"*.school.example\"]");
        ImageSuppressionSitePatterns.getInstance(m_context).restore("[\"www.school.example\"]");
        PreferencesEnum.setStringValue(m_context, PreferencesEnum.PREFERENCE_BLOCK_PAGE_URL, "http://www.school.example/blocked");

        // onPageStarted is called directly, without waiting for a verdict; a host outside the
        // allowed pattern is swapped for the block page URL at once.
        m_webView.getWebViewClient().onPageStarted(m_webView, "http://news.example/", null);
        assertEquals("http://www.school.example/blocked", shadowOf(m_webView).getLastLoadedUrl());
        // An address with no host, such as a data: page, is outside the allowed sites too.
        m_webView.getWebViewClient().onPageStarted(m_webView, "data:text/html,hi", null);
        assertEquals("http://www.school.example/blocked", shadowOf(m_webView).getLastLoadedUrl());

        start("http://www.school.example/lesson");
        // An allowed page on a suppressed site switches off automatic image loading.
        assertFalse(m_webView.getSettings().getLoadsImagesAutomatically());
    }

    /**
     * Reports the page start and waits for the engine's verdict, as a listener of the SDK hears
     * it after the main screen has answered; then lets the main screen act on it.
     */
    private String start(String url) throws InterruptedException
    {
        // Clears outcomes left from earlier calls so the poll returns this URL's verdict.
        m_outcomes.clear();
        SecureWebBrowsing.addListener(m_listener);
        m_webView.getWebViewClient().onPageStarted(m_webView, url, null);
        // poll returns null after 20 seconds, so a missing verdict shows up as null in the
        // caller's assertion.
        String outcome = m_outcomes.poll(20, TimeUnit.SECONDS);
        // Removing the listener keeps later page starts out of the queue.
        SecureWebBrowsing.removeListener(m_listener);
        // Idling lets the main screen act on the verdict, such as starting the alert or a
        // redirect, before the caller calls next().
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    private Intent next()
    {
        // Idling first runs any posted activity starts; the result is null when nothing was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private final SecureWebBrowsingListener m_listener = new SecureWebBrowsingListener()
    {
        @Override public boolean urlClassified(String url, UrlClassificationEnum state, UrlCategory[] categories, int risk)
        {
            // Records the URL exactly as the engine reports it, so tests compare it without its
            // scheme.
            m_outcomes.add("allowed " + url);
            return true;
        }

        @Override public void urlBlocked(String url, UrlClassificationEnum state)
        {
            m_outcomes.add("blocked " + url);
        }

        @Override public boolean urlWillBlock(String url, UrlClassificationEnum state)
        {
            return true;
        }
    };
}
