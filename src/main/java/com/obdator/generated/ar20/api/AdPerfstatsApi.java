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

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Client for the /PerformanceStats and /HealthCheck endpoints. Each operation has four layers: a
 * public builder that makes the OkHttp Call, a private check of required values, a blocking pair
 * (plain and WithHttpInfo) and an Async form.
 */
public class AdPerfstatsApi {
    private WrSdkHttpClient apiClient;

    /**
     * Creates its own WrSdkHttpClient. Pass one in through the other constructor to share a
     * client, and anything registered on it, across API classes.
     */
    public AdPerfstatsApi() {
        this(new WrSdkHttpClient());
    }

    public AdPerfstatsApi(WrSdkHttpClient apiClient) {
        this.apiClient = apiClient;
    }

    public WrSdkHttpClient getWrSdkHttpClient() {
        return apiClient;
    }

    /**
     * Calls built after this go through the new client. A Call already built was made by the
     * previous one.
     */
    public void setWrSdkHttpClient(WrSdkHttpClient apiClient) {
        this.apiClient = apiClient;
    }
    
    /* Build call for addPerformanceStats */
    public Call addPerformanceStatsCall(String token, String mid1, String mid2, String mid3, String stats, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        // This builder does not check required values. A null token or mid leaves its header out
        // instead of failing, so callers wanting the check should use the public wrappers, which
        // validate first.
        ArrayList<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        ArrayList<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<>();
        Map<String, String> localVarHeaderParams = new HashMap<>();
        // Each header is added only when its value is non-null. This is how the optional sv,
        // client_host and os are dropped. An empty string is still sent as an empty header.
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
        // The header is named client_host with an underscore while the parameter is clientHost.
        // Renaming one does not rename the other.
        if (clientHost != null)
            localVarHeaderParams.put("client_host", apiClient.parameterToString(clientHost));
        if (os != null)
            localVarHeaderParams.put("os", apiClient.parameterToString(os));

        // No form fields or query parameters are used. The whole payload is the stats string.
        HashMap localVarFormParams = new HashMap<>();

        String[] localVarAccepts = {
            "application/json"
        };
        String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        // Accept is set only when selectHeaderAccept returns a value.
        if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

        String[] localVarContentTypes = {
            "application/json"
        };
        // stats is handed to buildCall as the body object under a JSON Content-Type.
        localVarHeaderParams.put("Content-Type", apiClient.selectHeaderContentType(localVarContentTypes));

        // add progress on download if available
        if (progressListener != null) {
            // Only when a download listener is given, a network interceptor wraps the response
            // body in WkSdkHttpClientProgressResponseBody so the listener sees bytes as they are
            // read. The interceptor is added to the client returned by getHttpClient(), not to
            // this Call alone.
            apiClient.getHttpClient().networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new WkSdkHttpClientProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                }
            });
        }
        
        // The list of auth names is empty. The token reaches the server only as the 'token' header
        // set above.
        String[] localVarAuthNames = new String[] {  };
        // Upload progress goes through progressRequestListener, given to buildCall. Download
        // progress goes through the interceptor above.
        return apiClient.buildCall("/PerformanceStats", "POST", localVarQueryParams, localVarCollectionQueryParams, stats, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }
    
    /**
     * Checks run before the builder. A missing token, mid1, mid2, mid3 or stats therefore throws
     * WrSdkHttpClientException before any header is built or interceptor added. Only null is
     * rejected, so an empty string passes. sv, clientHost and os are never checked.
     */
    private Call addPerformanceStatsValidateBeforeCall(String token, String mid1, String mid2, String mid3, String stats, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {

		// verify the required parameter 'token' is set
        if (token == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'token' when calling addPerformanceStats(Async)");
        }
        
		// verify the required parameter 'mid1' is set
        if (mid1 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid1' when calling addPerformanceStats(Async)");
        }
        
		// verify the required parameter 'mid2' is set
        if (mid2 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid2' when calling addPerformanceStats(Async)");
        }
        
		// verify the required parameter 'mid3' is set
        if (mid3 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid3' when calling addPerformanceStats(Async)");
        }
        
		// verify the required parameter 'stats' is set
        if (stats == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'stats' when calling addPerformanceStats(Async)");
        }
        

        Call call = addPerformanceStatsCall(token, mid1, mid2, mid3, stats, sv, clientHost, os, progressListener, progressRequestListener);
        return call;

    }
    
    
    /**
     *   Add performance stats 
     * @param token unique token (required)
     * @param mid1 machine id 1 (required)
     * @param mid2 machine id 2 (required)
     * @param mid3 machine id 3 (required)
     * @param stats Performance statistics string (required)
     * @param sv service version. (optional)
     * @param clientHost Calling host  name. (optional)
     * @param os os value. (optional)
     * @return void
     * @throws WrSdkHttpClientException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public void addPerformanceStats(String token, String mid1, String mid2, String mid3, String stats, String sv, String clientHost, String os) throws WrSdkHttpClientException {
         // The response is discarded. A failure shows up only as the thrown exception.
         addPerformanceStatsWithHttpInfo(token, mid1, mid2, mid3, stats, sv, clientHost, os);
    }


    /**
     *   Add performance stats 
     * @param token unique token (required)
     * @param mid1 machine id 1 (required)
     * @param mid2 machine id 2 (required)
     * @param mid3 machine id 3 (required)
     * @param stats Performance statistics string (required)
     * @param sv service version. (optional)
     * @param clientHost Calling host  name. (optional)
     * @param os os value. (optional)
     * @return WrSdkHttpClientResponse<Void>
     * @throws WrSdkHttpClientException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public WrSdkHttpClientResponse<Void> addPerformanceStatsWithHttpInfo(String token, String mid1, String mid2, String mid3, String stats, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        // The blocking form passes no listeners, so no progress interceptor is registered.
        Call call = addPerformanceStatsValidateBeforeCall(token, mid1, mid2, mid3, stats, sv, clientHost, os, null, null);
        // No return type is passed, matching the Void result.
        return apiClient.execute(call);
    }


    /**
     *  (asynchronously)  Add performance stats 
     * @param token unique token (required)
     * @param mid1 machine id 1 (required)
     * @param mid2 machine id 2 (required)
     * @param mid3 machine id 3 (required)
     * @param stats Performance statistics string (required)
     * @param sv service version. (optional)
     * @param clientHost Calling host  name. (optional)
     * @param os os value. (optional)
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws WrSdkHttpClientException If fail to process the API call, e.g. serializing the request body object
     */
    public Call addPerformanceStatsAsync(String token, String mid1, String mid2, String mid3, String stats, String sv, String clientHost, String os, final WrSdkHttpClientCallback<Void> callback) throws WrSdkHttpClientException {

        WkSdkHttpClientProgressResponseBody.ProgressListener progressListener = null;
        WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener = null;

        // With a null callback both listeners stay null. No interceptor is added and no progress
        // is reported.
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

        // Validation also runs here, so invalid arguments throw from this method itself rather
        // than being passed to the callback.
        Call call = addPerformanceStatsValidateBeforeCall(token, mid1, mid2, mid3, stats, sv, clientHost, os, progressListener, progressRequestListener);
        apiClient.executeAsync(call, callback);
        // The returned Call lets the caller cancel the request while it is in flight.
        return call;
    }
    /* Build call for healthCheckGet */
    public Call healthCheckGetCall(final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        // A GET has no body, so this stays null. Content-Type is still set to JSON below.
        Object localVarPostBody = null;
        
        ArrayList<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        ArrayList<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<>();
        Map<String, String> localVarHeaderParams = new HashMap<>();

        HashMap localVarFormParams = new HashMap<>();

        String[] localVarAccepts = {
            "application/json"
        };
        String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

        String[] localVarContentTypes = {
            "application/json"
        };
        localVarHeaderParams.put("Content-Type", apiClient.selectHeaderContentType(localVarContentTypes));

        // add progress on download if available
        if (progressListener != null) {
            apiClient.getHttpClient().networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new WkSdkHttpClientProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                }
            });
        }
        
        String[] localVarAuthNames = new String[] {  };
        return apiClient.buildCall("/HealthCheck", "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }
    
    /**
     * The health check has no parameters to verify. This step only keeps the same shape as the
     * other operations.
     */
    private Call healthCheckGetValidateBeforeCall(final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        
        Call call = healthCheckGetCall(progressListener, progressRequestListener);
        return call;

    }
    
    
    /**
     *  (synchronously)   
     * @return AR20HealthCheckResponse
     * @throws WrSdkHttpClientException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public AR20HealthCheckResponse healthCheckGet() throws WrSdkHttpClientException {
        WrSdkHttpClientResponse<AR20HealthCheckResponse> resp = healthCheckGetWithHttpInfo();
        // Returns only the parsed body. Status and headers are available from
        // healthCheckGetWithHttpInfo.
        return resp.getData();
    }


    /**
     *  (synchronously)   
     * @return WrSdkHttpClientResponse<AR20HealthCheckResponse>
     * @throws WrSdkHttpClientException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public WrSdkHttpClientResponse<AR20HealthCheckResponse> healthCheckGetWithHttpInfo() throws WrSdkHttpClientException {
        Call call = healthCheckGetValidateBeforeCall(null, null);
        // The anonymous TypeToken subclass keeps the generic type at run time, so the body can be
        // parsed into AR20HealthCheckResponse.
        Type localVarReturnType = new TypeToken<AR20HealthCheckResponse>(){}.getType();
        return apiClient.execute(call, localVarReturnType);
    }


    /**
     * (asynchronously)  
     *   
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws WrSdkHttpClientException If fail to process the API call, e.g. serializing the request body object
     */
    public Call healthCheckGetAsync(final WrSdkHttpClientCallback<AR20HealthCheckResponse> callback) throws WrSdkHttpClientException {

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

        Call call = healthCheckGetValidateBeforeCall(progressListener, progressRequestListener);
        Type localVarReturnType = new TypeToken<AR20HealthCheckResponse>(){}.getType();
        // The same return type as the blocking path, so the callback receives an
        // AR20HealthCheckResponse.
        apiClient.executeAsync(call, localVarReturnType, callback);
        return call;
    }
}
