package com.obdator.engine.httplib;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Turns OkHttp's answer to an enqueued call into a WrSdkHttpClientCallback call: the body is
 * handled by the client as for a blocking call, then onSuccess or onFailure gets the result with
 * the response's own status code and headers.
 *
 * @param <T> The type the body is deserialized to
 */
public class WrSdkHttpClientExecuteCallback<T> implements Callback {
    private final Type returnType;
    private final WrSdkHttpClientCallback<T> callback;
    private final WrSdkHttpClient client;

    public WrSdkHttpClientExecuteCallback(Type returnType, WrSdkHttpClientCallback<T> callback, WrSdkHttpClient client) {
        this.returnType = returnType;
        this.callback = callback;
        this.client = client;
    }

    /**
     * No response arrived, so there is no status code (0) and no headers (null).
     */
    @Override
    public void onFailure(Call call, IOException e) {
        callback.onFailure(new WrSdkHttpClientException(e), 0, null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        T result;
        try {
            result = client.handleResponse(response, returnType);
        } catch (WrSdkHttpClientException e) {
            callback.onFailure(e, response.code(), response.headers().toMultimap());
            return;
        }
        // A 204 or a call without a return type succeeds with a null result; callers tell them
        // apart by the code.
        callback.onSuccess(result, response.code(), response.headers().toMultimap());
    }
}
