/*
 * Keeps one shared AdAuth holding identity fields, request data and the latest values decoded from
 * the auth service's reply. Callers fill fields through the setters and then call
 * refreshAuthToken. Only when no token is held or its deadline has passed, it posts a
 * Base64-encoded JSON request synchronously; on ERROR 0 it stores the token, its lifetime, license
 * type, expiry date and a new deadline. getBase64JsonSkyAuthString packs the identity fields with
 * the current token and OS into another Base64 JSON string. Failures are only logged and leave
 * stored values unchanged.
 */
package com.obdator.engine.adapi.adauth;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.obdator.engine.httplib.WrSdkHttpClient;
import com.obdator.engine.httplib.WrSdkHttpClientException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AdAuth {

    private static final String ADAUTH_LOG_TAG = "AdAuth";
    /**
     * Used both to build the HTTP client in the constructor and as the url of every auth POST.
     */
    private final String skyNetAuthUrl = "https://sn.auth-service.example/SkyNet/auth";
    private String clientHost;
    private String sv;
    private String mid1;
    private String mid2;
    private String mid3;
    private String trans;

    private Gson mGson;
    /**
     * One request-data object is reused, so OS, client version and key code stay in effect until
     * set again.
     */
    private SkyRequestDATA skyRequestDATA;
    private SkyResponseDATA skyResponseDATA;
    private WrSdkHttpClient client;
    private MediaType JSON;
    /**
     * Absolute deadline in wall-clock milliseconds; starting at construction time makes it count
     * as expired at the first check.
     */
    private long tokenExpirationMillis;

    /**
     * Created when the class loads; the constructor is private, so getInstance() inside the
     * accessors is this same object.
     */
    private static final AdAuth mInstance= new AdAuth();

    public static AdAuth getInstance() {
        return mInstance;
    }

    private AdAuth(){
        trans = "AUTH";
        JSON = MediaType.parse("application/json; charset=utf-8");
        mGson = new Gson();
        skyRequestDATA = new SkyRequestDATA();
        skyResponseDATA = new SkyResponseDATA();
        client = new WrSdkHttpClient(skyNetAuthUrl);
        tokenExpirationMillis = System.currentTimeMillis();
    }


    public String getSv() {
        return getInstance().sv;
    }

    public void setSv(String sv) {
        getInstance().sv = sv;
    }

    public String getMid1() {
        return getInstance().mid1;
    }

    public void setMid1(String mid1) {
        getInstance().mid1 = mid1;
    }

    public String getMid2() {
        return getInstance().mid2;
    }

    public void setMid2(String mid2) {
        getInstance().mid2 = mid2;
    }

    public String getMid3() {
        return getInstance().mid3;
    }

    public void setMid3(String mid3) {
        getInstance().mid3 = mid3;
    }

    public String getClientHost() {
        return getInstance().clientHost;
    }

    public void setClientHost(String clientHost) {
        getInstance().clientHost = clientHost;
    }

    public String getTrans() {
        return getInstance().trans;
    }

    public void setTrans(String trans) {
        getInstance().trans = trans;
    }

    /**
     * Stored in skyRequestDATA and sent inside the request's IDATA; OS also goes into the SkyAuth
     * string.
     */
    public String getOs() {
        return getInstance().skyRequestDATA.OS;
    }

    public void setOs(String os) {
        getInstance().skyRequestDATA.OS = os;
    }

    public String getClientVersion() {
        return getInstance().skyRequestDATA.CLIENTVERSION;
    }

    public void setClientVersion(String clientVersion) {
        getInstance().skyRequestDATA.CLIENTVERSION = clientVersion;
    }

    public String getKeyCode() {
        return getInstance().skyRequestDATA.KEYCODE;
    }

    public void setKeyCode(String keyCode) {
        getInstance().skyRequestDATA.KEYCODE = keyCode;
    }

    public String getToken() {
        return getInstance().skyResponseDATA.token;
    }

    /**
     * Setting a token here does not move tokenExpirationMillis, so refreshAuthToken still judges
     * by the previous deadline.
     */
    public void setToken(String token) {
        getInstance().skyResponseDATA.token = token;
    }

    /**
     * Builds the SkyAuth object from the current identity and token data
     * @return Base64 encoded SkyAuth object
     */
    public String getBase64JsonSkyAuthString(){
        // Rebuilt on each call from the current fields; Gson leaves null fields out by default.
        SkyAuth skyAuth = new SkyAuth(getInstance().getSv(),
                getInstance().getMid1(),
                getInstance().getMid2(),
                getInstance().getMid3(),
                getInstance().getClientHost(),
                getInstance().getToken(),
                getInstance().getOs());

        return JSONStringToBase64(mGson.toJson(skyAuth));
    }

    /**
     * Only setters write allowedLICMods, eulaLink and seatCount; reply parsing fills token,
     * lifetime, license type and expiry date.
     */
    public String getAllowedLICMods() {
        return getInstance().skyResponseDATA.allowedLICMods;
    }

    public void setAllowedLICMods(String allowedLICMods) {
        getInstance().skyResponseDATA.allowedLICMods = allowedLICMods;
    }

    public String getEulaLink() {
        return getInstance().skyResponseDATA.eulaLink;
    }

    public void setEulaLink(String eulaLink) {
        getInstance().skyResponseDATA.eulaLink = eulaLink;
    }

    public String getLicenseType() {
        return getInstance().skyResponseDATA.licenseType;
    }

    public void setLicenseType(String licenseType) {
        getInstance().skyResponseDATA.licenseType = licenseType;
    }

    public Date getLicenseExpiryDate() {
        return getInstance().skyResponseDATA.licenseExpiryDate;
    }

    public void setLicenseExpiryDate(Date licenseExpiryDate) {
        getInstance().skyResponseDATA.licenseExpiryDate = licenseExpiryDate;
    }

    public int getSeatCount() {
        return getInstance().skyResponseDATA.seatCount;
    }

    public void setSeatCount(int seatCount) {
        getInstance().skyResponseDATA.seatCount = seatCount;
    }

    public long getTokenExpireSeconds() {
        return getInstance().skyResponseDATA.tokenExpireSeconds;
    }

    public void setTokenExpireSeconds(long tokenExpireSeconds) {
        getInstance().skyResponseDATA.tokenExpireSeconds = tokenExpireSeconds;
    }

    public WrSdkHttpClient getOkHttpClient() {
        return getInstance().client;
    }

    public void setOkHttpClient(WrSdkHttpClient client) {
        getInstance().client = client;
    }


    /**
     * Sends a request when the token is missing or the deadline is at or before now: a reply with
     * TOKENEXPIRE 3600 at time T makes calls before T + 3,600,000 ms return at once. A failed
     * attempt changes nothing, so the next call retries.
     */
    public void refreshAuthToken(){
        if (    (getInstance().skyResponseDATA == null)
                ||  (getInstance().skyResponseDATA.token == null)
                ||  (getInstance().tokenExpirationMillis <= System.currentTimeMillis())){
            Request authRequest = createAuthRequest();
            performAuthRequest(authRequest);
        }
    }

    private Request createAuthRequest(){
        // The body is the Base64 text of the JSON, posted under a JSON media type.
        String JSONString = JSONStringToBase64(convertAuthRequestToJSON());

        RequestBody body = RequestBody.create(JSON, JSONString);
        Request request = new Request.Builder()
                .addHeader("content-type", "application/json")
                .addHeader("cache-control", "no-cache")
                .url(skyNetAuthUrl)
                .post(body)
                .build();
        return request;
    }

    private void performAuthRequest(Request okHttpRequest){
        // The request is performed synchronously
        try {
            // Read before the status check because the text is needed for both parsing and the
            // failure log, and a body can be read only once.
            Response response = client.newCall(okHttpRequest).execute();
            String responseBody = response.body().string();
            if (response.isSuccessful() || response.code() == 200) {
                // This decodes the JSON response and stores the fields in the AdAuth singleton
                convertResponseFromJSON(responseBody);
            }else
                Log.d(ADAUTH_LOG_TAG, String.format("Response was unsuccessful. Code: %d \nBody: %s \nMessage: %s", response.code(), responseBody, response.message()));
        } catch (IOException e) {
            Log.e(ADAUTH_LOG_TAG, "IOException retrieving AuthToken from SkyNet", e);
        } catch (WrSdkHttpClientException ex){
            Log.e(ADAUTH_LOG_TAG, "PerformAuthRequest", ex);
        }
    }

    private String convertAuthRequestToJSON(){
        //Create object just for JSON conversion
        AuthRequest internalRequest = new AuthRequest(skyRequestDATA,
                clientHost,
                mid1,
                mid2,
                mid3,
                sv,
                trans);
        return mGson.toJson(internalRequest);
    }

    /**
     * Uses the platform default charset and NO_WRAP, so the output is one line without breaks.
     */
    private String JSONStringToBase64(String JSONString){
        return new String(Base64.encode(JSONString.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Convert JSON response from SkyNet. Set fields to AdAuth singleton
     * @param JSONString Base64 encoded JSON response body
     */
    private void convertResponseFromJSON(String JSONString){
        // Expects Base64 of a UTF-8 JSON object with integer ERROR, string ERRORTEXT and, for
        // ERROR 0, IDATA with TOKEN, TOKENEXPIRE, LICENSETYPE and EXPIRYDATE; a missing key throws
        // JSONException, which is only logged.
        try {
            // This String constructor declares UnsupportedEncodingException, an IOException, hence
            // IOException in the catch.
            String decodedJSONString = new String(Base64.decode(JSONString, Base64.NO_WRAP), "UTF-8");
            JSONObject jso = new JSONObject(decodedJSONString);
            int errorVal = jso.getInt("ERROR");
            String errorText = jso.getString("ERRORTEXT");
            if (errorVal == 0){
                // No time zone is set, so EXPIRYDATE is read in the device's default zone.
                SimpleDateFormat expiryFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Values are stored one by one: if a later key or the date parse fails, earlier
                // ones such as the token stay updated while the deadline keeps its old value.
                getInstance().setToken(jso.getJSONObject("IDATA").getString("TOKEN"));
                getInstance().setTokenExpireSeconds(jso.getJSONObject("IDATA").getInt("TOKENEXPIRE"));
                getInstance().setLicenseType(jso.getJSONObject("IDATA").getString("LICENSETYPE"));
                // Convert expiryDate to Date object
                getInstance().setLicenseExpiryDate(expiryFormatter.parse(jso.getJSONObject("IDATA").getString("EXPIRYDATE")));
                //Store expiration time in Millis for easier validation
                getInstance().tokenExpirationMillis = System.currentTimeMillis()+(skyResponseDATA.tokenExpireSeconds * 1000);

            }else {
                // A non-zero ERROR stores nothing, so the old token and deadline remain.
                Log.d(ADAUTH_LOG_TAG, "Error value retrieving auth response: " + errorVal + " text: " + errorText);
            }
        }catch (IOException | JSONException | ParseException e) {
            Log.e(ADAUTH_LOG_TAG, "Exception parsing response from SkyNet", e);
        }
    }

}
