/*
 * Holds the license logic shared by the engine's license managers. It validates a key code through
 * CloudComm, records which init options are enabled in app preferences and sets up AdApi. The
 * constructor saves the application context and registers itself as the static instance. For user
 * types other than SDK, it also stores the full default option set. checkLicenseValid is the gate
 * for other calls: it returns early for apps exempted by package name, and otherwise throws an
 * unchecked license exception when the cached license is invalid. Package checks and a positive
 * exemption are cached in static fields for the life of the process.
 */
package com.obdator.engine.common;

import android.content.Context;

import com.obdator.engine.scan.AdapiHelper;
import com.obdator.engine.utilslib.HashUtils;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class LmBase {

	protected enum UserType {
		Sdk, Consumer, Enterprise,
	}

	/**
	 * Always the application context, so the static m_instance keeps no shorter-lived Context
	 * alive.
	 */
	private final Context m_appContext;

	private final UserType m_userType;

	/**
	 * The most recently constructed LmBase. If none exists, isNecExemption creates one with the
	 * SDK user type so it can call initLicense on it.
	 */
	private static LmBase m_instance;
	
	/**
	 * Once this is true, both exemption checks return true without checking anything again.
	 */
	private static boolean m_exempt = false;
	
	/**
	 * Null until the package name is first checked, then fixed for the rest of the process.
	 */
	private static Boolean m_necBinary = null;
	private static Boolean m_wrBinary = null;
	
	/**
	 * Hex text that is converted to bytes and then to a String to serve as the built-in key code.
	 */
	private static final String NEC_KEY = "414443442d4e4543452d373736322d433339442d41384345";
	private static final String NEC_ENTERPRISE_PACKAGE_NAME = "com.nec.android.necmobilesecurity.en";
	private static final String NEC_DM_LITE_PACKAGE_NAME = "com.nec.android.dmlite";
	private static final String NEC_CONSUMER_PACKAGE_NAME = "com.nec.android.necmobilesecurity.co";

	protected LmBase(final Context appContext, UserType userType) {
		m_appContext = appContext.getApplicationContext();
		m_userType = userType;
		m_instance = this;
		// An SDK manager stores no options until initLicense succeeds; other user types start with
		// every option.
		if (userType != UserType.Sdk) {
			Options.setOptions(m_appContext, InitOptionsEnum.OPTIONS_DEFAULT);
		}
	}

	private static CloudComm cloudcomm(final Context context) {
		return CloudComm.Instance(context);
	}

	private static LicenseObject license(final Context context) {
		return cloudcomm(context).getLicenseObject();
	}

	/**
	 * Stores each enabled option as a boolean preference named PREFCC_ plus the enum name. It also
	 * stores the time of the last non-null setOptions call.
	 */
	private static class Options {

		private static final String PREF_INIT_OPTION_INIT = "PREF_INIT_OPTION_INIT";
		private static final String PREF_INIT_OPTION_PREFIX = "PREFCC_";
		
		private static long m_optionsInitializedMs = 0;
		
		/**
		 * With null, this removes every option preference and leaves the timestamp untouched.
		 * Otherwise it turns on each requested option and removes the others. For example,
		 * requesting only OPTION_FILE_SCAN while OPTION_SECUREWEB is stored sets
		 * PREFCC_OPTION_FILE_SCAN to true and removes PREFCC_OPTION_SECUREWEB.
		 */
		private static void setOptions(Context context, EnumSet<InitOptionsEnum> initOptions) {
			boolean anyOptionUnset = false;
			if ( initOptions == null ) {
				for (InitOptionsEnum option : InitOptionsEnum.values()) {
					String optPrefName = getInitOptionPrefName(option);
					if ( null != optPrefName ) {
						AppPreferencesEngine.removePreference(context, optPrefName);
					}
				}
			} else {
				for (InitOptionsEnum option : InitOptionsEnum.values()) {
					String optPrefName = getInitOptionPrefName(option);
					if ( null != optPrefName ) {
						boolean settingOn = AppPreferencesEngine.getBooleanPreference(context, optPrefName);
						if ( initOptions.contains(option) ) {
							if ( !settingOn ) {
								AppPreferencesEngine.setBooleanPreference(context, optPrefName, true);
								anyOptionUnset = true;
							}
						} else {
							anyOptionUnset = anyOptionUnset || settingOn;
							AppPreferencesEngine.removePreference(context, optPrefName);
						}
					}
				}
				// Writes the current time to the in-memory field and to the preference in one
				// expression.
				AppPreferencesEngine.setLongPreference(context, PREF_INIT_OPTION_INIT, (m_optionsInitializedMs = (new Date().getTime())));
			}
		}

		private static String getInitOptionPrefName(InitOptionsEnum option) {
			String opName = null;
			if ( option != null ) {
				opName = (PREF_INIT_OPTION_PREFIX + option.name());
			}
			return opName;
		}
		
		protected static long getInitOptionsSetTime(Context context) {
			// Zero means not yet loaded in this process. If the preference also yields zero, it is
			// read again on the next call.
			if ( m_optionsInitializedMs == 0 ) {
				m_optionsInitializedMs = AppPreferencesEngine.getLongPreference(context, PREF_INIT_OPTION_INIT);
			}
			return m_optionsInitializedMs;
		}

		protected static boolean isInitOptionSet(Context context, InitOptionsEnum option) {
			String optPrefName = getInitOptionPrefName(option);
			return ( null != optPrefName && AppPreferencesEngine.getBooleanPreference(context, optPrefName) );
		}
	}
	
	public static long getInitOptionsSetTime(Context context) {
		return Options.getInitOptionsSetTime(context);
	}

	public static boolean isInitOptionSet(Context context, InitOptionsEnum option) {
		return Options.isInitOptionSet(context, option);
	}

	/*
	 * Public static methods
	 */

	public static void checkLicenseValid(final Context context) {
		// An exempt app skips validation entirely. The second exemption check runs only when the
		// first returns false.
		if (isNecExemption(context)) {
			return;
		}
		if(isWebrootExemption(context)) {
			return;
		}
		// license() goes through CloudComm.Instance, so this can also throw RuntimeException if
		// the cloud module cannot be created.
		if (!license(context).isValid()) {
			String msg;
			RuntimeException e;
			// A disabled license gets its own exception type, so callers can tell it apart from a
			// missing initLicense call.
			if (license(context).isDisabled()) {
				msg = "Engine license is disabled";
				e = new LmExceptions.WRLicenseManagerKeycodeDisabled(msg);
			} else {
				msg = "Engine license is not valid. Make sure you called EngineLicenseManager::initLicense() before making any other SDK calls";
				e = new LmExceptions.WRLicenseManagerEngineNotActivated(msg);
			}
			EngineLog.e(msg);
			throw e;
		}
	}
	
	private static boolean isNECBinary(Context context) {
		
		// Any exception while reading the package name counts as not matching. The result is
		// cached either way.
		if(m_necBinary == null)
		{
			try
			{
				String packageName = context.getPackageName().toLowerCase();
				m_necBinary =  packageName.equals(NEC_ENTERPRISE_PACKAGE_NAME) || packageName.equals(NEC_DM_LITE_PACKAGE_NAME);
			} catch (Exception e) {
				m_necBinary = false;
			}
		}
		
		return m_necBinary;
	}
	
	private static boolean cloudBasedScanningEnabled(Context context) {
		return AppPreferencesEngine.getBooleanPreference(context, "PREF_USE_CLOUD_BASED_SCANNING");
	}
	
	/**
	 * For one of the two listed packages, the result depends on the cloud-scanning preference.
	 * When it is on, the built-in key goes to initLicense on a worker thread, and the app is
	 * exempt only if that call succeeds within 30 seconds. When it is off, the method returns true
	 * without caching. Any other package is not exempt.
	 */
	private static boolean isNecExemption(final Context context) {
		
		if(m_exempt) {
            return true;
        }
		
		boolean exempt = true;
		if(isNECBinary(context)) {
			
			if(m_instance == null) {
				 m_instance = new LmBase(context, UserType.Sdk);
			}
			
			if(cloudBasedScanningEnabled(context))
			{
				try
				{
					// Initialize the built-in license on a worker thread with a timeout
					ExecutorService executor = Executors.newSingleThreadExecutor(); 
					// invokeAll blocks until the single task ends or 30 seconds pass. A task
					// cancelled by the timeout makes get() throw, and the outer catch turns that
					// into not exempt.
					List<Future<Boolean>> results = executor.invokeAll(Collections.singletonList(new Callable<Boolean>() {
						@Override
						public Boolean call() {
							try {
								byte[] keyBytes = HashUtils.hex2bytes(NEC_KEY);
								if(keyBytes != null) {
									// This runs on the shared instance, so success also stores
									// options and sets up AdApi as any initLicense would.
									m_instance.initLicense(new String(keyBytes), null);
									return true;
								} 
							} catch (Exception e) {}
							
							// Any exception, including a rejected key, is swallowed and reported
							// as false.
							return false;
						}
					}),30, TimeUnit.SECONDS);
					
					//Let's be sure we free resources
					executor.shutdownNow();
					
					if(results.size() <= 0 || !results.get(0).get())
						exempt = false;
				} catch (Exception e) {
					exempt = false;
				}
				// Stored only on the cloud-scanning path. True makes later calls return at once;
				// false lets the next call try again.
				m_exempt = exempt;
			}
		}
		else
		{
			exempt = false;
		}
		
		return exempt;
	}
	
	private static boolean isWebrootExemption(final Context context) {
		
		// Shares m_exempt with the other check, so a true from either one short-circuits both
		// afterwards.
		if(!m_exempt) {
            m_exempt = isWebrootBinary(context);
        }
		
		return m_exempt;
	}
	
	private static boolean isWebrootBinary(Context context) {
		
		if(m_wrBinary == null)
		{
			try
			{
				// Lower-casing makes the prefix tests ignore case. For example, com.obdator.app
				// matches, while com.obdator.engine.demo does not.
				String packageName = context.getPackageName().toLowerCase();
				// Packages under com.obdator.engine. are excluded even though they match the first
				// prefix.
				m_wrBinary =  (packageName.startsWith("com.obdator.") || packageName.startsWith(NEC_CONSUMER_PACKAGE_NAME)) && !packageName.startsWith("com.obdator.engine.");
			} catch (Exception e) {
				m_wrBinary = false;
			}
		}
		
		return m_wrBinary;
	}

	/*
	 * Protected methods
	 */

	protected final void initLicense(final String keycode,
			EnumSet<InitOptionsEnum> initOptions) throws LmExceptions.WRLicenseManagerException {

		// Uses the application context stored at construction, not a Context from the caller.
		final Context context = m_appContext;

		try {

			if (context == null) {
				throw new LmExceptions.WRLicenseManagerInvalidParameters("Invalid context");
			}

			// Keycodes are at least 10 characters long
			if (keycode == null || keycode.length() < 10) {
				throw new LmExceptions.WRLicenseManagerInvalidParameters(
						"Invalid keycode");
			}

			// Null means every option, because OPTIONS_DEFAULT lists all four enum values.
			if (initOptions == null) {
				initOptions = InitOptionsEnum.OPTIONS_DEFAULT;
			}

			final LicenseObject license = license(context);

			// Check threshold: 1 day = 86400000 ms
			try {
				cloudcomm(context).checkLicense(keycode, null, null, 86400000);
			} catch (LmExceptions.WRLicenseManagerNetworkError ne) {
				// if there is network problem and the cached one - if any -
				// isn't valid we can't continue, otherwise allow operation
				if (!license.isValid()) {
					// For example, if the device is offline but a previously checked key is still
					// valid, initialization continues. Other exceptions from checkLicense
					// propagate.
					throw ne;
				}
			}

			if (!license.isValid()) {

				if (license.isDisabled()) {
					throw new LmExceptions.WRLicenseManagerDisabledKeycode(
							"Disabled keycode");
				}

				throw new LmExceptions.WRLicenseManagerInvalidKeycode("Invalid keycode");
			}

			// This check runs after validity, so a bad key is reported as invalid rather than as
			// having disallowed options.
			if (!license.optionsAllowed(initOptions)) {
				throw new LmExceptions.WRLicenseManagerInvalidParameters(
						"This license key does not allow requested options");
			}

			// SDK
			if (m_userType == UserType.Sdk && !license(context).checkForSDKModule()) {
				EngineLog.e("Engine license not a valid SDK license");
				throw new LmExceptions.WRLicenseManagerInvalidParameters(
						"Provided license key not valid for SDK usage");
			}

			// Options are written only after every license check passes, so a rejected key leaves
			// the stored options unchanged.
			Options.setOptions(context, initOptions);
			// Set up AdApi
			AdapiHelper adapiHelper = new AdapiHelper();
			// AdApi setup comes last and receives the raw keycode.
			adapiHelper.setupAdapi(context, keycode);

		} catch (LmExceptions.WRLicenseManagerException ex) {
			throw ex;
		}
	}

}
