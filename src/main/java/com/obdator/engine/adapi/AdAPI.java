/*
 * Client facade for five backend services: adhashout, adsubmit, mobiledefservice, reqs and device.
 * Each service is reached through its own generated API object wrapping a WrSdkHttpClient. One
 * shared instance is built lazily by getInstance with default production locations, or replaced by
 * initInstance with caller-given locations and HTTP config, and the with* methods swap single API
 * objects on the current instance. Each request method except getMobileDefinitions builds or takes
 * a generated request model and sends it with the token, mid1, mid2, mid3, sv, client host and os
 * taken from AdAuth. The Async variants hand a callback to the generated API instead of returning
 * a result.
 */
package com.obdator.engine.adapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.obdator.engine.adapi.adauth.AdAuth;
import com.obdator.engine.httplib.WrSdkHttpClient;
import com.obdator.engine.httplib.WrSdkHttpClientCallback;
import com.obdator.engine.httplib.WrSdkHttpClientConfig;
import com.obdator.engine.httplib.WrSdkHttpClientException;
import com.obdator.generated.ar20.api.AdHashoutApi;
import com.obdator.generated.ar20.api.AdSubmitApi;
import com.obdator.generated.ar20.api.DeviceApi;
import com.obdator.generated.ar20.api.MobiledefServiceApi;
import com.obdator.generated.ar20.api.ReqsApi;
import com.obdator.generated.ar20.models.AR20HashSet;
import com.obdator.generated.ar20.models.AR20IPMRequest;
import com.obdator.generated.ar20.models.AR20IPMResponse;
import com.obdator.generated.ar20.models.AR20MobileDefinition;
import com.obdator.generated.ar20.models.AR20PushToken;
import com.obdator.generated.ar20.models.AR20ReqData;
import com.obdator.generated.ar20.models.AR20ReqUpdateRequest;
import com.obdator.generated.ar20.models.AR20ReqsRequest;
import com.obdator.generated.ar20.models.AR20ReqsResponse;
import com.obdator.generated.ar20.models.AR20Request;
import com.obdator.generated.ar20.models.AR20Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AdAPI {
    /**
     * 401, the HTTP Unauthorized status.
     */
    public static final int UNAUTHORIZED_STATUS_CODE = 401;
    /**
     * 204, the HTTP No Content status.
     */
    public static final int NO_CONTENT_STATUS_CODE = 204;

    /**
     * Shared instance, set lazily by getInstance or replaced outright by initInstance.
     */
    private static AdAPI instance;
    /**
     * Each API field is set by the two-argument constructor or by a with* method; the no-argument
     * constructor leaves all five null, so request methods on such an instance throw
     * NullPointerException.
     */
    private AdHashoutApi adhashoutAPI;
    private AdSubmitApi adsubmitAPI;
    private MobiledefServiceApi mobiledefserviceAPI;
    private ReqsApi reqsAPI;
    private DeviceApi deviceAPI;

    /**
     * Fallback package name sent in in-product-messaging requests when the package manager lookup
     * fails or returns nothing.
     */
    private static final String WR_PACKAGE_NAME = "com.obdator.engine";

    private AdAPI() {
    }

    /**
     * Builds one WrSdkHttpClient per service from that service's URL string, all sharing the same
     * config object; a null URL in serviceLocations throws here.
     */
    private AdAPI(ServiceLocations serviceLocations, WrSdkHttpClientConfig httpClientConfig) {
        this.adhashoutAPI = new AdHashoutApi(
                new WrSdkHttpClient(serviceLocations.getAdhashoutURL().toString(), httpClientConfig));
        this.adsubmitAPI = new AdSubmitApi(
                new WrSdkHttpClient(serviceLocations.getAdsubmitURL().toString(), httpClientConfig));
        this.mobiledefserviceAPI = new MobiledefServiceApi(
                new WrSdkHttpClient(serviceLocations.getMobileDefServiceURL().toString(), httpClientConfig));
        this.reqsAPI = new ReqsApi(
                new WrSdkHttpClient(serviceLocations.getReqsURL().toString(), httpClientConfig));
        this.deviceAPI = new DeviceApi(
                new WrSdkHttpClient(serviceLocations.getDeviceURL().toString(), httpClientConfig));
    }

    public static AdAPI getInstance() {
        // Only a call made while no instance exists builds the default; later calls return
        // whatever instance is current, including one set by initInstance.
        if (instance == null) {
            // Set default prod server locations
            try {
                ServiceLocations prodServiceLocations = newServiceLocations(
                        new URL("https://ar20-prod-adhashout.backend.example/v1"),
                        new URL("https://ar20-prod-adsubmit.backend.example/v1"),
                        new URL("https://ar20-prod-mobiledefservice.backend.example/v1"),
                        new URL("https://ar20-prod-reqs.backend.example/v1"),
                        new URL("https://ar20-prod-device.backend.example/v1")
                );
                // Uses a fresh default WrSdkHttpClientConfig, unlike initInstance, which requires
                // one from the caller.
                instance = new AdAPI(prodServiceLocations, new WrSdkHttpClientConfig());
            } catch (MalformedURLException ex) {
                // On a malformed URL the instance has no API objects, so every request method
                // fails on a null field until with* methods or initInstance supply them.
                instance = new AdAPI();
            }
        }
        return instance;

    }

    /**
     * The with* setters change and return the current instance for chaining; since the instance is
     * shared, the change is seen by every later getInstance caller.
     */
    public AdAPI withAdhashoutAPI(AdHashoutApi adhashoutAPI) {
        this.adhashoutAPI = adhashoutAPI;
        return this;
    }

    public AdAPI withAdsubmitAPI(AdSubmitApi adsubmitAPI) {
        this.adsubmitAPI = adsubmitAPI;
        return this;
    }

    public AdAPI withMobileDefService(MobiledefServiceApi mobileDefServiceAPI) {
        this.mobiledefserviceAPI = mobileDefServiceAPI;
        return this;
    }

    public AdAPI withReqsAPI(ReqsApi reqsAPI) {
        this.reqsAPI = reqsAPI;
        return this;
    }

    public AdAPI withDeviceAPI(DeviceApi deviceAPI) {
        this.deviceAPI = deviceAPI;
        return this;
    }

    public static ServiceLocations newServiceLocations(URL adhashoutLocation, URL adsubmitLocation,
                                                       URL mobiledefserviceLocation, URL reqsLocation, URL deviceLocation) {
        // ServiceLocations is a non-static inner class, so it needs an enclosing AdAPI; a
        // throwaway AdAPI with null API fields serves that role and is not stored.
        return new AdAPI().new ServiceLocations(adhashoutLocation, adsubmitLocation, mobiledefserviceLocation, reqsLocation, deviceLocation);
    }

    public static void initInstance(ServiceLocations serviceLocations, WrSdkHttpClientConfig httpClientConfig)
            throws IllegalArgumentException {
        // Both arguments are checked before the instance is replaced, so a rejected call leaves
        // the previous instance in place.
        if (serviceLocations == null) {
            throw new IllegalArgumentException("servicelocations cannot be null");
        }

        if (httpClientConfig == null) {
            throw new IllegalArgumentException("clientConfig cannot be null");
        }

        // Replaces any existing instance, including one changed through with* methods.
        instance = new AdAPI(serviceLocations, httpClientConfig);
    }


    /**
     * Mutable holder for the five base URLs; the AdAPI constructor calls toString on each, so none
     * may be null by then.
     */
    public class ServiceLocations {
        private URL adhashoutURL;
        private URL adsubmitURL;
        private URL mobiledefserviceURL;
        private URL reqsURL;
        private URL deviceURL;

        public ServiceLocations(URL adhashout, URL adsubmit, URL mobiledefservice, URL reqs, URL device) {
            this.adhashoutURL = adhashout;
            this.adsubmitURL = adsubmit;
            this.mobiledefserviceURL = mobiledefservice;
            this.reqsURL = reqs;
            this.deviceURL = device;
        }

        /**
         * Default locations are paths on localhost over plain http; the constructor declares
         * MalformedURLException because of the URL constructor.
         */
        public ServiceLocations() throws MalformedURLException {
            // Defaults to localhost
            this.adhashoutURL = new URL("http://localhost/adhashout");
            this.adsubmitURL = new URL("http://localhost/adsubmit");
            this.mobiledefserviceURL = new URL("http://localhost/mobiledefservice");
            this.reqsURL = new URL("http://localhost/reqs");
            this.deviceURL = new URL("http://localhost/device");
        }

        /**
         * The with* methods set one URL and return this for chaining; the set* methods do the same
         * without returning anything.
         */
        public ServiceLocations withAdhashoutURL(URL adhashoutURL) {
            this.adhashoutURL = adhashoutURL;
            return this;
        }

        public ServiceLocations withAdsubmitURL(URL adsubmitURL) {
            this.adsubmitURL = adsubmitURL;
            return this;
        }

        public ServiceLocations withMobileDefServiceURL(URL mobiledefserviceURL) {
            this.mobiledefserviceURL = mobiledefserviceURL;
            return this;
        }

        public ServiceLocations withReqsURL(URL reqsURL) {
            this.reqsURL = reqsURL;
            return this;
        }

        public ServiceLocations withDeviceURL(URL deviceURL) {
            this.deviceURL = deviceURL;
            return this;
        }

        public URL getAdhashoutURL() {
            return this.adhashoutURL;
        }

        public void setAdhashoutURL(URL adhashoutURL) {
            this.adhashoutURL = adhashoutURL;
        }

        public URL getAdsubmitURL() {
            return this.adsubmitURL;
        }

        public void setAdsubmitURL(URL adsubmitURL) {
            this.adsubmitURL = adsubmitURL;
        }

        public URL getMobileDefServiceURL() {
            return this.mobiledefserviceURL;
        }

        public void setMobileDefServiceURL(URL mobileDefServiceURL) {
            this.mobiledefserviceURL = mobileDefServiceURL;
        }

        public URL getReqsURL() {
            return this.reqsURL;
        }

        public void setReqsURL(URL reqsURL) {
            this.reqsURL = reqsURL;
        }

        public URL getDeviceURL() {
            return this.deviceURL;
        }

        public void setDeviceURL(URL deviceURL) {
            this.deviceURL = deviceURL;
        }

    }

    /**
     * Sends the push token to the device service synchronously; the body's device id is mid1, the
     * same value also passed as the mid1 argument.
     */
    public void updateToken(AdAuth adAuth, String token) throws WrSdkHttpClientException {
        AR20PushToken reqPushToken = new AR20PushToken();
        reqPushToken.setToken(token);
        reqPushToken.setDeviceId(adAuth.getMid1());

        deviceAPI.pushTokenPut(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(), reqPushToken,
                adAuth.getSv(), adAuth.getClientHost(), adAuth.getOs());
    }

    /**
     * Same body as updateToken, but the request goes out asynchronously and the outcome reaches
     * responseListener.
     */
    public void updateTokenAsync(AdAuth adAuth, String token, WrSdkHttpClientCallback<Void> responseListener)
            throws WrSdkHttpClientException {
        AR20PushToken reqPushToken = new AR20PushToken();
        reqPushToken.setToken(token);
        reqPushToken.setDeviceId(adAuth.getMid1());

        deviceAPI.pushTokenPutAsync(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(), reqPushToken,
                adAuth.getSv(), adAuth.getClientHost(), adAuth.getOs(), responseListener);
    }

    /**
     * Wraps the hash sets in an AR20Request, posts it to adhashout synchronously and returns the
     * service's response.
     */
    public AR20Response determine(AdAuth adAuth, List<AR20HashSet> hashes)
            throws WrSdkHttpClientException {
        AR20Request request = new AR20Request();
        request.setHashsets(hashes);

        return adhashoutAPI.determinePost(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(), request,
                adAuth.getSv(), adAuth.getClientHost(), adAuth.getOs());
    }

    /**
     * Gathers device, locale and time zone details into an AR20IPMRequest and posts it
     * asynchronously; the AR20IPMResponse is delivered to responseListener.
     */
    public void getInProductMessaging(Context context, AdAuth adAuth, String latitude, String longitude, WrSdkHttpClientCallback<AR20IPMResponse> responseListener)
            throws WrSdkHttpClientException {
        String wrPackageName = WR_PACKAGE_NAME;
        ApplicationInfo info = null;
        // Any exception from the package manager is logged and swallowed, which leaves info null
        // so the default package name is sent.
        try {
            PackageManager mgr = context.getPackageManager();
            info = mgr.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (Exception e) {
            Log.d("Adapi:IPM", "Package Mgr Ex: " + e.toString());
        }
        if (info != null) {
            wrPackageName = info.packageName;
        }

        String languageScript = "";
        // Locale.getScript exists only from API 21, so older devices send an empty script.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            languageScript = Locale.getDefault().getScript();
        }

        AR20IPMRequest request = new AR20IPMRequest();


        request.setBrand(Build.BRAND);
        request.setSdk(Build.VERSION.SDK_INT);
        request.setManufacturer(Build.MANUFACTURER);
        request.setModel(Build.MODEL);
        request.setDevice(Build.DEVICE);
        request.setLanguage(Locale.getDefault().getLanguage());
        // Both values are in milliseconds; for a zone one hour ahead of UTC with no daylight
        // saving, the offset is 3600000 and the savings are 0.
        request.setTimezoneDstsavings(TimeZone.getDefault().getDSTSavings());
        request.setTimezoneOffset(TimeZone.getDefault().getRawOffset());
        request.setLanguage(Locale.getDefault().getLanguage());
        request.setCountry(Locale.getDefault().getCountry());
        // The version string is a fixed literal and is not read from the installed package.
        request.setWrVersion("5.5");
        request.setWrPackage(wrPackageName);
        request.setLanguageScript(languageScript);
        request.setLatitude(latitude);
        request.setLongitude(longitude);

        // Called on deviceAPI, so IPM requests go to the device service URL.
        deviceAPI.iPMPostAsync(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(), request,
                adAuth.getSv(), adAuth.getClientHost(), adAuth.getOs(), responseListener);
    }

    /**
     * Asynchronous form of determine; the AR20Response reaches responseListener.
     */
    public void determineAsync(AdAuth adAuth, List<AR20HashSet> hashes,
                               WrSdkHttpClientCallback<AR20Response> responseListener)
            throws WrSdkHttpClientException {
        AR20Request request = new AR20Request();
        request.setHashsets(hashes);

        adhashoutAPI.determinePostAsync(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(), request, adAuth.getSv(),
                adAuth.getClientHost(), adAuth.getOs(), responseListener);
    }

    /**
     * Unlike the other calls, only the base64 JSON auth string and the spy ids are sent, with null
     * for the first two arguments, and the request goes to the mobiledefservice location.
     */
    public List<AR20MobileDefinition> getMobileDefinitions(AdAuth adAuth, List<Integer> spyIds)
            throws WrSdkHttpClientException {
        // Logs the requested ids at debug level.
        Log.d("Generated** ", "getMobileDefinitions spyids " + spyIds);

        return mobiledefserviceAPI.mobileDefinitionGet(null,
                null, adAuth.getBase64JsonSkyAuthString(),
                spyIds);
    }

    /**
     * Wraps the hashes in an AR20ReqsRequest, posts it to the reqs service synchronously and
     * returns the parsed AR20ReqsResponse.
     */
    public AR20ReqsResponse postReqs(AdAuth adAuth, List<String> hashes)
            throws WrSdkHttpClientException {
        AR20ReqsRequest request = new AR20ReqsRequest();
        request.setHashes(hashes);

        return reqsAPI.reqsPost(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(), request,
                adAuth.getSv(), adAuth.getClientHost(), adAuth.getOs());
    }

    /**
     * Asynchronous form of postReqs; the AR20ReqsResponse reaches responseListener.
     */
    public void postReqsAsync(AdAuth adAuth, List<String> hashes,
                              WrSdkHttpClientCallback<AR20ReqsResponse> responseListener)
            throws WrSdkHttpClientException {
        AR20ReqsRequest request = new AR20ReqsRequest();
        request.setHashes(hashes);

        reqsAPI.reqsPostAsync(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(), request,
                adAuth.getSv(), adAuth.getClientHost(), adAuth.getOs(), responseListener);
    }

    /**
     * Reports the outcome of one request by its id: the error text and whether it was fulfilled,
     * sent synchronously to the reqs service.
     */
    public void putReq(AdAuth adAuth, String reqId, String reqError, boolean reqFulfilled)
            throws WrSdkHttpClientException {
        AR20ReqUpdateRequest request = new AR20ReqUpdateRequest();
        request.setReqId(reqId);
        request.setError(reqError);
        request.setFulfilled(reqFulfilled);

        reqsAPI.reqsPut(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(), request,
                adAuth.getSv(), adAuth.getClientHost(), adAuth.getOs());

    }

    /**
     * Asynchronous form of putReq with the same request body.
     */
    public void putReqAsync(AdAuth adAuth, String reqId, String reqError, boolean reqFulfilled,
                            WrSdkHttpClientCallback<Void> responseListener)
            throws WrSdkHttpClientException {
        AR20ReqUpdateRequest request = new AR20ReqUpdateRequest();
        request.setReqId(reqId);
        request.setError(reqError);
        request.setFulfilled(reqFulfilled);

        reqsAPI.reqsPutAsync(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(), request,
                adAuth.getSv(), adAuth.getClientHost(), adAuth.getOs(), responseListener);
    }

    /**
     * Uploads the given AR20ReqData unchanged to adsubmit, synchronously.
     */
    public void uploadReqData(AdAuth adAuth, AR20ReqData reqData) throws WrSdkHttpClientException {
        adsubmitAPI.uploadReqData(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(),
                reqData, adAuth.getSv(), adAuth.getClientHost(), adAuth.getOs());
    }

    /**
     * Asynchronous form of uploadReqData; completion is reported to responseListener.
     */
    public void uploadReqDataAsync(AdAuth adAuth, AR20ReqData reqData, WrSdkHttpClientCallback<Void> responseListener)
            throws WrSdkHttpClientException {

        adsubmitAPI.uploadReqDataAsync(adAuth.getToken(), adAuth.getMid1(), adAuth.getMid2(), adAuth.getMid3(),
                reqData, adAuth.getSv(), adAuth.getClientHost(), adAuth.getOs(), responseListener);
    }




}
