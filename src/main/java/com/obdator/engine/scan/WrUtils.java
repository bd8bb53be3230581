package com.obdator.engine.scan;

import android.os.Environment;

import com.obdator.engine.common.Logging;
import com.obdator.engine.utilslib.HwHelper;
import com.obdator.engine.utilslib.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Static storage and path helpers; the private constructor keeps it from being instantiated.
 */
final class WrUtils extends HwHelper {

    private WrUtils() {
        // no instantiation
    }

    public static String extractFileName(String filePath) {
        return Utils.extractFileName(filePath);
    }


    /**
     * Read once at class load and kept slash-terminated, so it compares directly with the
     * slash-terminated candidate paths below.
     */
    private static final String m_localExternalStorageRoot = Utils.addTrailingSlash(Environment.getExternalStorageDirectory().getPath());

    /**
     * Reports whether the last path component is a symbolic link. Null throws
     * IllegalArgumentException, and an unresolvable path throws IOException.
     */
    public static boolean isSymlink(File file) throws IOException {
        if (file == null) throw new IllegalArgumentException("File must not be null");
        try {
            File fileInCanonicalDir = null;
            // A bare name has no parent to resolve and is checked as it stands, relative to the
            // working directory.
            if (file.getParent() == null) {
                fileInCanonicalDir = file;
            } else {
                // Resolving the parent first means links higher in the chain are ignored. Only a
                // link in the final name makes the canonical and absolute forms differ.
                File canonicalDir = file.getParentFile().getCanonicalFile();
                fileInCanonicalDir = new File(canonicalDir, file.getName());
            }
            return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
        } catch (NoSuchElementException e) {
			/* NoSuchElementException thrown by File.getCanonicalFile on corrupt files */
            try {
                Logging.e("Apparently corrupted file: " + file.getAbsolutePath());
            } catch (Exception e1) {
            }
            // A file that cannot be resolved this way counts as not a link.
            return false;
        }
    }

    public static List<File> getMountedStorageRootFolders() {
        return getMountedStorageList(/* mustRead: */ true, /* mustWrite: */ false);
    }

    /**
     * Builds the list of all mounted storage devices. A device is considered mounted if the path exists on the file system, and optionally,
     * if it is readable or writable too depending on the arguments.
     */
    private static List<File> getMountedStorageList(boolean mustRead, boolean mustWrite) {
        String externalStorageRoot = Environment.getExternalStorageDirectory().getPath() + "/";
        String externalSD = "/mnt/" + externalStorageRoot;

        // List of all possible folders to check
        final String[] allVolumeFolders =
                {"/emmc/", "/mnt/external_sd/", "/mnt/external1/", "/mnt/extSdCard/",
                        externalSD, "/mnt/sdcard-ext/",
                        externalSD + "bpemmctest/",
                        externalSD + "external_sd/",
                        externalSD + "_ExternalSD/",
                        "/mnt/Removable/MicroSD/", // Other possible paths
                        "/Removable/MicroSD/",
                        externalStorageRoot + "external_sd/",
                        externalStorageRoot + "_ExternalSD/",
                        externalStorageRoot + "sd/",
                };

        List<File> result = new ArrayList<File>();
        File check;

        // Add *actual* external storage to return list
        String realExtStorage = getExternalStorageRoot();
        // Slash-terminated, so the prefix test below matches whole directories: "/mnt/sdcard-ext/"
        // does not start with "/mnt/sdcard/". If resolution fails, no canonical path starts with
        // the fallback, so nothing is excluded.
        String externalStorageRootString = getCanonicalPath(new File(realExtStorage), "///non-existing-path");

        // The real external storage goes first and is exempt from the child-exclusion test.
        check = new File(Utils.removeTrailingSlash(realExtStorage));
        if (check.exists() && (!mustRead || check.canRead()) && (!mustWrite || check.canWrite())) {
            result.add(check);
        }

        for (String storagePath : allVolumeFolders) {
            if (!storagePath.equals(realExtStorage)) {
                check = new File(Utils.removeTrailingSlash(storagePath));
                // Exclude mounts that are children of the *actual* external storage
                // It's possible for all folders in allVolumeFolders to exist on the same physical volume,
                // so these mounts shouldn't be returned by this method
                if (check.exists() && !getCanonicalPath(check, externalStorageRootString).startsWith(externalStorageRootString)) {
                    try {
                        if ((!mustRead || check.canRead()) && (!mustWrite || check.canWrite())) {
                            result.add(check);
                        }
                    } catch (SecurityException e) {
                    }
                }
            }
        }
        return result;
    }

    private static String getExternalStorageRoot() {
        return m_localExternalStorageRoot;
    }

    /**
     * Returns the canonical path with a trailing slash. On any failure, returns the default
     * unchanged.
     */
    private static String getCanonicalPath(File f, String defaultIfSymlinkError) {
        String result = defaultIfSymlinkError;
        try {
            result = f.getCanonicalPath();
            result = Utils.addTrailingSlash(result);
        } catch (Exception e) {
            Logging.e("Failed to get canonical path for storage root of " + f.getPath(), e);
        }

        return result;
    }

    public static boolean isNetworkPath(String path) {
        return (path.startsWith("/mnt/storage/network"));
    }
}
