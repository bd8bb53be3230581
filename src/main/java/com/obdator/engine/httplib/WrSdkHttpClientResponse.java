package com.obdator.engine.httplib;

import java.util.List;
import java.util.Map;

/**
 * The outcome of a call: the HTTP status code, the response headers and the deserialized body
 * (null when the call has no return type or the server answered 204).
 *
 * @param <T> The type of the deserialized body
 */
public class WrSdkHttpClientResponse<T> {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final T data;

    public WrSdkHttpClientResponse(int statusCode, Map<String, List<String>> headers, T data) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public T getData() {
        return data;
    }
}
