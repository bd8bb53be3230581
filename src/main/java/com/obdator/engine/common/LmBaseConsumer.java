/*
 * Gives consumer-edition code one place to reach license state and license-server calls. Server
 * actions go to the CloudComm obtained from the stored application context. These include checking
 * a keycode, creating or verifying an account, order notifications and EULA acceptance. Stored
 * license fields such as expiry, keycode, password hashes and credentials are read and written
 * through the LicenseObject that CloudComm returns. A single lazily created instance serves the
 * static initLicense entry points. The license type reported to callers is narrowed from the
 * stored original type by mapToConsumerLicenseType.
 */
package com.obdator.engine.common;

import android.content.Context;

import com.obdator.engine.common.CloudObjects.EulaResponse;
import com.obdator.engine.common.LicenseObject.OriginalLicenseType;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkError;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerUnexpectedError;
import com.obdator.engine.scan.AdapiHelper;
import com.obdator.engine.utilslib.HashUtils;

import java.util.Date;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class LmBaseConsumer extends LmBase {
	/**
	 * Created by the first static initLicense call and reused afterwards, so contexts passed on
	 * later calls never build a new instance.
	 */
	private static LmBaseConsumer m_singleton = null;
	/**
	 * Holds the application-wide context rather than the one passed in, so this long-lived object
	 * does not keep a shorter-lived Context such as an Activity reachable.
	 */
	private final Context m_appContext;

	protected LmBaseConsumer(Context context) {
		// Registers with the base class as the Consumer user type; LmBaseSme passes Enterprise
		// instead.
		super(context, UserType.Consumer);
		m_appContext = context.getApplicationContext();
	}

	/**
	 * Lazily creates the shared instance; the context given by the first caller is the one whose
	 * application context is stored.
	 */
	private static LmBaseConsumer Instance(Context context) {
		if (m_singleton == null) {
			m_singleton = new LmBaseConsumer(context);
		}
		return m_singleton;
	}

	/**
	 * Looked up through CloudComm.Instance on every call instead of being cached in a field, so
	 * each forwarding method uses whatever that lookup returns at that moment.
	 */
	private CloudComm cloudcomm() {
		return CloudComm.Instance(m_appContext);
	}

	/**
	 * Every license getter and setter below acts on the LicenseObject that CloudComm holds at the
	 * time of the call.
	 */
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

	protected void checkLicense(String keycode, String username, String password)
			throws WRLicenseManagerException {
		// The trailing 0 is passed straight through to CloudComm.checkLicense. If that call
		// throws, the exception propagates and the ad setup below is skipped, so setupAdapi runs
		// only after a check that returned normally.
		cloudcomm().checkLicense(keycode, username, password, 0);

		// set up adapi for this keycode
		AdapiHelper adHelper = new AdapiHelper();
		adHelper.setupAdapi(m_appContext, keycode);
	}

	protected boolean changePassword(String user, String curPwd, String newPwd)
			throws WRLicenseManagerUnexpectedError,
			WRLicenseManagerNetworkError {
		return cloudcomm().changePassword(user, curPwd, newPwd);
	}

	protected JSONObject createAccount(String username, String password, String phone,
			boolean emailOptIn, String callerType) throws WRLicenseManagerException {
		return cloudcomm().createAccount(username, password, phone, emailOptIn, callerType);
	}

	protected boolean verifyAccount(String user, String pwd,
			boolean isSalted) throws WRLicenseManagerException {
		return cloudcomm().verifyAccount(user, pwd, isSalted);
	}

	protected boolean orderNotification(String order, int orderType, String itemID,
			long purchaseTime) throws WRLicenseManagerException {
		return cloudcomm().orderNotification(order, orderType, itemID, purchaseTime);
	}

	protected String getLicenseRenewUrl(boolean useHardcodedUsLocale)
			throws WRLicenseManagerException {
		return cloudcomm().getLicenseRenewUrl(useHardcodedUsLocale);
	}

	protected EulaResponse EulaAccepted(int acceptedVersion)
			throws WRLicenseManagerException {
		return cloudcomm().EulaAccepted(acceptedVersion);
	}

	protected void updateKeyOnUber(boolean b) {
		cloudcomm().updateKeyOnUber(b);
	}

	protected static void initLicense(Context context, String keycode)
			throws WRLicenseManagerException {
		// Convenience overload that forwards null as the option set.
		initLicense(context, keycode, null);
	}

	protected static void initLicense(Context context, String keycode,
			EnumSet<InitOptionsEnum> iOpt) throws WRLicenseManagerException {
		// Obtains or creates the shared instance with this context, then forwards the keycode and
		// options to its initLicense.
		Instance(context).initLicense(keycode, iOpt);
	}

	/**
	 * Trial, Paid, Complete and Disabled map to the same-named consumer values, and any other
	 * original type falls through to Free. This mapping never yields Expired or ExpiredShutdown. A
	 * null argument makes the enum switch throw NullPointerException.
	 */
	private LicenseType mapToConsumerLicenseType(OriginalLicenseType origType) {
		switch (origType) {
		case Trial:
			return LicenseType.Trial;
		case Paid:
			return LicenseType.Paid;
		case Complete:
			return LicenseType.Complete;
		case Disabled:
			return LicenseType.Disabled;
		default:
			return LicenseType.Free;
		}
	}

	
    /**
     * Consumer-facing license states; getOriginalLicenseType can produce only five of these seven
     * constants.
     */
    public enum LicenseType {
    	Free,
        Paid,
        Complete,
        Expired,
        ExpiredShutdown,
        Disabled,
        Trial,
    }

	
	protected Date getExpiration() {
		return license().getExpiration();
	}

	protected long getExpirationAsLong(long defaultVal) {
		return license().getExpirationAsLong(defaultVal);
	}

	protected int getDaysUntilExpire() {
		return license().getDaysUntilExpire();
	}

	protected void makePaidVersionLocally() {
		// Together with stripPaidFunctionalityLocally below, changes only the license held through
		// LicenseObject; no server call is made from this class.
		license().makePaidVersionLocally();
	}

	protected boolean getForcedTrialCancelledPreference() {
		return license().getForcedTrialCancelledPreference();
	}

	protected void setForcedTrialCancelledPreference(boolean b) {
		license().setForcedTrialCancelledPreference(b);
	}

	protected void stripPaidFunctionalityLocally() {
		license().stripPaidVersionLocally();
	}

	protected void keyCodeFromPaidKeycode() {
		license().keyCodeFromPaidKeycode();
	}

	protected void keyCodeToPaidKeycode(String keycode) {
		license().keyCodeToPaidKeycode(keycode);
	}

	protected LicenseType getOriginalLicenseType() {
		// Passes the stored type through mapToConsumerLicenseType, so the result is Free, Paid,
		// Complete, Disabled or Trial, or a NullPointerException for a null type.
		return mapToConsumerLicenseType(license().getLicenseType());
	}

	protected void setSyncCredentials(String name, String pswd) {
		license().setSyncCredentials(name, pswd);
	}

	protected String getAccountUserName() {
		return license().getAccountUserName();
	}

	protected String getKeycode() {
		return license().getKeycode();
	}

	protected boolean isDesktopKey() {
		return license().isDesktopKey();
	}

	protected boolean shouldHideDays() {
		return license().shouldHideDays();
	}

	// Check if user can use Password Manager
	protected boolean passwdMgmtAvailable() {
		return license().passwdMgmtAvailable();
	}

	protected String getPasswordHash() {
		return license().getPasswordHash();
	}

	protected String getVoguePasswordHash() {
		return license().getVoguePasswordHash();
	}

	protected String getVogueKey() {
		return license().getVogueKey();
	}

	protected void setPasswordHash(String pwHash) {
		license().setPasswordHash(pwHash);
	}

	protected void resetVoguePasswordHash() {
		license().resetVoguePasswordHash();
	}

	protected void updateUserCredentials(String name, String pswd)
			throws JSONException {
		license().updateUserCredentials(name, pswd);
	}

	protected void updateUserCredentials() throws JSONException {
		license().updateUserCredentials();
	}

	protected void emptyUserCredentials() throws JSONException {
		license().emptyUserCredentials();
	}

	protected void emptyKeycode() throws JSONException {
		license().emptyKeycode();
	}

	protected void resetAndSaveLicenseInfo() {
		license().resetAndSaveLicenseInfo();
	}

	/**
	 * Static helpers need no instance: hash delegates to HashUtils.doubleenckey, while enckey
	 * below delegates to HashUtils.enckey with the same two arguments in the same order.
	 */
	public static String hash(String pass1, String pass2) {
		return HashUtils.doubleenckey(pass1, pass2);
	}

	public static String enckey(String pass1, String pass2) {
		return HashUtils.enckey(pass1, pass2);
	}

	/**
	 * Delegates the whole input string to HashUtils.hashString2SHA2.
	 */
	public static String SHA256Hash(String base2hash) {
		return HashUtils.hashString2SHA2(base2hash);
	}

}
