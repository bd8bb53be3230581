package com.obdator.security.browser;

import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;

import org.robolectric.util.ReflectionHelpers;

/**
 * Host gap: Robolectric runs every test in one process with a new Application and new app data,
 * while the app keeps per-process caches in static fields (preferences, the current tab, the site
 * database, the image patterns). Clearing them lets each test start as a freshly started process.
 */
final class FreshProcess
{
    private FreshProcess()
    {
    }

    static void start()
    {
        ReflectionHelpers.setStaticField(AppPreferencesSecureWeb.class, "m_shared", null);
        ReflectionHelpers.setStaticField(ActivitySecureWebMain.class, "m_currentTab", null);
        ReflectionHelpers.setStaticField(SiteManager.class, "m_historyDb", null);
        ReflectionHelpers.setStaticField(SiteManager.class, "m_history", null);
        ReflectionHelpers.setStaticField(SiteManager.class, "m_bookmarks", null);
        ReflectionHelpers.setStaticField(ImageSuppressionSitePatterns.class, "instance", null);
        DialogEula.refused = 0;
    }
}
