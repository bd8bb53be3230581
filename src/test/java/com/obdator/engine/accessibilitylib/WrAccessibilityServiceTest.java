package com.obdator.engine.accessibilitylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.obdator.engine.scan.ActiveProtection;
import com.obdator.engine.scan.ActiveProtectionService;
import com.obdator.engine.scan.EmbeddingApp;
import com.obdator.engine.secureweb.SecureWebBrowsing;
import com.obdator.engine.secureweb.SecureWebBrowsingListener;
import com.obdator.engine.secureweb.UrlCategory;
import com.obdator.engine.secureweb.UrlClassificationEnum;
import com.obdator.standin.StradaServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

/**
 * Browser URL checks through accessibility: WrAccessibilityService hands each event to its
 * handler, which reads the browser's address bar from the active window and tells the listeners;
 * the protection service's browser observers (accessibility ones from API 23 on) check that URL
 * against the Strada stand-in. The embedding app is a consumer app, as in BrowserObserversTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WrAccessibilityServiceTest {

    /**
     * Package of the browser the tests install; every synthetic event claims to come from it.
     */
    private static final String SBROWSER = "com.sec.android.app.sbrowser";

    private Application m_app;
    private StradaServer m_strada;
    private ServiceController<ActiveProtectionService> m_protection;
    private ServiceController<WrAccessibilityService> m_service;
    /**
     * Records callbacks in arrival order as short strings, so a whole run is checked with one list
     * comparison.
     */
    private final List<String> m_heard = new ArrayList<String>();
    /**
     * A blocking queue, because the test waits for the block report with a timed poll instead of
     * reading it at once.
     */
    private final BlockingQueue<String> m_blocked = new LinkedBlockingQueue<String>();

    /**
     * Each callback adds one string; for example, a browser event for url "u" in package "p" adds
     * "u in p".
     */
    private final IAccessibilityEventListener m_listener = new IAccessibilityEventListener() {
        public void onAccessibilityServiceConnected() { m_heard.add("connected"); }
        public void onAccessibilityServiceDisconnected() { m_heard.add("disconnected"); }
        public void onAccessibilityBrowserEvent(String url, String pkg, String cls) { m_heard.add(url + " in " + pkg); }
        public void onAccessibilityTopPackageChanged(String pkg, String cls) { m_heard.add("top " + pkg); }
    };
    /**
     * Only urlBlocked records anything; the other two callbacks just return true.
     */
    private final SecureWebBrowsingListener m_secureWeb = new SecureWebBrowsingListener() {
        public boolean urlClassified(String url, UrlClassificationEnum state, UrlCategory[] c, int risk) { return true; }
        public void urlBlocked(String url, UrlClassificationEnum state) { m_blocked.add(url + " " + state); }
        public boolean urlWillBlock(String url, UrlClassificationEnum state) { return true; }
    };

    @Before
    public void setUp() throws Exception {
        // Clears stored preferences first, so options left by an earlier test do not change this
        // one.
        EmbeddingApp.freshPreferences();
        m_app = RuntimeEnvironment.getApplication();
        // Installed before protection starts; the redirect checked later targets this package.
        EmbeddingApp.installPackage(m_app, SBROWSER, null);
        m_strada = StradaServer.start();
        EmbeddingApp.consumerLicenceManager(m_app, m_strada.url());
        SecureWebBrowsing.addListener(m_secureWeb);
        AccessibilityEventListeners.addListener(m_listener);
        // Enabled before startActiveProtection, so the service starts with secure web browsing
        // already on.
        ActiveProtection.setSecureWebBrowsingEnabled(m_app, true);
        ActiveProtection.startActiveProtection(m_app, EmbeddingApp.Events.class, null);
        // Creates and starts the service from the intent that startActiveProtection sent; tearDown
        // uses the controller kept here.
        m_protection = EmbeddingApp.runStartedService(m_app);
        // The service is only created here: each test decides whether to call onServiceConnected,
        // so "connected" appears only where a test does.
        m_service = Robolectric.buildService(WrAccessibilityService.class).create();
    }

    @After
    public void tearDown() {
        // Stops protection while the listeners are still registered, then unregisters them and
        // stops the server that protection was using.
        EmbeddingApp.stop(m_app, m_protection);
        AccessibilityEventListeners.removeListener(m_listener);
        SecureWebBrowsing.removeListener(m_secureWeb);
        m_strada.stop();
        // Cleared again so that later test classes start from empty preferences.
        EmbeddingApp.freshPreferences();
    }

    /** The active window of package pkg shows url in its address bar, and an event of type comes. */
    private void show(String pkg, String url, int type) {
        // The address bar is the window's root node itself: editable, holding the URL, under
        // package pkg.
        AccessibilityNodeInfo addressBar = AccessibilityNodeInfo.obtain();
        addressBar.setPackageName(pkg);
        addressBar.setEditable(true);
        addressBar.setText(url);
        // Robolectric's shadow returns this node from getRootInActiveWindow, which is where the
        // handler reads the URL from.
        shadowOf(m_service.get()).setRootInActiveWindow(addressBar);
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        // The event always names the browser whatever pkg is; only the node's package varies,
        // which lets a test put another app's window behind a browser event.
        event.setPackageName(SBROWSER);
        event.setClassName("android.widget.FrameLayout");
        m_service.get().onAccessibilityEvent(event);
    }

    @Test
    public void aBlockedUrlInTheBrowsersAddressBarRedirectsTheBrowser() throws Exception {
        // Connecting first makes "connected" the first entry heard.
        m_service.get().onServiceConnected();
        show(SBROWSER, "malware.example/get", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

        assertEquals("malware.example/get KnownBadDomain", m_blocked.poll(20, TimeUnit.SECONDS));
        // The block sends the browser to the protection page: the next started activity targets
        // the browser's package and carries the page as its data.
        Intent redirect = shadowOf(m_app).getNextStartedActivity();
        assertEquals(SBROWSER, redirect.getComponent().getPackageName());
        assertTrue(redirect.getDataString().startsWith("http://www.mobile-protect.example/protect/?a="));

        // Destroying the service adds "disconnected". A window state change reports the browser as
        // the top package first and its URL second, and the list checks that order.
        m_service.destroy();
        assertEquals(Arrays.asList("connected", "top " + SBROWSER, "malware.example/get in " + SBROWSER, "disconnected"), m_heard);
    }

    /** Repeated content changes tell a URL once; another app's window in front tells none. */
    @Test
    public void theSameUrlIsToldOnceAndAnotherWindowsTextNever() {
        // Content-change events report no top package, so only URL entries can appear.
        show(SBROWSER, "https://example.com/a", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        // The same URL a second time must not be reported again.
        show(SBROWSER, "https://example.com/a", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        // The root node belongs to another package, so its text is not reported even though the
        // event names the browser.
        show("com.example.keyboard", "https://example.org/b", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        assertEquals(Arrays.asList("https://example.com/a in " + SBROWSER), m_heard);
    }

    /** The host binds the service it finds for the accessibility action, guarded, with its config. */
    @Test
    public void theManifestDeclaresTheServiceWithItsPermissionAndConfig() throws Exception {
        // Takes the first service the package manager lists for the accessibility intent and
        // expects it to be this one.
        ServiceInfo info = m_app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(WrAccessibilityService.class.getName(), info.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.permission);
        // Reads the XML resource named by the service's accessibility meta-data.
        XmlResourceParser config = info.loadXmlMetaData(m_app.getPackageManager(), AccessibilityService.SERVICE_META_DATA);
        // Skips the start-document event and anything else before the root element.
        while (config.getEventType() != XmlResourceParser.START_TAG) {
            config.next();
        }
        assertEquals("accessibility-service", config.getName());
        // The default is false, so a missing attribute fails the test just as an explicit false
        // does.
        assertTrue(config.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "canRetrieveWindowContent", false));
    }
}
