/*
 * Builds and caches one shared client for a licensing and app-lookup web service, then sends JSON
 * requests to it over a shuffled list of base URLs. getStradaInterface checks connectivity and the
 * keycode, works out the language and country, and rebuilds the shared instance when the keycode,
 * locale, password or caller type changes; setLicenseServer also drops it when the endpoint list
 * changes. Each public call wraps the stored auth object in a map, serializes it with Gson and
 * goes through InvokeServicePostMethod or InvokeServiceGetMethod, which try base URLs in order
 * until one answers. handleHeaders then checks any license header and stores response headers for
 * getAdditionalHeaders to drain.
 */
package com.obdator.engine.common.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdator.engine.common.CloudObjects;
import com.obdator.engine.common.EngineLog;
import com.obdator.engine.httplib.CloudConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;

class StradaInterface {

    /**
     * Every public call passes this as authRequired, so getAuthHeader returns null and no request
     * license header is added.
     */
    private static final boolean LIC_CALL = false;
    /**
     * Flags used only to decode the response license header; the request header is encoded with
     * NO_WRAP instead.
     */
    private static final int LIC_BASE64_ENCODING = Base64.DEFAULT;
    /**
     * One Gson instance serializes every request body and parses every response body and license
     * header.
     */
    private static final Gson m_gson = new Gson();
    private static final String LIC_REQUEST_HEADER = "WRSAM-LIC-REQ";
    private static final String LIC_RESPONSE_HEADER = "WRSAM-LIC-RESP";
    private static final String DEFAULT_LICENSE_PROTOCOL = "https://";
    private static final String DEFAULT_LICENSE_PORT = ":443";
    private static final String DEFAULT_APP_VERSION = "3.0.0.0";
    /**
     * 1000 * 60 * 15 = 900000 ms, the window after a failed POST round during which
     * checkForNetworkCongestion refuses further POSTs.
     */
    private static final long DONTDISTURB_TIMEOUT_MILLISECONDS = 1000 * 60 * 15;
    /**
     * Wraps JSON syntax errors and any request exception other than network, 403 and 404 failures.
     */
    static class StradaUnexpectedException extends Exception {
        public StradaUnexpectedException(Throwable cause) {
            super(cause);
        }
    }
    /**
     * Thrown when the keycode is null or empty once its dashes are removed.
     */
    static class StradaMissingKeycodeException extends Exception {
	    public StradaMissingKeycodeException(String message) {
	        super(message);
	    }
	}
    /**
     * Thrown before any request is built when there is no active, connected network.
     */
    static class StradaNetworkNotConnectedException extends Exception {
	    public StradaNetworkNotConnectedException(String message) {
	        super(message);
	    }
	}
    /**
     * Thrown when every base URL fails with a network error, when the URL list is empty, or while
     * the congestion window is open.
     */
    static class StradaNetworkException extends Exception {
        public StradaNetworkException(String message) {
            super(message);
        }
    }
    /**
     * Raised for HTTP 403 and 404 responses and for a license header that cannot be decoded or
     * carries a positive code.
     */
    static class StradaAuthFailureException extends Exception {
        public StradaAuthFailureException(String message) {
            super(message);
        }
        private StradaAuthFailureException(Throwable cause) {
            super(cause);
        }
    }
    
    /**
     * Keycode, language, country and password of the last call joined together; any difference
     * discards the cached instance.
     */
    private static String m_storedData;
    /**
     * Shared instance returned by getStradaInterface; setting it to null forces a rebuild on the
     * next call.
     */
    private static StradaInterface m_strada = null;
    /**
     * Base URLs in shuffled order; each request tries them one after another.
     */
    private List<String> m_serviceURLs = null;
    /**
     * Wall-clock time in ms of the last POST round in which all base URLs failed; 0 means no open
     * window.
     */
    private long m_lastNetworkFailure = 0L;
    private String m_apikey = null;
    /**
     * Host only, without scheme or port; null selects the two default hosts.
     */
    private static String m_licenseServer;
    private static String m_licenseProtocol = DEFAULT_LICENSE_PROTOCOL;
    /**
     * Always holds its leading colon, for example ":443", so it can be appended straight after the
     * host.
     */
    private static String m_licensePort = DEFAULT_LICENSE_PORT;
    /**
     * Caller type used to build the current instance; compared on each call to decide whether to
     * rebuild.
     */
    private static String m_callerType;

    private StradaObjects.StradaAuth m_authorization = null;

    /**
     * First value of each header from every response, merged by name; guarded by
     * mAdditionalHeadersSyncObject and cleared when read.
     */
    private final Map<String, String> mAdditionalHeaders = new HashMap<String, String>();
    private final Object mAdditionalHeadersSyncObject = new Object();

    /**
     * Passes a null caller type, which also clears a previously set one and so drops the cached
     * instance.
     */
    public static StradaInterface getStradaInterface(Context context, 
			                                   String keycode, 
			                                   String email,
			                                   String password, 
			                                   boolean useBackoff,
			                                   boolean useMobileDefaultsForNetwork) throws StradaMissingKeycodeException, StradaNetworkNotConnectedException {
        return getStradaInterface(context, keycode, email, password, useBackoff, useMobileDefaultsForNetwork, null);
    }
	
	public static StradaInterface getStradaInterface(Context context, String keycode, String email, String password, 
												    boolean useBackoff, boolean useMobileDefaultsForNetwork, String callerType) 
            throws StradaMissingKeycodeException, StradaNetworkNotConnectedException {
        ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = null;

        if (cMgr != null) {
            ni = cMgr.getActiveNetworkInfo();
        }
        // A lost connection clears the failure time on the existing instance, so the first POST
        // after reconnecting is not held back by an old window.
        if (ni == null || !ni.isConnected()) {
        	if (m_strada != null) {
        		m_strada.resetNetworkFailureTracking();  
        	}
            throw new StradaNetworkNotConnectedException("No connection to Internet");
        }

        if (keycode != null) {
            // Dashes are removed before the emptiness check, so "AB-CD" becomes "ABCD" and a
            // keycode made only of dashes is rejected.
            keycode = keycode.replace("-", "");
        }
        if (keycode == null || keycode.length() < 1) {
            throw new StradaMissingKeycodeException("Communications aborted due to missing keycode");
        }

        String langtouse;
        String countrytouse;
        if (useMobileDefaultsForNetwork) {
            langtouse = "en";
            countrytouse = "USA";
        } else {
            langtouse = Locale.getDefault().getLanguage();
            // getISO3Country throws MissingResourceException when the locale has no three-letter
            // country code, so "USA" is used instead.
            try {
                countrytouse = Locale.getDefault().getISO3Country();
            } catch (MissingResourceException e) {
                countrytouse = "USA";
            }
        }
        // Joined with no separators: keycode "ABC", "en", "USA" and password "pw" give
        // "ABCenUSApw"; a null password appends "null".
        String neo = keycode + langtouse + countrytouse + password;

        if (!neo.equals(m_storedData)) {
            m_storedData = neo;
            m_strada = null;
            EngineLog.i("Reset m_strada to null after a parameter replacement");
        }

        // Any non-empty caller type drops the instance, so every such call builds a new one with a
        // fresh shuffle; an empty string leaves both the type and the instance unchanged.
        if (callerType != null && callerType.length() > 0) {
            m_callerType = callerType;
            m_strada = null;
            EngineLog.i("Reset m_strada to null after callertType change");
        } else if (callerType == null && m_callerType != null) {
            m_callerType = null;
            m_strada = null;
            EngineLog.i("Reset m_strada to null after callertType changed to null");
        }

        // Reached on first use or after any of the resets above.
        if (m_strada == null) {
            String packageVersion;
            try {
                packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                packageVersion = DEFAULT_APP_VERSION;
                EngineLog.e("Could not retrieve package version", e);
            }
            
            try {
            	String [] versionInfo = packageVersion.split("\\.");
            	
            	int releaseVersion = Integer.parseInt(versionInfo[0]);
            	if (releaseVersion < 3) {
            		packageVersion = DEFAULT_APP_VERSION;
            	}
            } catch (Exception e) {
            	packageVersion = DEFAULT_APP_VERSION;
            }
            
            String androidVersion = Build.VERSION.SDK_INT + "";

            StradaObjects.StradaAuth auth = new StradaObjects.StradaAuth(email, password, countrytouse,
                                                                            packageVersion, androidVersion,
                                                                            langtouse, keycode, callerType);

            // The endpoint list is fixed here, so a later setLicenseServer call takes effect only
            // by nulling m_strada.
            m_strada = new StradaInterface(serverEndPoints(),
                                                "YOUR_API_KEY",
                                                auth);
        }

        // Without backoff the failure time is cleared, so the next POST goes out even inside the
        // fifteen-minute window.
        if (m_strada != null && !useBackoff) {
        	m_strada.resetNetworkFailureTracking();
        }
        	
        return m_strada;
    }

    /**
     * The given list is shuffled in place, so the caller's list order changes too.
     */
    public StradaInterface(List<String> serviceURLs, String apikey, StradaObjects.StradaAuth authorization) {
        m_serviceURLs = serviceURLs;
        m_apikey = apikey;
        m_authorization = authorization;
        shuffleURLs();
    }

    /**
     * With no custom server both default hosts get m_licensePort, which setLicenseServer resets to
     * ":443" whenever it clears the host.
     */
    private static List<String> serverEndPoints(){
    	List<String> serviceURLs = new ArrayList<String>();
        if (null == m_licenseServer) {
	    	serviceURLs.add("https://stradaa.example" + m_licensePort + "/StradaSvc/");
	    	serviceURLs.add("https://stradab.example" + m_licensePort + "/StradaSvc/");
        } else {
            serviceURLs.add(m_licenseProtocol + m_licenseServer + m_licensePort + "/StradaSvc/");
        }
    	return serviceURLs;
    }
    
    /**
     * The joined string serves only to compare endpoint configurations before and after
     * setLicenseServer.
     */
    private static String serverEndPointAsString() {
    	StringBuilder sb = new StringBuilder();
        List<String> serviceURLs = serverEndPoints();
        for (String url : serviceURLs) {
            sb.append(url);
        }
    	return sb.toString();
    }

    public static String getLicenseServer() {
        return m_licenseServer == null ? null : m_licenseProtocol + m_licenseServer + m_licensePort;
    }

    /**
     * The old endpoints are captured before any field changes so the comparison at the end sees
     * the earlier configuration.
     */
    public static void setLicenseServer(String licenseServer) {
        String oldEndPoint = serverEndPointAsString();

        // reset to defaults for protocol and port
        m_licenseProtocol = DEFAULT_LICENSE_PROTOCOL;
        m_licensePort = DEFAULT_LICENSE_PORT;

        // Null or empty input returns to the default hosts with https and ":443".
        if (TextUtils.isEmpty(licenseServer)) {
            m_licenseServer = null;
        } else {
            // parse protocol
            if (licenseServer.startsWith("http://")) {
                m_licenseProtocol = "http://";
                m_licensePort = ":80";
            } else if (licenseServer.startsWith("https://")) {
                m_licenseProtocol = "https://";
                m_licensePort = ":443";
            }
            int protocolPos = licenseServer.indexOf("://");
            if (protocolPos >= 0) {
                licenseServer = licenseServer.substring(protocolPos + 3);
            }

            // parse port
            int colonPos = licenseServer.indexOf(":");
            if (colonPos < 0) {
                m_licenseServer = licenseServer;
            } else {
                // For "host:8080" the colon is at index 4, giving host "host" and port ":8080"; a
                // host with no colon keeps the port chosen from the scheme.
                m_licenseServer = licenseServer.substring(0, colonPos);
                // include colon
                m_licensePort = licenseServer.substring(colonPos);
            }
        }

        String newEndPoint = serverEndPointAsString();
        // The same setting again leaves the cached instance and its shuffled order as they are.
        if (!oldEndPoint.equals(newEndPoint)) {
            m_strada = null;
        }
    }

    private void shuffleURLs() {
        // Seeding with the nano clock gives each new instance a different URL order.
        Random rnd = new Random(System.nanoTime());
        Collections.shuffle(m_serviceURLs, rnd);
    }

    public String TestConnection() throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException 
    {
        // The response body is parsed by Gson as a String; a null body yields null.
        return InvokeServiceGetMethod("diag?apiKey=" + m_apikey, null, LIC_CALL, String.class);
    }
    
    public StradaObjects.LicenseResponse CheckLicense(String email, String password) throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("authRequest", m_authorization);
        // Credentials are added only when both are non-null; otherwise the request carries just
        // the auth object.
        if(email != null && password != null) {
        	report.put("username", email);
        	report.put("password", password);
        }

        return InvokeServicePostMethod("CheckLicense?apiKey=" + m_apikey, m_gson.toJson(report), LIC_CALL, StradaObjects.LicenseResponse.class);
    }

    public StradaObjects.OperationResult CreateAccount(String email, String password, String phone, boolean emailOptIn) throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("authRequest", m_authorization);
        report.put("username", email);
        report.put("password", password);
        report.put("phone", phone);
        // Serialized as a JSON boolean alongside the auth object and credentials.
        report.put("emailOptIn", emailOptIn);

        return InvokeServicePostMethod("CreateAccount?apiKey=" + m_apikey, m_gson.toJson(report), LIC_CALL, StradaObjects.OperationResult.class);
    }

    public StradaObjects.OperationResult VerifyAccount(String email, String password, boolean saltedPassword) throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("authRequest", m_authorization);
        report.put("username", email);
        report.put("password", password);
        // Sent as "isSalted" to say whether the password value is already salted.
        report.put("isSalted", saltedPassword);

        return InvokeServicePostMethod("VerifyAccount?apiKey=" + m_apikey, m_gson.toJson(report), LIC_CALL, StradaObjects.OperationResult.class);
    }

    public StradaObjects.OperationResult ChangePassword(String email, String oldPassword, String newPassword) throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("authRequest", m_authorization);
        report.put("username", email);
        report.put("currentPassword", oldPassword);
        report.put("newPassword", newPassword);
        
        return InvokeServicePostMethod("ChangePassword?apiKey=" + m_apikey, m_gson.toJson(report), LIC_CALL, StradaObjects.OperationResult.class);
    }

    public StradaObjects.OperationResult OrderNotification(String onr, int orderType, String itemID, long purchaseTime) throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("authRequest", m_authorization);
        // Stored under the key "googleOrderNumber".
        report.put("googleOrderNumber", onr);
        report.put("orderType", orderType);
        report.put("itemID", itemID);
        report.put("purchaseTime", purchaseTime);

        return InvokeServicePostMethod("OrderNotification?apiKey=" + m_apikey, m_gson.toJson(report), LIC_CALL, StradaObjects.OperationResult.class);
    }

    //ask the cloud what the license renew URL is
    public String GetLicenseRenewUrl() throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("authRequest", m_authorization);

        return InvokeServicePostMethod("GetLicenseRenewUrl?apiKey=" + m_apikey, m_gson.toJson(report), LIC_CALL, String.class);
    }

	public CloudObjects.EulaResponse EulaAccepted(int version) throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException {
		Map<String, Object> report = new HashMap<String, Object>();
        report.put("authRequest", m_authorization);
        report.put("eulaAccepted", version);
		return InvokeServicePostMethod("EulaAccepted?apiKey=" + m_apikey, m_gson.toJson(report), LIC_CALL, CloudObjects.EulaResponse.class);
	}

    public CloudObjects.LookupResponse LookupApps(String[] md5s, boolean remediation, String type) throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("authRequest", m_authorization);
        // The array is serialized as a JSON array of strings under "md5s".
        report.put("md5s", md5s);
        // The remediation flag is sent under the key "onlyDetections".
        report.put("onlyDetections", remediation);
        report.put("scanType", type);
        return InvokeServicePostMethod("2.0/LookupApps?apiKey=" + m_apikey, m_gson.toJson(report), LIC_CALL, CloudObjects.LookupResponse.class);
    }

    public CloudObjects.LookupResponse ScanApps(CloudObjects.ScannableApp[] apps, boolean remediation) throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("authRequest", m_authorization);
        // Each app object is serialized by Gson with its own fields.
        report.put("apps", apps);
        report.put("onlyDetections", remediation);
        return InvokeServicePostMethod("2.0/ScanApps?apiKey=" + m_apikey, m_gson.toJson(report), LIC_CALL, CloudObjects.LookupResponse.class);
    }

    public CloudObjects.UrlLookupResponse LookupUrl(String urlString) throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("authRequest", m_authorization);
        report.put("url", urlString);
        return InvokeServicePostMethod("2.0/LookupUrl?apiKey=" + m_apikey, m_gson.toJson(report), LIC_CALL, CloudObjects.UrlLookupResponse.class);
    }
    
	public StradaObjects.OperationResult SendDeviceInfo(String deviceInfoJson) throws StradaNetworkException,
			StradaAuthFailureException, StradaUnexpectedException
	{
		// The body is sent exactly as given, with no auth object wrapped around it.
		return InvokeServicePostMethod("2.0/SendDeviceInfo?apiKey="
				+ m_apikey, deviceInfoJson, LIC_CALL,
				StradaObjects.OperationResult.class);
	}
    
    private  <T> T InvokeServiceGetMethod(String uri, Map<String, Object> parms, boolean authRequired, Class<T> classOfT) 
            throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
    	// A null response body gives a null result rather than an exception; malformed JSON
    	// becomes StradaUnexpectedException.
    	T result = convertResponseJsonToObject(ServiceGet(uri, parms, getAuthHeader(authRequired)), classOfT);
    	return result;
    }
    
    private <T> T InvokeServicePostMethod(String uri, String json, boolean authRequired, Class<T> classOfT) 
            throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
    	T result = convertResponseJsonToObject(ServicePost(uri, json, getAuthHeader(authRequired)), classOfT);
    	return result;
    }
    
    private String getAuthHeader(boolean authRequired)
    {
    	// The auth object is serialized to JSON, turned into bytes in the platform default charset
    	// and Base64-encoded on one line.
    	return authRequired ? Base64.encodeToString(m_gson.toJson(m_authorization).getBytes(), Base64.NO_WRAP) 
    						: null; 
    }
    
    private <T> T convertResponseJsonToObject(String responseJson, Class<T> classOfT) throws StradaUnexpectedException 
    {
    	T result = null;
    	// Only non-null bodies are parsed, so callers must handle a null result.
    	if (responseJson != null) {
    		try {
    			result = m_gson.fromJson(responseJson, classOfT);
	        } catch (JsonSyntaxException ex) {
	    		throw new StradaUnexpectedException(ex);
	        }
    	}
    	return result;
    }

    /**
     * Tries each base URL in turn: network errors collect as "message; " and move on, 403 and 404
     * end at once as auth failures, and anything else as unexpected. This path neither checks nor
     * sets the congestion window.
     */
    private String ServiceGet(String urlSansParms, Map<String, Object> parms, String authHeader) throws StradaNetworkException, StradaAuthFailureException, StradaUnexpectedException
    {
        StringBuilder retryErrors = new StringBuilder();

        for (String uri : m_serviceURLs) {
            try {
                String url = uri + urlSansParms;
                // continue an existing query string or start a new one
                if (urlSansParms.contains("?")) {
                    url += "&";
                } else {
                    url += "?";
                }
                
                // Each entry is appended as key=encoded&, leaving a trailing '&'; "diag?apiKey=K"
                // with {a: "b c"} gives ".../diag?apiKey=K&a=b+c&". A null value throws and
                // surfaces as StradaUnexpectedException.
                if (parms != null) {
                	StringBuilder urlB = new StringBuilder(url);
                    for (Map.Entry<String, Object> parmEntry : parms.entrySet()) {
                        try {
                        	urlB.append(parmEntry.getKey());
                        	urlB.append("=");
                        	urlB.append(URLEncoder.encode(parmEntry.getValue().toString(), "UTF-8"));
                        	urlB.append("&");
                        } catch (UnsupportedEncodingException e) {
                            EngineLog.e("Exception trying to execute GET command: " + e.getLocalizedMessage());
                        }
                    }
                    url = urlB.toString();
                }
                Map<String, String> customHeaders = new HashMap<String, String>();
                if (authHeader != null)
                {
                	customHeaders.put(LIC_REQUEST_HEADER, authHeader);
                }
                // A new connection object is made for every attempt.
                CloudConnection.Response response = new CloudConnection().get(url, customHeaders);
                return handleHeaders(response);
                
            } catch (CloudConnection.CcNetworkException e) {
            	retryErrors.append(e.getLocalizedMessage());
            	retryErrors.append("; ");
            } catch (CloudConnection.Cc403Exception e) {
                throw new StradaAuthFailureException(e);
            } catch (CloudConnection.Cc404Exception e) {
                throw new StradaAuthFailureException(e);
            } catch (Exception e) {
                throw new StradaUnexpectedException(e);
            }
        }
        // An empty URL list or an all-network-failure round ends here.
        throw new StradaNetworkException(retryErrors.length() > 0 ? retryErrors.toString() : "Retries failed for unknown reason");
    }
    
    private String ServicePost(String uri, String postBody, String authHeader) throws StradaUnexpectedException, StradaNetworkException, StradaAuthFailureException
    {
        // Inside the window this throws before any connection is made.
        checkForNetworkCongestion();
        StringBuilder retryErrors = new StringBuilder();
        for (String url : m_serviceURLs) {
            try {
            	
            	Map<String, String> headers = new HashMap<String, String>();
            	headers.put("Content-Type", "application/json");
            	if (authHeader != null)
                {
                	headers.put(LIC_REQUEST_HEADER, authHeader);
                }
            	// The path, with its query string, is appended to the base URL, as in
            	// ".../StradaSvc/" + "CheckLicense?apiKey=K".
            	CloudConnection.Response response = new CloudConnection().post(url + uri, headers, postBody);

            	return	handleHeaders(response);
            		                
            } catch (CloudConnection.CcNetworkException e) {
            	retryErrors.append(e.getLocalizedMessage());
            	retryErrors.append("; ");
            } catch (CloudConnection.Cc403Exception e) {
                throw new StradaAuthFailureException(e);
            } catch (CloudConnection.Cc404Exception e) {
                throw new StradaAuthFailureException(e);
            } catch (Exception e) {
                throw new StradaUnexpectedException(e);
            }
        }

        // Reached only when every base URL threw a network error; the time is recorded to open the
        // fifteen-minute window.
        if (retryErrors.length() > 0)
        {
        	m_lastNetworkFailure = new Date().getTime();
            throw new StradaNetworkException(retryErrors.toString());
        }
        else
        {
            // An empty URL list leaves no errors and records no failure time.
            throw new StradaNetworkException("Retries failed for unknown reason");
        }
    }

    private void checkForNetworkCongestion() throws StradaNetworkException
    {
        // With a failure at 1,000,000 ms and the time now 1,600,000 ms, 1,900,000 - 1,600,000 =
        // 300,000 > 0, so the call is refused; with 0 stored the window is long past.
        long timeBasedOnLastFailurePlusWindow = m_lastNetworkFailure + DONTDISTURB_TIMEOUT_MILLISECONDS;
        long stillHaveToWait = timeBasedOnLastFailurePlusWindow - new Date().getTime();
        if (stillHaveToWait > 0)
        {
            throw new StradaNetworkException("Network congestion; wait " + stillHaveToWait + " milliseconds");
        }
    }
    
    /**
     * Called on lost connectivity and when useBackoff is false; clearing it reopens POSTs
     * immediately.
     */
    protected void resetNetworkFailureTracking()
    {
        m_lastNetworkFailure = 0L;
    }
    
    private String handleHeaders(CloudConnection.Response response) throws StradaAuthFailureException {
    	// Only the first value is checked; a response without the header skips the license check
    	// entirely.
    	List<String> allowLicenseHeader = response.getHeaders().get(LIC_RESPONSE_HEADER);
    	if (allowLicenseHeader != null && !allowLicenseHeader.isEmpty()) {
    		String licHeader = allowLicenseHeader.get(0);

            try {
    			// Decoded bytes are turned into text with the platform default charset.
    			licHeader = new String(Base64.decode(licHeader, LIC_BASE64_ENCODING));
			} catch (Exception e) {
				throw new StradaAuthFailureException("Strada auth failure: invalid license header=" + licHeader);
			}

            try {
    			// Codes of zero or below pass; any positive code is an auth failure.
    			int returnCode = StradaInterface.m_gson.fromJson(licHeader, StradaObjects.LicenseData.class).code;
		        if (returnCode > 0) {
	                throw new StradaAuthFailureException("Strada auth failure: license status code=" + returnCode);
	            }
            } catch (StradaAuthFailureException ex) {
                throw ex;
            } catch (Exception ex) {
            	// It seems this could very well throw an exception
            	throw new StradaAuthFailureException("Strada auth failure: invalid license header=" + licHeader);
            }
    	}

        // Every header, the license header included, is copied; a later response overwrites an
        // earlier value with the same name.
        synchronized (mAdditionalHeadersSyncObject) {
        	for (Map.Entry<String, List<String>> entry : response.getHeaders().entrySet()) {
        		String headerName = entry.getKey();
        		if (headerName != null) {
        			List<String> headerValues = entry.getValue();
        			if (headerValues != null && !headerValues.isEmpty()) {
        				mAdditionalHeaders.put(headerName, headerValues.get(0));
        			}
        		}
        	}
        }

        // Headers are handled before the body is returned, so an auth failure discards the body.
        return response.getResult();
    }
    
    /**
     * Returns a copy and clears the store, so each header value is handed out once; a concurrent
     * handleHeaders waits on the same lock.
     */
    public Map<String, String> getAdditionalHeaders() {
        synchronized (mAdditionalHeadersSyncObject) {
        	Map<String, String> result = new HashMap<String, String>();
        	result.putAll(mAdditionalHeaders);
	        mAdditionalHeaders.clear();
	        return result;
        }
    }

}
