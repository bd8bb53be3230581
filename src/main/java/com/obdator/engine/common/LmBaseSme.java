/*
 * Enterprise counterpart of LmBaseConsumer: registers with the base class as UserType.Enterprise.
 * It forwards device-id, license-server and credential calls to CloudComm and to the LicenseObject
 * that CloudComm returns. Unlike the consumer class it keeps no shared instance, and it adds
 * getInviteCodeHash and updateSmeCredentials.
 */
package com.obdator.engine.common;

import android.content.Context;

import com.obdator.engine.utilslib.HashUtils;

import org.json.JSONException;

public class LmBaseSme extends LmBase {
	private final Context m_appContext;

	protected LmBaseSme(Context context) {
		super(context, UserType.Enterprise);
		// Keeps the application-wide context, which every CloudComm lookup below uses.
		m_appContext = context.getApplicationContext();
	}

	private CloudComm cloudcomm() {
		return CloudComm.Instance(m_appContext);
	}

	private LicenseObject license() {
		return cloudcomm().getLicenseObject();
	}

	protected String getUniqueDeviceId() {
		return CloudComm.getUniqueDeviceId(m_appContext);
	}

	protected void setUniqueDeviceID(String uniqueID) {
		CloudComm.setUniqueDeviceID(m_appContext, uniqueID);
	}

	protected String getLicenseServer() {
		return cloudcomm().getLicenseServer();
	}

	// Set LicenseManager server URL
	protected void setLicenseServer(String url) {
		cloudcomm().setLicenseServer(url);
	}

	protected String getKeycode() {
		return license().getKeycode();
	}

	protected String getAccountUserName() {
		return license().getAccountUserName();
	}

	protected String getInviteCodeHash() {
		return license().getInviteCodeHash();
	}

	protected String getPasswordHash() {
		return license().getPasswordHash();
	}

	protected void resetAndSaveLicenseInfo() {
		license().resetAndSaveLicenseInfo();
	}

	protected void setPasswordHash(String passwd) {
		license().setPasswordHash(passwd);
	}

	protected void updateSmeCredentials(String userName, String pswdHash)
			throws JSONException {
		// Passes the user name and pswdHash unchanged to LicenseObject.updateSmeCredentials; a
		// JSONException from it propagates to the caller.
		license().updateSmeCredentials(userName, pswdHash);
	}

	public static String hash(String pass1, String pass2) {
		return HashUtils.doubleenckey(pass1, pass2);
	}

	public static String SHA256Hash(String base2hash) {
		return HashUtils.hashString2SHA2(base2hash);
	}

}
