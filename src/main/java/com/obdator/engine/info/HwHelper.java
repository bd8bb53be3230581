/*
 * Gathers hardware, network, storage, operating-system and location facts about the device by
 * querying Android system services, the JVM and inherited helpers on each call, and returns them
 * as plain values or as JSON text. Callers reach it through the lazily created singleton, which
 * holds no other state. Wi-Fi getters first check that Wi-Fi is enabled and report null, or 0 for
 * signal strength, when it is not. Memory figures come from a JSON dump parsed into a small
 * holder, and the underscore-prefixed methods forward to inherited checks.
 */
package com.obdator.engine.info;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.obdator.engine.secureweb.Log;
import com.obdator.engine.utilslib.HwProcHelper;
import com.obdator.engine.utilslib.RunningPackages;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private and final, so code outside this package cannot reach it, and inside it the usual
 * entry point is Instance().
 */
final class HwHelper extends com.obdator.engine.utilslib.HwHelper
{
    private static HwHelper m_singleton = null;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    static public HwHelper Instance()
    {
        if (HwHelper.m_singleton == null) HwHelper.m_singleton = new HwHelper();
        return HwHelper.m_singleton;
    }

    /**
     * Holds memory figures in kilobytes as parsed by getProcMemoryStats; each field stays 0 when
     * parsing fails or its key is absent.
     */
    static class ProcMemoryStats
    {
        private int m_memTotal = 0;
        private int m_memFree = 0;
        private int m_memCached = 0;

        /**
         * Counts cached memory as available: for example 120000 kB free plus 380000 kB cached
         * gives 500000 kB.
         */
        public int getMemAvailKb() { return m_memFree + m_memCached; }
        public int getMemTotalKb() { return m_memTotal; }
    }


    public boolean isHardwareKbdPresent(Context context)
    {
        // Any keyboard value other than KEYBOARD_NOKEYS counts as present, so KEYBOARD_UNDEFINED
        // also yields true.
        return(context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
    }

    public boolean isTrackballPresent(Context context)
    {
        // Only the trackball navigation type counts; dpad, wheel, none or undefined all yield
        // false.
        return(context.getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL);
    }

    // Wi-Fi MAC address of the device (needs ACCESS_WIFI_STATE permission)
    public String getMacAddress(Context context)
    {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo wInfo = null;
        if (wm != null)
        {
            wInfo = wm.getConnectionInfo();
        }

        // Null when the Wi-Fi service or its connection info is unavailable; otherwise whatever
        // address the platform reports.
        return ((wInfo != null) ? wInfo.getMacAddress() : null);
    }


    public String getWiFiSSID(Context context)
    {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // When Wi-Fi is off the method returns null without reading any connection info.
        if (wm != null && wm.isWifiEnabled())
        {
            WifiInfo wInfo = wm.getConnectionInfo();
            String ssid = wInfo.getSSID();
            // The platform reports a named SSID wrapped in double quotes, which are removed before
            // returning.
            return stripQuotes(ssid);
        }
        else
        {
            return null;
        }
    }

    private String stripQuotes(String ssid)
    {
        // Quotes are removed only when both ends carry one: a quoted Home becomes Home, while a
        // value with only a trailing quote is returned unchanged.
        if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\""))
        {
            return ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }

    /**
     * Finds the saved configuration whose network id matches the current connection and classifies
     * it; the result stays null when Wi-Fi is off, no saved list is available, or no entry
     * matches.
     */
    public String getWiFiSecurity(Context context)
    {
        String security = null;

        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null && wm.isWifiEnabled())
        {
            WifiInfo current = wm.getConnectionInfo();
            int curNetworkId = current.getNetworkId();

            List<WifiConfiguration> wList = wm.getConfiguredNetworks();

            if (wList != null)
            {
                for(WifiConfiguration w : wList)
                {
                    if (w.networkId == curNetworkId)
                    {
                        security = getSecurity(w);
                        break;
                    }
                }
            }
        }

        return security;
    }

    private String getSecurity(WifiConfiguration wc)
    {
        // Checks run in a fixed order and the first match wins: WPA-PSK, then WPA-EAP or 802.1X,
        // then a WEP key in slot 0, otherwise this default.
        String security = "SECURITY_NONE";
        if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
        {
            security = "SECURITY_PSK";
        }
        else if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
        {
            security = "SECURITY_EAP";
        }
        else if (wc.wepKeys[0] != null)
        {
            security = "SECURITY_WEP";
        }

        return security;
    }

    public String getWiFiBSSID(Context context)
    {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null && wm.isWifiEnabled())
        {
            WifiInfo wInfo = wm.getConnectionInfo();
            // Reached only while Wi-Fi is enabled; returns the BSSID of the access point in the
            // current connection info.
            return wInfo.getBSSID();
        }
        else
        {
            return null;
        }
    }

    /**
     * Reports signal strength from the current connection, or 0 when Wi-Fi is off, so callers see
     * 0 for the disabled case.
     */
    public int getWiFiRSSI(Context context)
    {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null && wm.isWifiEnabled())
        {
            WifiInfo wInfo = wm.getConnectionInfo();
            return wInfo.getRssi();
        }
        else
        {
            return 0;
        }
    }

    public long getExternalStorageTotalBytes()
    {
        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // Multiplies in long arithmetic: 4096-byte blocks times 1,000,000 blocks gives
        // 4,096,000,000 bytes, beyond the int range.
        return stats.getBlockSizeLong() * stats.getBlockCountLong();
    }

    public long getExternalStorageAvailableBytes()
    {
        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // Uses available blocks, the ones usable by apps, rather than all free blocks.
        return stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
    }

    public long getDataDirectoryTotalBytes()
    {
        // Same block-size times block-count computation, applied to the internal data partition.
        StatFs stats = new StatFs(Environment.getDataDirectory().getPath());

        return stats.getBlockSizeLong() * stats.getBlockCountLong();
    }

    public long getDataDirectoryAvailableBytes()
    {
        StatFs stats = new StatFs(Environment.getDataDirectory().getPath());

        return stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
    }

    public String getDeviceInetAddresses()
    {
        JSONArray list = new JSONArray();
        try
        {
            Enumeration<NetworkInterface> ins = NetworkInterface.getNetworkInterfaces();
            while (ins.hasMoreElements())
            {
                NetworkInterface nin = ins.nextElement();

                Enumeration<InetAddress> addrs = nin.getInetAddresses();
                while (addrs.hasMoreElements())
                {
                    InetAddress inet = addrs.nextElement();
                    // Dropping link-local addresses excludes ones such as fe80:: IPv6 addresses
                    // that are valid only on the local link.
                    if (inet.isLoopbackAddress() == false && inet.isLinkLocalAddress() == false)
                    {
                        boolean is_ipv6 = inet instanceof Inet6Address;
                        boolean is_ipv4 = inet instanceof Inet4Address;

                        if (is_ipv4 || is_ipv6)
                        {
                            String ip = inet.getHostAddress();
                            list.put(ip);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure ends the scan early, and the addresses collected before it are still
            // returned.
            ex.printStackTrace();
        }

        return list.toString(); //return JSON
    }

    public String getDeviceName()
    {
        String device = Build.MODEL;
        // Emulator builds whose model starts with sdk or Android SDK are all reported under one
        // fixed label.
        if (device.startsWith("sdk") || device.startsWith("Android SDK")) device = "Android SDK Emulator";
        return device;
    }

    public String getAndroidReleaseVersionStr()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Builds a label from release, API level, codename and brand: level 21, release 5.0 and brand
     * generic give Android 5.0 [SDK21-Lollipop-generic].
     */
    public String getAndroidVersionStr()
    {
        String codeName = "";
        switch (Build.VERSION.SDK_INT)
        {
            case 1:  codeName = "Base";            break;
            case 2:  codeName = "Base";            break;
            case 3:  codeName = "Cupcake";         break;
            case 4:  codeName = "Donut";           break;
            case 5:  codeName = "Eclair";          break;
            case 6:  codeName = "Eclair";          break;
            case 7:  codeName = "Eclair";          break;
            case 8:  codeName = "Froyo";           break;
            case 9:  codeName = "Gingerbread";     break;
            case 10: codeName = "Gingerbread";     break;
            case 11: codeName = "Honeycomb";       break;
            case 12: codeName = "Honeycomb";       break;
            case 13: codeName = "Honeycomb";       break;
            case 14: codeName = "Ice Cream Sandwich"; break;
            case 15: codeName = "Ice Cream Sandwich"; break;
            case 16: codeName = "Jelly Bean";      break;
            case 17: codeName = "Jelly Bean";      break;
            case 18: codeName = "Jelly Bean";      break;
            case 19: codeName = "KitKat";          break;
            case 20: codeName = "KitKatW";         break;
            case 21: codeName = "Lollipop";        break;
            case 22: codeName = "Lollipop";        break;
            case 23: codeName = "Android M";       break;
        }

        // Levels not listed above, such as 24, leave codeName empty and yield just SDK24.
        if (codeName.length() > 0)
        {
            codeName = "SDK" + Build.VERSION.SDK_INT + "-" + codeName;
        }
        else
        {
            codeName = "SDK" + Build.VERSION.SDK_INT;
        }

        String brand = Build.BRAND;
        // An empty brand adds no trailing dash, giving for example [SDK21-Lollipop].
        if (brand.length() > 0)
        {
            brand = "-" + brand;
        }

        return "Android " + Build.VERSION.RELEASE + " [" + codeName + brand +"]";
    }

    //need ACCESS_COARSE_LOCATION OR ACCESS_FINE_LOCATION
    public String getCurrentLocation(Context context)
    {
        // Builds a JSON object from the last fix cached by the best enabled provider, without
        // requesting a new one; the result is {} when no provider is enabled, none has a fix,
        // permission is missing, or a put fails.
        JSONObject location = new JSONObject();
        try
        {
            Location loc = null;
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Passing true restricts the choice to enabled providers, and an empty Criteria
            // imposes no accuracy or power requirement.
            String bestProvider = (locationManager != null) ? locationManager.getBestProvider(new Criteria(), true) : null;
            if (bestProvider != null)
            {
                loc = locationManager.getLastKnownLocation(bestProvider);
                if (loc != null)
                {
                    location.put("accuracy", loc.getAccuracy());
                    location.put("altitude", loc.getAltitude());
                    location.put("latitude", loc.getLatitude());
                    location.put("longitude", loc.getLongitude());
                    location.put("provider", loc.getProvider());
                    // time is the fix time in milliseconds since the epoch, as Location reports
                    // it.
                    location.put("time", loc.getTime());
                }
            }
        }
        catch (SecurityException ex)
        {
            /* do nothing */
        }
        catch (JSONException ex)
        {
            /* do nothing */
        }

        return location.toString();
    }

    public int countInstalledPackages(Context context)
    {
        // Flags of 0 request no extra metadata; only the size of the list is used.
        return context.getPackageManager().getInstalledApplications(0).size();
    }

    public int countRunningPackages(Context context)
    {
        return RunningPackages.getRunningPackages(context).size();
    }

    public boolean isWiFiConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
    }

    public boolean isMobileConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = (cm != null) ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
        // False when there is no connectivity service or the device reports no mobile network
        // entry.
        return (ni != null && ni.isConnected());
    }

    public ProcMemoryStats getProcMemoryStats()
    {
        final ProcMemoryStats ret = new ProcMemoryStats();

        // Expects a JSON object with cachedKb, freeKb and totalKb; optInt gives 0 for any absent
        // or non-numeric key.
        final String memInfoJson = HwProcHelper.dumpMemInfo();
        try
        {
            final JSONObject jm = new JSONObject(memInfoJson);
            ret.m_memCached = jm.optInt("cachedKb");
            ret.m_memFree   = jm.optInt("freeKb");
            ret.m_memTotal  = jm.optInt("totalKb");
        }
        catch(JSONException e)
        {
            // On malformed JSON the error is logged and the holder is returned with all fields at
            // 0.
            Log.e("Error thrown: ", e);
        }

        return ret;
    }

    public int getAndroidApiLevel()
    {
        return android.os.Build.VERSION.SDK_INT;
    }

    public String getKernelOsVersion()
    {
        // Reads the JVM os.version property, which on Android carries the kernel version string.
        return System.getProperty("os.version");
    }

    /**
     * These wrappers forward to the inherited methods of the same name without the leading
     * underscore.
     */
    public boolean _isDeviceRooted() { return isDeviceRooted(); }

    public boolean _isEmulator() { return isEmulator(); }

    public boolean _isDebuggable(Context context) { return isDebuggable(context); }

    public String _getUniqueDeviceId(Context context) { return getUniqueDeviceId(context); }

    public String _getDeviceSerialNumber() { return getDeviceSerialNumber(); }
}
