/*
 * Maps URL checker status codes to a UrlClassificationEnum and decides, through listener
 * callbacks, whether a URL is blocked. mustBlockUrl runs a check and passes the result to
 * actOnURLResult, which records the classification in shared state that urlBlocked later reports.
 * classifyUrl is a separate stateless mapping of the same codes.
 */
package com.obdator.engine.secureweb;

import android.content.Context;

import com.obdator.engine.secureweblib.BrowserObservers;
import com.obdator.engine.secureweblib.SecureWebPrefs;

public class LegacyUrlChecker implements BrowserObservers.Callbacks {
    private final boolean m_fromSecureWeb;
    /**
     * Written by actOnURLResult and read by urlBlocked, so urlBlocked reports the classification
     * of the most recent check made by this instance.
     */
    private UrlClassificationEnum mClassification = UrlClassificationEnum.Unknown;

    public LegacyUrlChecker(boolean m_fromSecureWeb) {
        this.m_fromSecureWeb = m_fromSecureWeb;
    }

    @Override
    public String mustBlockUrl(Context context, String redirectUrl) {
        // The third argument fills the slot that classifyUrl passes as timeoutmsecs, here 30000
        // ms. A return of "use_default" asks the caller to block; null means no further action.
        return actOnURLResult(redirectUrl, new UrlChecker().checkUrl(context, redirectUrl, 30000));
    }

    @Override
    public void urlBlocked(String redirectUrl) {
        SecureWebListeners.tellListenersAboutUrlBlock(redirectUrl, mClassification);
    }

    /**
     * Unlike actOnURLResult, status 0 maps to Clean here; statuses not listed, such as -1, 4 or 9,
     * stay Unknown.
     */
    public static UrlClassificationEnum classifyUrl(Context context, String url, int timeoutmsecs) {
        UrlClassificationEnum classification = UrlClassificationEnum.Unknown;

        UrlChecker checker = new UrlChecker();
        UrlChecker.UrlCheckerResult sr = checker.checkUrl(context, url, timeoutmsecs);

        switch (sr.status) {
            case 0:
                classification = UrlClassificationEnum.Clean;
                break;
            case 1:
                classification = UrlClassificationEnum.KnownBadPage;
                break;
            case 2:
                classification = UrlClassificationEnum.KnownBadDomain;
                break;
            case 3:
                classification = UrlClassificationEnum.Suspicious;
                break;
            case 5:
                classification = UrlClassificationEnum.Clean;
                break;
            case 6:
                classification = UrlClassificationEnum.Phishing;
                break;
            case 8:
                classification = UrlClassificationEnum.InIgnoreList;
                break;
        }

        return classification;
    }

    private String actOnURLResult(String url, UrlChecker.UrlCheckerResult sr) {
        Log.i("URLCheck result: " + sr.status);

        String browserLocationURL = null;

        // Reset first so a status with no case leaves Unknown and not the previous check's value.
        mClassification = UrlClassificationEnum.Unknown;
        switch (sr.status) {
            case -1:
            case 0:
            case 4:
                mClassification = UrlClassificationEnum.Unknown;
                break;
            case 1:
                browserLocationURL = "use_default";
                mClassification = UrlClassificationEnum.KnownBadPage;
                break;
            case 2:
                browserLocationURL = "use_default";
                mClassification = UrlClassificationEnum.KnownBadDomain;
                break;
            case 3:
                browserLocationURL = "use_default";
                mClassification = UrlClassificationEnum.Suspicious;
                break;
            case 5:
                mClassification = UrlClassificationEnum.Clean;
                break;
            case 6:
                browserLocationURL = "use_default";
                mClassification = UrlClassificationEnum.Phishing;
                break;
            case 8:
                mClassification = UrlClassificationEnum.InIgnoreList;
                break;
            case 9: {
                browserLocationURL = "use_default";
                mClassification = UrlClassificationEnum.InBlockList;
                break;
            }
        }

        // call any url classification override listeners
        if (browserLocationURL == null && sr.status != 0) {
            // Listeners are asked only when no blocking case matched and the status is not 0; for
            // example status 5 (Clean) with a listener returning false still leads to blocking.
            UrlCategory[] cats = new UrlCategory[sr.categories.size()];
            String normalizedUrl = SecureWebPrefs.normalizeUrl(url);
            if (!SecureWebListeners.tellListenersAboutUrlClassification(normalizedUrl, mClassification, sr.categories.toArray(cats), sr.reputationIndex))
                browserLocationURL = "use_default";
        }

        if (browserLocationURL != null) {
            // The flag is stored before the will-block listeners run.
            SecureWebBrowsing.setWasLastBlockFromSecureWeb(m_fromSecureWeb);
            boolean continueWithBlocking = SecureWebListeners.tellListenersAboutUrlWillBlock(url, mClassification);
            if (continueWithBlocking) {
                // When not called from secure web, blocking is left to the caller via
                // "use_default"; otherwise it is reported here through urlBlocked and null is
                // returned.
                if (!m_fromSecureWeb)
                    return "use_default";
                urlBlocked(url);
                return null;
            } else {
                return null;  // we do not need to redirect browser because nothing was done in previous code
            }
        }

        return null;
    }
}
