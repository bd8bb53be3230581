/*
 * Holds a process-wide delegate in a static field, and reads and writes a stored boolean
 * preference that is gated by the active-protection master switch.
 */
package com.obdator.engine.ldp;

import android.content.Context;

import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.scan.ActiveProtection;
import com.obdator.engine.scan.ActiveProtectionHelper;

public class LostDeviceProtection {
    private static LostDeviceProtectionDelegate m_lostDeviceProtectionDelegate;

    public static synchronized void setDelegate(Context context, LostDeviceProtectionDelegate lostDeviceProtectionDelegate)
    {
        // The service start is requested before the delegate is stored, on every call.
        ActiveProtectionHelper.conditionallyStartActiveProtectionService(context);
        m_lostDeviceProtectionDelegate = lostDeviceProtectionDelegate;
    }

    public static synchronized LostDeviceProtectionDelegate getDelegate()
    {
        return m_lostDeviceProtectionDelegate;
    }

    public static boolean getEnabled(Context context)
    {
        boolean storedEnabled = AppPreferencesEngine.getBooleanPreference(context, AppPreferencesEngine.PREF_LOST_DEVICE_ENABLED);
        // Both must hold: a stored true with the master switch off still reports false.
        return storedEnabled && ActiveProtection.getMasterSwitchEnabled(context);
    }

    public static void setEnabled(Context context, boolean selection)
    {
        ActiveProtectionHelper.conditionallyStartActiveProtectionService(context);
        boolean storedEnabled = AppPreferencesEngine.getBooleanPreference(context, AppPreferencesEngine.PREF_LOST_DEVICE_ENABLED);
        // Writes only when the value changes; the master switch is not consulted, so getEnabled
        // can stay false after setEnabled(true).
        if(storedEnabled != selection)
            AppPreferencesEngine.setBooleanPreference(context, AppPreferencesEngine.PREF_LOST_DEVICE_ENABLED, selection);
    }
}
