/*
 * Exposes license operations as static methods over one lazily created LmBaseConsumer instance, so
 * callers pass only a Context. The methods delegate to the base class, apart from
 * generateNewUniqueDeviceID and resetLicenseInfo, which combine several of the other calls.
 */
package com.obdator.security.browser;

import android.content.Context;

import com.obdator.engine.common.LmBaseConsumer;
import com.obdator.engine.common.LmExceptions;

import java.util.UUID;

public final class LicenseManager extends LmBaseConsumer
{
    private static LicenseManager m_instance = null;
    /**
     * The instance is built from the first Context it receives. Any Context passed on later calls
     * is ignored.
     */
    private static LicenseManager Instance(Context context)
    {
        if (m_instance == null)
        {
            m_instance = new LicenseManager(context);
        }
        return m_instance;
    }

    private LicenseManager(Context context)
    {
        super(context);
    }

    static boolean passwdMgmtAvailable(Context context)
    {
        return Instance(context).passwdMgmtAvailable();
    }

    public static String getKeycode(Context context)
    {
        return Instance(context).getKeycode();
    }

    /**
     * Passes null for the base class's two further checkLicense arguments. A failed check surfaces
     * as WRLicenseManagerException.
     */
    static void checkLicense(Context context, final String keyCode) throws LmExceptions.WRLicenseManagerException
    {
        Instance(context).checkLicense(keyCode, null, null);
    }

    static void resetAndSaveLicenseInfo(Context context)
    {
        Instance(context).resetAndSaveLicenseInfo();
    }

    /**
     * The new id is a random type-4 UUID in its 36-character text form.
     */
    static void generateNewUniqueDeviceID(Context context)
    {
        String uniqueDeviceID = UUID.randomUUID().toString();
        setUniqueDeviceID(context, uniqueDeviceID);
    }

    /**
     * Clears the license server first, then removes the stored device id preference, and finally
     * resets and saves the license info through the base class.
     */
    static void resetLicenseInfo(Context context)
    {
        setLicenseServer(context, null);
        AppPreferencesSecureWeb.removePreference(context, "PREF_LICENSE_DEVICE_ID");
        LicenseManager.resetAndSaveLicenseInfo(context);
    }

    public static String getUniqueDeviceId(Context context)
    {
        return Instance(context).getUniqueDeviceId();
    }

    static void setUniqueDeviceID(Context context, String uniqueDeviceId)
    {
        Instance(context).setUniqueDeviceID(uniqueDeviceId);
    }

    static String getLicenseServer(Context context)
    {
        return Instance(context).getLicenseServer();
    }

    static void setLicenseServer(Context context, String server)
    {
        Instance(context).setLicenseServer(server);
    }

}
