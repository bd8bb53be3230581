/*
 * Registers the device's license keycode with the account portal by posting a JSON createuberuser
 * transaction, and retries within a fixed time window when the portal answers with certain error
 * codes. The static entry point builds a fresh instance per run. The request body comes from
 * getUberPostObj plus keycode, device id and encryption key, and processUberCreateAccountResponse
 * turns the reply into success or one of two license-manager exceptions, whose messages the retry
 * loop inspects. The outcome is recorded on the shared LicenseObjectImpl: on success credentials
 * are saved and the pending flag is cleared, otherwise the flag may be set so a later call
 * retries.
 */
package com.obdator.engine.common.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.obdator.engine.common.EngineLog;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerLoginFailed;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkError;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerUnexpectedError;
import com.obdator.engine.httplib.CloudConnection;
import com.obdator.engine.httplib.CloudConnection.CcException;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class CloudUComm {
	private static final String BASE_UBER_URL = "https://login.example/mobile.ashx";

	/**
	 * Connecting and reading may each wait up to 30 seconds per request.
	 */
	private static final int HTTP_CONNECTION_TIMEOUT_MILLISECONDS = 30000;
	private static final int HTTP_READ_TIMEOUT_MILLISECONDS = 30000;

	private JSONObject getUberPostObj(String transName, String userName, String pw) {

		JSONObject post = new JSONObject();

		try {
			post.put("transname", transName);
			post.put("version", "1.0");

			JSONObject paramsObj = new JSONObject();
			paramsObj.put("email", userName);
			paramsObj.put("passwordHash", pw);

			// The language code defaults to en; otherwise it is the first two characters of the
			// default Locale string, so fr_FR gives fr.
			String languageCode = "en";
			Locale locale = Locale.getDefault();
			String language = locale.toString();

			if (!TextUtils.isEmpty(language))
			{
				languageCode = language.substring(0, 2);
			}

			paramsObj.put("languagecode", languageCode);

			post.put("params", paramsObj);

		} catch (JSONException e) {
			// A JSON failure is only logged, so the caller may receive an object missing later
			// fields.
			EngineLog.e("Error creating uber post object", e);
		}

		return post;
	}

	private boolean uberCreateAccount(String uniqueDeviceId, LicenseObjectImpl licenseObject) 
		throws WRLicenseManagerUnexpectedError, WRLicenseManagerLoginFailed, WRLicenseManagerNetworkError {
		
		String userName = licenseObject.getAccountUserName();
		String passwordHash = licenseObject.getPasswordHash();
		String encKey = licenseObject.getEncKey();

		JSONObject post = getUberPostObj("createuberuser", userName,
				passwordHash);

		try {
			// Adds keycode, device id and encryption key to the params object built above; that
			// same object is then serialized as the request body.
			JSONObject params = post.getJSONObject("params");
			params.put("keycode", licenseObject.getKeycode());
			params.put("uniqueDeviceId", uniqueDeviceId);
			params.put("encKey", encKey);

		} catch (JSONException e) {
			EngineLog.e("Exception constructing WrSdkHttpClientJSON Object for uber post",e);
			e.printStackTrace();
			throw new WRLicenseManagerUnexpectedError(e.getLocalizedMessage());
		}

		EngineLog.d("WrSdkHttpClientJSON uber post: " + post.optString("transname"));

		EngineLog.d("Starting account create");

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=UTF-8");
		// Asks the server to close the connection after this single request.
		headers.put("Connection", "close");

		try {
			// Returns true or throws; a reply that processUberCreateAccountResponse rejects
			// surfaces as one of its exceptions.
			CloudConnection ucc = new CloudConnection(HTTP_CONNECTION_TIMEOUT_MILLISECONDS,HTTP_READ_TIMEOUT_MILLISECONDS);
			String responseStr = ucc.post(BASE_UBER_URL, headers, post.toString()).getResult();
			EngineLog.d("response: " + responseStr);
			processUberCreateAccountResponse(responseStr);
			EngineLog.d("Create account success");
			return true;

		} catch (CcException e) {
			e.printStackTrace();
			EngineLog.e("Exception creating account: " + e.getMessage(),e);
			throw new WRLicenseManagerNetworkError(e.getLocalizedMessage());
		} 
		catch (WRLicenseManagerUnexpectedError e) {
			e.printStackTrace();
			EngineLog.e("Unexpected error creating account: " + e.getMessage(),e);
			// Rebuilt from the message text only, which keeps the error codes that updateKeyOnUber
			// matches on.
			throw new WRLicenseManagerUnexpectedError(e.getLocalizedMessage());
		}
		catch (WRLicenseManagerLoginFailed e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			EngineLog.e("General Exception creating account: " + e.getMessage(),e);
			// Any other exception is reported as a network error.
			throw new WRLicenseManagerNetworkError(e.getLocalizedMessage());
		}
	}

	private void processUberCreateAccountResponse(String responseStr) 
		throws WRLicenseManagerUnexpectedError, WRLicenseManagerLoginFailed {

		String err = "";
		String status = "";
		JSONObject response = null;
		JSONObject respRoot = null;

		try {
			// Reply text that cannot be parsed, including an empty reply, is an unexpected error.
			respRoot = new JSONObject(responseStr);
		} catch (JSONException e) {
			EngineLog.e("Empty response in uber create account response", e);
			throw new WRLicenseManagerUnexpectedError("Empty response in create account");
		}

		try {
			// response.status and error.errordescription are both optional; each one that is
			// missing stays an empty string.
			response = respRoot.getJSONObject("response");
		} catch (JSONException e) {
			EngineLog.d("No response object in uber create account response");
		}

		try {
			if (response != null) {
				status = response.getString("status");
			}
		} catch (JSONException e) {
		}
		try {
			err = respRoot.getJSONObject("error").getString("errordescription");
		} catch (JSONException e) {
		}

		// any status other than 'OK' is a failure
		if (!status.equals("OK")) {

			// Checks run in this order: err containing URFM304, then any non-empty status other
			// than OK, then the exact encryption-key message, then any other err text, then an
			// empty reply. No response object plus errordescription "URFM102 x" gives an
			// unexpected error carrying that text.
			if (err.contains("URFM304")) { // login failed
				
				throw new WRLicenseManagerLoginFailed(err);
				
			} else if (!status.equals("")) {
				EngineLog.e("Invalid status from uber for create account: " + status);
				throw new WRLicenseManagerUnexpectedError(status);
			} else if (err.equals("Invalid Encryption Key")) {
				EngineLog.d("Invalid encryption key");
				throw new WRLicenseManagerLoginFailed(err);
			} else if (!err.equals("")) {
				EngineLog.d("Error from uber portal creating account: " + err);
				throw new WRLicenseManagerUnexpectedError(err);
			} else {
				EngineLog.d("Empty response uber portal creating account");
				throw new WRLicenseManagerUnexpectedError("Empty response creating account");
			}
		}
	}

	private void updateKeyOnUber(String uniqueDeviceId, LicenseObjectImpl licenseObject) {
		boolean bAccountCreated = false;
		boolean bFallbackKeyAttemptNeeded = true;
		// Attempts start only within 135 seconds of entry; after each retryable error the wait
		// doubles from 5 seconds up to a 30-second cap: 5, 10, 20, 30, 30.
		long targetTimeMs = new Date().getTime() + 135000;
		int retryDelay = 5000;
		
		while (new Date().getTime() < targetTimeMs) {
			try {
				bAccountCreated = uberCreateAccount(uniqueDeviceId, licenseObject);
				break;
			} catch (WRLicenseManagerUnexpectedError ex) {
				// Only these three codes in the message lead to another attempt after sleeping.
				if (ex.getMessage().contains("URFM102") || ex.getMessage().contains("URFM029") || ex.getMessage().contains("URFL044")) {
					try {
						EngineLog.d("Key update failed with unknown keycode, sleeping " + (retryDelay/1000) + " seconds and retrying");
						Thread.sleep(retryDelay);
						retryDelay *= 2;
						if (retryDelay >= 30000) {
							retryDelay = 30000;
						}
					} catch (InterruptedException e) {
						// An interrupt ends the loop with the fallback flag still set, so the
						// update is marked pending.
						break;
					}
				} else if (ex.getMessage().contains("UBCU031")) {
					// this error still counts as a successful update
					bAccountCreated = true;
					break;
				} else {
					EngineLog.e("License key update on Uber failed due to unrecognized error", ex);
					// Any other unexpected error ends the attempts without marking a later retry.
					bFallbackKeyAttemptNeeded = false;
					break;
				}
			} catch (WRLicenseManagerLoginFailed ex) {
				// Login and network failures stop this run but leave the fallback flag set, so
				// setUberUpdatePending(true) follows.
				EngineLog.e("License key update on Uber failed due to invalid creds", ex);
				break;
			} catch (WRLicenseManagerNetworkError ex) {
				EngineLog.e("License key update on Uber failed due to network failure", ex);
				break;
			}
		}

		// if the update failed for a recoverable reason, try again the first chance we get
		
		if (bAccountCreated) // no error - save new creds
		{
			try {
				// Credentials are saved only after the portal accepted the key; a failure to save
				// is logged and the pending flag is still cleared.
				licenseObject.updateUserCredentials();
			} catch (JSONException e) {
				EngineLog.e("Exception saving user name and password", e);
			}
			licenseObject.setUberUpdatePending(false);
		} else if (bFallbackKeyAttemptNeeded) {
			EngineLog.e("License key update on Uber failed - will retry later");
			// Also reached when the deadline passes between retries, so the next static call will
			// try again even with saveCredentials false.
			licenseObject.setUberUpdatePending(true);
		} else {
			EngineLog.e("License key update on Uber failed - will NOT retry");	
		}
	}
	
	/**
	 * Synchronized on the class, so concurrent callers run one update at a time, each blocking
	 * until its run finishes; with saveCredentials false it acts only when an earlier run left the
	 * pending flag set.
	 */
	public static synchronized void updateKeyOnUber(Context context, String uniqueDeviceId, LicenseObjectImpl licenseObject, boolean saveCredentials)
	{
		if (saveCredentials ||
			 licenseObject.getUberUpdatePending() == true) {
	
			CloudUComm uComm = new CloudUComm();
	
			//This will do a synchronous uber registration - or try to at least
			uComm.updateKeyOnUber(uniqueDeviceId, licenseObject);
		}
	}
}
