package com.obdator.engine.common;

import android.content.Context;

import java.util.EnumSet;

/**
 * Public licensing facade for SDK users. Its instance is always created as UserType.Sdk, so init
 * options are stored only by a successful initLicense.
 */
public final class EngineLicenseManager extends LmBase {

	private static EngineLicenseManager m_singleton;
	private static String m_partnerId;

	private EngineLicenseManager(Context context) {
		super(context, UserType.Sdk);
	}

	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	private static EngineLicenseManager Instance(Context context) {
		if ( m_singleton == null ) {
			m_singleton = new EngineLicenseManager(context);
		}
		return m_singleton;
	}

	/**
	 * Checks license validity
	 * 
	 * @param context
	 * @param keycode
	 * @throws LmExceptions.WRLicenseManagerException
	 */
	public static void initLicense(final Context context, final String keycode) throws LmExceptions.WRLicenseManagerException {
		initLicense(context, keycode, null);
	}

	/**
	 * Checks license validity
	 * 
	 * @param context
	 * @param keycode
	 * @param initOptions
	 * @throws LmExceptions.WRLicenseManagerException
	 */
	public static void initLicense(final Context context, final String keycode, EnumSet<InitOptionsEnum> initOptions)
			throws LmExceptions.WRLicenseManagerException {
		EngineLicenseManager.Instance(context).initLicense(keycode, initOptions);
	}

	/**
	 * Checks license validity
	 * 
	 * @param context
	 * @param keycode
	 * @param initOptions
	 * @param partnerId - Partner ID handed to the cloud communication module
	 * @throws LmExceptions.WRLicenseManagerException
	 */
	public static void initLicense(final Context context, final String keycode, EnumSet<InitOptionsEnum> initOptions, String partnerId)
			throws LmExceptions.WRLicenseManagerException {
		// The license is checked with the partner ID already in effect. The new ID reaches the
		// cloud module only when it is rebuilt after setPartnerId.
		initLicense(context, keycode, initOptions);
		setPartnerId(partnerId);
	}

	public static final class LicenseState {

		public boolean isActivated = false;
		public boolean isValid = false;
		public String keyCode = null;

		private LicenseState(Context context) {
			LicenseObject licenseObject = CloudComm.Instance(context).getLicenseObject();
			
			String keyCode = licenseObject.getKeycode();
			// Activated means a non-empty keycode, independent of validity.
			this.isActivated = keyCode != null && keyCode.length() > 0;
			this.isValid = licenseObject.isValid();
			this.keyCode = keyCode;
		}
	}

	public static LicenseState getLicenseState(Context context) {
		// Throws unless the license is valid or an exemption applies, so an invalid state is
		// normally returned only to exempt packages.
		EngineLicenseManager.checkLicenseValid(context);
		return new LicenseState(context);
	}

	public static String getKeycode(Context context) {
		return CloudComm.Instance(context).getLicenseObject().getKeycode();
	}

	public static void setPartnerId(String partnerId) {
		m_partnerId = partnerId;
		// Clear any previous instances so they can be re-created with the new partner ID
		CloudComm.discardCcInstance();
	}
	
	public static String getPartnerId() {
		return m_partnerId;
	}

}
