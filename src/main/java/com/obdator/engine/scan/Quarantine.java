/*
 * Keeps a list of quarantined items read from one directory, and runs background jobs that
 * quarantine or remove detected malware and restore quarantined items. The static methods of
 * Quarantine forward to one lazily built QuarantineSingleton. That singleton scans the directory
 * for .wqf files when it is created and holds the item list under its own lock. startQuarantine
 * and startRestore each launch a worker thread only when none of that kind is running, and the
 * worker empties its slot in the singleton when it ends, which allows the next start. The
 * delegates passed in receive start, progress and completion callbacks, and they can be swapped
 * while a worker runs.
 */
package com.obdator.engine.scan;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;

import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.common.EngineLicenseManager;
import com.obdator.engine.common.InitOptionsEnum;
import com.obdator.engine.common.Logging;
import com.obdator.engine.secureweb.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

public class Quarantine {

    /**
     * Default directory under external storage. setQuarantinePath replaces it, and the value is
     * read only when a new singleton is built.
     */
    private static String m_quarantinePath = Environment.getExternalStorageDirectory().getPath() + "/webroot/quarantine/";

    /**
     * Null until the first call that needs it. setQuarantinePath resets it to null, so the next
     * access rescans the new directory.
     */
    private static QuarantineSingleton m_QuarantineSingletonInstance;
    private Quarantine() {}

    /**
     * Checks the field before calling the accessor, so asking whether a job runs never builds the
     * singleton and never triggers a directory scan.
     */
    public static boolean quarantineInProgress() {
        return (m_QuarantineSingletonInstance != null && QuarantineSingletonInstance().quarantineThreadExists());
    }

    public static QuarantineDelegate getQuarantineDelegate() {
        if (quarantineInProgress()) {
            return QuarantineSingletonInstance().getQuarantineDelegate();
        } else {
            return null;
        }
    }

    /**
     * Lets a caller reattach to a running quarantine job. When no job runs, the delegate is
     * dropped rather than kept for a later start.
     */
    public static void setQuarantineDelegate(QuarantineDelegate delegate) {
        if (quarantineInProgress()) {
            QuarantineSingletonInstance().setQuarantineDelegate(delegate);
        }
    }

    /**
     * Returns false when a quarantine job already runs. The work itself happens on a new thread,
     * so true only means the job was started.
     */
    public static boolean startQuarantine(Context context, QuarantineDelegate delegate, List<MalwareFoundItem> toQuarantine) {
        return QuarantineSingletonInstance().startQuarantine(context, delegate, toQuarantine);
    }

    public static boolean restoreInProgress() {
        return (m_QuarantineSingletonInstance != null && QuarantineSingletonInstance().restoreThreadExists());
    }

    public static RestoreDelegate getRestoreDelegate() {
        if (restoreInProgress()) {
            return QuarantineSingletonInstance().getRestoreDelegate();
        } else {
            return null;
        }
    }

    public static void setRestoreDelegate(RestoreDelegate delegate) {
        if (restoreInProgress()) {
            QuarantineSingletonInstance().setRestoreDelegate(delegate);
        }
    }

    public static boolean startRestore(Context context, RestoreDelegate delegate, List<QuarantineItem> toRestore) {
        return QuarantineSingletonInstance().startRestore(context, delegate, toRestore);
    }

    /**
     * This method and the get methods build the singleton on first use, which scans the quarantine
     * directory on the calling thread.
     */
    public static int size() {
        return QuarantineSingletonInstance().getSize();
    }

    /**
     * The index follows the order in which files were listed during the last scan, followed by
     * items added since. An out-of-range index throws from ArrayList.
     */
    public static QuarantineItem get(int index) {
        return QuarantineSingletonInstance().get(index);
    }

    /**
     * Matches against the quarantine file path, not the original path, ignoring case. Returns null
     * when no entry matches.
     */
    public static QuarantineItem get(String file) {
        return QuarantineSingletonInstance().get(file);
    }

    /**
     * For example, "/sdcard/q" is stored as "/sdcard/q/" and "/sdcard/q/" is kept as it is,
     * because other code appends file names to this value. The new singleton starts with empty
     * worker slots, so the in-progress checks report false until a new job starts. A null path
     * throws after the instance has already been dropped.
     */
    public static void setQuarantinePath(String newPath) {
        //Force re-population of the quarantine list.
        m_QuarantineSingletonInstance = null;

        if (newPath.endsWith("/")) {
            m_quarantinePath = newPath;
        } else {
            m_quarantinePath = newPath + "/";
        }
    }

    public static String getQuarantinePath() { return m_quarantinePath; }

    /**
     * Removes the item from the list only when its own delete succeeds, so a failed delete leaves
     * the item listed.
     */
    public static synchronized boolean delete(QuarantineItem item) {
        return QuarantineSingletonInstance().delete(item);
    }

    /**
     * Deletes the files of every item without checking the results. The return value only reflects
     * that the list is empty afterwards, so it is true whenever no exception is thrown.
     */
    public static synchronized boolean clear() {
        return QuarantineSingletonInstance().clear();
    }

    /**
     * Clears the list and rebuilds it from the files currently in the directory.
     */
    public static synchronized void refresh() {
        QuarantineSingletonInstance().populateQuarantine();
    }

    /**
     * Builds the singleton from whatever path is current at that moment. The constructor scans the
     * directory before returning.
     */
    private static QuarantineSingleton QuarantineSingletonInstance(){
        if(m_QuarantineSingletonInstance == null) {
            m_QuarantineSingletonInstance = new QuarantineSingleton(m_quarantinePath);
        }
        return m_QuarantineSingletonInstance;
    }

    /**
     * Holds the item list for one directory and the two worker slots. m_items is only touched
     * under m_syncObject, while the worker fields are read and cleared without that lock.
     */
    private static class QuarantineSingleton {

        private static final String WAKELOCKTAG = "com.obdator.security:wakelock";

        private final ArrayList<QuarantineItem> m_items = new ArrayList<>();
        private final Object m_syncObject = new Object();
        private final String m_quarantinePath;

        /**
         * Holds the first application context seen by a start call. Items loaded before any start
         * call receive null here.
         */
        private Context m_appContextOrNull = null;

        private QuarantineThread m_quarantineThread = null;
        private RestoreThread m_restoreThread = null;

        protected QuarantineSingleton(String path) {
            Logging.d("Creating a QuarantineSingleton for: " + path);
            m_quarantinePath = path;
            populateQuarantine();
        }

        protected int getSize() { synchronized (m_syncObject) { return m_items.size(); } }
        private void clearItems() { synchronized (m_syncObject) { m_items.clear(); } }
        private void addItem(QuarantineItem item) { synchronized (m_syncObject) { m_items.add(item); } }
        private void removeItem(QuarantineItem item) { synchronized (m_syncObject) { m_items.remove(item); } }

        /**
         * Keeps the first application context and never replaces it. A null or failing context is
         * absorbed by the catch.
         */
        private void tryToExtractAppContext(Context context) {
            try {
                if (m_appContextOrNull == null)
                    m_appContextOrNull = context.getApplicationContext();
            } catch (Exception ignored) { }
        }

        /**
         * A missing or unreadable directory makes listFiles return null, which leaves the list
         * empty. Files whose metadata fails to load are skipped, and a SecurityException ends the
         * scan with whatever had been added so far.
         */
        protected void populateQuarantine() {
            Logging.d("Loading quarantine");
            clearItems();
            try {
                File[] files = (new File(m_quarantinePath)).listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Only regular files with the .wqf suffix count as quarantine entries.
                        if (file.isFile() && file.getName().endsWith(".wqf")) {
                            QuarantineItem item = new QuarantineItem(m_appContextOrNull, m_quarantinePath, file.getAbsolutePath());
                            if (item.getMetadataLoaded())
                                addItem(item);
                        }
                    }
                }
                Logging.d(String.format("Quarantine loaded, %d entries found", getSize()));
            } catch (SecurityException se) { }
        }

        protected QuarantineItem get(int index) {
            synchronized (m_syncObject) {
                return m_items.get(index);
            }
        }

        protected QuarantineItem get(String file) {
            synchronized (m_syncObject) {
                for (int i = 0; i < m_items.size(); i++) {
                    if (m_items.get(i).getQuarantineFilePath().compareToIgnoreCase(file) == 0)
                        return m_items.get(i);
                }
                return null;
            }
        }

        protected boolean delete(QuarantineItem item) {
            if (item.delete()) {
                removeItem(item);
                return true;
            } else {
                return false;
            }
        }

        protected boolean clear() {
            synchronized (m_syncObject) {
                for (int i = 0; i < m_items.size(); i++)
                    m_items.get(i).delete();
                m_items.clear();
                return (m_items.size() == 0);
            }
        }

        /**
         * The context is recorded first, so later scans and items can use it even when this start
         * is refused.
         */
        protected boolean startQuarantine(Context context, QuarantineDelegate delegate, List<MalwareFoundItem> toQuarantine) {
            tryToExtractAppContext(context);
            // The slot stays set until the worker's run method clears it in a finally block, so a
            // second start while a job runs returns false.
            if (m_quarantineThread == null) {
                m_quarantineThread = new QuarantineThread(this, context, delegate, toQuarantine);
                m_quarantineThread.start();
                return true;
            } else {
                return false;
            }
        }

        protected boolean quarantineThreadExists() {
            return (m_quarantineThread != null);
        }

        protected QuarantineDelegate getQuarantineDelegate() {
            if (quarantineThreadExists()) {
                return m_quarantineThread.getDelegate();
            } else {
                return null;
            }
        }

        protected void setQuarantineDelegate(QuarantineDelegate delegate) {
            if (quarantineThreadExists()) {
                m_quarantineThread.setDelegate(delegate);
            }
        }

        protected boolean startRestore(Context context, RestoreDelegate delegate, List<QuarantineItem> toRestore) {
            tryToExtractAppContext(context);
            if (m_restoreThread == null) {
                m_restoreThread = new RestoreThread(this, context, delegate, toRestore);
                m_restoreThread.start();
                return true;
            } else {
                return false;
            }
        }

        protected boolean restoreThreadExists() {
            return (m_restoreThread != null);
        }

        protected RestoreDelegate getRestoreDelegate() {
            if (restoreThreadExists()) {
                return m_restoreThread.getDelegate();
            } else {
                return null;
            }
        }

        protected void setRestoreDelegate(RestoreDelegate delegate) {
            if (restoreThreadExists()) {
                m_restoreThread.setDelegate(delegate);
            }
        }

        /**
         * Restores each listed item in order: apps are extracted and handed to the delegate for
         * install, and all other items are written back to their original path. failCount counts
         * apps that did not end up installed or that threw, plus files whose restore threw.
         */
        private static class RestoreThread extends Thread {

            private final Object m_sync = new Object();

            private final Context m_context;
            private RestoreDelegate m_delegate;
            private final List<QuarantineItem> m_toRestore;
            private final QuarantineSingleton m_owner;

            RestoreThread(QuarantineSingleton owner, Context context, RestoreDelegate delegate, List<QuarantineItem> toRestore) {
                m_owner = owner;
                m_delegate = delegate;
                m_context = context;
                m_toRestore = toRestore;
            }

            @Override
            public void run() {
                int failCount = 0;

                // Acquire the wake lock, and make sure to release it when the restore thread dies
                PowerManager powerManager = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen may be off. The 10
                // minute timeout (600000 ms) lets the system drop the lock if the job runs longer,
                // which is why the release step checks isHeld.
                PowerManager.WakeLock wakeLock = (powerManager != null) ? powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCKTAG) : null;
                if (wakeLock != null) {
                    wakeLock.acquire(10*60*1000L /*10 minutes timeout*/);
                }

                try {
                    // The inner finally sends restoreComplete even when the loop throws. The outer
                    // finally frees the slot and the wake lock even when that delegate callback
                    // throws.
                    try {
                        synchronized (m_sync) {
                            if (m_delegate != null) {
                                m_delegate.restoreStart();
                            }
                        }
                        Logging.d("Restore process initiated");
                        for (int i = 0; i < m_toRestore.size(); i++) {
                            QuarantineItem item = m_toRestore.get(i);
                            // Any type other than InstalledApp is treated as a file.
                            if (item.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
                                updateRestoreProgress(MalwareFoundType.InstalledApp, item.getPackageDisplayName(), i);
                                try {
                                    if (!restoreApp(item))
                                        failCount++;
                                } catch (Exception e) {
                                    failCount++;
                                }
                            } else {
                                updateRestoreProgress(MalwareFoundType.File, item.getOriginalFilePath(), i);
                                //NOTE: Unlike Apps, we do not install Files
                                try {
                                    restoreFile(item);
                                } catch (Exception e) {
                                    failCount++;
                                }
                            }
                        }
                        Logging.d("Restore process finished");
                    } finally {
                        // restoreComplete runs while the slot is still set, so restoreInProgress
                        // still reports true inside that callback. The delegate is cleared
                        // afterwards so that no later call reaches it.
                        synchronized (m_sync) {
                            if (m_delegate != null) {
                                m_delegate.restoreComplete(failCount);
                            }
                            m_delegate = null;
                        }
                    }
                } finally {
                    // NEVER FORGET: When the restore thread dies, a restart is permitted
                    m_owner.m_restoreThread = null;
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                }
            }

            private RestoreDelegate getDelegate() { synchronized (m_sync) { return m_delegate; }}
            private void setDelegate(RestoreDelegate delegate) { synchronized (m_sync) { m_delegate = delegate; } }

            /**
             * For example, "/sdcard/app/x.apk" gives "/x.apk", and "x.apk" with no separator also
             * gives "/x.apk", so the result can always be appended to a directory path.
             */
            private static String extractFileNameWithLeadingSlash(QuarantineItem app) {
                String originalFilePath = app.getOriginalFilePath();
                if (originalFilePath.contains(File.separator))
                    return originalFilePath.substring(originalFilePath.lastIndexOf(File.separator));
                return File.separator + originalFilePath;
            }

            /**
             * Returns whether the package is installed after the attempt, and deletes the
             * quarantine entry only in that case.
             */
            private boolean restoreApp(QuarantineItem app) throws IOException {
                //Extract to some directory
                String baseExtractPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                        + File.separator
                        + "q" + new Random().nextInt(Integer.MAX_VALUE);
                // The extract folder is the public downloads directory plus "q" and a random
                // non-negative int, giving for example .../q12345/x.apk. Both the file and the
                // folder are deleted after the attempt, and the folder delete only succeeds if the
                // folder is empty.
                final String extractedFilePath = baseExtractPath + extractFileNameWithLeadingSlash(app);
                app.restoreFile(extractedFilePath);

                //Add to ignore list
                boolean ignoreWasAdded = false;
                // ignoreWasAdded records whether this call created the ignore entry, so that a
                // failed restore removes only an entry it added itself.
                if (MalwareIgnoreList.indexOfApp(m_context, app.getPackageName()) == -1) {
                    MalwareIgnoreList.add(m_context, app);
                    ignoreWasAdded = true;
                }

                //Invoke install activity
                if (m_delegate == null) {
                    Logging.w("Called restoreApp with delegate set to NULL");
                } else {
                    // Install is requested only when the package is missing. If the package is
                    // already installed, the item counts as restored.
                    if (!Scanner.packageInstalled(m_context, app.getPackageName())) {
                        // These are stored before installApp is called
                        AppPreferencesEngine.setStringPreference(m_context, "PREF_RESTORE_PACKAGE_NAME", app.getPackageName());
                        AppPreferencesEngine.setStringPreference(m_context, "PREF_RESTORE_QRT_FILEPATH", app.getQuarantineFilePath());
                        AppPreferencesEngine.setStringPreference(m_context, "PREF_RESTORE_QRT_TEMPNAME", extractedFilePath);

                        m_delegate.installApp(extractedFilePath, app);
                    }

                    //Give the OS some time to recognize that a new app was installed successfully
                    try {
                        // Waits a fixed 500 ms. Success is then read from the package list below
                        // rather than from the delegate.
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        com.obdator.engine.secureweb.Log.e("Error thrown: ",ex);
                    }
                }
                // With a null delegate nothing is installed, so this is true only if the package
                // was already installed.
                boolean restored = Scanner.packageInstalled(m_context, app.getPackageName());

                //Remove extracted resources and look for failure conditions to revert the ignore-list (if applicable)
                File file = new File(extractedFilePath);
                file.delete();
                file = new File(baseExtractPath);
                file.delete();
                // On success, the entry is removed through the owner so that both its files and
                // its list entry go. On failure, the extracted copy is still deleted and any
                // ignore entry added by this call is withdrawn.
                if (restored) {
                    // restore appears to have succeeded
                    AppPreferencesEngine.setStringPreference(m_context, "PREF_RESTORE_PACKAGE_NAME", "");
                    AppPreferencesEngine.setStringPreference(m_context, "PREF_RESTORE_QRT_FILEPATH", "");
                    AppPreferencesEngine.setStringPreference(m_context, "PREF_RESTORE_QRT_TEMPNAME", "");
                    m_owner.delete(app);
                } else {
                    // restore failed or appears to have failed
                    Logging.d("Package was not installed");
                    AppPreferencesEngine.setStringPreference(m_context, "PREF_RESTORE_PACKAGE_NAME", "");
                    AppPreferencesEngine.setStringPreference(m_context, "PREF_RESTORE_QRT_FILEPATH", "");
                    if (ignoreWasAdded)
                        MalwareIgnoreList.removeApp(m_context, app.getPackageName());
                }
                return restored;
            }

            /**
             * Throws on failure without touching the ignore list or the entry. On success, the
             * file is added to the ignore list and its quarantine entry is deleted.
             */
            private void restoreFile(QuarantineItem file) throws IOException {
                file.restoreFile(file.getOriginalFilePath());
                MalwareIgnoreList.add(m_context, file);
                m_owner.delete(file);
            }

            private void updateRestoreProgress(MalwareFoundType itemType, String itemDescription, int index) {
                // For example, index 1 of 4 items gives round(0.25*100) = 25. The first item
                // reports 0 and the last reports (n-1)/n, so 100 is never sent from here.
                int percentComplete = (int)Math.round(((double)index / (double)m_toRestore.size())*100.0);
                synchronized (m_sync) {
                    if (m_delegate != null) {
                        m_delegate.restoreProgressUpdate(itemType, itemDescription, percentComplete);
                    }
                }
            }
        }

        /**
         * Handles each detected item. With OPTION_QRESTORE set, apps are uninstalled into a
         * quarantine entry and files are moved into one; without it, apps are uninstalled and
         * files are deleted. Handled items are removed from the found-file and found-app lists,
         * and IOExceptions are passed to the delegate, which decides whether to remove the item
         * anyway.
         */
        private static class QuarantineThread extends Thread {

            private final Object m_sync = new Object();

            private final Context m_context;
            private QuarantineDelegate m_delegate;
            private final List<MalwareFoundItem> m_toQuarantine;
            private final QuarantineSingleton m_owner;

            QuarantineThread(QuarantineSingleton owner, Context context, QuarantineDelegate delegate, List<MalwareFoundItem> toQuarantine) {
                m_owner = owner;
                m_delegate = delegate;
                m_context = context;
                m_toQuarantine = toQuarantine;
            }

            @Override
            public void run() {
                int failCount = 0;

                // Acquire the wake lock, and make sure to release it when quarantine completed thread dies
                PowerManager powerManager = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = (powerManager != null) ? powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCKTAG) : null;
                if (wakeLock != null) {
                    wakeLock.acquire(10*60*1000L /*10 minutes timeout*/);
                }

                try {
                    try {
                        // Both found lists are opened for a batched update here and closed in the
                        // finally below, even when the loop throws.
                        MalwareFoundFileList.beginUpdate(m_context);
                        MalwareFoundAppList.beginUpdate(m_context);
                        synchronized (m_sync) {
                            if (m_delegate != null) {
                                m_delegate.quarantineStart();
                            }
                        }
                        Logging.d("Quarantine process initiated");
                        for (int i = 0; i < m_toQuarantine.size(); i++) {
                            MalwareFoundItem item = m_toQuarantine.get(i);
                            // Items that are neither an app nor a file are skipped with no
                            // progress update and no failure count.
                            if (item instanceof MalwareFoundItemApp) {
                                MalwareFoundItemApp app = (MalwareFoundItemApp) item;
                                updateProgress(MalwareFoundType.InstalledApp, app.getDisplayName(), i);
                                // The option is read again for every item.
                                boolean quarantineApps = EngineLicenseManager.isInitOptionSet(m_context, InitOptionsEnum.OPTION_QRESTORE);
                                if (quarantineApps) {
                                    try {
                                        // The found-app entry is removed only when quarantineApp
                                        // saw the package gone after the uninstall attempt.
                                        if (quarantineApp(app))
                                            MalwareFoundAppList.removePackage(m_context, app.getPackageName());
                                    } catch (Exception e) {
                                        // An IOException is not counted as a failure; instead,
                                        // quarantineFailure lets the delegate decide whether to
                                        // uninstall with a null destination, meaning no quarantine
                                        // entry. With no delegate, an IOException is neither
                                        // counted nor acted on.
                                        if (IOException.class.isInstance(e)) {
                                            if (m_delegate != null) {
                                                boolean quarantineFailure = m_delegate.quarantineFailure(item, e);
                                                try {
                                                    if (quarantineFailure && m_delegate.uninstallApp(app, null)) {
                                                        MalwareFoundAppList.removePackage(m_context, app.getPackageName());
                                                    }
                                                } catch (Exception ignored) { }
                                            }
                                        } else {
                                            failCount ++;
                                        }
                                    }
                                } else {
                                    try {
                                        // With no delegate nothing is uninstalled, and the item
                                        // stays listed without counting as a failure.
                                        if (m_delegate != null && m_delegate.uninstallApp(app, null))
                                            MalwareFoundAppList.removePackage(m_context, app.getPackageName());
                                    } catch (Exception e) {
                                        failCount ++;
                                    }
                                }
                            } else if (item instanceof MalwareFoundItemFile) {
                                MalwareFoundItemFile file = (MalwareFoundItemFile) item;
                                updateProgress(MalwareFoundType.File, file.getFilePath(), i);
                                boolean quarantineFiles = EngineLicenseManager.isInitOptionSet(m_context, InitOptionsEnum.OPTION_QRESTORE);
                                if (quarantineFiles) {
                                    try {
                                        // initQuarantine has already added the entry to the list.
                                        // postQuarantine runs only after the found-file entry is
                                        // removed.
                                        QuarantineItem qitem = initQuarantine(file);
                                        if (qitem != null) {
                                            MalwareFoundFileList.removeFile(m_context, file.getFilePath());
                                            qitem.postQuarantine();
                                        }
                                    } catch (FileNotFoundException fnfe) {
                                        //Early exit if the file doesn't exist, we'll assume that the malware file is already gone
                                        MalwareFoundFileList.removeFile(m_context, file.getFilePath());
                                    } catch (Exception e) {
                                        // FileNotFoundException is caught above, so only other
                                        // IOExceptions reach this point. If the delegate agrees,
                                        // the original file is deleted and unlisted without
                                        // keeping a quarantine copy.
                                        if (IOException.class.isInstance(e)) {
                                            if (m_delegate != null) {
                                                if (m_delegate.quarantineFailure(item, e)) {
                                                    File quarantined = new File(file.getFilePath());
                                                    if (quarantined.exists()) {
                                                        quarantined.delete();
                                                    }
                                                    MalwareFoundFileList.removeFile(m_context, file.getFilePath());
                                                }
                                            }
                                        } else {
                                            failCount ++;
                                        }
                                    }
                                } else {
                                    // If Quarantine Restore NOT enabled, we are just deleting
                                    File quarantined = new File(file.getFilePath());
                                    if (quarantined.exists()) {
                                        quarantined.delete();
                                    }
                                    MalwareFoundFileList.removeFile(m_context, file.getFilePath());
                                }
                            }
                        }
                        Logging.d("Quarantine process finished");
                    } finally {
                        // The slot is cleared even if endUpdate throws, and before
                        // quarantineComplete is sent, so quarantineInProgress already reports
                        // false inside that callback, unlike in the restore worker.
                        try {
                            MalwareFoundFileList.endUpdate(m_context);
                            MalwareFoundAppList.endUpdate(m_context);
                        } finally {
                            // NEVER FORGET: When the quarantine thread dies, a restart is permitted
                            m_owner.m_quarantineThread = null;
                            synchronized (m_sync) {
                                if (m_delegate != null) {
                                    m_delegate.quarantineComplete(failCount);
                                }
                                m_delegate = null;
                            }
                        }
                    }
                } finally {
                    // NEVER FORGET: When the quarantine completed thread dies the held wakeLock is released
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                }
            }

            private QuarantineDelegate getDelegate() { synchronized (m_sync) { return m_delegate; }}
            private void setDelegate(QuarantineDelegate delegate) { synchronized (m_sync) { m_delegate = delegate; }}

            /**
             * Builds the entry from the found item, whose constructor may throw JSONException or
             * IOException, and lists it at once, before the caller knows whether the quarantine
             * succeeded.
             */
            private QuarantineItem initQuarantine(MalwareFoundItem item) throws JSONException, IOException {
                QuarantineItem qitem = new QuarantineItem(m_context, m_owner.m_quarantinePath, item);
                m_owner.addItem(qitem);
                return qitem;
            }

            /**
             * Returns true only when a delegate exists and the package is no longer installed one
             * second after uninstallApp was called. Otherwise the new entry is deleted and
             * unlisted, and the method returns false.
             */
            private boolean quarantineApp(MalwareFoundItemApp app) throws JSONException, IOException {
                if (m_delegate == null) {
                    Logging.w("Called quarantineApp with delegate set to NULL");
                } else {
                    QuarantineItem qitem = initQuarantine(app);
                    if (qitem != null) {
                        // The delegate's return value is ignored; removal is judged from the
                        // package list after the wait.
                        m_delegate.uninstallApp(app, qitem);

                        //Give the OS some time to recognize that the uninstall was successful (if in fact it was)
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            com.obdator.engine.secureweb.Log.e("Error thrown: ",ex);
                        }

                        boolean removed = !Scanner.packageInstalled(m_context, app.getPackageName());
                        if (removed) {
                            qitem.postQuarantine();
                        } else {
                            qitem.delete();
                            m_owner.removeItem(qitem);
                        }
                        return removed;
                    }
                }
                return false;
            }

            /**
             * Uses the same rounding as the restore worker: for example, index 2 of 3 gives
             * round(66.67) = 67.
             */
            private void updateProgress(MalwareFoundType itemType, String itemDescription, int index) {
                int percentComplete = (int)Math.round(((double)index / (double)m_toQuarantine.size())*100.0);
                synchronized (m_sync) {
                    if (m_delegate != null) {
                        m_delegate.quarantineProgressUpdate(itemType, itemDescription, percentComplete);
                    }
                }
            }
        }
    }
}
