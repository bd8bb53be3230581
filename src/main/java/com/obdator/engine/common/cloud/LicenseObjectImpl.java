/*
 * Keeps the app's license state as one JSON object held in memory by a single shared instance and
 * stored in app preferences, encrypted with a fixed key and Base64-encoded. Server results enter
 * through update(), which builds a partial object and merges it into the current one before
 * saving. Getters read fields under one monitor and fall back to defaults when a field is missing.
 * A second preference holds a snapshot, so makePaidVersionLocally() can grant a local paid state
 * and stripPaidVersionLocally() can later restore the snapshot. Several setters change only memory
 * and rely on a later save.
 */
package com.obdator.engine.common.cloud;

import android.content.Context;

import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.common.EngineLog;
import com.obdator.engine.common.InitOptionsEnum;
import com.obdator.engine.common.LicenseObject;
import com.obdator.engine.utilslib.HashUtils;

import java.util.Date;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LicenseObjectImpl extends LicenseObject {
	private static LicenseObjectImpl m_singleton = null;
	/**
	 * Lazily creates the instance on first call; later calls ignore their context and return the
	 * same object.
	 */
	public static LicenseObjectImpl getInstance(final Context ctx) {
		if (m_singleton == null)
			m_singleton = new LicenseObjectImpl(ctx);
		return m_singleton;
	}
	private LicenseObjectImpl(final Context ctx) {
		// Holds the application-wide context rather than the caller's, since the instance outlives
		// any one caller.
		m_appContext = ctx.getApplicationContext();
		// When nothing is stored or decryption or parsing fails, starts from an empty object, so
		// getters return their defaults: getKeycode() gives null and getLicenseType() gives Free.
		if ((m_licenseInfo = load()) == null) {
			EngineLog.w("Could not load license info. Resetting license info...");
			m_licenseInfo = new JSONObject();
			return;
		}
	};
	private final Context m_appContext;
	/**
	 * Guards m_licenseInfo; every read, write and reassignment outside the constructor happens
	 * while holding it.
	 */
	private final Object m_lInfoMonitor = new Object();
	private JSONObject m_licenseInfo = null;
	
	private static final String KEY = "LICENSE_SCRAMBLER_KEY_PLACEHOLDER";
	/**
	 * Preference holding the current license; PREF_LICENSE_INFO_STORED holds the snapshot used to
	 * revert a local paid state.
	 */
	private static final String PREF_LICENSE_INFO = "PREF_LICENSE_INFO";
	private static final String PREF_LICENSE_INFO_STORED = "PREF_LICENSE_INFO_STORED";
	private static final String PREF_FORCE_TRIAL_FLAG_CANCELLED = "PREF_FORCE_TRIAL_FLAG_CANCELLED";
	
	/**
	 * Key names inside the stored JSON object.
	 */
	private static final String FLD_LAST_CHECK = "lastLicenseCheck";
	private static final String FLD_KEYCODE = "keycode";
	private static final String FLD_FEATURES = "modules";
	private static final String FLD_EXPIRATION = "expiration";
	private static final String FLD_ACCOUNT_USERNAME = "accountUserName";
	private static final String FLD_ACCOUNT_PHASH = "accountPasswordHash";
	private static final String FLD_VOGUE_PHASH = "voguePasswordHash";
	private static final String FLD_VOGUE_PENC = "voguePasswordEnc";
	private static final String FLD_LASTUPDATED = "lastupdated";
	private static final String FLD_SYNC_PHASH = "syncPasswordHash";
	private static final String FLD_INVITECODE_HASH = "inviteCodeHash";
	private static final String FLD_DISABLED = "disabled";
	private static final String FLD_ACCOUNT_PENC = "accountEncKey";
	private static final String FLD_ORIGTYPE = "origType";
	private static final String FLD_FTCANCELLED = "forcedTrialCancelled";
	private static final String FLD_UBERPENDING = "uberUpdateKeycodePending";
	private static final String FLD_OEMPARENTKEY = "oem_parent_keycode";
	private static final String FLD_PAID_KEYCODE = "paid_keycode";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long periodInMs_1_DAY = (24 * 60 * 60 * 1000);
	
	private void saveTo(final String prefName) {
	    try {
	    	// Serializes the whole current object, encrypts it and stores it under the given
	    	// preference name; failures are only logged, so memory and storage can then differ.
	    	AppPreferencesEngine.setStringPreference(m_appContext, prefName, LicenseScrambler.encryptAsBase64(KEY, m_licenseInfo.toString()));
		} catch (Exception e) {
		    EngineLog.e("saveTo() failed due to Exception ", e);
		}
	}
	
	private void save() {
		saveTo(PREF_LICENSE_INFO);
	}

	private JSONObject load() {
		return loadFrom(PREF_LICENSE_INFO, false);
	}

	/**
	 * Returns null both when the preference is empty and when it cannot be decrypted or parsed;
	 * callers treat null as "no license stored".
	 */
	private JSONObject loadFrom(final String prefName, final boolean removeAfter) {
		final String prefs = AppPreferencesEngine.getStringPreference(m_appContext, prefName, "");
		// Removal happens before parsing, so with removeAfter set a corrupt entry is also deleted.
		if (removeAfter)
			AppPreferencesEngine.removePreference(m_appContext, prefName);
		if (prefs.length() > 0) {
			try {
				return new JSONObject(LicenseScrambler.decryptFromBase64(KEY, prefs));
			} catch (final Exception e1) {
				EngineLog.e("Error reading license info", e1);
			}
		} else
			EngineLog.d("License info not set");
		return null;
	}
	
	private boolean loadLicenseFrom(final String prefName) {
		// Consumes the snapshot: it is removed from preferences whether or not it parses.
		final JSONObject newLic = loadFrom(prefName, true);
		if (newLic != null) {
			synchronized (m_lInfoMonitor) {
				// Replaces the whole in-memory object and persists it as the current license.
				m_licenseInfo = newLic;
				save();
			}
			return true;
		}
		return false;
	}
	
	private void saveLicenseTo(final String prefName, final boolean ftState) {
		try {
			synchronized (m_lInfoMonitor) {
				// Mutates the in-memory object as well as the copy written, so the flag stays in
				// the current license afterwards.
				if (ftState)
					m_licenseInfo.put(FLD_FTCANCELLED, true);
				else
					m_licenseInfo.remove(FLD_FTCANCELLED);
				saveTo(prefName);
			}
		} catch (JSONException e) {
		    EngineLog.e("saveLicenseTo() failed due to Exception ", e);
		}
	}

	/**
	 * Accessor for determining if the forced trial is cancelled
	 * @return true if dialog is cancelled.
	 */
	private boolean getForceTrialCancelled() {
		synchronized (m_lInfoMonitor) {
			return m_licenseInfo.optBoolean(FLD_FTCANCELLED, false);
		}
	}
	/**
	 * Returns state of the flag which indicates that uber update is pending
	 * and it is time to strip free version and keycode if needed.
	 * @return boolean, true uber update pending, false if update already was done
	 */
	boolean getUberUpdatePending() {
		// Defaults to false when the field was never set.
		boolean ret = false;
		synchronized (m_lInfoMonitor) {
			ret =  m_licenseInfo.optBoolean(FLD_UBERPENDING, false);
		}
		return ret;
	}
	/**
	 * Mark uber update pending or complete
	 * @param value - above described flag
	 */
	void setUberUpdatePending(final boolean value) {
			try {
				synchronized (m_lInfoMonitor) {
					// Changes only the in-memory object; it is written with the next save().
					m_licenseInfo.put(FLD_UBERPENDING, value);
				}
			} catch (JSONException e) {
				;
			}
	}
	
	protected Date getExpiration() {
		// -1 marks "no expiration", so a missing field, or any stored negative value, yields null.
		final long ret = getExpirationAsLong(-1);
		return (ret < 0) ? null : new Date(ret);
	}

	protected long getExpirationAsLong(final long dflt) {
		synchronized (m_lInfoMonitor) {
			return m_licenseInfo.optLong(FLD_EXPIRATION, dflt);
		}
	}

	protected int getDaysUntilExpire() {
		Date edate = getExpiration();
		if (edate != null) {
			final Date cdate = new Date(); // Current date
			if (cdate.after(edate))
				return 0;
			// Rounds the remaining time down to whole days and adds one, so any part-day counts as
			// a day: 36 hours left gives 1 + 129600000 / 86400000 = 2.
			return (1 + (int)((edate.getTime() - cdate.getTime()) / 86400000));	// 86400000 ms in a day
		}
		return 1;	// no expiration, number of days until exp always > 0
	}

	//assumes indexed access to jsonArray
	protected boolean checkForSDKModule() {
		try {
			synchronized (m_lInfoMonitor) {
				// Returns true at the first entry named "sdk", or named "mobile" with type "sdk";
				// an entry that is not a JSON object throws and yields false.
				JSONArray modules = m_licenseInfo.optJSONArray(FLD_FEATURES);
				if (modules != null) {
					for (int i =0; i<modules.length(); i++) {
						JSONObject obj = modules.getJSONObject(i);
						String module = obj.optString("name");
						if ((module != null)&&(module.equals("sdk"))) {
							return true;
						} else if ((module != null)&&(module.equals("mobile"))&&(obj.optString("type").equals("sdk"))) {
							return true;
						}
					}
				} else {
					return false;
				}
			}
		} catch(Exception e) {
			return false;
		}
		return false;
	}

	protected OriginalLicenseType getLicenseType() {
		synchronized (m_lInfoMonitor) {
			// The disabled flag overrides any stored type.
			if (m_licenseInfo.optBoolean(FLD_DISABLED, false))
				return OriginalLicenseType.Disabled;
			try {
				// A missing field or a name that matches no enum constant falls back to Free.
				final OriginalLicenseType ret = OriginalLicenseType.valueOf(m_licenseInfo.getString(FLD_ORIGTYPE));
				return ret;
			} catch (final Exception e) {
				return OriginalLicenseType.Free;
			}
		}
	}
	
	void update(
			final String keyCode,
			final String oemParentKeyCode,
			final JSONArray modules,
			final long expires,
			final long lastcheck,
			final boolean disabled) throws JSONException {
 		final JSONObject toSave = new JSONObject();
 		// Parent keycode is only written when non-empty; otherwise any earlier value survives the
 		// merge below.
 		if (oemParentKeyCode != null && !oemParentKeyCode.equals(""))
 			toSave.put(FLD_OEMPARENTKEY, oemParentKeyCode.replace("-", ""));
 		// Dashes are stripped, so "AB-CD" is stored as "ABCD"; a null keyCode throws here before
 		// anything is saved.
 		toSave.put(FLD_KEYCODE, keyCode.replace("-", ""));
 		if (modules != null)
			toSave.put(FLD_FEATURES, modules);
		toSave.put(FLD_EXPIRATION, expires);
		toSave.put(FLD_LAST_CHECK, lastcheck);
		if (disabled)
			EngineLog.e("License is in 'Disabled' state");
		toSave.put(FLD_DISABLED, disabled);
		toSave.put(FLD_ORIGTYPE, calcOriginalLicenseType(modules));
 		// Computed only for the log line; same rounding as getDaysUntilExpire(), so expiry 36
 		// hours ahead logs 2, and a past or zero expiry logs 0.
 		int daysLeft = 0;
 		if (expires > 0) {
			final long current = new Date().getTime();
			if (current <= expires)
				daysLeft = (int) (1 + ((expires - current) / periodInMs_1_DAY));
		}
 		EngineLog.d(String.format("Expiration is set to: %1$tD %1$tr", new Date(expires)) + " days left: " + daysLeft);
 		toSave.put(FLD_LASTUPDATED, new Date().getTime());
		// Merges rather than replaces, so credentials and other fields not set above are kept.
		updateLicenseInfoObject(toSave);
	}
	
	/**
	 * Derives the type from the module list: a "mobile" entry of type "paid" gives Paid, upgraded
	 * to Complete when "sync" and "pwmgmt" entries are also present; type "free" or "trial" sets
	 * that type and stops the scan.
	 */
	private OriginalLicenseType calcOriginalLicenseType(JSONArray modules) {
		OriginalLicenseType ret = OriginalLicenseType.Free;
		if(modules == null)
		{
			EngineLog.i("NOTE: modules is set to null -- missing or old style license?");
			return OriginalLicenseType.Free;		}
		boolean sync = false, pwmgmt = false;
		try {
			for (int i = 0; i < modules.length(); i++) {
				// Names are compared ignoring case; an entry without "name" throws and the result
				// becomes Free.
				if (modules.getJSONObject(i).getString("name").equalsIgnoreCase("sync"))
					sync = true;
				else if (modules.getJSONObject(i).getString("name").equalsIgnoreCase("pwmgmt"))
					pwmgmt = true;
				else if (modules.getJSONObject(i).getString("name").equalsIgnoreCase("mobile")) {
					if (modules.getJSONObject(i).getString("type").equalsIgnoreCase("paid"))
						ret = OriginalLicenseType.Paid;
					else if (modules.getJSONObject(i).getString("type").equalsIgnoreCase("free")) {
						ret = OriginalLicenseType.Free;
						// Stopping here means a later "mobile" paid entry cannot override it,
						// while an earlier paid one is overridden; for example [mobile/paid,
						// mobile/free] gives Free.
						break;
					}
					else if (modules.getJSONObject(i).getString("type").equalsIgnoreCase("trial")) {
						ret = OriginalLicenseType.Trial;
						break;
					}
				}
			}
			// Entries seen after a break are not counted, but the upgrade only applies to Paid,
			// which never breaks.
			if (ret == OriginalLicenseType.Paid) {
				if (sync && pwmgmt)
					ret = OriginalLicenseType.Complete;
			}
		} catch (JSONException e) {
		    EngineLog.e("JSONException processing license check response: " + modules.toString(), e);
			ret = OriginalLicenseType.Free;
		}
		EngineLog.v("License type based on modules: " + ret.toString());
		return ret;
	}
	
	protected void makePaidVersionLocally() {
		// Writes the snapshot first, tagged with the current forced-trial preference, so
		// stripPaidVersionLocally() can restore both.
		saveLicenseTo(PREF_LICENSE_INFO_STORED, getForcedTrialCancelledPreference());
		try {
			synchronized (m_lInfoMonitor) {
				// Expiration becomes now plus 31,536,000,000 ms; these changes are not saved here.
				m_licenseInfo.put(FLD_EXPIRATION, new Date().getTime() + (31536000000L));	// 365 days in ms
				m_licenseInfo.put(FLD_ORIGTYPE, OriginalLicenseType.Paid);
			}
		} catch (JSONException e) {
			EngineLog.e("Exception marking current version as paid locally", e);
		}
	};

	protected void stripPaidVersionLocally() {
		// If a snapshot exists it becomes the current license and is saved; only when none exists
		// is the license downgraded to Free with a year's expiration.
		if (!retrieveLicenseInfo()) {
			try {
				EngineLog.i("Revert license to FREE");
				synchronized (m_lInfoMonitor) {
					m_licenseInfo.put(FLD_EXPIRATION, new Date().getTime() + (31536000000L));	// 365 days in ms
					m_licenseInfo.put(FLD_ORIGTYPE, OriginalLicenseType.Free);
				}
			} catch (JSONException e) {
				EngineLog.e("Exception reverting current version to free locally", e);
			}
		}
	}

	String getEncKey() {
		try {
			synchronized (m_lInfoMonitor) {
				// Missing key yields an empty string rather than null.
				final String ret =m_licenseInfo.getString(FLD_ACCOUNT_PENC);
				return ret;
			}
		} catch (JSONException e) {
			return "";
		}
	}

	protected void keyCodeFromPaidKeycode() {
		synchronized (m_lInfoMonitor) {
			try {
				// Restores the keycode saved by keyCodeToPaidKeycode(); if none was saved, the
				// keycode is left unchanged and the error logged.
				m_licenseInfo.put(FLD_KEYCODE, m_licenseInfo.getString(FLD_PAID_KEYCODE));
			} catch (JSONException e) {
				EngineLog.e("Unable to update keycode value", e);
			}
		}
	}

	protected void keyCodeToPaidKeycode(String key) {
		synchronized (m_lInfoMonitor) {
			try {
				// Saves the current keycode before overwriting it; the monitor is re-entrant, so
				// calling getKeycode() while holding it is allowed.
				m_licenseInfo.put(FLD_PAID_KEYCODE, getKeycode());
				m_licenseInfo.put(FLD_KEYCODE, key);
			} catch (JSONException e) {
				EngineLog.e("Unable to update keycode value", e);
			}
		}
	}

	boolean isFresh(final long windowMs) {
		try {
			synchronized (m_lInfoMonitor) {
				// Uses the time of the last update() call, not the server's check time; a missing
				// field counts as stale.
				long lastcheck = m_licenseInfo.getLong(FLD_LASTUPDATED);
				// Fresh while the age is below the window: window 3,600,000 ms and last update
				// 1,800,000 ms ago gives true.
				return (windowMs > ((new Date().getTime()) - lastcheck));
			}
		} catch (JSONException e) {
			return false;
		}
	}
	
	String getOemParentKeycode() {
		try {
			synchronized (m_lInfoMonitor) {
				return m_licenseInfo.getString(FLD_OEMPARENTKEY);
			}
		} catch (JSONException e) {
			return null;
		}
	}
	
	void clearOemParentKeycode() {
		synchronized (m_lInfoMonitor) {
			m_licenseInfo.remove(FLD_OEMPARENTKEY);
		}
	}

	private void updateLicenseInfoObject(final JSONObject newLicenseInfo) throws JSONException {
		if (newLicenseInfo != null) {
			synchronized (m_lInfoMonitor) {
				// Each key present in the new object overwrites the current value; keys absent
				// from it are left untouched.
				final JSONArray names = newLicenseInfo.names();
				if (names != null) {
					for (int x = 0; x < names.length(); x++) {
						final String key = names.getString(x);
						Object value = newLicenseInfo.opt(key);
						if (value == null)
							m_licenseInfo.remove(key);
						else
							m_licenseInfo.put(key, newLicenseInfo.get(key));
					}
				}
				// Saves once after the merge, still holding the monitor so no other change
				// interleaves.
				save();
			}
		}
	}

	protected String getAccountUserName() {
		try {
			synchronized (m_lInfoMonitor) {
				return m_licenseInfo.getString(FLD_ACCOUNT_USERNAME);
			}
		} catch (JSONException e) {
			return null;
		}
	}

	protected boolean isDesktopKey(){
		synchronized (m_lInfoMonitor) {
			try{
				// Returns true if any module is named "scan", ignoring case.
				JSONArray modules = m_licenseInfo.optJSONArray(FLD_FEATURES);
				if(modules != null){
					for(int i = 0; i < modules.length(); i++){
						JSONObject obj = modules.getJSONObject(i);
						String module = obj.optString("name");
						if(module.equalsIgnoreCase("scan")){
							return true;
						}
					}
				} else{
					return false;
				}
			}catch(JSONException e){
				return false;
			}
		}
		return false;
	}

	protected boolean shouldHideDays(){
		//check for the flag to hide the days label
		synchronized (m_lInfoMonitor) {
			try{
				JSONArray modules = m_licenseInfo.optJSONArray(FLD_FEATURES);
				if(modules != null){
					for(int i = 0; i < modules.length(); i++){
						JSONObject obj = modules.getJSONObject(i);
						String module = obj.optString("name");
						// Both name and type are compared ignoring case; a missing "type" reads as
						// empty and does not match.
						if((module.equalsIgnoreCase("conf_hide_days")) && (obj.optString("type").equalsIgnoreCase("y"))) {
							return true;
						}
					}
				} else{
					return false;
				}
			}catch(JSONException e){
				return false;
			}
		}
		return false;
	}

	protected boolean passwdMgmtAvailable() {
		synchronized (m_lInfoMonitor) {
			try{
				JSONArray modules = m_licenseInfo.optJSONArray(FLD_FEATURES);
				if(modules != null){
					for(int i = 0; i < modules.length(); i++){
						JSONObject obj = modules.getJSONObject(i);
						String module = obj.optString("name");
						// Same scan as isDesktopKey() but for "pwmgmt".
						if(module.equalsIgnoreCase("pwmgmt")){
							return true;
						}
					}
				} else{
					return false;
				}
			}catch(JSONException e){
				return false;
			}
		}
		return false;
	}

	protected String getInviteCodeHash() {
		try {
			synchronized (m_lInfoMonitor) {
				return m_licenseInfo.getString(FLD_INVITECODE_HASH);
			}
		} catch (JSONException e) {
			return "";
		}
	}

	protected String getPasswordHash() {
		try {
			synchronized (m_lInfoMonitor) {
				return m_licenseInfo.getString(FLD_ACCOUNT_PHASH);
			}
		} catch (JSONException e) {
			return "";
		}
	}

	protected String getVoguePasswordHash() {
		try {
			synchronized (m_lInfoMonitor) {
				return m_licenseInfo.getString(FLD_VOGUE_PHASH);
			}
		} catch (JSONException e) {
			return "";
		}
	}

	protected String getVogueKey() {
		try {
			synchronized (m_lInfoMonitor) {
				return m_licenseInfo.getString(FLD_VOGUE_PENC);
			}
		} catch (JSONException e) {
			return "";
		}
	}

	protected void setPasswordHash(final String phash) {
		try {
			synchronized (m_lInfoMonitor) {
				m_licenseInfo.put(FLD_ACCOUNT_PHASH, phash);
				save();
			}
		} catch (JSONException e) {
			EngineLog.e("Unable to update password hash value", e);
		}
	}

	protected void resetVoguePasswordHash() {
		synchronized (m_lInfoMonitor) {
			m_licenseInfo.remove(FLD_VOGUE_PHASH);
			m_licenseInfo.remove(FLD_VOGUE_PENC);
			save();
		}
	}

	protected String getKeycode() {
		try {
			synchronized (m_lInfoMonitor) {
				return m_licenseInfo.getString(FLD_KEYCODE);
			}
		} catch (JSONException e) {
			return null;
		}
	}

	protected void updateSmeCredentials(String username, String pwdHash) throws JSONException {
		synchronized (m_lInfoMonitor) {
			m_licenseInfo.put(FLD_ACCOUNT_USERNAME, username);
			m_licenseInfo.put(FLD_INVITECODE_HASH, pwdHash);
			save();
		}
	}
	
	private void updateUserCredentialsPrim(final String hashedAccountId, final String passwordHash, final String encyptedKey) throws JSONException {
		synchronized (m_lInfoMonitor) {
			m_licenseInfo.put(FLD_ACCOUNT_USERNAME, hashedAccountId);
			m_licenseInfo.put(FLD_ACCOUNT_PHASH, passwordHash);
			if (encyptedKey != null) {
				m_licenseInfo.put(FLD_ACCOUNT_PENC, encyptedKey);
			}
			save();
		}
	}
	
	protected void updateUserCredentials(final String accountId, final String password) throws JSONException {
		// Stores a double hash as the password hash and a single hash as the encryption key, both
		// derived from account and password.
		updateUserCredentialsPrim(accountId,  HashUtils.doubleenckey(accountId, password), HashUtils.enckey(accountId, password));
	}

	protected void updateUserCredentials() throws JSONException {
		// Rewrites the existing values and saves, which persists any changes made only in memory
		// before.
		updateUserCredentialsPrim(getAccountUserName(), getPasswordHash(), getEncKey());
	}

	protected void emptyUserCredentials() throws JSONException {
		// Empty strings, not removal, so the getters then return "" instead of their missing-field
		// defaults.
		updateUserCredentialsPrim( "", "", "");
	}
	
	protected void emptyKeycode() throws JSONException {
		synchronized (m_lInfoMonitor) {
			// An empty keycode makes isValid() return false.
			m_licenseInfo.put(FLD_KEYCODE, "");
			m_licenseInfo.put(FLD_OEMPARENTKEY, "");
			save();
		}
	}
	
	protected void resetAndSaveLicenseInfo() {
		synchronized (m_lInfoMonitor) {
			// Discards every field, credentials included, and persists the empty object.
			m_licenseInfo = new JSONObject();
			save();
		}
	}
	
	protected boolean getForcedTrialCancelledPreference() {
		return AppPreferencesEngine.getBooleanPreference(m_appContext, PREF_FORCE_TRIAL_FLAG_CANCELLED); 
	}
	protected void setForcedTrialCancelledPreference(boolean state) {
		// False removes the preference instead of storing false.
		if (state)
			AppPreferencesEngine.setBooleanPreference(m_appContext, PREF_FORCE_TRIAL_FLAG_CANCELLED, true);
		else
			AppPreferencesEngine.removePreference(m_appContext, PREF_FORCE_TRIAL_FLAG_CANCELLED);
	}

	private boolean retrieveLicenseInfo() {
		final boolean ret = loadLicenseFrom(PREF_LICENSE_INFO_STORED);
		// Runs even when no snapshot was found, copying the current license's flag into the
		// preference.
		setForcedTrialCancelledPreference(getForceTrialCancelled());
		return ret;
	}

	protected void setSyncCredentials(final String username, final String password) {
		try {
			final JSONObject toSave = new JSONObject();
			// The sync hash re-hashes the double hash under a fixed account name; the vogue fields
			// reuse the same hashes as updateUserCredentials().
			toSave.put(FLD_SYNC_PHASH, HashUtils.doubleenckey("sugarsync", HashUtils.doubleenckey(username, password)));
			final String voguePassword = HashUtils.doubleenckey(username, password);
			toSave.put(FLD_VOGUE_PHASH, voguePassword);
			toSave.put(FLD_VOGUE_PENC, HashUtils.enckey(username, password));
			updateLicenseInfoObject(toSave);
		} catch (JSONException e) {
			EngineLog.e("Unable to update sync credentials ", e);
		}
	}

	protected boolean isDisabled() {
		return (getLicenseType() == OriginalLicenseType.Disabled);
	}

	protected boolean isValid() {
		final String key = getKeycode();
		// A keycode equal to the parent keycode, ignoring case, is not valid;
		// equalsIgnoreCase(null) is false, so with no parent keycode this check passes.
		if (((key != null) && (key.length() > 0)) && !key.equalsIgnoreCase(getOemParentKeycode()))
			if (getLicenseType() != OriginalLicenseType.Disabled)
				return true;
		return false;
	}

	/**
	 * Accepts any option set.
	 */
	protected boolean optionsAllowed(final EnumSet<InitOptionsEnum> options) { return true; };
};
