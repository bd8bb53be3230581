package com.obdator.generated.ar20.api;

import com.google.gson.reflect.TypeToken;
import com.obdator.engine.httplib.WkSdkHttpClientProgressResponseBody;
import com.obdator.engine.httplib.WrSdkHttpClient;
import com.obdator.engine.httplib.WrSdkHttpClientCallback;
import com.obdator.engine.httplib.WrSdkHttpClientException;
import com.obdator.engine.httplib.WrSdkHttpClientPair;
import com.obdator.engine.httplib.WrSdkHttpClientProgressRequestBody;
import com.obdator.engine.httplib.WrSdkHttpClientResponse;
import com.obdator.generated.ar20.models.AR20ReqUpdateRequest;
import com.obdator.generated.ar20.models.AR20ReqsRequest;
import com.obdator.generated.ar20.models.AR20ReqsResponse;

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
 * Client for /Reqs: POST asks which data the service wants for a batch of SHA1s, PUT reports how
 * one of those requests ended. The data itself is uploaded through AdSubmitApi.
 */
public class ReqsApi {

    /**
     * Every call this instance builds goes through this client, including its headers,
     * interceptors and execution.
     */
    private WrSdkHttpClient apiClient;

    public ReqsApi() {
        // Each instance made this way gets its own new client, not one shared with other ReqsApi
        // instances.
        this(new WrSdkHttpClient());
    }

    public ReqsApi(WrSdkHttpClient apiClient) {
        this.apiClient = apiClient;
    }

    public WrSdkHttpClient getWrSdkHttpClient() {
        return apiClient;
    }
    /**
     * Build call for reqsPost
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param reqsRequest Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @param progressListener Progress listener
     * @param progressRequestListener Progress request listener
     * @return Call to execute
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call reqsPostCall(String token, String mid1, String mid2, String mid3, AR20ReqsRequest reqsRequest, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        // reqsPostCall is public but does no checks of its own. Called directly with a null
        // required argument, it builds a request that simply lacks that header or body; only the
        // ValidateBeforeCall path rejects nulls.
        Object localVarPostBody = reqsRequest;

        String localVarPath = "/Reqs";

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

        // No auth scheme names are given, so buildCall applies none; the token header is the
        // credential.
        String[] localVarAuthNames = new String[] {  };
        return apiClient.buildCall(localVarPath, "POST", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }

    /**
     * Every public reqsPost entry point goes through here, so a request with a null token, mid1,
     * mid2, mid3 or body is never built. The checks run in that order, and the first null one is
     * named in the exception. Empty strings pass, because only null is tested.
     */
    private Call reqsPostValidateBeforeCall(String token, String mid1, String mid2, String mid3, AR20ReqsRequest reqsRequest, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        

        // verify the required parameter 'token' is set
        if (token == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'token' when calling reqsPost(Async)");
        }
        

        // verify the required parameter 'mid1' is set
        if (mid1 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid1' when calling reqsPost(Async)");
        }
        

        // verify the required parameter 'mid2' is set
        if (mid2 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid2' when calling reqsPost(Async)");
        }
        

        // verify the required parameter 'mid3' is set
        if (mid3 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid3' when calling reqsPost(Async)");
        }
        

        // verify the required parameter 'reqsRequest' is set
        if (reqsRequest == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'reqsRequest' when calling reqsPost(Async)");
        }
        

        Call call = reqsPostCall(token, mid1, mid2, mid3, reqsRequest, sv, clientHost, os, progressListener, progressRequestListener);
        return call;

    }

    /**
     * POST /Reqs
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param reqsRequest Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @return AR20ReqsResponse
     * @throws WrSdkHttpClientException If the API call fails
     */
    public AR20ReqsResponse reqsPost(String token, String mid1, String mid2, String mid3, AR20ReqsRequest reqsRequest, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        // Returns only the parsed AR20ReqsResponse; use reqsPostWithHttpInfo when the status code or
        // headers are needed.
        WrSdkHttpClientResponse<AR20ReqsResponse> resp = reqsPostWithHttpInfo(token, mid1, mid2, mid3, reqsRequest, sv, clientHost, os);
        return resp.getData();
    }

    /**
     * POST /Reqs
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param reqsRequest Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @return WrSdkHttpClientResponse&lt;AR20ReqsResponse&gt;
     * @throws WrSdkHttpClientException If the API call fails
     */
    public WrSdkHttpClientResponse<AR20ReqsResponse> reqsPostWithHttpInfo(String token, String mid1, String mid2, String mid3, AR20ReqsRequest reqsRequest, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        // Validation runs first, so a missing required argument throws before any network access.
        Call call = reqsPostValidateBeforeCall(token, mid1, mid2, mid3, reqsRequest, sv, clientHost, os, null, null);
        Type localVarReturnType = new TypeToken<AR20ReqsResponse>(){}.getType();
        return apiClient.execute(call, localVarReturnType);
    }

    /**
     * POST /Reqs (asynchronously)
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param reqsRequest Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call reqsPostAsync(String token, String mid1, String mid2, String mid3, AR20ReqsRequest reqsRequest, String sv, String clientHost, String os, final WrSdkHttpClientCallback<AR20ReqsResponse> callback) throws WrSdkHttpClientException {

        // Progress listeners exist only when a callback is given, and matter only once the request
        // passes validation.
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
        Call call = reqsPostValidateBeforeCall(token, mid1, mid2, mid3, reqsRequest, sv, clientHost, os, progressListener, progressRequestListener);
        Type localVarReturnType = new TypeToken<AR20ReqsResponse>(){}.getType();
        apiClient.executeAsync(call, localVarReturnType, callback);
        return call;
    }
    /**
     * Build call for reqsPut
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param reqUpdateRequest Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @param progressListener Progress listener
     * @param progressRequestListener Progress request listener
     * @return Call to execute
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call reqsPutCall(String token, String mid1, String mid2, String mid3, AR20ReqUpdateRequest reqUpdateRequest, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        Object localVarPostBody = reqUpdateRequest;

        // Same path as reqsPost. Only the HTTP verb and the body type tell the two operations
        // apart.
        String localVarPath = "/Reqs";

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
     * Same checks and order as reqsPost: token, mid1, mid2, mid3, then the body. Only the message
     * names a different operation.
     */
    private Call reqsPutValidateBeforeCall(String token, String mid1, String mid2, String mid3, AR20ReqUpdateRequest reqUpdateRequest, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        

        // verify the required parameter 'token' is set
        if (token == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'token' when calling reqsPut(Async)");
        }
        

        // verify the required parameter 'mid1' is set
        if (mid1 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid1' when calling reqsPut(Async)");
        }
        

        // verify the required parameter 'mid2' is set
        if (mid2 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid2' when calling reqsPut(Async)");
        }
        

        // verify the required parameter 'mid3' is set
        if (mid3 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid3' when calling reqsPut(Async)");
        }
        

        // verify the required parameter 'reqUpdateRequest' is set
        if (reqUpdateRequest == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'reqUpdateRequest' when calling reqsPut(Async)");
        }
        

        Call call = reqsPutCall(token, mid1, mid2, mid3, reqUpdateRequest, sv, clientHost, os, progressListener, progressRequestListener);
        return call;

    }

    /**
     * PUT /Reqs
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param reqUpdateRequest Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @throws WrSdkHttpClientException If the API call fails
     */
    public void reqsPut(String token, String mid1, String mid2, String mid3, AR20ReqUpdateRequest reqUpdateRequest, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        // Only the HTTP info is discarded here. Failures still surface as the declared exception.
        reqsPutWithHttpInfo(token, mid1, mid2, mid3, reqUpdateRequest, sv, clientHost, os);
    }

    /**
     * PUT /Reqs
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param reqUpdateRequest Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @return WrSdkHttpClientResponse&lt;Void&gt;
     * @throws WrSdkHttpClientException If the API call fails
     */
    public WrSdkHttpClientResponse<Void> reqsPutWithHttpInfo(String token, String mid1, String mid2, String mid3, AR20ReqUpdateRequest reqUpdateRequest, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        Call call = reqsPutValidateBeforeCall(token, mid1, mid2, mid3, reqUpdateRequest, sv, clientHost, os, null, null);
        // Without a return type nothing is deserialized; the result carries no data, only the
        // response details.
        return apiClient.execute(call);
    }

    /**
     * PUT /Reqs (asynchronously)
     * @param token  (required)
     * @param mid1  (required)
     * @param mid2  (required)
     * @param mid3  (required)
     * @param reqUpdateRequest Request body (required)
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param os  (optional)
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call reqsPutAsync(String token, String mid1, String mid2, String mid3, AR20ReqUpdateRequest reqUpdateRequest, String sv, String clientHost, String os, final WrSdkHttpClientCallback<Void> callback) throws WrSdkHttpClientException {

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

        Call call = reqsPutValidateBeforeCall(token, mid1, mid2, mid3, reqUpdateRequest, sv, clientHost, os, progressListener, progressRequestListener);
        // No return type is passed, matching the Void callback; the callback gets no parsed body.
        apiClient.executeAsync(call, callback);
        return call;
    }
}
