package com.obdator.engine.httplib;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Lets through only requests to the one hostname the client was pinned for. The certificate pinner
 * checks only hosts it has pins for; this keeps the client from reaching any other host at all.
 */
public class WrSdkHttpClientPinningInterceptor implements Interceptor {
    private final String hostname;

    /**
     * @param hostname The pinned host, as WrSdkHttpClient keys its pins (without a leading "www.")
     */
    public WrSdkHttpClientPinningInterceptor(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String host = chain.request().url().host();
        // Normalized as WrSdkHttpClient does for its pin map; HttpUrl hosts are already lowercase.
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }

        if (!host.equalsIgnoreCase(hostname)) {
            // Interceptors may only throw IOException; the code travels as its cause.
            throw new IOException(WrSdkHttpClientException.EXCEPTION_MESSAGE_NO_MATCHING_PINNED_CERTIFICATE,
                    new WrSdkHttpClientException(WrSdkHttpClientException.EXCEPTION_CODE_NO_MATCHING_PINNED_CERTIFICATE,
                            WrSdkHttpClientException.EXCEPTION_MESSAGE_NO_MATCHING_PINNED_CERTIFICATE));
        }

        return chain.proceed(chain.request());
    }
}
