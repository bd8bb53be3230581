/*
 * Provides one lazily created, process-wide cloud communication object behind an abstract contract
 * for license checks, account operations, app and URL lookups and device reporting. Instance
 * builds a CloudCommImpl on first use and initializes it with the device id from HwHelper and the
 * partner id held by EngineLicenseManager. Changing the device id or partner id discards the
 * cached object, so the next call rebuilds it with the new values. The public static wrappers take
 * a Context, fetch the shared instance and forward to the matching protected abstract method.
 */
package com.obdator.engine.common;

import android.content.Context;

import com.obdator.engine.common.cloud.CloudCommImpl;
import com.obdator.engine.utilslib.HwHelper;

import java.util.Map;

import org.json.JSONObject;

abstract public class CloudComm {


	/**
	 * Null until the first Instance call, and null again after discardCcInstance.
	 */
	private static CloudComm m_singleton;

	protected CloudComm() {
	}

	/**
	 * Returns the cached instance, or creates and initializes one when none exists. Any exception
	 * from construction or init is logged and rethrown as an unchecked RuntimeException carrying
	 * the localized message.
	 */
	protected static CloudComm Instance(Context context) {
		if (m_singleton == null) {
			try {
				m_singleton = new CloudCommImpl();
				m_singleton.init(context, getUniqueDeviceId(context), EngineLicenseManager.getPartnerId());
			} catch (Exception e) {
				String errmsg = "Could not bind cloud communication module. " + e.getLocalizedMessage();
				EngineLog.e(errmsg);
				throw new RuntimeException(errmsg);
			}
		}
		return m_singleton;
	}
	
	/**
	 * Forces the next Instance call to build and init a fresh object; setUniqueDeviceID and
	 * EngineLicenseManager.setPartnerId call this.
	 */
	protected static void discardCcInstance() {
		m_singleton = null;
	}
	
	protected abstract void init(Context context, String uniqueDeviceId, String partnerId);

	protected abstract boolean verifyAccount(String username, String password, boolean forceOnline) throws LmExceptions.WRLicenseManagerNetworkError,
			LmExceptions.WRLicenseManagerUnexpectedError, LmExceptions.WRLicenseManagerLoginFailed;
	
	
	/**
	 * LmBase calls this with null username and password and a threshold of 86400000 ms, which is
	 * one day.
	 */
	protected abstract void checkLicense(String keycode, String username, String password, long noCheckThreshholdMs) 
			throws LmExceptions.WRLicenseManagerInvalidKeycode, LmExceptions.WRLicenseManagerNetworkError,
		    LmExceptions.WRLicenseManagerLicenseCheckAuthFailure, LmExceptions.WRLicenseManagerUnexpectedError;
	protected abstract String getLicenseRenewUrl(boolean upgradeKey) throws LmExceptions.WRLicenseManagerException;
	protected abstract JSONObject createAccount(String username, String password, String keycode, boolean optin, String key)
			throws LmExceptions.WRLicenseManagerUnexpectedError, LmExceptions.WRLicenseManagerInvalidKeycode,
		    LmExceptions.WRLicenseManagerLoginFailed, LmExceptions.WRLicenseManagerNetworkError;

	protected abstract boolean changePassword(String username, String oldPassword, String newPassword)
			throws LmExceptions.WRLicenseManagerUnexpectedError, LmExceptions.WRLicenseManagerNetworkError;

	protected abstract boolean isFeatureAllowed(InitOptionsEnum targetFeature);
	
	protected abstract LicenseObject getLicenseObject();
	protected abstract void updateKeyOnUber(boolean force);

	/**
	 * Stores the new id through HwHelper before dropping the cached instance, because init
	 * received the old id when the instance was created.
	 */
	protected static void setUniqueDeviceID(Context context, String deviceID) {
		HwHelper.setUniqueDeviceID(context, deviceID);
		discardCcInstance();
	}
	
	protected static String getUniqueDeviceId(Context context) {
		String hwid = HwHelper.getUniqueDeviceId(context);
		return hwid;
	}

	protected abstract String getLicenseServer();
	protected abstract void setLicenseServer(String server);


	protected abstract boolean orderNotification(String userName, int type, String customMessage, long passwordLastChangeUtcMs)
			throws LmExceptions.WRLicenseManagerNetworkError, LmExceptions.WRLicenseManagerUnexpectedError;


	protected abstract CloudObjects.EulaResponse EulaAccepted(int regist) throws LmExceptions.WRLicenseManagerException;
			

	/**
	 * Each static wrapper creates the shared instance if needed, so the first such call can throw
	 * RuntimeException if setup fails.
	 */
	public static CloudObjects.LookupResponse lookupApps(Context context, String[] md5s, boolean sendPackageName, String filePath) {
		return Instance(context).lookupApps(md5s, sendPackageName, filePath);
	}

	public static CloudObjects.LookupResponse scanApps(Context context, CloudObjects.ScannableApp[] scannableApps, boolean userScan) {
		return Instance(context).scanApps(scannableApps, userScan);
	}
	
	public static CloudObjects.UrlLookupResponse lookupUrl(Context context, String url) {
		return Instance(context).lookupUrl(url);
	}

	public static boolean sendDeviceInfo(Context context, String deviceDescr) {
		return Instance(context).sendDeviceInfo(deviceDescr);
	}

	/**
	 * Forwards to getAdditionalDeviceHeaders, which has a different name from this wrapper.
	 */
	public static Map<String, String> getAdditionalStradaHeaders(Context context) {
		return Instance(context).getAdditionalDeviceHeaders();
	}
	
	protected abstract Map<String, String> getAdditionalDeviceHeaders();
	
	
	protected abstract CloudObjects.LookupResponse lookupApps(String[] md5s, boolean sendPackageName, String filePath);
	protected abstract CloudObjects.LookupResponse scanApps(CloudObjects.ScannableApp[] scannableApps, boolean userScan);

	protected abstract CloudObjects.UrlLookupResponse lookupUrl(String url);

	protected abstract boolean sendDeviceInfo(String deviceDescr);

}
