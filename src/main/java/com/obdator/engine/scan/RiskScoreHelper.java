/*
 * Collects device and scan state into the risk factors of RiskScore.RiskFactorTypeEnum.
 * extractData first tallies detected malware by category, then scores the time since the last scan
 * and the OS API level. After that it records rooted, debuggable, emulator, unknown-sources and
 * USB-debugging as 0 or 1. Each factor gets a numeric value through setData along with a cause
 * string, and for most factors the cause string is empty when the value is zero.
 */
package com.obdator.engine.scan;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.scan.RiskScore.RiskFactorTypeEnum;

import java.util.Date;

class RiskScoreHelper
{
    /**
     * Slot indices into the per-category count and types arrays built in extractMalwareData; MAX
     * is the length of those arrays.
     */
    private static final int KEYLOGGER    = 0;
    private static final int TROJAN       = 1;
    private static final int ADWARE       = 2;
    private static final int SYSMON       = 3;
    private static final int PUAS         = 4;
    private static final int WORM         = 5;
    private static final int ROOTKIT      = 6;
    private static final int SPYWARE      = 7;
    private static final int UNCLASSIFIED = 8;
    private static final int MAX          = 9;

    public void extractData(Context context)
    {
        extractMalwareData(context);

        extractLastScanData(context);

        extractOsLevelsData();

        boolean rooted = WrUtils.isDeviceRooted();
        double data = rooted ? 1 : 0;
        RiskFactorTypeEnum.DeviceRooted.setData(data, data > 0 ? "rooted=1" : "");

        boolean debuggable = WrUtils.isDebuggable(context);
        data = debuggable ? 1 : 0;
        RiskFactorTypeEnum.HostDebuggable.setData(data, data > 0 ? "debuggable=1" : "");

        boolean inEmulator = WrUtils.isEmulator();
        data = inEmulator ? 1 : 0;
        RiskFactorTypeEnum.HostInEmulator.setData(data, data > 0 ? "emulator=1" : "");

        // The check is inverted here: a safe setting gives 0, so 1 always marks the risky state,
        // the same as the flags above.
        data = ActiveProtection.isUnknownSourcesSettingInSafeState(context) ? 0 : 1;
        RiskFactorTypeEnum.UnknownSources.setData(data, data > 0 ? "unksrc=1" : "");

        data = ActiveProtection.isUsbDebuggingSettingInSafeState(context) ? 0 : 1;
        RiskFactorTypeEnum.UsbDebugging.setData(data, data > 0 ? "usbdbg=1" : "");
    }

    /**
     * Joins a definition's custom type onto the running list, adding ';' only when both sides are
     * non-empty. For example, "" plus "X" gives "X", and "X" plus "Y" gives "X;Y". An empty custom
     * type leaves the list unchanged.
     */
    private String addCustomTypes(String causeTypes, DefinitionMetadata meta)
    {
        String customType = meta.getCustomType();
        String sep = !TextUtils.isEmpty(customType) && !TextUtils.isEmpty(causeTypes) ? ";" : "";
        causeTypes += sep + customType;
        return causeTypes;
    }

    private void extractMalwareData(Context context)
    {
        int[]    count = new int[MAX];
        String[] types = new String[MAX];

        for (int i = 0; i < MAX; i++)
        {
            // The types slots must start as "" because a new String array holds nulls, and
            // concatenating onto null would produce the text "null".
            count[i] = 0;
            types[i] = "";
        }

        // Detected apps and detected files feed the same counters. PUA and PUAAdSDK both land in
        // the PUAS slot, and any category without a case is ignored.
        for (int i = 0; i < MalwareFoundAppList.size(context); i++)
        {
            DefinitionMetadata meta = MalwareFoundAppList.get(context, i).getDefMetadata(context);
            switch (meta.getCategory())
            {
                case Adware:        count[ADWARE]++;       types[ADWARE]       = addCustomTypes(types[ADWARE], meta); break;
                case PUA:           count[PUAS]++;         types[PUAS]         = addCustomTypes(types[PUAS], meta); break;
                case PUAAdSDK:      count[PUAS]++;         types[PUAS]         = addCustomTypes(types[PUAS], meta); break;
                case Rootkit:       count[ROOTKIT]++;      types[ROOTKIT]      = addCustomTypes(types[ROOTKIT], meta); break;
                case Spyware:       count[SPYWARE]++;      types[SPYWARE]      = addCustomTypes(types[SPYWARE], meta); break;
                case SystemMonitor: count[SYSMON]++;       types[SYSMON]       = addCustomTypes(types[SYSMON], meta); break;
                case Trojan:        count[TROJAN]++;       types[TROJAN]       = addCustomTypes(types[TROJAN], meta); break;
                case Unclassified:  count[UNCLASSIFIED]++; types[UNCLASSIFIED] = addCustomTypes(types[UNCLASSIFIED], meta); break;
                case Worm:          count[WORM]++;         types[WORM]         = addCustomTypes(types[WORM], meta); break;
                default:
            }
        }

        for (int i = 0; i < MalwareFoundFileList.size(context); i++)
        {
            DefinitionMetadata meta = MalwareFoundFileList.get(context, i).getDefMetadata(context);
            switch (meta.getCategory())
            {
                case Adware:        count[ADWARE]++;       types[ADWARE]       = addCustomTypes(types[ADWARE], meta); break;
                case PUA:           count[PUAS]++;         types[PUAS]         = addCustomTypes(types[PUAS], meta); break;
                case PUAAdSDK:      count[PUAS]++;         types[PUAS]         = addCustomTypes(types[PUAS], meta); break;
                case Rootkit:       count[ROOTKIT]++;      types[ROOTKIT]      = addCustomTypes(types[ROOTKIT], meta); break;
                case Spyware:       count[SPYWARE]++;      types[SPYWARE]      = addCustomTypes(types[SPYWARE], meta); break;
                case SystemMonitor: count[SYSMON]++;       types[SYSMON]       = addCustomTypes(types[SYSMON], meta); break;
                case Trojan:        count[TROJAN]++;       types[TROJAN]       = addCustomTypes(types[TROJAN], meta); break;
                case Unclassified:  count[UNCLASSIFIED]++; types[UNCLASSIFIED] = addCustomTypes(types[UNCLASSIFIED], meta); break;
                case Worm:          count[WORM]++;         types[WORM]         = addCustomTypes(types[WORM], meta); break;
                default:
            }
        }

        // Each malware factor takes the raw detection count as its value, with a cause string
        // built from that count and the collected custom types.
        RiskFactorTypeEnum.MalwareKeyLogger.setData(count[KEYLOGGER],
                malwareCause("keylogger",      count[KEYLOGGER],      types[KEYLOGGER]));

        RiskFactorTypeEnum.MalwareAdware.setData(count[ADWARE],
                malwareCause("adware",         count[ADWARE],         types[ADWARE]));

        RiskFactorTypeEnum.MalwarePUA.setData(count[PUAS],
                malwareCause("pua",            count[PUAS],           types[PUAS]));

        RiskFactorTypeEnum.MalwareRootkit.setData(count[ROOTKIT],
                malwareCause("rootkit",        count[ROOTKIT],        types[ROOTKIT]));

        RiskFactorTypeEnum.MalwareSpyware.setData(count[SPYWARE],
                malwareCause("spyware",        count[SPYWARE],        types[SPYWARE]));

        RiskFactorTypeEnum.MalwareSystemMonitor.setData(count[SYSMON],
                malwareCause("sysmon",         count[SYSMON],         types[SYSMON]));

        RiskFactorTypeEnum.MalwareTrojan.setData(count[TROJAN],
                malwareCause("trojan",         count[TROJAN],         types[TROJAN]));

        RiskFactorTypeEnum.MalwareUnclassified.setData(count[UNCLASSIFIED],
                malwareCause("unclassified",   count[UNCLASSIFIED],   types[UNCLASSIFIED]));

        RiskFactorTypeEnum.MalwareWorm.setData(count[WORM],
                malwareCause("worm",           count[WORM],           types[WORM]));

    }

    /**
     * Brackets the type list and prefixes it with the label and count. For example, count 2 with
     * types "A;B" gives "adware=2 [A;B]", and count 1 with no types gives "trojan=1 " with a
     * trailing space. A zero count returns just the bracketed types, or "" if there are none.
     */
    private String malwareCause(String detail, int count, String types)
    {
        if (!TextUtils.isEmpty(types))
            types = "[" + types + "]";

        return (count > 0) ? detail + "=" + count + " " + types : types;
    }

    private void extractLastScanData(Context context)
    {
        long lastScanMS = AppPreferencesEngine.getLongPreference(context, "last_scan");
        long nowMS = new Date().getTime();
        // Integer division truncates to whole hours, so 5,400,000 ms (90 minutes) counts as 1
        // hour.
        long hrsSinceScan = (nowMS - lastScanMS) / 1000 / 60 / 60;

        if (hrsSinceScan < 8)
        {
            // Under 8 hours the value works out to hrs/4, for example 6 hours gives 1.5, covering
            // 0 to 1.75. Zero hours gives 0 and an empty cause.
            double d = (double) hrsSinceScan / 8;
            double data = d / 0.5;
            RiskFactorTypeEnum.ScanUpToDate.setData(data, data > 0 ? "hrsSinceScan=" + hrsSinceScan + ";green;data=" + data : "");
            RiskFactorTypeEnum.ScanUpToDate.setBandBase(RiskScore.BandTypeEnum.GREEN);
        }
        else if (hrsSinceScan < 168)
        {
            // From 8 to 167 hours the value works out to hrs/84, for example 42 hours gives 0.5,
            // so it ranges from about 0.095 to about 1.99. Unlike the green branch, the cause
            // string is always filled in.
            double d = (double) hrsSinceScan / 24;
            d = d / 7;
            double data = d / 0.5;
            RiskFactorTypeEnum.ScanUpToDate.setData(data, "hrsSinceScan=" + hrsSinceScan + ";yellow;data=" + data);
            RiskFactorTypeEnum.ScanUpToDate.setBandBase(RiskScore.BandTypeEnum.YELLOW);
        }
        else
        {
            // A week or more since the last scan is pinned at 1.0 in the red band, regardless of
            // how many hours have passed.
            double data = 1.0;
            RiskFactorTypeEnum.ScanUpToDate.setData(data, "hrsSinceScan=" + hrsSinceScan + ";red;data=" + data);
            RiskFactorTypeEnum.ScanUpToDate.setBandBase(RiskScore.BandTypeEnum.RED);
        }
    }

    private void extractOsLevelsData()
    {
        int minErr = 19;            // Lowest API level of the scale
        int usrLvl = Build.VERSION.SDK_INT;
        // The top of the scale is at least 26, so any level of 26 or higher sets maxLvl to the
        // device level and scores 0.
        int maxLvl = usrLvl > 26 ? usrLvl : 26;
        double weightMax = 0.5;
        // The value is (maxLvl - usrLvl) / (maxLvl - 19) / 0.5. For example, API 23 gives 3/7/0.5,
        // about 0.857, and API 19 gives 2.0. The band is green for every level.
        double data = (double) (maxLvl - usrLvl) * 1 / (maxLvl - minErr);
        data = data / weightMax;
        RiskFactorTypeEnum.OsVersionUpToDate.setBandBase(RiskScore.BandTypeEnum.GREEN);
        RiskFactorTypeEnum.OsVersionUpToDate.setData(data, data > 0 ? "apiLevel=" + usrLvl + ";green;data=" + data : "");
    }
}
