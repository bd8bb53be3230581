/*
 * Holds one User-Agent string from construction and rebuilds each outgoing request with it before
 * passing it down the OkHttp chain.
 */
package com.obdator.engine.httplib;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the configured User-Agent on every request, replacing OkHttp's default one.
 */
public class WrSdkHttpClientUserAgentInterceptor implements Interceptor {
    private final String userAgent;

    public WrSdkHttpClientUserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent already on the request rather than adding a second
        // value.
        Request request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
