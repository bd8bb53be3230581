/*
 * Starts a URL check on a new background thread and returns at once. Both entry points wire a new
 * LegacyUrlChecker and LegacyBrowser into a UrlCheckRunnable; they differ only in the
 * fromSecureWeb flag, which decides how a block is reported in LegacyUrlChecker.actOnURLResult.
 */
package com.obdator.engine.secureweb;

import android.content.Context;
import android.os.Handler;

import com.obdator.engine.secureweblib.UrlCheckRunnable;

public final class LegacyCalls {

    private LegacyCalls() {
    }

    public static void startUrlCheck(Context context, Handler handler, String url) {
        LegacyUrlChecker urlChecker = new LegacyUrlChecker(false);
        LegacyBrowser browserProvider = new LegacyBrowser(context, handler);
        new Thread(new UrlCheckRunnable(url, context, browserProvider, urlChecker)).start();
    }

    static void startSecureWebUrlCheck(Context context, Handler handler, String url) {
        LegacyUrlChecker urlChecker = new LegacyUrlChecker(true);
        LegacyBrowser browserProvider = new LegacyBrowser(context, handler);
        new Thread(new UrlCheckRunnable(url, context, browserProvider, urlChecker)).start();
    }

}
