package com.obdator.engine.secureweblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.obdator.engine.scan.ActiveProtection;
import com.obdator.engine.scan.ActiveProtectionService;
import com.obdator.engine.scan.EmbeddingApp;
import com.obdator.engine.secureweb.SecureWebBrowsing;
import com.obdator.engine.secureweb.SecureWebBrowsingListener;
import com.obdator.engine.secureweb.UrlCategory;
import com.obdator.engine.secureweb.UrlClassificationEnum;
import com.obdator.standin.StradaServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Browser URL checks outside the app: with secure web browsing on, the protection service's
 * browser observers watch a browser's history provider (content observers are what the SDK uses
 * up to API 22, so the tests run as API 22), check each visit with the engine's UrlChecker against
 * the Strada stand-in, and for a blocked URL redirect that browser and clean the visit from its
 * history. The embedding app is a consumer app, for which LmBase stores OPTION_SECUREWEB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserObserversTest {

    private static final String SBROWSER = "com.sec.android.app.sbrowser";
    private static final Uri HISTORY = Uri.parse("content://com.sec.android.app.sbrowser.browser/history");

    private Application m_app;
    private int m_sdk;
    private StradaServer m_strada;
    private ServiceController<ActiveProtectionService> m_service;
    /** What the embedding app's listener was told: "blocked url state" or "classified url state". */
    private final BlockingQueue<String> m_told = new LinkedBlockingQueue<String>();
    private final SecureWebBrowsingListener m_listener = new SecureWebBrowsingListener() {
        public boolean urlClassified(String url, UrlClassificationEnum state, UrlCategory[] c, int risk) {
            m_told.add("classified " + url + " " + state);
            return true;
        }
        public void urlBlocked(String url, UrlClassificationEnum state) {
            m_told.add("blocked " + url + " " + state);
        }
        public boolean urlWillBlock(String url, UrlClassificationEnum state) {
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        EmbeddingApp.freshPreferences();
        m_sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        m_app = RuntimeEnvironment.getApplication();
        EmbeddingApp.installPackage(m_app, SBROWSER, null);
        Robolectric.setupContentProvider(BrowserHistoryProvider.class, "com.sec.android.app.sbrowser.browser");

        m_strada = StradaServer.start();
        EmbeddingApp.consumerLicenceManager(m_app, m_strada.url());
        SecureWebBrowsing.addListener(m_listener);
        ActiveProtection.setSecureWebBrowsingEnabled(m_app, true);
        ActiveProtection.startActiveProtection(m_app, EmbeddingApp.Events.class, null);
        m_service = EmbeddingApp.runStartedService(m_app);
    }

    @After
    public void tearDown() {
        EmbeddingApp.stop(m_app, m_service);
        SecureWebBrowsing.removeListener(m_listener);
        m_strada.stop();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", m_sdk);
        EmbeddingApp.freshPreferences();
    }

    /** The browser records a visit, as it does for each page it shows. */
    private void visit(String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("date", System.currentTimeMillis() - 1000);
        values.put("visits", 1);
        m_app.getContentResolver().insert(HISTORY, values);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visitsTo(String url) {
        Cursor c = m_app.getContentResolver().query(HISTORY, null, "url = ?", new String[] {url}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void aBlockedVisitRedirectsTheBrowserAndLeavesItsHistory() throws Exception {
        visit("http://malware.example/get");

        assertEquals("blocked http://malware.example/get KnownBadDomain", m_told.poll(20, TimeUnit.SECONDS));
        Intent redirect = shadowOf(m_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, redirect.getAction());
        assertEquals(SBROWSER, redirect.getComponent().getPackageName());
        assertTrue(redirect.getDataString().startsWith("http://www.mobile-protect.example/protect/?a="));
        assertEquals(0, visitsTo("http://malware.example/get"));
    }

    @Test
    public void aCleanVisitIsLeftAlone() throws Exception {
        visit("https://example.com/news");

        assertEquals("classified example.com/news Clean", m_told.poll(20, TimeUnit.SECONDS));
        assertNull(shadowOf(m_app).getNextStartedActivity());
        assertEquals(1, visitsTo("https://example.com/news"));
    }

    /** The service's preferences observer stops watching the browser when the master switch goes off. */
    @Test
    public void theMasterSwitchOffStopsWatchingTheBrowser() {
        assertEquals(1, shadowOf(m_app.getContentResolver()).getContentObservers(HISTORY).size());
        ActiveProtection.setMasterSwitchEnabled(m_app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(m_app.getContentResolver()).getContentObservers(HISTORY).isEmpty());
    }
}
