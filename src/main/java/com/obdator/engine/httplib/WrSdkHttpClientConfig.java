package com.obdator.engine.httplib;

import okhttp3.Cache;

/**
 * Settings a WrSdkHttpClient lays over its pinned OkHttp client. The defaults are OkHttp's own
 * 10 second timeouts, no cache and no User-Agent of our own, so a fresh config changes nothing.
 */
public class WrSdkHttpClientConfig {
    private static final long DEFAULT_TIMEOUT_MILLIS = 10 * 1000;

    private long connectionTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    private long writeTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    private long readTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    private Cache cache = null;
    /**
     * Null or empty keeps OkHttp's User-Agent; anything else is set on every request.
     */
    private String userAgent = null;

    public WrSdkHttpClientConfig() {
    }

    public long getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    public void setConnectionTimeoutMillis(long connectionTimeoutMillis) {
        this.connectionTimeoutMillis = connectionTimeoutMillis;
    }

    public long getWriteTimeoutMillis() {
        return writeTimeoutMillis;
    }

    public void setWriteTimeoutMillis(long writeTimeoutMillis) {
        this.writeTimeoutMillis = writeTimeoutMillis;
    }

    public long getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    public void setReadTimeoutMillis(long readTimeoutMillis) {
        this.readTimeoutMillis = readTimeoutMillis;
    }

    public Cache getCache() {
        return cache;
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
