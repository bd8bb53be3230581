/*
 * Lists the packages running on the device, taking them from ActivityManager's running-process
 * list or, failing that, from a scan of /proc. canGetRunningAppProcesses probes once whether
 * ActivityManager reports processes of other uids and caches the answer in a static field shared
 * by all callers. getRunningPackagesInfo uses that answer to pick the source, and
 * getRunningPackages merges the per-process package arrays into one set. Both sources are adapted
 * to the RunningProcessInfo interface by two private wrapper classes.
 */
package com.obdator.engine.utilslib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RunningPackages
{
    public interface RunningProcessInfo
    {
        int getPid();
        int getUid();
        String getProcessName();
        String[] getPackageList();
    }

    /**
     * Null until the first probe, then holds its answer for the life of the process.
     */
    private static Boolean sCanGetRunningAppProcesses;

    private RunningPackages() {}

    public static boolean canGetRunningAppProcesses(Context context) 
    {
        if (sCanGetRunningAppProcesses == null) 
        {
            // Set before probing so that a null manager or null list still leaves a cached false,
            // and later calls do not probe again.
            sCanGetRunningAppProcesses = false;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager != null ? activityManager.getRunningAppProcesses() : null;
            if (runningProcesses != null) 
            {
                // Iterate all AppProcesses, if any process uid that is not our own, then we should be able to get all.
                for (ActivityManager.RunningAppProcessInfo app : runningProcesses) 
                {
                    // If any is not our own uid, we should be able to get all running AP values.
                    if (context.getApplicationInfo().uid != app.uid) 
                    {
                        // A single foreign uid is taken as proof of access. For example, with own
                        // uid 10123 and listed uids {10123, 1000}, the result is true; a list
                        // holding only this app's processes leaves it false.
                        sCanGetRunningAppProcesses = true;
                        break;
                    }
                }
            }
        }

        return sCanGetRunningAppProcesses;
    }

    public static Set<String> getRunningPackages(Context context)
    {
        Set<String> runningPackages = new HashSet<>();

        List<RunningProcessInfo> runningProcesses = getRunningPackagesInfo(context);
        for (RunningProcessInfo procInfo : runningProcesses) 
        {
            String[] packageList = procInfo.getPackageList();
            // Merged into a set, so a package running in several processes appears once.
            Collections.addAll(runningPackages, packageList);
        }

        return runningPackages;
    }

    public static List<RunningProcessInfo> getRunningPackagesInfo(Context context)
    {
        List<RunningProcessInfo> procInfos = new ArrayList<>();

        // Because the probe is cached, a false answer sends every later call down the /proc path.
        if (canGetRunningAppProcesses(context)) 
        {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            
            // The list is fetched again rather than reused from the probe, so it reflects current
            // processes; a null list leaves the result empty.
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager != null ? activityManager.getRunningAppProcesses() : null;
            
            if (runningProcesses != null) 
            {
                for (ActivityManager.RunningAppProcessInfo procInfo : runningProcesses)
                {
                    procInfos.add(new RunningProcessInfoOld(procInfo));
                }
            }
        } 
        else 
        {
            // Fall back to reading the process list from /proc.
            dumpProcInfos(context, procInfos);
        }

        return procInfos;
    }

    /**
     * Fills the given list in place and returns that same list.
     */
    private static List<RunningProcessInfo> dumpProcInfos(Context context, List<RunningProcessInfo> procInfos) 
    {
        File[] files = new File("/proc/").listFiles();
        if (files != null) 
        {
            for (File procFile : files) 
            {
                BufferedReader cmdlineReader = null;

                try 
                {
                    // Non-numeric entries such as "self" throw NumberFormatException here and are
                    // skipped by the catch, so only per-pid directories are read.
                    int pid = Integer.parseInt(procFile.getName());
                    cmdlineReader = new BufferedReader(new InputStreamReader(new FileInputStream(procFile.getCanonicalPath() + "/" + "cmdline")));

                    // cmdline holds NUL-separated arguments; trim strips characters up to U+0020,
                    // NUL included, so "com.example.app\0" becomes "com.example.app". Names
                    // containing '/' are skipped.
                    String packageName = cmdlineReader.readLine();
                    if (packageName != null && !packageName.contains("/")) 
                    {
                        packageName = packageName.trim();
                        // Names that are not installed packages throw NameNotFoundException and
                        // land in the catch; uid and process name come from the package's
                        // ApplicationInfo, not the live process.
                        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                        procInfos.add(new RunningProcessInfoNew(pid, appInfo.uid, appInfo.processName, packageName));
                    }
                }
                catch (Exception ignored) 
                {
                    // no process we care about.
                } 
                finally 
                {
                    // Closed in finally so the reader is released even when parsing or the package
                    // lookup throws.
                    if (cmdlineReader != null) 
                    {
                        try 
                        {
                            cmdlineReader.close();
                        } 
                        catch (IOException ignored) 
                        {}
                    }
                }
            }
        }

        return procInfos;
    }

    /**
     * Entry built from a /proc scan; each one carries exactly one package.
     */
    private static class RunningProcessInfoNew implements RunningProcessInfo 
    {
        final int mPid;
        final int mUid;
        final String mProcessName;
        final String mPackageName;

        public RunningProcessInfoNew(int pid, int uid, String processName, String packageName) 
        {
            mPid = pid;
            mUid = uid;
            mProcessName = processName;
            mPackageName = packageName;
        }

        @Override
        public int getPid() 
        {
            return mPid;
        }

        @Override
        public int getUid() 
        {
            return mUid;
        }

        @Override
        public String getProcessName() 
        {
            return mProcessName;
        }

        @Override
        public String[] getPackageList() 
        {
            // A new one-element array on each call.
            return new String[] { mPackageName };
        }
    }

    /**
     * Delegates to the ActivityManager record; getPackageList hands back the record's own array.
     */
    private static class RunningProcessInfoOld implements RunningProcessInfo 
    {
        final ActivityManager.RunningAppProcessInfo m_processInfo;

        public RunningProcessInfoOld(ActivityManager.RunningAppProcessInfo info) 
        {
            m_processInfo = info;
        }

        @Override
        public int getPid() 
        {
            return m_processInfo.pid;
        }

        @Override
        public int getUid() 
        {
            return m_processInfo.uid;
        }

        @Override
        public String getProcessName() 
        {
            return m_processInfo.processName;
        }

        @Override
        public String[] getPackageList() 
        {
            return m_processInfo.pkgList;
        }
    }
}
