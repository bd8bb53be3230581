package com.obdator.generated.ar20.api;

import com.google.gson.reflect.TypeToken;
import com.obdator.engine.httplib.WkSdkHttpClientProgressResponseBody;
import com.obdator.engine.httplib.WrSdkHttpClient;
import com.obdator.engine.httplib.WrSdkHttpClientException;
import com.obdator.engine.httplib.WrSdkHttpClientPair;
import com.obdator.engine.httplib.WrSdkHttpClientProgressRequestBody;
import com.obdator.engine.httplib.WrSdkHttpClientResponse;
import com.obdator.generated.ar20.models.AR20MobileDefinition;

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
 * Client for GET /MobileDefinition, which names the definitions behind the spy ids that /Determine
 * reported. Unlike the other AR20 services it takes the caller's identity as one auth header (the
 * Base64 JSON from AdAuth) instead of the token and mid headers.
 */
public class MobiledefServiceApi {

    /**
     * Every call this instance builds goes through this client, including its headers,
     * interceptors and execution.
     */
    private WrSdkHttpClient apiClient;

    public MobiledefServiceApi() {
        // Each instance made this way gets its own new client, not one shared with other
        // MobiledefServiceApi instances.
        this(new WrSdkHttpClient());
    }

    public MobiledefServiceApi(WrSdkHttpClient apiClient) {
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
     * Build call for mobileDefinitionGet
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param auth  (optional)
     * @param spyIds  (optional)
     * @param progressListener Progress listener
     * @param progressRequestListener Progress request listener
     * @return Call to execute
     * @throws WrSdkHttpClientException If the call cannot be built
     */
    public Call mobileDefinitionGetCall(String sv, String clientHost, String auth, List<Integer> spyIds, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        Object localVarPostBody = null;

        String localVarPath = "/MobileDefinition";

        List<WrSdkHttpClientPair> localVarQueryParams = new ArrayList<WrSdkHttpClientPair>();
        List<WrSdkHttpClientPair> localVarCollectionQueryParams = new ArrayList<WrSdkHttpClientPair>();
        // The ids go as one comma-separated query value, for example spyIds=3,17; a null or empty
        // list adds no parameter at all.
        if (spyIds != null)
        localVarCollectionQueryParams.addAll(apiClient.parameterToWrSdkHttpClientPairs("csv", "spyIds", spyIds));

        Map<String, String> localVarHeaderParams = new HashMap<String, String>();

        // Each header is added only when its value is non-null, so the null sv and clientHost that
        // AdAPI passes send no header at all.
        if (sv != null)
        localVarHeaderParams.put("sv", apiClient.parameterToString(sv));

        if (clientHost != null)
        localVarHeaderParams.put("client_host", apiClient.parameterToString(clientHost));

        if (auth != null)
        localVarHeaderParams.put("auth", apiClient.parameterToString(auth));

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
        return apiClient.buildCall(localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, progressRequestListener);
    }

    /**
     * Every parameter of this operation is optional, so there is nothing to check and the call is
     * built directly.
     */
    private Call mobileDefinitionGetValidateBeforeCall(String sv, String clientHost, String auth, List<Integer> spyIds, final WkSdkHttpClientProgressResponseBody.ProgressListener progressListener, final WrSdkHttpClientProgressRequestBody.ProgressRequestListener progressRequestListener) throws WrSdkHttpClientException {
        

        Call call = mobileDefinitionGetCall(sv, clientHost, auth, spyIds, progressListener, progressRequestListener);
        return call;

    }

    /**
     * GET /MobileDefinition
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param auth  (optional)
     * @param spyIds  (optional)
     * @return List&lt;AR20MobileDefinition&gt;
     * @throws WrSdkHttpClientException If the API call fails
     */
    public List<AR20MobileDefinition> mobileDefinitionGet(String sv, String clientHost, String auth, List<Integer> spyIds) throws WrSdkHttpClientException {
        WrSdkHttpClientResponse<List<AR20MobileDefinition>> resp = mobileDefinitionGetWithHttpInfo(sv, clientHost, auth, spyIds);
        return resp.getData();
    }

    /**
     * GET /MobileDefinition
     * @param sv  (optional)
     * @param clientHost  (optional)
     * @param auth  (optional)
     * @param spyIds  (optional)
     * @return WrSdkHttpClientResponse&lt;List&lt;AR20MobileDefinition&gt;&gt;
     * @throws WrSdkHttpClientException If the API call fails
     */
    public WrSdkHttpClientResponse<List<AR20MobileDefinition>> mobileDefinitionGetWithHttpInfo(String sv, String clientHost, String auth, List<Integer> spyIds) throws WrSdkHttpClientException {
        Call call = mobileDefinitionGetValidateBeforeCall(sv, clientHost, auth, spyIds, null, null);
        // The list type keeps its element type, so Gson yields AR20MobileDefinition objects rather
        // than untyped maps.
        Type localVarReturnType = new TypeToken<List<AR20MobileDefinition>>(){}.getType();
        return apiClient.execute(call, localVarReturnType);
    }
}
