/*
 * Opens a URL in a browser app on the device and hands history removal to HistoryCleaner.
 * redirectBrowserPrim normalizes the URL, takes the browser package from LegacyBrowserGlobal or
 * else from the first installed package in getBrowserString's order, and maps that package to a
 * launcher activity. It loads that activity's class through the package's own context and starts
 * it with an explicit intent, falling back to redirectByClassName when a lookup or launch fails.
 * The instance methods serve IBrowserDescriptor with the Context and Handler given at
 * construction, while the static overloads take them per call.
 */
package com.obdator.engine.secureweb;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.obdator.engine.secureweblib.HistoryCleaner;
import com.obdator.engine.secureweblib.IBrowserDescriptor;
import com.obdator.engine.secureweblib.LegacyBrowserGlobal;

import java.util.Arrays;
import java.util.List;

class LegacyBrowser implements IBrowserDescriptor {
    private static final String BROWSER_DEFAULT_PACKAGE = "com.android.browser";
    private static final String BROWSER_DEFAULT_PACKAGE1 = "com.google.android.browser";
    private static final String BROWSER_DEFAULT_ACTIVITY = "com.android.browser.BrowserActivity";
    private static final String HTC_STOCK_PACKAGE = "com.htc.sense.browser";
    private static final String HTC_STOCK_ACTIVITY = "com.htc.sense.browser.BrowserActivity";
    private static final String CHROME_PACKAGE = "com.android.chrome";
    private static final String CHROME_ACTIVITY = "com.google.android.apps.chrome.Main";
    private static final String CHROME_ACTIVITY_ALIAS = "com.google.android.apps.chrome.document.ChromeLauncherActivity";
    private static final String CHROME_ACTIVITY_ALIAS2 = "org.chromium.chrome.browser.document.ChromeLauncherActivity";
    private static final String SAMSUNG_STOCK_PACKAGE = "com.sec.android.app.sbrowser";
    private static final String SAMSUNG_STOCK_ACTIVITY = "com.sec.android.app.sbrowser.SBrowserMainActivity";

    /**
     * Read only by isKnownBrowser, which matches entries by exact, case-sensitive string equality.
     */
    private static final List<String> m_knownBrowserList = Arrays.asList(new String[]{
            CHROME_PACKAGE,
            SAMSUNG_STOCK_PACKAGE,
            HTC_STOCK_PACKAGE,
            BROWSER_DEFAULT_PACKAGE,
            BROWSER_DEFAULT_PACKAGE1
    });

    /**
     * The context and handler are used only by the instance methods, which pass them on to the
     * static implementations.
     */
    private final Context m_context;
    private final Handler mHandler;

    public LegacyBrowser(Context context, Handler handler) {
        m_context = context;
        mHandler = handler;
    }

    @Override
    public void redirectBrowser(String url) {
        redirectBrowserPrim(m_context, url);
    }

    @Override
    public void deleteFromHistory(String url) {
        deleteFromHistory(m_context, mHandler, url);
    }

    @Override
    public String browserPackageName() {
        // Returns the shared global as is, which may be empty; redirectBrowserPrim then probes
        // installed packages instead.
        return LegacyBrowserGlobal.browserPackageName;
    }

    /**
     * A package counts as installed when the package manager returns info for it;
     * NameNotFoundException maps to false rather than propagating.
     */
    private static boolean packageInstalled(Context ctx, String packageName) {
        try {
            return null != ctx.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void redirectBrowser(Context context, String url, boolean forceBrowser) {
        redirectBrowserPrim(context, url);
    }

    public static void redirectBrowser(Context context, String url) {
        redirectBrowserPrim(context, url);
    }

    public static void deleteFromHistory(Context context, Handler handler, String url) {
        HistoryCleaner.deleteFromHistory(context, handler, url);
    }


    private static boolean isKindleFire() {
        // The manufacturer and both model names are compared case-insensitively, so both "KFTT"
        // and "kftt" match.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon")
                &&
                (Build.MODEL.equalsIgnoreCase("Kindle Fire") ||
                        Build.MODEL.equalsIgnoreCase("KFTT"));
    }

    private static void redirectBrowserPrim(Context context, String redirectUrl) {
        // TextUtils.isEmpty also treats null as empty, so a null or empty URL launches nothing.
        if (TextUtils.isEmpty(redirectUrl)) {
            return;
        }
        if (redirectUrl.equals("about:blank")) {
            // The current time in milliseconds is appended as a query value, so each blank
            // redirect produces a distinct URL.
            redirectUrl = "http://app.example/protect/blank.htm?a=" + System.currentTimeMillis();
        } else if (!(redirectUrl.startsWith("http") || redirectUrl.startsWith("file:"))) {
            redirectUrl = "http://" + redirectUrl;
        }

        // On this device an implicit VIEW intent lets the system pick the handler, and a file: URL
        // is replaced by a script that steps back in history.
        if (isKindleFire()) {
            if (redirectUrl.contains("file:")) {
                redirectUrl = "javascript:if(window.history.length >= 1) { window.history.go(-1); }";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        String browserPackage = "";

        // Our own package name; the default branch below uses it so that a redirect never launches
        // this app.
        String likelyBrowser = context.getPackageName();
        // A cached package name wins; the install probe runs only while the global is null or
        // empty.
        if (TextUtils.isEmpty(LegacyBrowserGlobal.browserPackageName))
            browserPackage = getBrowserString(context, likelyBrowser);
        else
            browserPackage = LegacyBrowserGlobal.browserPackageName;

        boolean use_chrome_hack = false;
        String browserActivity = "";

        if (browserPackage.length() > 0) {
            switch (browserPackage) {
                case HTC_STOCK_PACKAGE:
                    browserActivity = HTC_STOCK_ACTIVITY;
                    break;
                case CHROME_PACKAGE:
                    browserActivity = CHROME_ACTIVITY;
                    use_chrome_hack = true;
                    break;
                case SAMSUNG_STOCK_PACKAGE:
                    browserActivity = SAMSUNG_STOCK_ACTIVITY;
                    break;
                // Reached for both stock browser package constants and for any other cached name;
                // if the cached name is our own package, nothing is launched.
                default:
                    // if we are caller return here
                    if (browserPackage.equals(likelyBrowser))
                        return;

                    browserActivity = BROWSER_DEFAULT_ACTIVITY;
            }

            try {
                // CONTEXT_INCLUDE_CODE gives a class loader for the browser's code so the activity
                // class can be loaded; an uninstalled package raises NameNotFoundException into
                // the catch below.
                Context remoteContext = context.createPackageContext(browserPackage,
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                Class launchClass;
                try {
                    launchClass = remoteContext.getClassLoader().loadClass(browserActivity);
                } catch (ClassNotFoundException cnf) {
                    // Only CHROME_PACKAGE gets retries, with CHROME_ACTIVITY_ALIAS and then
                    // CHROME_ACTIVITY_ALIAS2; a failure of the second reaches the outer catch as
                    // ClassNotFoundException.
                    if (use_chrome_hack) {
                        try {
                            launchClass = remoteContext.getClassLoader().loadClass(CHROME_ACTIVITY_ALIAS);
                        } catch (ClassNotFoundException cnf2) {
                            launchClass = remoteContext.getClassLoader().loadClass(CHROME_ACTIVITY_ALIAS2);
                        }
                    } else {
                        throw cnf;
                    }
                }

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(redirectUrl),
                        remoteContext, launchClass);

                // NEW_TASK is required because the caller's context need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName(browserPackage, browserActivity));
                // The extra key is the platform's Browser.EXTRA_APPLICATION_ID, set to the browser
                // package.
                intent.putExtra("com.android.browser.application_id", browserPackage);

                context.startActivity(intent);

            } catch (PackageManager.NameNotFoundException | ClassNotFoundException | ActivityNotFoundException e) {
                // Retries by explicit class name without loading classes; a missing activity is
                // logged there.
                Log.e("Error redirecting browser: " + e.getMessage());
                // Retries with the same package and activity names; a failure there is only
                // logged, so this method never reports failure to its caller.
                redirectByClassName(context, redirectUrl, browserPackage, browserActivity);
            }

        } else {
            // An empty package here means getBrowserString found none of its five candidates
            // installed and no package name was cached.
            Log.d("Unable to redirect browser as default Android browser not present");
        }

    }

    /**
     * Builds the intent with setClassName alone, so no remote context or class loading is needed;
     * ActivityNotFoundException is logged and swallowed.
     */
    private static void redirectByClassName(Context context, String redirectUrl, String browserPackage, String browserActivity) {
        // fallback when launching through the package context fails

        Intent intent1 = new Intent(Intent.ACTION_VIEW,
                Uri.parse(redirectUrl));

        intent1.setClassName(browserPackage, browserActivity);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent1.putExtra("com.android.browser.application_id", browserPackage);
        try {
            context.startActivity(intent1);
        } catch (ActivityNotFoundException e) {
            Log.e("Error redirecting browser: " + e.getMessage());
        }
    }

    private static String getBrowserString(Context context, String likelyBrowser) {
        // Probe order decides the result: with both BROWSER_DEFAULT_PACKAGE and CHROME_PACKAGE
        // installed, the default package is returned. Returns "" when none is installed.
        if (packageInstalled(context, BROWSER_DEFAULT_PACKAGE))
            return BROWSER_DEFAULT_PACKAGE;

        if (packageInstalled(context, BROWSER_DEFAULT_PACKAGE1))
            return BROWSER_DEFAULT_PACKAGE1;

        if (packageInstalled(context, SAMSUNG_STOCK_PACKAGE))
            return SAMSUNG_STOCK_PACKAGE;

        if (packageInstalled(context, HTC_STOCK_PACKAGE))
            return HTC_STOCK_PACKAGE;

        if (packageInstalled(context, CHROME_PACKAGE))
            return CHROME_PACKAGE;

        return "";
    }

    /**
     * Linear scan of m_knownBrowserList, returning true on the first exact match.
     */
    private static boolean isKnownBrowser(String likelyBrowser) {
        for (String b : m_knownBrowserList) {
            if (b.equals(likelyBrowser))
                return true;
        }

        return false;
    }
}
