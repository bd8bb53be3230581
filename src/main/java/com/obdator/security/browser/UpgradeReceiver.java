/*
 * Resets the browser start page after this package is replaced. onReceive checks that the
 * broadcast names this package, and the helper rewrites PREF_BROWSER_START_PAGE to the default
 * home only when the stored value matches a set pattern.
 */
package com.obdator.security.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When this package is replaced, reset an outdated default start page.
        Uri data = intent.getData();
        // For package broadcasts the data URI has the form package:name, so the scheme-specific
        // part is the package name; broadcasts for other packages are ignored.
        if (data != null && context.getPackageName().equals(data.getSchemeSpecificPart())) {
            setWebrootDefaultHome(context);
        }
    }

    private void setWebrootDefaultHome(Context context){
        String startPagePref = AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_START_PAGE");
        // The reset happens only when the stored URL contains "homepage.example" and does not
        // contain "mobile-app-traffic"; a null or any other value is kept.
        if (startPagePref != null && startPagePref.contains("homepage.example") && !startPagePref.contains("mobile-app-traffic")){
            AppPreferencesSecureWeb.setStringPreference(
                    context,
                    "PREF_BROWSER_START_PAGE",
                    URLUtil.guessUrl(context.getString(R.string.browser_default_homescreen)));
        }
    }
}
