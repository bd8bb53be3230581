/*
 * Turns one license check response into a result that is either written to a LicenseObjectImpl or
 * reported as a typed exception. The constructor copies the status, replace key, expiry and
 * modules into fields, turning days left into an absolute time in milliseconds and modules into
 * JSON objects. parseResponse then judges success from the status string alone. On success it
 * swaps in the replace key as the current key. On failure it picks an exception from the error
 * code, and code 3 also updates the license first. The no-argument getExpiration may move the
 * stored expiry one year ahead and writes that back into the field.
 */
package com.obdator.engine.common.cloud;

import com.obdator.engine.common.EngineLog;
import com.obdator.engine.common.LmExceptions;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a license check response and stores the result in a LicenseObjectImpl.
 */
final class LicenseParser {

    private String m_replaceKey = "";
    private int m_errorCode = 0;
    private JSONArray m_modules = null;
    private long m_expiration = 0;
    private String m_statusStr = "";

    public LicenseParser(StradaObjects.LicenseResponse response){
        // Only status 0 is rewritten to "OK". Any other status keeps the server's message, so a
        // nonzero status whose message is "ok" or "1" still counts as success later.
        if(response.Result.status == 0){
            m_statusStr = "OK";
            m_errorCode = 0;
        }
        else{
            m_statusStr = response.Result.message;
            m_errorCode = response.Result.status;
        }
        
        // Without a License block, the replace key stays "", the expiration stays 0 and the
        // modules stay null, and these are the values update receives.
        if(response.License != null){
            m_replaceKey = valueOrEmptyString(response.License.replacekey);
            // For example, daysleft 30 gives the current time plus 30 × 86,400,000 = 2,592,000,000
            // ms.
            m_expiration = getExpiration(response.License.daysleft);
            m_modules = new JSONArray();
            if(response.License.module != null){
                // Each module becomes {"name", "type"}; a JSONException drops only that module,
                // and the rest are still added.
                for(StradaObjects.LicenseModule m : Arrays.asList(response.License.module)){
                    try{
                        JSONObject o = new JSONObject();
                        o.put("name", m.name);
                        o.put("type", m.type);
                        m_modules.put(o);
                    }
                    catch(JSONException e){}
                }
            }
        }
  }
  
    // Milliseconds in one day
    private final static long periodInMs_1_DAY = 24 * 3600 * 1000;
    
    private String getStatusString() {
        return m_statusStr;
    }
 
    private boolean getSuccess() {
        // The match is "ok" in any letter case, or exactly "1".
        return ((m_statusStr.equalsIgnoreCase("ok")) || (m_statusStr.equals("1")));
    }
    
    private String getReplaceKey() {
        return m_replaceKey;
            
    }
 
    private int getErrorCode(){
        return m_errorCode;
    }
    
    private JSONArray getModules() {
        return m_modules;
    }
 
    private long getExpiration(long daysLeft) {
        // Zero or negative days yields 0 rather than a time in the past.
        return (daysLeft > 0) ? new Date().getTime() + daysLeft * periodInMs_1_DAY : 0;
    }
 
    private long getExpiration() {
        long now = new Date().getTime();
 
        // If we have a replace key and the value of "expiration" is "now" or earlier,
        // we will change it to "expires in 1 year".
        if((now >= m_expiration) && (m_replaceKey.length() > 0)) {
            EngineLog.d("A case of 'replacekey' -- adjusting expiration value...");
            // This overwrites m_expiration. With no License block the field is 0, so any replace
            // key takes this branch.
            m_expiration = getExpiration(365);
        }
 
        return m_expiration;
    }
 
    /**
     * Saves the result of the license check to the specified LicenseObjectImpl.
     * @param keycode The keycode that was checked
     * @param licenseObject [OUT] The LicenseObjectImpl object to receive the result
     * @throws com.obdator.engine.common.LmExceptions.WRLicenseManagerLicenseCheckResultFailure
     * @throws com.obdator.engine.common.LmExceptions.WRLicenseManagerInvalidKeycode
     * @throws com.obdator.engine.common.LmExceptions.WRLicenseManagerDisabledKeycode 
     * @throws com.obdator.engine.common.LmExceptions.WRLicenseManagerUnexpectedError
     */
    public void parseResponse(String keycode, LicenseObjectImpl licenseObject) throws 
        LmExceptions.WRLicenseManagerLicenseCheckResultFailure,
        LmExceptions.WRLicenseManagerInvalidKeycode,
        LmExceptions.WRLicenseManagerDisabledKeycode,
        LmExceptions.WRLicenseManagerUnexpectedError {
        
        // Success scenario
        if (getSuccess()) {
            // formerKey stays null unless a replace key came back.
            String currentKey = keycode, formerKey = null;
            
            // When a replace key is present, it becomes the current key and the keycode that was
            // checked is passed on as the former key.
            if (!getReplaceKey().equals("")) {
                currentKey = getReplaceKey();
                formerKey = keycode;
            }
                
            try {
                // The check time is read here, separately from the time used for the expiry.
                licenseObject.update(currentKey, formerKey, getModules(), getExpiration(), new Date().getTime(), false);
            }
            catch (JSONException e) {
                EngineLog.e("Exception processing license check response", e);
                throw new LmExceptions.WRLicenseManagerUnexpectedError(e.getLocalizedMessage());
            }
        }
        else {
            String s = "Response code: " + getErrorCode() + " [" + getStatusString() + "]";
            
            EngineLog.w("License check returned error: " + s);
            
            // Codes 40, 41, 42 and 1 mean an invalid keycode, and code 3 means a disabled one. Any
            // other code is passed to fromCode to choose the failure type.
            switch (getErrorCode()) {
                case 3:
                    try {
                        // A disabled keycode still updates the license with the original keycode
                        // and true as the last argument, and only then throws. The caller gets
                        // both the stored state and the exception.
                        licenseObject.update(keycode, null, getModules(), getExpiration(), new Date().getTime(), true);
                    }
                    catch (JSONException e) {
                        EngineLog.e("Exception processing license check response", e);
                        throw new LmExceptions.WRLicenseManagerUnexpectedError(e.getLocalizedMessage());
                    }
                    throw new LmExceptions.WRLicenseManagerDisabledKeycode("License check failed due to disabled keycode.  " + s);
                case 40:
                case 41:
                case 42:
                case 1:
                    throw new LmExceptions.WRLicenseManagerInvalidKeycode("License check failed due to invalid keycode.  " + s);
                default:
                    throw new LmExceptions.WRLicenseManagerLicenseCheckResultFailure("License check returned error.  " + s,
                            LmExceptions.WRLicenseManagerException.FailureType.fromCode(getErrorCode()));
            }
        }
    }
    
    /**
     * Returns empty string if input string is null.
     * @param str   input string
     * @return String   normalized input string
     */
    private String valueOrEmptyString(String str){
        return str != null ? str : "";
    }
}
