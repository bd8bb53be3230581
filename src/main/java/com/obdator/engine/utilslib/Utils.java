package com.obdator.engine.utilslib;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

/**
 * Utility methods.
 * 
 */
public final class Utils
{

    private Utils()
    {
        super();
    }

    /**
     * String null/empty check
     * 
     * @param str
     * 
     * @return true if empty or null, false otherwise
     */
    public static boolean strNullOrEmpty( final String str )
    {
        // Same test as isEmpty(): only null or "" give true, so "  " counts as not empty.
        return str == null || str.length() < 1;
    }

    public static boolean strNotEmpty( final String str )
    {
        return !strNullOrEmpty( str );
    }

    /**
     * Byte array null/empty check
     * 
     * @param resBytes
     * 
     * @return true if empty or null, false otherwise
     */
    public static boolean isByteArrayNullOrEmpty( final byte[] resBytes )
    {
        return resBytes == null || resBytes.length == 0;
    }

    public static boolean isValidFilepath( final String filepath )
    {
        if( strNullOrEmpty( filepath ) )
        {
            return false;
        }
        final File customFile = new File( filepath );
        // Missing paths and directories both give false.
        return customFile.exists() && customFile.isFile();
    }

    public static String extractFileName( final String filePath )
    {
        String fileName = filePath;
        if( filePath != null && filePath.contains( File.separator ) )
        {
            // "a/b/c.txt" gives "c.txt"; a path ending in a separator gives "". Null, or a name
            // with no separator, is returned unchanged.
            fileName = filePath.substring( filePath.lastIndexOf( File.separator ) + 1 );
        }
        return fileName;
    }

    public static String addTrailingSlash( final String filepath )
    {
        String result = filepath;
        if( result != null && !result.endsWith( File.separator ) )
        {
            // Adds at most one separator; null stays null.
            result += File.separator;
        }
        return result;
    }

    public static String removeTrailingSlash( final String filepath )
    {
        String result = filepath;
        if( result != null && result.endsWith( File.separator ) )
        {
            // Removes only one separator: "a//" gives "a/" and "/" gives "".
            result = result.substring( 0, result.length() - 1 );
        }
        return result;
    }

    public static ArrayList<String> extractCallStack()
    {
        final ArrayList<String> callStack = new ArrayList<String>();
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Counted from 1 and incremented before the test, so entries 1 to 3 are dropped and the
        // list starts at the fourth frame.
        int entryIndex = 0;
        for( final StackTraceElement element : stack )
        {
            entryIndex++;
            //skip first 3 entries, which are syntetic entries from the runtime
            if( entryIndex > 3 )
            {
                callStack.add( element.toString() );
            }
        }
        return callStack;
    }

    /**
     * Check if UsageStats is available for the engine.
     * @param context
     * @return TRUE if the Android is >= 5.1 and usage stats permission is enabled for caller.
     */
    public static boolean usageStatsAvailable( final Context context )
    {
        boolean result = false;
        // Usage-stats access is only checked from API 22 up; older versions always report false.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 )
        {
            final AppOpsManager appOps = (AppOpsManager)context.getSystemService( Context.APP_OPS_SERVICE );
            if( appOps != null )
            {
                // checkOpNoThrow returns a mode instead of throwing. Any mode other than
                // MODE_ALLOWED, including MODE_DEFAULT, counts as unavailable.
                final int mode = appOps.checkOpNoThrow( AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName() );
                if( mode == AppOpsManager.MODE_ALLOWED )
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Check if UsageStatsManager is required to scan running packages.
     * @param context
     * @return TRUE if the Android is >= 5.1 and we are not running in a privileged process.
     */
    public static boolean usageStatesManagerRequired( final Context context )
    {
        boolean result = false;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 )
        {
            // Shares the cached probe in RunningPackages, so this answer cannot change after the
            // first call.
            result = !RunningPackages.canGetRunningAppProcesses( context );
        }
        return result;
    }

    /**
     * Check if AccessibilityService is required to scan running packages.
     * @param context
     * @return TRUE if the Android is >= 6.0 and we are not running in a privileged process.
     */
    public static boolean mustUseAccessibility( final Context context )
    {
        boolean result = false;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) // 23
        {
            // Same cached probe as above, but gated on API 23 rather than 22.
            result = !RunningPackages.canGetRunningAppProcesses( context );
        }
        return result;
    }
}
