/*
 * Answers device-info questions about the radio, SIM and network by asking the system
 * TelephonyManager afresh on each call, through one lazily built instance. Every method gets the
 * manager through manager(context) and returns false or null when there is none. Integer platform
 * constants are mapped to fixed strings such as "GSM" or "3G". Methods whose calls can need a
 * phone permission catch SecurityException and answer null instead of throwing. Nothing is cached,
 * so each result follows the device's state at that moment.
 */
package com.obdator.engine.info;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Telephony values for the device info, read from TelephonyManager at call time. Values behind
 * READ_PHONE_STATE come back null when the app does not hold it (or the platform keeps them from
 * ordinary apps), as HwHelper.getCurrentLocation does without a location permission.
 */
final class HwTelephonyHelper
{
    /**
     * Created lazily on the first Instance() call and reused after that.
     */
    private static HwTelephonyHelper m_singleton = null;
    static public HwTelephonyHelper Instance()
    {
        if (HwTelephonyHelper.m_singleton == null) HwTelephonyHelper.m_singleton = new HwTelephonyHelper();
        return HwTelephonyHelper.m_singleton;
    }

    private HwTelephonyHelper() { }

    /**
     * getSystemService can return null when the service is missing, which is why every caller
     * checks the result before use.
     */
    private TelephonyManager manager(Context context)
    {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * A device with a radio reports a phone type other than NONE.
     */
    public boolean isDeviceTelephonyEnabled(Context context)
    {
        TelephonyManager tm = manager(context);
        return (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public boolean isSimCardPresent(Context context)
    {
        TelephonyManager tm = manager(context);
        if (tm == null)
            return false;
        int state = tm.getSimState();
        // Only ABSENT and UNKNOWN count as no SIM; any other state, such as PIN_REQUIRED or
        // NOT_READY, counts as present, so a locked card still gives true.
        return (state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN);
    }

    public boolean isGSMCapabilityEnabled(Context context)
    {
        TelephonyManager tm = manager(context);
        // CDMA, SIP and NONE phone types all give false.
        return (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM);
    }

    //need READ_PHONE_STATE (or READ_PHONE_NUMBERS)
    public String getDevicePhoneNumber(Context context)
    {
        TelephonyManager tm = manager(context);
        try
        {
            // A missing permission gives null, the same answer as no manager, so callers cannot
            // tell the two cases apart.
            return (tm != null) ? tm.getLine1Number() : null;
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    public String getIsoCountryCode(Context context)
    {
        TelephonyManager tm = manager(context);
        // No permission is needed here, so there is no catch; the code is the SIM provider's
        // country, not the network's.
        return (tm != null) ? tm.getSimCountryIso() : null;
    }

    /**
     * "GSM", "CDMA", "SIP" or "NONE".
     */
    public String getPhoneType(Context context)
    {
        TelephonyManager tm = manager(context);
        if (tm == null)
            return null;
        switch (tm.getPhoneType())
        {
            case TelephonyManager.PHONE_TYPE_GSM:  return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA: return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP:  return "SIP";
            // PHONE_TYPE_NONE and any value not listed above both map to "NONE".
            default:                               return "NONE";
        }
    }

    //need READ_PHONE_STATE
    public String getSimSerialNumber(Context context)
    {
        TelephonyManager tm = manager(context);
        try
        {
            return (tm != null) ? tm.getSimSerialNumber() : null;
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    /**
     * "IDLE", "RINGING" or "OFFHOOK".
     */
    public String getCurrentCallState(Context context)
    {
        TelephonyManager tm = manager(context);
        if (tm == null)
            return null;
        try
        {
            // CALL_STATE_IDLE and any unlisted value both give "IDLE"; null only comes from no
            // manager or a refused permission.
            switch (tm.getCallState())
            {
                case TelephonyManager.CALL_STATE_RINGING: return "RINGING";
                case TelephonyManager.CALL_STATE_OFFHOOK: return "OFFHOOK";
                default:                                  return "IDLE";
            }
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    //need READ_PHONE_STATE
    public String getDeviceId(Context context)
    {
        TelephonyManager tm = manager(context);
        try
        {
            return (tm != null) ? tm.getDeviceId() : null;
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    //need READ_PHONE_STATE
    public String getDeviceSoftwareVersion(Context context)
    {
        TelephonyManager tm = manager(context);
        try
        {
            return (tm != null) ? tm.getDeviceSoftwareVersion() : null;
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    public String getNetworkOperatorName(Context context)
    {
        TelephonyManager tm = manager(context);
        // The name is the registered network's, not the SIM provider's, so when roaming it can
        // point elsewhere than getIsoCountryCode.
        return (tm != null) ? tm.getNetworkOperatorName() : null;
    }

    /**
     * The generation of the data network: "2G", "3G", "4G", "5G", or "UNKNOWN".
     */
    //need READ_PHONE_STATE from API 30
    public String getNetworkType(Context context)
    {
        TelephonyManager tm = manager(context);
        if (tm == null)
            return null;
        try
        {
            // Types are grouped by generation, e.g. HSPAP gives "3G" and LTE gives "4G";
            // NETWORK_TYPE_UNKNOWN and any type not listed fall to "UNKNOWN".
            switch (tm.getNetworkType())
            {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "UNKNOWN";
            }
        }
        catch (SecurityException ex)
        {
            // A refused permission yields null rather than "UNKNOWN", so null means the type could
            // not be read, while "UNKNOWN" means it was read but not mapped.
            return null;
        }
    }
}
