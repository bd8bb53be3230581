package com.obdator.generated.ar20.api;

import com.google.gson.reflect.TypeToken;
import com.obdator.engine.httplib.WkSdkHttpClientProgressResponseBody;
import com.obdator.engine.httplib.WrSdkHttpClient;
import com.obdator.engine.httplib.WrSdkHttpClientCallback;
import com.obdator.engine.httplib.WrSdkHttpClientException;
import com.obdator.engine.httplib.WrSdkHttpClientPair;
import com.obdator.engine.httplib.WrSdkHttpClientProgressRequestBody;
import com.obdator.engine.httplib.WrSdkHttpClientResponse;
import com.obdator.generated.ar20.models.AR20HealthCheckResponse;
import com.obdator.generated.ar20.models.AR20IPMRequest;
import com.obdator.generated.ar20.models.AR20IPMResponse;
import com.obdator.generated.ar20.models.AR20PushToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Response;

public class DeviceApi {

    /**
     * Every call this instance builds goes through this client, including its headers,
     * interceptors and execution.
     */
    private WrSdkHttpClient apiClient;

    public DeviceApi() {
        // Each instance made this way gets its own new client, not one shared with other DeviceApi
        // instances.
        this(new WrSdkHttpClient());
    }

    public DeviceApi(WrSdkHttpClient apiClient) {
        this.apiClient = apiClient;
    }

    public WrSdkHttpClient getWrSdkHttpClient() {
        return apiClient;
    }

    /**
     * Only calls built after the swap use the new client. A Call that was already returned was
     * built by the old one.
     */
    public void setWrSdkHttpClient(WrSdkHttpClient apiClient) { this.apiClient = apiClient; }

    /**
     * Build call for healthCheckGet
     * @param progressListener Progress listener
     * @param progressRequestListener Progress request listener
     * @return Call to execute
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call healthCheckGetCall(final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        Object localVarPostBody = null;

        String localVarPath = "/HealthCheck";

        // Both lists stay empty; no operation in this class sends query parameters.
        List<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        List<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<WrSdkHttpClientPair>();

        Map<String, String> localVarHeaderParams = new HashMap<String, String>();

        // The form map stays empty; bodies are sent as JSON, not as form fields.
        Map localVarFormParams = new HashMap();

        final String[] localVarAccepts = {
            "application/json"
        };
        final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        // Accept is set only when the client picks a value from the list. Content-Type is always
        // put, even for a bodiless GET, using whatever selectHeaderContentType returns.
        if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

        final String[] localVarContentTypes = {
            "application/json"
        };
        final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        localVarHeaderParams.put("Content-Type", localVarContentType);

        if(progressListener != null) {
            apiClient.getHttpClient().networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // The request passes through unchanged; only the response body is replaced.
                    // The new body still reads from the original, so its content and length stay
                    // the same.
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                    .body(new WkSdkHttpClientProgressResponseBody(originalResponse.body(), progressListener))
                    .build();
                }
            });
        }

        // No auth scheme names are given, so buildCall applies none. Credentials travel only as
        // the explicit token or ApiKey headers set above.
        String[] localVarAuthNames = new String[] {  };
        // The GET carries a null body. The request progress listener is passed through even though
        // there is no body to upload.
        return apiClient.buildCall(localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }

    /**
     * /HealthCheck takes no parameters, so there is nothing to validate and the call is built
     * directly.
     */
    private Call healthCheckGetValidateBeforeCall(final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        

        Call call = healthCheckGetCall(progressListener, progressRequestListener);
        return call;

    }

    /**
     * GET /HealthCheck
     * @return AR20HealthCheckResponse
     * @throws WrSdkHttpClientException If the API call fails
     */
    public AR20HealthCheckResponse healthCheckGet() throws WrSdkHttpClientException {
        // Only the parsed body is returned. Status and headers are available through
        // healthCheckGetWithHttpInfo.
        WrSdkHttpClientResponse<AR20HealthCheckResponse> resp = healthCheckGetWithHttpInfo();
        return resp.getData();
    }

    /**
     * GET /HealthCheck
     * @return WrSdkHttpClientResponse&lt;AR20HealthCheckResponse&gt;
     * @throws WrSdkHttpClientException If the API call fails
     */
    public WrSdkHttpClientResponse<AR20HealthCheckResponse> healthCheckGetWithHttpInfo() throws WrSdkHttpClientException {
        // Null listeners mean no response-wrapping interceptor and no upload progress for the
        // blocking call.
        Call call = healthCheckGetValidateBeforeCall(null, null);
        // The anonymous TypeToken subclass keeps the full generic type at runtime despite erasure,
        // so Gson knows what to deserialize into.
        Type localVarReturnType = new TypeToken<AR20HealthCheckResponse>(){}.getType();
        // Runs the call on the current thread and parses the JSON body into the given type.
        return apiClient.execute(call, localVarReturnType);
    }

    /**
     * GET /HealthCheck (asynchronously)
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call healthCheckGetAsync(final WrSdkHttpClientCallback<AR20HealthCheckResponse> callback) throws WrSdkHttpClientException {

        WkSdkHttpClientProgressResponseBody.ProgressListener progressListener = null;
        WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener = null;

        // Progress listeners exist only when a callback is given. With a null callback both stay
        // null, so no interceptor is added and no upload progress is tracked.
        if (callback != null) {
            progressListener = new WkSdkHttpClientProgressResponseBody.ProgressListener() {
                @Override
                public void update(long bytesRead, long contentLength, boolean done) {
                    // Download progress is forwarded to the callback unchanged; contentLength is
                    // whatever the response body reports.
                    callback.onDownloadProgress(bytesRead, contentLength, done);
                }
            };

            progressRequestListener = new WrSdkHttpClientProgressRequestBody.ProgressRequestListener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                    // Upload progress comes from the request body wrapper that buildCall receives
                    // as progressRequestListener.
                    callback.onUploadProgress(bytesWritten, contentLength, done);
                }
            };
        }

        // Validation happens before executeAsync, so a build error is thrown to the caller and
        // never reaches the callback.
        Call call = healthCheckGetValidateBeforeCall(progressListener, progressRequestListener);
        Type localVarReturnType = new TypeToken<AR20HealthCheckResponse>(){}.getType();
        apiClient.executeAsync(call, localVarReturnType, callback);
        // The same Call that was queued is returned, so the caller can cancel it.
        return call;
    }
    /**
     * Build call for iPMPost
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param deviceDetails Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @param progressListener Progress listener
     * @param progressRequestListener Progress request listener
     * @return Call to execute
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call iPMPostCall(String token, String mid1, String mid2, String mid3, AR20IPMRequest deviceDetails, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        // iPMPostCall is public but does no checks of its own. Called directly with a null
        // required argument, it builds a request that simply lacks that header or body; only the
        // ValidateBeforeCall path rejects nulls.
        Object localVarPostBody = deviceDetails;

        String localVarPath = "/IPM";

        List<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        List<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<WrSdkHttpClientPair>();

        Map<String, String> localVarHeaderParams = new HashMap<String, String>();

        // Each header is added only when its value is non-null. Required and optional values are
        // handled alike here, so an omitted optional value sends no header at all rather than an
        // empty one.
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

        // The wire header is "client_host" with an underscore, not the Java parameter name.
        // Renaming it here changes what the server receives.
        if (clientHost != null)
        localVarHeaderParams.put("client_host", apiClient.parameterToString(clientHost));

        if (os != null)
        localVarHeaderParams.put("os", apiClient.parameterToString(os));

        Map localVarFormParams = new HashMap();

        final String[] localVarAccepts = {
            "application/json"
        };
        final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

        final String[] localVarContentTypes = {
            "application/json"
        };
        final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        localVarHeaderParams.put("Content-Type", localVarContentType);

        // Download progress is reported by wrapping every network response body in a progress
        // body. The sync methods pass a null listener, so they never reach this step.
        if(progressListener != null) {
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

        // The header-only credentials noted above for the health check apply here as well.
        String[] localVarAuthNames = new String[] {  };
        return apiClient.buildCall(localVarPath, "POST", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }

    /**
     * Every public iPMPost entry point goes through here, so a request with a null token, mid1,
     * mid2, mid3 or body is never built. The checks run in that order, and the first null one is
     * named in the exception. Empty strings pass, because only null is tested.
     */
    private Call iPMPostValidateBeforeCall(String token, String mid1, String mid2, String mid3, AR20IPMRequest deviceDetails, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        

        // verify the required parameter 'token' is set
        if (token == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'token' when calling iPMPost(Async)");
        }
        

        // verify the required parameter 'mid1' is set
        if (mid1 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid1' when calling iPMPost(Async)");
        }
        

        // verify the required parameter 'mid2' is set
        if (mid2 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid2' when calling iPMPost(Async)");
        }
        

        // verify the required parameter 'mid3' is set
        if (mid3 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid3' when calling iPMPost(Async)");
        }
        

        // verify the required parameter 'deviceDetails' is set
        if (deviceDetails == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'deviceDetails' when calling iPMPost(Async)");
        }
        

        Call call = iPMPostCall(token, mid1, mid2, mid3, deviceDetails, sv, clientHost, os, progressListener, progressRequestListener);
        return call;

    }

    /**
     * POST /IPM
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param deviceDetails Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @return AR20IPMResponse
     * @throws WrSdkHttpClientException If the API call fails
     */
    public AR20IPMResponse iPMPost(String token, String mid1, String mid2, String mid3, AR20IPMRequest deviceDetails, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        // Returns only the parsed AR20IPMResponse; use iPMPostWithHttpInfo when the status code or
        // headers are needed.
        WrSdkHttpClientResponse<AR20IPMResponse> resp = iPMPostWithHttpInfo(token, mid1, mid2, mid3, deviceDetails, sv, clientHost, os);
        return resp.getData();
    }

    /**
     * POST /IPM
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param deviceDetails Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @return WrSdkHttpClientResponse&lt;AR20IPMResponse&gt;
     * @throws WrSdkHttpClientException If the API call fails
     */
    public WrSdkHttpClientResponse<AR20IPMResponse> iPMPostWithHttpInfo(String token, String mid1, String mid2, String mid3, AR20IPMRequest deviceDetails, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        // Validation runs first, so a missing required argument throws before any network access.
        Call call = iPMPostValidateBeforeCall(token, mid1, mid2, mid3, deviceDetails, sv, clientHost, os, null, null);
        Type localVarReturnType = new TypeToken<AR20IPMResponse>(){}.getType();
        return apiClient.execute(call, localVarReturnType);
    }

    /**
     * POST /IPM (asynchronously)
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param deviceDetails Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call iPMPostAsync(String token, String mid1, String mid2, String mid3, AR20IPMRequest deviceDetails, String sv, String clientHost, String os, final WrSdkHttpClientCallback<AR20IPMResponse> callback) throws WrSdkHttpClientException {

        // Same listener wiring as healthCheckGetAsync. Here the listeners matter only once a
        // request passes validation.
        WkSdkHttpClientProgressResponseBody.ProgressListener progressListener = null;
        WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener = null;

        if (callback != null) {
            progressListener = new WkSdkHttpClientProgressResponseBody.ProgressListener() {
                @Override
                public void update(long bytesRead, long contentLength, boolean done) {
                    callback.onDownloadProgress(bytesRead, contentLength, done);
                }
            };

            progressRequestListener = new WrSdkHttpClientProgressRequestBody.ProgressRequestListener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                    callback.onUploadProgress(bytesWritten, contentLength, done);
                }
            };
        }

        // A missing required argument throws here, before anything is queued, so the callback is
        // not invoked.
        Call call = iPMPostValidateBeforeCall(token, mid1, mid2, mid3, deviceDetails, sv, clientHost, os, progressListener, progressRequestListener);
        Type localVarReturnType = new TypeToken<AR20IPMResponse>(){}.getType();
        apiClient.executeAsync(call, localVarReturnType, callback);
        return call;
    }
    /**
     * Build call for pushTokenPost
     * @param apiKey  (required)
     * @param deviceIds Request body (required)
     * @param progressListener Progress listener
     * @param progressRequestListener Progress request listener
     * @return Call to execute
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call pushTokenPostCall(String apiKey, List<String> deviceIds, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        // The list itself is the request body; buildCall serializes it with the declared JSON
        // content type.
        Object localVarPostBody = deviceIds;

        String localVarPath = "/PushToken";

        List<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        List<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<WrSdkHttpClientPair>();

        Map<String, String> localVarHeaderParams = new HashMap<String, String>();

        // The key goes in an "ApiKey" header, unlike the token-based headers used by /IPM and the
        // PUT on /PushToken.
        if (apiKey != null)
        localVarHeaderParams.put("ApiKey", apiClient.parameterToString(apiKey));

        Map localVarFormParams = new HashMap();

        final String[] localVarAccepts = {
            "application/json"
        };
        final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

        final String[] localVarContentTypes = {
            "application/json"
        };
        final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        localVarHeaderParams.put("Content-Type", localVarContentType);

        if(progressListener != null) {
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
        return apiClient.buildCall(localVarPath, "POST", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }

    /**
     * Only null is rejected. An empty deviceIds list passes and is sent as an empty JSON array
     * body; an empty apiKey string is also sent as is. apiKey is checked before deviceIds, so that
     * is the one named when both are missing.
     */
    private Call pushTokenPostValidateBeforeCall(String apiKey, List<String> deviceIds, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        

        // verify the required parameter 'apiKey' is set
        if (apiKey == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'apiKey' when calling pushTokenPost(Async)");
        }
        

        // verify the required parameter 'deviceIds' is set
        if (deviceIds == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'deviceIds' when calling pushTokenPost(Async)");
        }
        

        Call call = pushTokenPostCall(apiKey, deviceIds, progressListener, progressRequestListener);
        return call;

    }

    /**
     * POST /PushToken
     * @param apiKey  (required)
     * @param deviceIds Request body (required)
     * @return List&lt;AR20PushToken&gt;
     * @throws WrSdkHttpClientException If the API call fails
     */
    public List<AR20PushToken> pushTokenPost(String apiKey, List<String> deviceIds) throws WrSdkHttpClientException {
        // Returns only the parsed token list; the status code and headers are dropped.
        WrSdkHttpClientResponse<List<AR20PushToken>> resp = pushTokenPostWithHttpInfo(apiKey, deviceIds);
        return resp.getData();
    }

    /**
     * POST /PushToken
     * @param apiKey  (required)
     * @param deviceIds Request body (required)
     * @return WrSdkHttpClientResponse&lt;List&lt;AR20PushToken&gt;&gt;
     * @throws WrSdkHttpClientException If the API call fails
     */
    public WrSdkHttpClientResponse<List<AR20PushToken>> pushTokenPostWithHttpInfo(String apiKey, List<String> deviceIds) throws WrSdkHttpClientException {
        Call call = pushTokenPostValidateBeforeCall(apiKey, deviceIds, null, null);
        // The list type must keep its element type, or Gson would yield untyped maps instead of
        // AR20PushToken objects.
        Type localVarReturnType = new TypeToken<List<AR20PushToken>>(){}.getType();
        return apiClient.execute(call, localVarReturnType);
    }

    /**
     * POST /PushToken (asynchronously)
     * @param apiKey  (required)
     * @param deviceIds Request body (required)
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call pushTokenPostAsync(String apiKey, List<String> deviceIds, final WrSdkHttpClientCallback<List<AR20PushToken>> callback) throws WrSdkHttpClientException {

        WkSdkHttpClientProgressResponseBody.ProgressListener progressListener = null;
        WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener = null;

        // Only a non-null callback produces progress listeners; a null one queues the call without
        // progress tracking.
        if (callback != null) {
            progressListener = new WkSdkHttpClientProgressResponseBody.ProgressListener() {
                @Override
                public void update(long bytesRead, long contentLength, boolean done) {
                    callback.onDownloadProgress(bytesRead, contentLength, done);
                }
            };

            progressRequestListener = new WrSdkHttpClientProgressRequestBody.ProgressRequestListener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                    callback.onUploadProgress(bytesWritten, contentLength, done);
                }
            };
        }

        Call call = pushTokenPostValidateBeforeCall(apiKey, deviceIds, progressListener, progressRequestListener);
        Type localVarReturnType = new TypeToken<List<AR20PushToken>>(){}.getType();
        // The response is parsed into a list of AR20PushToken before the callback receives it.
        apiClient.executeAsync(call, localVarReturnType, callback);
        return call;
    }
    /**
     * Build call for pushTokenPut
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param pushToken Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @param progressListener Progress listener
     * @param progressRequestListener Progress request listener
     * @return Call to execute
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call pushTokenPutCall(String token, String mid1, String mid2, String mid3, AR20PushToken pushToken, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        Object localVarPostBody = pushToken;

        // Same path as pushTokenPost. Only the HTTP verb, the headers and the body type tell the
        // two operations apart.
        String localVarPath = "/PushToken";

        List<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        List<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<WrSdkHttpClientPair>();

        Map<String, String> localVarHeaderParams = new HashMap<String, String>();

        // The same null-skip rule applies to each header. Because headers live in a HashMap, a
        // second put with the same name replaces the first.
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

        if (clientHost != null)
        localVarHeaderParams.put("client_host", apiClient.parameterToString(clientHost));

        if (os != null)
        localVarHeaderParams.put("os", apiClient.parameterToString(os));

        Map localVarFormParams = new HashMap();

        final String[] localVarAccepts = {
            "application/json"
        };
        final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

        final String[] localVarContentTypes = {
            "application/json"
        };
        final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        localVarHeaderParams.put("Content-Type", localVarContentType);

        if(progressListener != null) {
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
        return apiClient.buildCall(localVarPath, "PUT", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }

    /**
     * Same checks and order as iPMPost: token, mid1, mid2, mid3, then the body. Only the message
     * names a different operation.
     */
    private Call pushTokenPutValidateBeforeCall(String token, String mid1, String mid2, String mid3, AR20PushToken pushToken, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        

        // verify the required parameter 'token' is set
        if (token == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'token' when calling pushTokenPut(Async)");
        }
        

        // verify the required parameter 'mid1' is set
        if (mid1 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid1' when calling pushTokenPut(Async)");
        }
        

        // verify the required parameter 'mid2' is set
        if (mid2 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid2' when calling pushTokenPut(Async)");
        }
        

        // verify the required parameter 'mid3' is set
        if (mid3 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid3' when calling pushTokenPut(Async)");
        }
        

        // verify the required parameter 'pushToken' is set
        if (pushToken == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'pushToken' when calling pushTokenPut(Async)");
        }
        

        Call call = pushTokenPutCall(token, mid1, mid2, mid3, pushToken, sv, clientHost, os, progressListener, progressRequestListener);
        return call;

    }

    /**
     * PUT /PushToken
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param pushToken Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @throws WrSdkHttpClientException If the API call fails
     */
    public void pushTokenPut(String token, String mid1, String mid2, String mid3, AR20PushToken pushToken, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        // Only the HTTP info is discarded here. Failures still surface as the declared exception.
        pushTokenPutWithHttpInfo(token, mid1, mid2, mid3, pushToken, sv, clientHost, os);
    }

    /**
     * PUT /PushToken
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param pushToken Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @return WrSdkHttpClientResponse&lt;Void&gt;
     * @throws WrSdkHttpClientException If the API call fails
     */
    public WrSdkHttpClientResponse<Void> pushTokenPutWithHttpInfo(String token, String mid1, String mid2, String mid3, AR20PushToken pushToken, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        Call call = pushTokenPutValidateBeforeCall(token, mid1, mid2, mid3, pushToken, sv, clientHost, os, null, null);
        // Without a return type nothing is deserialized; the result carries no data, only the
        // response details.
        return apiClient.execute(call);
    }

    /**
     * PUT /PushToken (asynchronously)
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param pushToken Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call pushTokenPutAsync(String token, String mid1, String mid2, String mid3, AR20PushToken pushToken, String sv, String clientHost, String os, final WrSdkHttpClientCallback<Void> callback) throws WrSdkHttpClientException {

        WkSdkHttpClientProgressResponseBody.ProgressListener progressListener = null;
        WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener = null;

        // The Void callback still gets upload and download progress, even though the response has
        // no parsed body.
        if (callback != null) {
            progressListener = new WkSdkHttpClientProgressResponseBody.ProgressListener() {
                @Override
                public void update(long bytesRead, long contentLength, boolean done) {
                    callback.onDownloadProgress(bytesRead, contentLength, done);
                }
            };

            progressRequestListener = new WrSdkHttpClientProgressRequestBody.ProgressRequestListener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                    callback.onUploadProgress(bytesWritten, contentLength, done);
                }
            };
        }

        Call call = pushTokenPutValidateBeforeCall(token, mid1, mid2, mid3, pushToken, sv, clientHost, os, progressListener, progressRequestListener);
        // No return type is passed, matching the Void callback; the callback gets no parsed body.
        apiClient.executeAsync(call, callback);
        return call;
    }
}
