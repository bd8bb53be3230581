package com.obdator.security.browser;

import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

/**
 * Host stand-in: Robolectric has no WebView provider, so GeolocationPermissions.getInstance()
 * throws. This shadow hands out a plain store of the origins allowed to use geolocation, answering
 * as the device's WebView does (an origin is allowed once allow() was called for it).
 * Registered for every test and the start in robolectric.properties.
 */
@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions
{
    private static final Set<String> ALLOWED = new HashSet<>();

    private static final GeolocationPermissions INSTANCE = new GeolocationPermissions()
    {
        @Override public void getAllowed(String origin, ValueCallback<Boolean> callback) { callback.onReceiveValue(ALLOWED.contains(origin)); }
        @Override public void allow(String origin) { ALLOWED.add(origin); }
        @Override public void clearAll() { ALLOWED.clear(); }
    };

    @Implementation
    protected static GeolocationPermissions getInstance()
    {
        return INSTANCE;
    }
}
