package com.obdator.security.browser;

import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import java.util.List;
import java.util.Map;

/**
 * Robolectric runs every test in one process, with a new Application each time, but the app and
 * engine keep process-wide statics (preferences, databases, lists, licence singletons, the tab
 * and licence prompt of the main screen, the EULA refusal) that would carry one test's Application and state into
 * the next. Each test starts as a new process would: this drops them before it runs.
 */
final class FreshProcess
{
    private static final String[][] STATICS = {
        {"com.obdator.security.browser.AppPreferencesSecureWeb", "m_shared"},
        {"com.obdator.security.browser.SiteManager", "m_history", "m_bookmarks", "m_historyDb"},
        {"com.obdator.security.browser.CategoryList", "m_categoryList"},
        {"com.obdator.security.browser.LicenseManager", "m_instance"},
        {"com.obdator.security.browser.ProviderPermissions", "m_packageName"},
        {"com.obdator.security.browser.ProviderSecureWeb", "m_context"},
        {"com.obdator.security.browser.ActivitySecureWebMain", "m_keycodeDlg", "m_currentTab"},
        {"com.obdator.security.browser.contentmanagement.RestrictToSitePatterns", "instance"},
        {"com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns", "instance"},
        {"com.obdator.engine.secureweb.UrlIgnoreList", "m_list", "m_wildcardList", "m_context"},
        {"com.obdator.engine.secureweb.UrlBlockList", "m_list", "m_wildcardList", "m_context"},
        {"com.obdator.engine.common.LmBaseConsumer", "m_singleton"},
        {"com.obdator.engine.common.CloudComm", "m_singleton"},
        {"com.obdator.engine.common.LmBase", "m_instance"},
        {"com.obdator.engine.common.EngineLicenseManager", "m_singleton"},
        {"com.obdator.engine.common.cloud.LicenseObjectImpl", "m_singleton"},
        {"com.obdator.engine.common.cloud.StradaInterface", "m_strada", "m_storedData", "m_licenseServer"},
        {"com.obdator.engine.common.AppPreferencesEngine", "m_shared"},
    };

    private FreshProcess() { }

    static void start()
    {
        try
        {
            drop();
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void drop() throws ClassNotFoundException
    {
        for (String[] fields : STATICS)
        {
            Class<?> owner = Class.forName(fields[0]);
            for (int ii = 1; ii < fields.length; ++ii)
                setStaticField(owner, fields[ii], null);
        }
        setStaticField(Category.class, "m_sotiCompatibilityMode", -1);
        setStaticField(ActivitySecureWebMain.class, "m_previousKey", "");
        DialogEula.refused = 0;
        ((List<?>) getStaticField(Class.forName("com.obdator.engine.secureweb.SecureWebListeners"), "m_listeners")).clear();
        Class<?> checker = Class.forName("com.obdator.engine.secureweb.UrlChecker");
        for (String cache : new String[] {"m_temporaryIgnoreList", "m_resultsCache", "m_resultsAge"})
            ((Map<?, ?>) getStaticField(checker, cache)).clear();
    }
}
