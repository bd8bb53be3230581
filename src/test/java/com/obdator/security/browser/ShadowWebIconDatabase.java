package com.obdator.security.browser;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no WebView provider, so WebIconDatabase.getInstance() throws.
 * This shadow hands out a plain icon database that keeps no icons (the device's WebView would).
 * Registered for every test and the start in robolectric.properties.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase
{
    private static final WebIconDatabase INSTANCE = new WebIconDatabase()
    {
        @Override public void open(String path) { }
        @Override public void close() { }
        @Override public void removeAllIcons() { }
        @Override public void requestIconForPageUrl(String url, IconListener listener) { }
        @Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
        @Override public void retainIconForPageUrl(String url) { }
        @Override public void releaseIconForPageUrl(String url) { }
    };

    @Implementation
    protected static WebIconDatabase getInstance()
    {
        return INSTANCE;
    }
}
