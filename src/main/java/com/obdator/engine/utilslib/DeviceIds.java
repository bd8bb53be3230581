/*
 * Produces two kinds of device identifier: a hardware serial number found through a chain of
 * fallbacks, and an ID for this install that is kept in the default shared preferences.
 * getUniqueDeviceId first reads the stored value and only builds and stores a new one when none is
 * stored, so later calls return the same string until setUniqueDeviceId overwrites it.
 */
package com.obdator.engine.utilslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

/**
 * Class to generate unique device IDs.
 */
class DeviceIds {

    /**
     * Preference key holding the stored ID; renaming it makes existing installs generate and store
     * a fresh ID.
     */
    private static final String PREF_LICENSE_DEVICE_ID = "PREF_LICENSE_DEVICE_ID";

    private DeviceIds() {

    }

    /**
     * Reads "ril.serialnumber" by reflection; returns null when the value is null or made only of
     * '0' characters, or when any reflection step throws.
     */
    private static String rilSerialNumber() {
        try {
            String rilSerialNumber = null;
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String devPropRetVal = (String) get.invoke(c, "ril.serialnumber");

            if (!allZerosOrNull(devPropRetVal)) {
                rilSerialNumber =  devPropRetVal;
            }

            return rilSerialNumber;
        }
        catch(Exception ex) {
            return null;
        }
    }

    /**
     * An empty string also returns true because the loop never runs, so "" and "0000" are both
     * rejected.
     */
    private static boolean allZerosOrNull(String s) {
        if (s == null) {
            return true;
        }

        int n=s.length();
        for(int i=0; i<n; ++i) {
            if (s.charAt(i)!='0') {
                return false;
            }
        }

        return true;
    }

    static String getDeviceSerialNumber() {
        String manufacturer = Build.MANUFACTURER;
        String serialNumber = null;
        if (manufacturer != null && (manufacturer.toLowerCase(Locale.getDefault()).contains("samsung"))) {
            // On Samsung devices the serial number is read from the "ril.serialnumber" system property.
            serialNumber = rilSerialNumber();
        }

        // Fallback order is Build.SERIAL, then "ro.serialno", then the ril property again only
        // when "ro.serialno" returned null; an empty result from "ro.serialno" is returned as it
        // is.
        if (strNullOrEmpty(serialNumber)) {

            try {
                Class<?> c = android.os.Build.class;
                Field field = c.getField("SERIAL");
                serialNumber = (String)field.get(null);
            } catch (Exception e) {
                // Ignore errors.
            }

            if (strNullOrEmpty(serialNumber)) {
                try {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class);

                    serialNumber = (String) get.invoke(c, "ro.serialno");
                    if (serialNumber == null) {
                        serialNumber = rilSerialNumber();
                    }
                }
                catch(Exception e) {
                    // Ignore errors.
                }
            }
        }

        return serialNumber;
    }

    static String getUniqueDeviceId(Context context) {
        String deviceId = DeviceIds.getUniqueDeviceIdFromPref(context);

        // If there is no license device id in last-save preferences, generate it and store it.
        if (strNullOrEmpty(deviceId)) {
            // Get the device "android id".
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null ID becomes an empty string so hashCode can be called on it.
            if (androidId == null) {
                androidId = "";
            }

            // Build a uuid from the hash code of the android id, used for both halves.
            deviceId = new UUID(androidId.hashCode(), androidId.hashCode()).toString();

            // Only a zero hash yields this string; the random UUID that replaces it is stored
            // below, so it stays the same on later calls.
            if (deviceId.equals("00000000-0000-0000-0000-000000000000")) {
                // Generate a completely random uuid and always use it.
                deviceId = UUID.randomUUID().toString();
            }
            DeviceIds.setUniqueDeviceId(context, deviceId);
        }

        return deviceId;
    }

    private static String getUniqueDeviceIdFromPref(Context context) {
        // Returns "" when nothing is stored, which strNullOrEmpty treats as absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LICENSE_DEVICE_ID, "");
    }

    private static boolean strNullOrEmpty(String str) {
        return (str == null || str.length() < 1);
    }

    static void setUniqueDeviceId(Context context, String deviceId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, and its boolean result is not checked.
        prefs.edit().putString(PREF_LICENSE_DEVICE_ID, deviceId).commit();
    }
}
