package com.obdator.engine.scan;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Shadows;

/**
 * A caller's quarantine and restore delegates, acting as a device would: uninstall removes the
 * package, install puts the extracted APK back (unless told not to).
 */
final class CallerDelegates implements QuarantineDelegate, RestoreDelegate {
    private final Context m_context;
    private final CountDownLatch m_done = new CountDownLatch(1);
    volatile int failCount = -1;
    boolean install = true;

    CallerDelegates(Context context) {
        m_context = context;
    }

    /**
     * A restore thread tells its delegate before it lets a next restore start: wait for both.
     */
    void await() throws InterruptedException {
        assertTrue(m_done.await(20, TimeUnit.SECONDS));
        while (Quarantine.restoreInProgress()) Thread.sleep(10);
    }

    @Override public boolean uninstallApp(MalwareFoundItemApp item, QuarantineItem destination) {
        Shadows.shadowOf(m_context.getPackageManager()).removePackage(item.getPackageName());
        return true;
    }
    @Override public void quarantineStart() {}
    @Override public void quarantineProgressUpdate(MalwareFoundType itemType, String itemName, int percentComplete) {}
    @Override public void quarantineComplete(int count) { failCount = count; m_done.countDown(); }
    @Override public boolean quarantineFailure(MalwareFoundItem failedMalwareItem, Exception ex) { return false; }
    @Override public void restoreStart() {}
    @Override public void restoreComplete(int count) { failCount = count; m_done.countDown(); }
    @Override public void installApp(String restoredPackageFile, QuarantineItem qi) {
        if (install) EmbeddingApp.installPackage(m_context, qi.getPackageName(), restoredPackageFile);
    }
    @Override public boolean restoreFailure(QuarantineItem qi, Exception e) { return false; }
    @Override public void restoreProgressUpdate(MalwareFoundType type, String name, int totalProcessed) {}
}
