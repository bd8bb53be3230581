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
import com.obdator.generated.ar20.models.AR20ReqData;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Client for the /HealthCheck and /Req endpoints. It follows the same builder, check, blocking and
 * Async layering as the other generated API classes.
 */
public class AdSubmitApi {
    private WrSdkHttpClient apiClient;

    /**
     * Builds a private WrSdkHttpClient. Use the other constructor when one client should serve
     * several API classes.
     */
    public AdSubmitApi() {
        this(new WrSdkHttpClient());
    }

    public AdSubmitApi(WrSdkHttpClient apiClient) {
        this.apiClient = apiClient;
    }

    public WrSdkHttpClient getWrSdkHttpClient() {
        return apiClient;
    }

    /**
     * Only Calls built after this use the replacement client.
     */
    public void setWrSdkHttpClient(WrSdkHttpClient apiClient) {
        this.apiClient = apiClient;
    }
    
    /* Build call for healthCheckGet */
    public Call healthCheckGetCall(final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        // The GET carries no body, yet a JSON Content-Type is still put into the headers below.
        Object localVarPostBody = null;
        
        ArrayList<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        ArrayList<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<>();
        Map<String, String> localVarHeaderParams = new HashMap<>();

        HashMap localVarFormParams = new HashMap<>();

        String[] localVarAccepts = {
            "application/json"
        };
        String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        // Accept is added only when selectHeaderAccept gives a non-null value.
        if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

        String[] localVarContentTypes = {
            "application/json"
        };
        localVarHeaderParams.put("Content-Type", apiClient.selectHeaderContentType(localVarContentTypes));

        // add progress on download if available
        if (progressListener != null) {
            // Runs only when a download listener exists. Each response body is wrapped so the
            // listener is told of bytes read. The interceptor is added on the client from
            // getHttpClient(), so its scope is that client, not this single Call.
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
     * There are no parameters to check, so this simply builds the Call.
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
        // Only the parsed body is returned. Use healthCheckGetWithHttpInfo for status and headers.
        return resp.getData();
    }


    /**
     *  (synchronously)   
     * @return WrSdkHttpClientResponse<AR20HealthCheckResponse>
     * @throws WrSdkHttpClientException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public WrSdkHttpClientResponse<AR20HealthCheckResponse> healthCheckGetWithHttpInfo() throws WrSdkHttpClientException {
        Call call = healthCheckGetValidateBeforeCall(null, null);
        // The TypeToken subclass preserves the generic type so the response can be parsed into
        // AR20HealthCheckResponse.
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

        // A null callback leaves both listeners null, so no progress interceptor is added.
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
        // The callback receives an AR20HealthCheckResponse, parsed with the same type as the
        // blocking path.
        apiClient.executeAsync(call, localVarReturnType, callback);
        return call;
    }
    /* Build call for uploadReqData */
    public Call uploadReqDataCall(String token, String mid1, String mid2, String mid3, AR20ReqData reqdata, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        // This builder performs no required-value checks. A null token or mid only drops that
        // header. The public wrappers validate before reaching here.
        ArrayList<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        ArrayList<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<>();
        Map<String, String> localVarHeaderParams = new HashMap<>();
        // Headers are included only for non-null values. That is how the optional sv, client_host
        // and os are left out. An empty string is still sent.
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
        // The header name is client_host while the parameter is clientHost. They must be changed
        // separately.
        if (clientHost != null)
            localVarHeaderParams.put("client_host", apiClient.parameterToString(clientHost));
        if (os != null)
            localVarHeaderParams.put("os", apiClient.parameterToString(os));

        // Neither form fields nor query parameters are sent. reqdata alone forms the payload.
        HashMap localVarFormParams = new HashMap<>();

        String[] localVarAccepts = {
            "application/json"
        };
        String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

        String[] localVarContentTypes = {
            "application/json"
        };
        // reqdata goes to buildCall as the body object, declared as JSON.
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
        
        // No auth names are listed, so the token travels only in the 'token' header.
        String[] localVarAuthNames = new String[] {  };
        // Upload progress reaches progressRequestListener through buildCall. Download progress
        // uses the interceptor above.
        return apiClient.buildCall("/Req", "POST", localVarQueryParams, localVarCollectionQueryParams, reqdata, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }
    
    /**
     * Checks run before building, so a null token, mid1, mid2, mid3 or reqdata throws before any
     * header or interceptor exists. Empty strings pass, and sv, clientHost and os are optional.
     */
    private Call uploadReqDataValidateBeforeCall(String token, String mid1, String mid2, String mid3, AR20ReqData reqdata, String sv, String clientHost, String os, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {

		// verify the required parameter 'token' is set
        if (token == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'token' when calling uploadReqData(Async)");
        }
        
		// verify the required parameter 'mid1' is set
        if (mid1 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid1' when calling uploadReqData(Async)");
        }
        
		// verify the required parameter 'mid2' is set
        if (mid2 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid2' when calling uploadReqData(Async)");
        }
        
		// verify the required parameter 'mid3' is set
        if (mid3 == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'mid3' when calling uploadReqData(Async)");
        }
        
		// verify the required parameter 'reqdata' is set
        if (reqdata == null) {
            throw new WrSdkHttpClientException("Missing the required parameter 'reqdata' when calling uploadReqData(Async)");
        }
        

        Call call = uploadReqDataCall(token, mid1, mid2, mid3, reqdata, sv, clientHost, os, progressListener, progressRequestListener);
        return call;

    }
    
    
    /**
     *   Provide Req Data 
     * @param token unique token (required)
     * @param mid1 machine id 1 (required)
     * @param mid2 machine id 2 (required)
     * @param mid3 machine id 3 (required)
     * @param reqdata Request data (required)
     * @param sv Service version. (optional)
     * @param clientHost Calling host  name. (optional)
     * @param os os value. (optional)
     * @return void
     * @throws WrSdkHttpClientException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public void uploadReqData(String token, String mid1, String mid2, String mid3, AR20ReqData reqdata, String sv, String clientHost, String os) throws WrSdkHttpClientException {
         // The response is dropped. Errors surface only as WrSdkHttpClientException.
         uploadReqDataWithHttpInfo(token, mid1, mid2, mid3, reqdata, sv, clientHost, os);
    }


    /**
     *   Provide Req Data 
     * @param token unique token (required)
     * @param mid1 machine id 1 (required)
     * @param mid2 machine id 2 (required)
     * @param mid3 machine id 3 (required)
     * @param reqdata Request data (required)
     * @param sv Service version. (optional)
     * @param clientHost Calling host  name. (optional)
     * @param os os value. (optional)
     * @return WrSdkHttpClientResponse<Void>
     * @throws WrSdkHttpClientException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public WrSdkHttpClientResponse<Void> uploadReqDataWithHttpInfo(String token, String mid1, String mid2, String mid3, AR20ReqData reqdata, String sv, String clientHost, String os) throws WrSdkHttpClientException {
        // No listeners are passed here, so the blocking path never registers an interceptor.
        Call call = uploadReqDataValidateBeforeCall(token, mid1, mid2, mid3, reqdata, sv, clientHost, os, null, null);
        // Called without a return type, in line with the Void result.
        return apiClient.execute(call);
    }


    /**
     *  (asynchronously)  Provide Req Data 
     * @param token unique token (required)
     * @param mid1 machine id 1 (required)
     * @param mid2 machine id 2 (required)
     * @param mid3 machine id 3 (required)
     * @param reqdata Request data (required)
     * @param sv Service version. (optional)
     * @param clientHost Calling host  name. (optional)
     * @param os os value. (optional)
     * @param callback The callback to be executed when the API call finishes
     * @return The request call
     * @throws WrSdkHttpClientException If fail to process the API call, e.g. serializing the request body object
     */
    public Call uploadReqDataAsync(String token, String mid1, String mid2, String mid3, AR20ReqData reqdata, String sv, String clientHost, String os, final WrSdkHttpClientCallback<Void> callback) throws WrSdkHttpClientException {

        WkSdkHttpClientProgressResponseBody.ProgressListener progressListener = null;
        WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener = null;

        // Listeners are created only for a non-null callback. Without one no progress is reported.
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

        // Invalid arguments throw here, synchronously, before anything is queued.
        Call call = uploadReqDataValidateBeforeCall(token, mid1, mid2, mid3, reqdata, sv, clientHost, os, progressListener, progressRequestListener);
        apiClient.executeAsync(call, callback);
        // The Call is returned so the caller can cancel the queued request.
        return call;
    }
}
