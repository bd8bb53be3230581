/*
 * Keeps a process-wide list of package names whose scan must be retried, mirrored to the
 * string-set preference "PREF_SCAN_LATER_LIST". Every change rewrites or removes that preference,
 * and getSavedList reloads memory from it. Names are stored once each and popped from the end.
 */
package com.obdator.engine.scan;

import android.content.Context;

import com.obdator.engine.common.AppPreferencesEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ScanLaterAppList {

    /**
     * In-memory copy; order is not kept across a reload, because storage is a set.
     */
    private static ArrayList<String> packageNameList = new ArrayList<String>();

    private ScanLaterAppList() {

    }

    public static int getSize() {
        if (packageNameList.isEmpty()) {
            return 0;
        } else {
            return packageNameList.size();
        }
    }

    public static void pushAppToList(Context context, String packageName) {
        // Duplicates are ignored, and the preference is written only when the list changes.
        if (!packageNameList.contains(packageName)) {
            packageNameList.add(packageName);
            saveList(context);
        }
    }

    public static void clearAppList(Context context) {
        packageNameList.clear();
        removeList(context);
    }

    public static String popAppFromList(Context context) {

        String packageName = null;

        // On an empty list this removes the stored preference and returns null.
        if (getSize() > 0) {
            packageName = packageNameList.remove(packageNameList.size()-1);
            saveList(context);
        } else {
            removeList(context);
        }
        return packageName;
    }

    public static String get(int index) {
        return packageNameList.get(index);
    }

    public static boolean contains(String packageName) {
        return packageNameList.contains(packageName);
    }

    /**
     * Replaces the memory contents with the stored set and returns the shared list itself, so
     * changes by the caller affect it.
     */
    public static ArrayList<String> getSavedList(Context context) {

        packageNameList.clear();

        // get data from disk
        Set<String> data = AppPreferencesEngine.getStringSetPreference(
                        context, "PREF_SCAN_LATER_LIST",
                            new HashSet<String>());

        if (data != null) {
            packageNameList.addAll(data);
        }

        return packageNameList;
    }

    private static void saveList(Context context) {

        // track scan later app list
        Set<String> data = AppPreferencesEngine.getStringSetPreference(
                context, "PREF_SCAN_LATER_LIST",
                new HashSet<String>());

        // Cleared and refilled so that names removed from memory also disappear from storage.
        data.clear();
        data.addAll(packageNameList);

        // save data to disk
        AppPreferencesEngine.setStringSetPreference(context, "PREF_SCAN_LATER_LIST", data);
    }

    private static void removeList(Context context) {

        // remove preference from disk
        AppPreferencesEngine.removePreference(context, "PREF_SCAN_LATER_LIST");
    }
}
