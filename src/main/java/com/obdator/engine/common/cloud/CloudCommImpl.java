/*
 * Bridges the engine's CloudComm contract to the Strada cloud service. For each operation it
 * builds a StradaInterface from the application context, device id, partner id and the keycode
 * held by the shared license object, makes one call, and turns Strada failures into the license
 * manager's exception types. init must run first, since every method reads the fields it sets.
 * License checks consult the cached LicenseObjectImpl before going to the network, and
 * LicenseParser writes responses back into that same object. Background calls such as app and URL
 * lookups report failure as null or false instead of throwing, and key registration on the account
 * portal is handed to CloudUComm.
 */
package com.obdator.engine.common.cloud;

import android.content.Context;

import com.obdator.engine.common.CloudComm;
import com.obdator.engine.common.CloudObjects.EulaResponse;
import com.obdator.engine.common.CloudObjects.LookupResponse;
import com.obdator.engine.common.CloudObjects.ScannableApp;
import com.obdator.engine.common.CloudObjects.UrlLookupResponse;
import com.obdator.engine.common.EngineLog;
import com.obdator.engine.common.InitOptionsEnum;
import com.obdator.engine.common.LicenseObject;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerInvalidKeycode;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerLicenseCheckAuthFailure;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerLoginFailed;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkError;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkNotConnected;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerUnexpectedError;
import com.obdator.engine.common.cloud.StradaInterface.StradaAuthFailureException;
import com.obdator.engine.common.cloud.StradaInterface.StradaMissingKeycodeException;
import com.obdator.engine.common.cloud.StradaInterface.StradaNetworkException;
import com.obdator.engine.common.cloud.StradaInterface.StradaNetworkNotConnectedException;
import com.obdator.engine.common.cloud.StradaObjects.OperationResult;

import java.util.Map;

import org.json.JSONObject;

public class CloudCommImpl extends CloudComm {
	private Context m_appContext = null;
	private String m_deviceId = null;
	private String m_partnerId = null;
	/**
	 * Shared license state from LicenseObjectImpl.getInstance; every Strada call takes its keycode
	 * from here and license checks write their results back into it.
	 */
	private LicenseObjectImpl m_licenseObject;
	
	protected void init(Context context, String deviceId, String partnerId) {
		// Keeps the application context rather than the caller's context, so this long-lived
		// object does not hold on to a shorter-lived one such as an Activity.
		m_appContext = context.getApplicationContext();
		m_deviceId = deviceId;
		m_partnerId = partnerId;
		m_licenseObject = LicenseObjectImpl.getInstance(context);
	}
	
	// Uses the cached license when it is fresh enough, otherwise checks it with the cloud
	protected void checkLicense(String licenseKey, String userName, String password, long allowedStaleMS) 
		throws WRLicenseManagerInvalidKeycode, WRLicenseManagerLicenseCheckAuthFailure, WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError {
		
		// A null key becomes an empty string so the comparisons below need no null checks; dashes
		// are dropped so "ABCD-1234" matches a stored "ABCD1234", with case ignored.
		if (licenseKey == null) {
			licenseKey = "";
		} else {
			licenseKey = licenseKey.replace("-", "");
		}
		
		String keyCheck = m_licenseObject.getKeycode();
		if (licenseKey.equalsIgnoreCase(keyCheck)) {		
			// Long.MAX_VALUE means any cached result is acceptable, so isFresh is not consulted at
			// all; a stale match falls through to check the same key with the cloud.
			if (allowedStaleMS == Long.MAX_VALUE || m_licenseObject.isFresh(allowedStaleMS))
				return;
			keyCheck = licenseKey;
		} else if (licenseKey.equalsIgnoreCase(m_licenseObject.getOemParentKeycode())) {
			// The given key is the OEM parent of the stored license: a fresh stored license stands
			// as is, and when it is stale keyCheck is still the stored keycode, so the cloud check
			// uses that key rather than the parent key.
			if (keyCheck != null) {
				if (m_licenseObject.isFresh(allowedStaleMS))
					return;
			} else {
				// No stored keycode yet, so the parent key itself is checked.
				keyCheck = licenseKey;
			}
		} else {
			// A key that matches neither stored key is checked as given, and any remembered OEM
			// parent link is dropped.
			keyCheck = licenseKey;
			m_licenseObject.clearOemParentKeycode();
		}
		
		checkLicense(keyCheck, userName, password);
		// Runs the selection again with Long.MAX_VALUE against what the parse stored; when the
		// stored keycode now equals keyCheck it returns at once without another request, otherwise
		// the branches above pick the key to check next.
		checkLicense(keyCheck, null, null, Long.MAX_VALUE);
	}

	/**
	 * Both overloads pass the same context, device id and partner id; useBackoff is true only for
	 * the background calls further down, and only createAccount forwards a caller string.
	 */
	private StradaInterface getStrada(String keycode, boolean useBackoff, boolean overrideToUsEnglish) 
			throws StradaMissingKeycodeException, StradaNetworkNotConnectedException {
		
		return StradaInterface.getStradaInterface(m_appContext, keycode, m_deviceId, m_partnerId, useBackoff, overrideToUsEnglish);
	}
	
	private StradaInterface getStrada(String keycode, boolean useBackoff, boolean overrideToUsEnglish, String caller) 
			throws StradaMissingKeycodeException, StradaNetworkNotConnectedException {
		
		return StradaInterface.getStradaInterface(m_appContext, keycode, m_deviceId, m_partnerId, useBackoff, overrideToUsEnglish, caller);
	}

	private void checkLicense(String licenseKey, String userName, String password)
			throws WRLicenseManagerInvalidKeycode,
			WRLicenseManagerNetworkError,
			WRLicenseManagerLicenseCheckAuthFailure,
			WRLicenseManagerUnexpectedError {

		// Each Strada failure type maps to its own license-manager exception; any other exception,
		// such as one from the parser, becomes WRLicenseManagerUnexpectedError with the cause
		// attached.
		try {
			StradaInterface Strada = getStrada(licenseKey, false, false);
			LicenseParser licParser = new LicenseParser(Strada
					.CheckLicense(userName, password));
			licParser.parseResponse(licenseKey, m_licenseObject);
		} catch (StradaMissingKeycodeException e) {
			throw new WRLicenseManagerInvalidKeycode(e);
		} catch (StradaNetworkNotConnectedException e) {
			throw new WRLicenseManagerNetworkNotConnected(e);
		} catch (StradaNetworkException e) {
			throw new WRLicenseManagerNetworkError(e);
		} catch (StradaAuthFailureException e) {
			throw new WRLicenseManagerLicenseCheckAuthFailure(e);
		} catch (Exception e) {
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	protected boolean changePassword(String currentPassHash,
			String currentPass, String newPass)
			throws WRLicenseManagerUnexpectedError,
			WRLicenseManagerNetworkError {

		try {
			StradaInterface Strada = getStrada(m_licenseObject
					.getKeycode(), false, false);
			OperationResult result = Strada.ChangePassword(currentPassHash,
					currentPass, newPass);
			// Only status 0 counts as a changed password; any other status returns false rather
			// than throwing.
			return (result.status == 0);
		} catch (StradaNetworkNotConnectedException e) {
			throw new WRLicenseManagerNetworkNotConnected(e);
		} catch (StradaNetworkException e) {
			throw new WRLicenseManagerNetworkError(e);
		} catch (Exception e) {
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	protected JSONObject createAccount(String userName, String email,
			String phone, boolean marketingOptIn, String caller)
			throws WRLicenseManagerUnexpectedError,
			WRLicenseManagerInvalidKeycode, WRLicenseManagerLoginFailed,
			WRLicenseManagerNetworkError {

		try {
			StradaInterface Strada = getStrada(m_licenseObject
					.getKeycode(), false, false, caller);
			OperationResult result = Strada.CreateAccount(userName, email, phone, marketingOptIn);
			if (result.status == 0) {
				// JSONObject.quote escapes the message, so quotes or backslashes in it still give
				// valid JSON; status 0 with message ok gives {"status":0,"message":"ok"}.
				String jsonStr = "{ \"status\":" + result.status +
		                         ",\"message\":" + JSONObject.quote(result.message) + "}";
				return new JSONObject(jsonStr);
			}
			else {
				EngineLog.d("Error from strada/uber portal creating account: " + result.message);
				// A message containing URFM304 becomes a login failure, the same code CloudUComm
				// treats that way; every other non-zero status is an unexpected error.
				if (result.message.contains("URFM304")) {
					throw new WRLicenseManagerLoginFailed(result.message);
				}
				throw new WRLicenseManagerUnexpectedError("Unexpected: " + result.status + " " + result.message);
			}
		} catch (StradaMissingKeycodeException e) {
			throw new WRLicenseManagerInvalidKeycode(e);
		} catch (StradaNetworkNotConnectedException e) {
			throw new WRLicenseManagerNetworkNotConnected(e);
		} catch (StradaNetworkException e) {
			throw new WRLicenseManagerNetworkError(e);
		} catch (StradaAuthFailureException e) {
			// An auth failure is reported here as a login failure, not as a license-check failure.
			throw new WRLicenseManagerLoginFailed(e);
		} catch (WRLicenseManagerLoginFailed e) {
			// Rethrown unchanged so the catch-all below does not wrap it a second time as an
			// unexpected error.
			throw e;
		} catch (WRLicenseManagerUnexpectedError e) {
			throw e;
		} catch (Exception e) {
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	protected boolean verifyAccount(String emailAddress,
			String passwordHash, boolean autoLogin)
			throws WRLicenseManagerNetworkError,
			WRLicenseManagerUnexpectedError, WRLicenseManagerLoginFailed {

		try {
			StradaInterface Strada = getStrada(m_licenseObject
					.getKeycode(), false, false);
			OperationResult result = Strada.VerifyAccount(emailAddress,
					passwordHash, autoLogin);
			// Never returns false: a non-zero status throws WRLicenseManagerLoginFailed carrying
			// the server message.
			if (result.status == 0) {
				return true;
			}
			else {
				EngineLog.d("Error from strada/uber portal verifying account: " + result.message);
				throw new WRLicenseManagerLoginFailed(result.message);
			}
		} catch (StradaNetworkNotConnectedException e) {
			throw new WRLicenseManagerNetworkNotConnected(e);
		} catch (StradaNetworkException e) {
			throw new WRLicenseManagerNetworkError(e);
		} catch (StradaAuthFailureException e) {
			throw new WRLicenseManagerLoginFailed(e);
		} catch (WRLicenseManagerLoginFailed e) {
			throw e;
		} catch (Exception e) {
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	protected boolean orderNotification(String orderNumber, int eventType, String productId, long renewalDate) 
		throws WRLicenseManagerNetworkError,
		WRLicenseManagerUnexpectedError {
		try {
			StradaInterface Strada = getStrada(m_licenseObject.getKeycode(), false, false);
			OperationResult result = Strada.OrderNotification(orderNumber, eventType, productId, renewalDate);
			// Unlike the other calls in this class, success here is status 1; status 0 returns
			// false.
			return (result.status == 1);
		} catch (StradaNetworkNotConnectedException e) {
			throw new WRLicenseManagerNetworkNotConnected(e);
		} catch (StradaNetworkException e) {
			throw new WRLicenseManagerNetworkError(e);
		} catch (Exception e) {
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	protected String getLicenseRenewUrl(boolean overrideToUsEnglish) throws WRLicenseManagerException {
		try {
			// The stored keycode is used, and when it is missing the failure surfaces as
			// WRLicenseManagerInvalidKeycode.
			StradaInterface strada = getStrada(m_licenseObject.getKeycode(), false, overrideToUsEnglish);
			return strada.GetLicenseRenewUrl();
		} catch (StradaMissingKeycodeException e) {
			throw new WRLicenseManagerInvalidKeycode(e);
		} catch (StradaNetworkNotConnectedException e) {
			throw new WRLicenseManagerNetworkNotConnected(e);
		} catch (StradaNetworkException e) {
			throw new WRLicenseManagerNetworkError(e);
		} catch (Exception e) {
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	protected EulaResponse EulaAccepted(int activity) throws WRLicenseManagerException {
		try {
			StradaInterface strada = getStrada(m_licenseObject.getKeycode(), false, false);
			return strada.EulaAccepted(activity);
		} catch (StradaMissingKeycodeException e) {
			throw new WRLicenseManagerInvalidKeycode(e);
		} catch (StradaAuthFailureException e) {
			// An auth failure maps to the license-check type, as in checkLicense.
			throw new WRLicenseManagerLicenseCheckAuthFailure(e);
		} catch (StradaNetworkNotConnectedException e) {
			throw new WRLicenseManagerNetworkNotConnected(e);
		} catch (StradaNetworkException e) {
			throw new WRLicenseManagerNetworkError(e);
		} catch (Exception e) {
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}
	
	@Override
	protected void updateKeyOnUber(boolean bSaveCredentials) {
		// Runs synchronously inside CloudUComm, which lets one caller at a time through and may
		// block for its full 135-second retry window plus request time.
		CloudUComm.updateKeyOnUber(m_appContext, m_deviceId, m_licenseObject, bSaveCredentials);
	}
	
	protected LookupResponse lookupApps(String[] md5sums, boolean autoAlert, String uniqueDeviceId) {
		try {
			String licKeycode = m_licenseObject.getKeycode();
			// Without a stored keycode nothing is sent; this call, like the other lookup and
			// reporting calls below, enables backoff on the interface and returns null on any
			// failure.
			if (licKeycode != null && licKeycode.length() > 0) {
				StradaInterface Strada = getStrada(licKeycode, true, false);
				LookupResponse response = Strada.LookupApps(md5sums, autoAlert, uniqueDeviceId);				
				return response;
			} else {
				return null;
			}
		} // this call should not throw exceptions
		catch (Exception e) {
			return null;
		}
	}

	protected LookupResponse scanApps(ScannableApp[] apps, boolean autoUninstall) {
		try {
			String licKeycode = m_licenseObject.getKeycode();
			if (licKeycode != null && licKeycode.length() > 0) {
				StradaInterface Strada = getStrada(licKeycode, true, false);
				LookupResponse response = Strada.ScanApps(apps, autoUninstall);
				return response;
			} else {
				return null;
			}
		}
		catch (Exception e) {
			return null;
		}
	}
	
	protected boolean isFeatureAllowed(InitOptionsEnum option) {
		// Every option is reported as not allowed.
		return false;
	}

	public UrlLookupResponse lookupUrl(String url) {
		try {
			String licKeycode = m_licenseObject.getKeycode();

			// fixed keycode used by these packages when no license keycode is stored
			final String INTERNAL_KEYCODE = "YOUR_INTERNAL_KEYCODE";
			final String PACKAGENAME = m_appContext.getPackageName();

			// The fixed keycode applies only when no keycode is stored at all (null, not empty)
			// and the app is one of these two packages.
			if (licKeycode == null && (PACKAGENAME.equals("com.obdator.secureweb")
											|| PACKAGENAME.equals("com.obdator.security.trial30"))) {
				licKeycode = INTERNAL_KEYCODE;
			}

			// An empty keycode still skips the lookup, and any exception is swallowed; both end in
			// null.
			if (licKeycode != null && licKeycode.length() > 0)
			{
				StradaInterface Strada = getStrada(licKeycode, true, false);
				return Strada.LookupUrl(url);
			}
		}
		catch (Exception ex) { }

		return null;
	}

	protected boolean sendDeviceInfo(String deviceInfoJson) {
		try {
			String licKeycode = m_licenseObject.getKeycode();
			if (licKeycode != null && licKeycode.length() > 0) {
				StradaInterface Strada = getStrada(licKeycode, true, false);
				OperationResult result = Strada.SendDeviceInfo(deviceInfoJson);
				
				// A non-zero status is logged and reported as false, as is any exception.
				if (result.status == 0) {	// successful
					return true;
				}
				
				EngineLog.d("Error from strada sending device info: " + result.message);
			}
		} catch (Exception e) {}
		
		return false;
	}

	protected Map<String, String> getAdditionalDeviceHeaders() {
		try {
			String licKeycode = m_licenseObject.getKeycode();
			if (licKeycode != null && licKeycode.length() > 0) {
				StradaInterface Strada = getStrada(licKeycode, true, false);
				// Null when there is no keycode or the interface cannot be built.
				return Strada.getAdditionalHeaders();
			}
		} catch (Exception e) {}
		
		return null;
	}

	protected String getLicenseServer() {
		// The server setting is static on StradaInterface, so it is shared across instances rather
		// than kept per object.
		return StradaInterface.getLicenseServer();
	}

	protected void setLicenseServer(String licenseServerUrl) {
		StradaInterface.setLicenseServer(licenseServerUrl);
	}
	
	protected LicenseObject getLicenseObject() {
		return m_licenseObject;
	}
}
