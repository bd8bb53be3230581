package com.obdator.generated.ar20.api;

import com.google.gson.reflect.TypeToken;
import com.obdator.engine.httplib.WkSdkHttpClientProgressResponseBody;
import com.obdator.engine.httplib.WkSdkHttpClientProgressResponseBody.ProgressListener;
import com.obdator.engine.httplib.WrSdkHttpClient;
import com.obdator.engine.httplib.WrSdkHttpClientCallback;
import com.obdator.engine.httplib.WrSdkHttpClientException;
import com.obdator.engine.httplib.WrSdkHttpClientPair;
import com.obdator.engine.httplib.WrSdkHttpClientProgressRequestBody.ProgressRequestListener;
import com.obdator.engine.httplib.WrSdkHttpClientResponse;
import com.obdator.generated.ar20.models.AR20HealthCheckResponse;
import com.obdator.generated.ar20.models.AR20Request;
import com.obdator.generated.ar20.models.AR20Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Client for the /Determine and /HealthCheck endpoints. Each operation has a Call builder, a
 * validating wrapper, a blocking method and an async method, all built on the same
 * WrSdkHttpClient.
 */
public class AdHashoutApi {
    private WrSdkHttpClient apiClient;

    public AdHashoutApi() {
        // Uses a fresh client with its default settings.
        this(new WrSdkHttpClient());
    }

    public AdHashoutApi(WrSdkHttpClient apiClient) {
        this.apiClient = apiClient;
    }

    public WrSdkHttpClient getWrSdkHttpClient() {
        return apiClient;
    }

    public void setWrSdkHttpClient(WrSdkHttpClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Expose response progress events.
     *
     * @param progressListener a {@link com.obdator.engine.httplib.WkSdkHttpClientProgressResponseBody.ProgressListener}
     *                         instance
     * @return Call object
     * @throws com.obdator.engine.httplib.WrSdkHttpClientException if fail to serialize the request body object
     */
    public Call determinePostCall(final String token, final String mid1, final String mid2, final String mid3, final AR20Request detRequest, final String sv, final String clientHost, final String os, final ProgressListener progressListener, final ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        // The request object is passed to buildCall as the body, which serializes it there.
        Object localVarPostBody = detRequest;

        // create path and map variables
        String localVarPath = "/Determine";

        List<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        List<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<WrSdkHttpClientPair>();

        Map<String, String> localVarHeaderParams = new HashMap<String, String>();

        // Each header is added only when its value is non-null. sv, clientHost and os are never
        // validated, so passing null simply omits that header.
        if (token != null)
            localVarHeaderParams.put("token", apiClient.parameterToString(token));
        if (sv != null)
            localVarHeaderParams.put("sv", apiClient.parameterToString(sv));
        if (mid1 != null)
            localVarHeaderParams.put("mid1", apiClient.parameterToString(mid1));
        if (mid2 != null)
            localVarHeaderParams.put("mid2", apiClient.parameterToString(mid2));
        if (mid3 != null)
            localVarHeaderParams.put("mid3", apiClient.parameterToString(mid3));
        // The header name uses an underscore, "client_host", not the Java parameter name.
        if (clientHost != null)
            localVarHeaderParams.put("client_host", apiClient.parameterToString(clientHost));
        if (os != null)
            localVarHeaderParams.put("os", apiClient.parameterToString(os));

        Map<String, String> localVarFormParams = new HashMap<String, String>();

        final String[] localVarAccepts = {
                "application/json"
        };
        // Accept is set only if the client selects a value from the list; Content-Type below is
        // always put.
        final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

        final String[] localVarContentTypes = {
                "application/json"
        };
        localVarHeaderParams.put("Content-Type", apiClient.selectHeaderContentType(localVarContentTypes));

        if (progressListener != null) {
            // Wraps each response body so download progress is reported while the body is read.
            // The interceptor is added to the client's shared network interceptor list, not to
            // this call alone.
            apiClient.getHttpClient().networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new WkSdkHttpClientProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                }
            });
        }

        // No auth names are applied; authentication travels as the "token" header.
        String[] localVarAuthNames = new String[] { };
        // Only builds the Call; nothing is sent until it is executed or enqueued.
        return apiClient.buildCall(localVarPath, "POST", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }

    /**
     * Checks the five required parameters in order and reports the first null one. This happens
     * before any Call is built, so nothing is sent when validation fails.
     */
    @SuppressWarnings("rawtypes")
    private Call determinePostValidateBeforeCall(String token, String mid1, String mid2, String mid3, AR20Request detRequest, String sv, String clientHost, String os, final ProgressListener progressListener, final ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        
        // verify the required parameter 'token' is set
        if (token == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'token' when calling determinePost(Async)");
        }
        
        // verify the required parameter 'mid1' is set
        if (mid1 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid1' when calling determinePost(Async)");
        }
        
        // verify the required parameter 'mid2' is set
        if (mid2 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid2' when calling determinePost(Async)");
        }
        
        // verify the required parameter 'mid3' is set
        if (mid3 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid3' when calling determinePost(Async)");
        }
        
        // verify the required parameter 'detRequest' is set
        if (detRequest == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'detRequest' when calling determinePost(Async)");
        }
        

        Call call = determinePostCall(token, mid1, mid2, mid3, detRequest, sv, clientHost, os, progressListener, progressRequestListener);
        return call;

    }
    
    /**
     * Perform a threat determination based on your request.
     * @param token Authentication token. (required)
     * @param mid1 Device identifier. (required)
     * @param mid2 Device identifier. (required)
     * @param mid3 Device identifier. (required)
     * @param detRequest Request body (required)
     * @param sv Service version.
     * @param clientHost Client host
     * @param os Operating system
     * @return AR20Response
     * @throws com.obdator.engine.httplib.WrSdkHttpClientException if fail to call API, including serialization error
     */
    public AR20Response determinePost(String token, String mid1, String mid2, String mid3, AR20Request detRequest, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        // Returns only the deserialized body; the status code and headers in the full response are
        // dropped.
        WrSdkHttpClientResponse<AR20Response> resp = determinePostWithHttpInfo(token, mid1, mid2, mid3, detRequest, sv, clientHost, os);
        return resp.getData();
    }

    /**
     * Perform a threat determination based on your request.
     * @param token Authentication token. (required)
     * @param mid1 Device identifier. (required)
     * @param mid2 Device identifier. (required)
     * @param mid3 Device identifier. (required)
     * @param detRequest Request body (required)
     * @param sv Service version.
     * @param clientHost Client host
     * @param os Operating system
     * @return AR20Response
     * @throws com.obdator.engine.httplib.WrSdkHttpClientException if fail to call API, including serialization error
     */
    public WrSdkHttpClientResponse<AR20Response> determinePostWithHttpInfo(String token, String mid1, String mid2, String mid3, AR20Request detRequest, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        // Blocking calls pass no progress listeners, so no interceptor is added.
        Call call = determinePostValidateBeforeCall(token, mid1, mid2, mid3, detRequest, sv, clientHost, os, null, null);
        // An anonymous TypeToken subclass keeps the generic type at runtime so the body can be
        // deserialized into AR20Response.
        Type localVarReturnType = new TypeToken<AR20Response>(){}.getType();
        return apiClient.execute(call, localVarReturnType);
    }

    /**
     * Perform a threat determination based on your request. (asynchronously)
     * @param token Authentication token. (required)
     * @param mid1 Device identifier. (required)
     * @param mid2 Device identifier. (required)
     * @param mid3 Device identifier. (required)
     * @param detRequest Request body (required)
     * @param sv Service version.
     * @param clientHost Client host
     * @param os Operating system
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws com.obdator.engine.httplib.WrSdkHttpClientException If fail to process the API call, e.g. serializing the request body object
     */
    public Call determinePostAsync(String token, String mid1, String mid2, String mid3, AR20Request detRequest, String sv, String clientHost, String os, final WrSdkHttpClientCallback<AR20Response> callback) throws WrSdkHttpClientException {

        ProgressListener progressListener = null;
        ProgressRequestListener progressRequestListener = null;

        // With a null callback no listeners are created; the null callback is still handed to
        // executeAsync.
        if (callback != null) {
            progressListener = new ProgressListener() {
                @Override
                public void update(long bytesRead, long contentLength, boolean done) {
                    callback.onDownloadProgress(bytesRead, contentLength, done);
                }
            };

            progressRequestListener = new ProgressRequestListener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                    callback.onUploadProgress(bytesWritten, contentLength, done);
                }
            };
        }

        // Validation errors throw here on the caller's thread, before anything is enqueued.
        Call call = determinePostValidateBeforeCall(token, mid1, mid2, mid3, detRequest, sv, clientHost, os, progressListener, progressRequestListener);
        Type localVarReturnType = new TypeToken<AR20Response>(){}.getType();
        apiClient.executeAsync(call, localVarReturnType, callback);
        // The returned Call is the one already enqueued; it can be cancelled, but not executed
        // again.
        return call;
    }
    /**
     * Expose response progress events.
     *
     * @param progressListener a {@link com.obdator.engine.httplib.WkSdkHttpClientProgressResponseBody.ProgressListener}
     *                         instance
     * @return Call object
     * @throws com.obdator.engine.httplib.WrSdkHttpClientException if fail to serialize the request body object
     */
    public Call healthCheckGetCall(final ProgressListener progressListener, final ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        // A GET has no body, though the Content-Type header is still set below.
        Object localVarPostBody = null;

        // create path and map variables
        String localVarPath = "/HealthCheck";

        List<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        List<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<WrSdkHttpClientPair>();

        Map<String, String> localVarHeaderParams = new HashMap<String, String>();

        Map<String, String> localVarFormParams = new HashMap<String, String>();

        final String[] localVarAccepts = {
                "application/json"
        };
        final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

        final String[] localVarContentTypes = {
                "application/json"
        };
        localVarHeaderParams.put("Content-Type", apiClient.selectHeaderContentType(localVarContentTypes));

        if (progressListener != null) {
            apiClient.getHttpClient().networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new WkSdkHttpClientProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                }
            });
        }

        String[] localVarAuthNames = new String[] {  };
        return apiClient.buildCall(localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }

    @SuppressWarnings("rawtypes")
    private Call healthCheckGetValidateBeforeCall(final ProgressListener progressListener, final ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        

        // There are no required parameters, so there is nothing to check before building the Call.
        Call call = healthCheckGetCall(progressListener, progressRequestListener);
        return call;

    }
    
    /**
     * Perform a health check based on your request.
     * @return AR20HealthCheckResponse
     * @throws com.obdator.engine.httplib.WrSdkHttpClientException if fail to call API, including serialization error
     */
    public AR20HealthCheckResponse healthCheckGet() throws WrSdkHttpClientException {
        WrSdkHttpClientResponse<AR20HealthCheckResponse> resp = healthCheckGetWithHttpInfo();
        return resp.getData();
    }

    /**
     * Perform a health check based on your request.
     * @return AR20HealthCheckResponse
     * @throws com.obdator.engine.httplib.WrSdkHttpClientException if fail to call API, including serialization error
     */
    public WrSdkHttpClientResponse<AR20HealthCheckResponse> healthCheckGetWithHttpInfo() throws WrSdkHttpClientException {
        // No progress listeners, so no interceptor is added for the blocking health check.
        Call call = healthCheckGetValidateBeforeCall(null, null);
        Type localVarReturnType = new TypeToken<AR20HealthCheckResponse>(){}.getType();
        return apiClient.execute(call, localVarReturnType);
    }

    /**
     * Perform a health check based on your request. (asynchronously)
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws com.obdator.engine.httplib.WrSdkHttpClientException If fail to process the API call, e.g. serializing the request body object
     */
    public Call healthCheckGetAsync(final WrSdkHttpClientCallback<AR20HealthCheckResponse> callback) throws WrSdkHttpClientException {

        ProgressListener progressListener = null;
        ProgressRequestListener progressRequestListener = null;

        // Progress events are forwarded to the callback only when one is given; a null callback
        // leaves both listeners null.
        if (callback != null) {
            progressListener = new ProgressListener() {
                @Override
                public void update(long bytesRead, long contentLength, boolean done) {
                    callback.onDownloadProgress(bytesRead, contentLength, done);
                }
            };

            progressRequestListener = new ProgressRequestListener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                    callback.onUploadProgress(bytesWritten, contentLength, done);
                }
            };
        }

        Call call = healthCheckGetValidateBeforeCall(progressListener, progressRequestListener);
        Type localVarReturnType = new TypeToken<AR20HealthCheckResponse>(){}.getType();
        apiClient.executeAsync(call, localVarReturnType, callback);
        return call;
    }
}
