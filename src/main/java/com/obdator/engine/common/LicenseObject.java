/*
 * Abstract view of the stored license that CloudComm.getLicenseObject returns: key code,
 * expiration, license type, credentials and local flags. LmBase reads isValid, isDisabled,
 * optionsAllowed and checkForSDKModule to accept or reject a key. EngineLicenseManager reads
 * getKeycode and isValid to fill LicenseState.
 */
package com.obdator.engine.common;

import java.util.Date;
import java.util.EnumSet;

import org.json.JSONException;

public abstract class LicenseObject {

	/**
	 * The license categories that getLicenseType reports.
	 */
	public enum OriginalLicenseType {
	        Free,
	        Trial,
	        Paid,
	        Complete,
	        Disabled
	        };

	protected abstract boolean isDesktopKey();
	protected abstract boolean checkForSDKModule();
	/**
	 * LmBase fails initLicense with an invalid-parameters exception when this returns false for
	 * the requested options.
	 */
	protected abstract boolean optionsAllowed(EnumSet<InitOptionsEnum> featuresOpts);
	protected abstract boolean passwdMgmtAvailable();
	
	protected abstract Date getExpiration();
	protected abstract int getDaysUntilExpire();
	protected abstract String getKeycode();
	protected abstract String getVogueKey();
	protected abstract String getVoguePasswordHash();

	protected abstract String getPasswordHash();

	protected abstract boolean shouldHideDays();
	
	protected abstract OriginalLicenseType getLicenseType();

	protected abstract String getInviteCodeHash();
	protected abstract String getAccountUserName();
	
	protected abstract void setSyncCredentials(String email, String password);
	protected abstract boolean isValid();	
	protected abstract boolean isDisabled();	
	
	protected abstract void makePaidVersionLocally();	
	protected abstract void stripPaidVersionLocally();
	
	protected abstract void keyCodeToPaidKeycode(String targetVersion);
	protected abstract void keyCodeFromPaidKeycode();

	/**
	 * These clearing and update methods declare org.json JSONException, so callers must handle it.
	 */
	protected abstract void emptyKeycode() throws JSONException;
	protected abstract void emptyUserCredentials() throws JSONException;
	protected abstract void updateUserCredentials() throws JSONException;
	protected abstract void updateUserCredentials(String userName, String hashedPasswd) throws JSONException;
	protected abstract void updateSmeCredentials(String userName, String password) throws JSONException;


	protected abstract void setPasswordHash(String string);

	protected abstract void setForcedTrialCancelledPreference(
			boolean trialCancelledByUser);
	protected abstract boolean getForcedTrialCancelledPreference();

	protected abstract void resetVoguePasswordHash();

	protected abstract void resetAndSaveLicenseInfo();

	/**
	 * Returns the expiration as a long, with defaultValue as the fallback the caller supplies.
	 */
	protected abstract long getExpirationAsLong(long defaultValue);
}
