/*
 * Declares what the browser expects from one page. This covers its view, title, thumbnail,
 * favicon, and current and original URL, plus per-page switches for JavaScript, geolocation, form
 * data and app cache. It also covers back and forward navigation, refresh, stop and close, and an
 * index and last-refresh date for the caller's bookkeeping.
 */
package com.obdator.security.browser;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;

import java.util.Date;

public interface IBrowserPage
{
    View getView();
    String getTitle();
    BitmapDrawable getThumbnail();
    Bitmap getFavicon();
    String getUrl();
    String getOriginalUrl();
    void setUserAgentString(String userAgentString);
    void enableGeoLocation(boolean enable);
    void enableJavaScript(boolean enable);
    void allowJavaScriptToOpenWindows(boolean allow);
    void saveFormData(boolean save);
    void enableAppCache(boolean enable);
    boolean isSecure();
    boolean isActive();
    void setFocus(boolean focus, final ActivitySecureWebMain.SecureWebChromeClient chromeClient);
    void apply(ImageSuppressionSitePatterns contentManager);
    void setThumbnailSafe(boolean safe);
    void clearCache();
    void refresh();
    boolean canGoBack();
    boolean canGoForward();
    Date getLastRefresh();
    int getIndex();
    void setIndex(int index);
    boolean goBack();
    boolean goForward();
    void stopLoading();
    boolean close();
}
