package com.obdator.security.browser;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: Robolectric's WebView keeps no HTTP authentication logins. This adds the store a
 * device's WebView keeps per host and realm, and nothing else. Registered for every test and the
 * start in robolectric.properties, in place of Robolectric's own WebView shadow it extends.
 */
@Implements(WebView.class)
public class ShadowHttpAuthWebView extends ShadowWebView
{
    private static final Map<String, String[]> LOGINS = new HashMap<>();

    @Implementation
    protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password)
    {
        LOGINS.put(host + "\n" + realm, new String[] { username, password });
    }

    @Implementation
    protected String[] getHttpAuthUsernamePassword(String host, String realm)
    {
        return LOGINS.get(host + "\n" + realm);
    }
}
