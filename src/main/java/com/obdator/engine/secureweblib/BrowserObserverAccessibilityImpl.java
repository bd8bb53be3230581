/*
 * Watches browser page loads through accessibility events and sends each visited URL to a URL
 * checker. start creates one AccessibilityCallbackHandler for each of the four browser descriptors
 * that Browsers returns as non-null. Each handler registers itself with
 * AccessibilityEventListeners when it is built. It ignores events whose package name differs from
 * its browser's, and checks matching URLs on a new thread through UrlCheckRunnable. shutDown
 * unregisters the handlers and clears their fields, so start and shutDown can be called repeatedly
 * in either order.
 */
package com.obdator.engine.secureweblib;

import android.content.Context;

import com.obdator.engine.accessibilitylib.AccessibilityEventListeners;
import com.obdator.engine.accessibilitylib.IAccessibilityEventListener;

public class BrowserObserverAccessibilityImpl implements IBrowserObserverImpl
{
    //----------------------------------------------------------------------
    // Data
    //----------------------------------------------------------------------

    private final Context m_context;

    /**
     * The same checker is handed to every handler, so URLs from all observed browsers reach one
     * callback object.
     */
    private final BrowserObservers.Callbacks m_urlChecker;

    /**
     * Each of these four fields holds the handler for one browser. A field is null when that
     * browser's descriptor was null at the last start, or after shutDown.
     */
    private AccessibilityCallbackHandler m_browserHistoryObserver = null;
    private AccessibilityCallbackHandler m_hbrowserHistoryObserver = null;
    private AccessibilityCallbackHandler m_sbrowserHistoryObserver = null;
    private AccessibilityCallbackHandler m_chromeHistoryObserver = null;

    //----------------------------------------------------------------------
    // Public Interface
    //----------------------------------------------------------------------

    public BrowserObserverAccessibilityImpl(Context context, BrowserObservers.Callbacks urlChecker)
    {
        m_context = context;
        m_urlChecker = urlChecker;
    }

    @Override
    public void start()
    {
        // Clears the handlers from any earlier start. Without this, the old handlers would stay
        // registered alongside the new ones, and each URL would be checked more than once.
        shutDown();

        //--------------------------------------
        // Create the browser history watchers.
        //--------------------------------------

        Browsers browsers = new Browsers();

        {
            // One variable is reused for all four descriptors. A null descriptor leaves that
            // browser's field null, because shutDown has just cleared it.
            IBrowserDescriptor browser;

            // stock browser
            browser  = browsers.createStockBrowserDescriptor(m_context);
            if (browser != null)
            {
                android.util.Log.d("TAG", "Observing stock browser...");
                // Building the handler also registers it as an accessibility listener, so no
                // further call is needed to start receiving events.
                m_browserHistoryObserver =
                    new AccessibilityCallbackHandler(m_context, browser, m_urlChecker);
            }

            // htc stock browser
            browser = browsers.createHtcBrowserDescriptor(m_context);
            if (browser != null)
            {
                android.util.Log.d("TAG", "Observing htc stock browser...");
                m_hbrowserHistoryObserver =
                    new AccessibilityCallbackHandler(m_context, browser, m_urlChecker);
            }

            // samsung stock browser
            browser = browsers.createSamsungBrowserDescriptor(m_context);
            if (browser != null)
            {
                android.util.Log.d("TAG", "Observing samsung stock browser...");
                m_sbrowserHistoryObserver =
                    new AccessibilityCallbackHandler(m_context, browser, m_urlChecker);
            }

            // chrome
            browser = browsers.createChromeBrowserDescriptor(m_context);
            if (browser != null)
            {
                android.util.Log.d("TAG", "Observing chrome browser...");
                m_chromeHistoryObserver =
                    new AccessibilityCallbackHandler(m_context, browser, m_urlChecker);
            }
        }
    }

    @Override
    public void shutDown()
    {
        // Each handler is removed from the listener registry before its field is nulled. Calling
        // shutDown twice, or before start, finds only null fields and does nothing.
        if (m_browserHistoryObserver != null)
        {
            m_browserHistoryObserver.removeFromAccessibility();
            m_browserHistoryObserver = null;
        }

        if (m_hbrowserHistoryObserver != null)
        {
            m_hbrowserHistoryObserver.removeFromAccessibility();
            m_hbrowserHistoryObserver = null;
        }

        if (m_sbrowserHistoryObserver != null)
        {
            m_sbrowserHistoryObserver.removeFromAccessibility();
            m_sbrowserHistoryObserver = null;
        }

        if (m_chromeHistoryObserver != null)
        {
            m_chromeHistoryObserver.removeFromAccessibility();
            m_chromeHistoryObserver = null;
        }
    }

    /**
     * Receives every accessibility browser event while it is registered and acts only on events
     * from its own browser's package.
     */
    private static class AccessibilityCallbackHandler
    implements IAccessibilityEventListener
    {
        private final Context                   m_context;
        private final IBrowserDescriptor         m_browser;
        private final BrowserObservers.Callbacks m_urlChecker;

        public AccessibilityCallbackHandler(final Context context,
                                            final IBrowserDescriptor browser,
                                            final BrowserObservers.Callbacks urlChecker)
        {
            m_context        = context;
            m_browser     = browser;
            m_urlChecker  = urlChecker;

            // register as an accessibility listener.
            AccessibilityEventListeners.addListener(this);
        }

        /**
         * Until this is called, the handler stays registered and keeps starting URL checks.
         */
        public void removeFromAccessibility()
        {
            AccessibilityEventListeners.removeListener(this);
        }

        @Override
        public void onAccessibilityServiceConnected()
        {
            // service connected, nothing to do.
        }

        @Override
        public void onAccessibilityServiceDisconnected()
        {
            // service disconnected, nothing to do.
        }

        @Override
        public void onAccessibilityBrowserEvent(String url, String packageName, final String className) {
            // The event's package name must be non-null here because equals is called on it.
            // Events from other packages return without any effect.
            if (packageName.equals(m_browser.browserPackageName())) {

                // The shared global is overwritten on every matching event, so it holds the
                // package of the most recent one.
                LegacyBrowserGlobal.browserPackageName = packageName;

                // check the url.
                Thread urlCheckThread = new Thread(new UrlCheckRunnable(url, m_context,
                        m_browser, m_urlChecker));

                // Each matching event starts its own thread, so this callback returns without
                // waiting for the URL check to finish.
                urlCheckThread.start();

            }
        }

        @Override
        public void onAccessibilityTopPackageChanged(String packageName, String className)
        {
            // a new top activity has been started.
        }

    }
}
