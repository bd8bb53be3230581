/*
 * Quarantines and restores found files and apps through CallerDelegates, with and without
 * OPTION_QRESTORE set. Each test scans a sample APK written with classes.dex twice, passes the
 * finding to Quarantine, waits on the delegate's completion callback, then checks the found lists,
 * the quarantine, the package manager and the ignore list. Restoring puts the item on the ignore
 * list. A failed app restore leaves the item in quarantine and leaves the ignore list as it was.
 */
package com.obdator.engine.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.obdator.engine.common.EngineLicenseManager;
import com.obdator.engine.common.InitOptionsEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class QuarantineTest {

    /**
     * Set anew in setUp for each test's application.
     */
    private Context context;

    /**
     * The engine keeps the first test's preferences in a static; each test starts from its own.
     */
    @Before
    public void setUp() throws Exception {
        EmbeddingApp.freshPreferences();
        context = RuntimeEnvironment.getApplication();
        // The quarantine folder lives under this test's files directory and is set before any
        // quarantine call.
        Quarantine.setQuarantinePath(new File(context.getFilesDir(), "quarantine").getPath());
    }

    /**
     * A consumer licence manager (as the app's LicenseManager) stores every init option when it
     * is made, OPTION_QRESTORE among them, whatever the licence: a found file is then moved into
     * the quarantine and restored from it.
     */
    @Test
    public void quarantineAndRestoreAFile() throws Exception {
        // Only the constructor matters here: making the licence manager stores the init options.
        new EmbedderLicence(context);
        assertTrue(EngineLicenseManager.isInitOptionSet(context, InitOptionsEnum.OPTION_QRESTORE));
        // The doubled classes.dex is what the scan reports, under the name Multiple.Dex.Entries.
        File file = SampleApk.write(new File(context.getFilesDir(), "q/bad.apk"), "com.example.qfile", "qfile", true);
        // Kept so the restored file can be compared byte for byte.
        byte[] bytes = Files.readAllBytes(file.toPath());
        MalwareFoundItemFile found = scanFile(file);

        CallerDelegates d = new CallerDelegates(context);
        assertTrue(Quarantine.startQuarantine(context, d, Collections.<MalwareFoundItem>singletonList(found)));
        // Waits up to 20 seconds for quarantineComplete, then until no restore is in progress.
        d.await();
        // failCount holds the count given to the completion callback; 0 means no item failed.
        assertEquals(0, d.failCount);
        assertFalse(file.exists());
        // The quarantined file must also be gone from the found file list.
        assertEquals(-1, indexOf(file));
        assertEquals(1, Quarantine.size());
        QuarantineItem item = Quarantine.get(0);
        assertTrue(item.getQuarantineFilePath().endsWith(".wqf"));
        assertEquals(file.getPath(), item.getOriginalFilePath());
        assertEquals("Multiple.Dex.Entries", item.getDefMetadata(context).getName());

        d = new CallerDelegates(context);
        assertTrue(Quarantine.startRestore(context, d, Collections.singletonList(item)));
        d.await();
        assertEquals(0, d.failCount);
        // The restore writes the original bytes back at the original path, and the quarantine
        // empties.
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertEquals(0, Quarantine.size());
        // The restored path is on the ignore list, so scanning the same file again reports nothing
        // (null).
        assertTrue(MalwareIgnoreList.indexOfFile(context, file.getPath()) >= 0);
        assertEquals(null, new ScanExecutor(ScanExecutor.createScanItem(context, file.getPath(), false, null),
                ScannerCore.ScanTypeEnum.ASYNC_SCAN).execute(context));
    }

    /**
     * Without OPTION_QRESTORE (an SDK embedder whose initLicense never passed) a found file is
     * deleted, with nothing kept to restore.
     */
    @Test
    public void withoutQRestoreAFileIsDeleted() throws Exception {
        // With fresh preferences and no licence manager made, the option is unset.
        assertFalse(EngineLicenseManager.isInitOptionSet(context, InitOptionsEnum.OPTION_QRESTORE));
        File file = SampleApk.write(new File(context.getFilesDir(), "q/gone.apk"), "com.example.qgone", "qgone", true);
        MalwareFoundItemFile found = scanFile(file);

        CallerDelegates d = new CallerDelegates(context);
        assertTrue(Quarantine.startQuarantine(context, d, Collections.<MalwareFoundItem>singletonList(found)));
        d.await();
        assertFalse(file.exists());
        assertEquals(-1, indexOf(file));
        // After refresh the quarantine holds nothing, as the file was deleted rather than kept.
        Quarantine.refresh();
        assertEquals(0, Quarantine.size());
    }

    /**
     * An app is copied with its icon, then uninstalled through the caller's delegate; restoring
     * hands the extracted APK to the delegate to install. A package that does not come back counts
     * as failed and leaves the ignore list as it was.
     */
    @Test
    public void quarantineAndRestoreAnApp() throws Exception {
        new EmbedderLicence(context);
        // Installs the sample as a package and gives it a 4x4 bitmap icon to be saved with the
        // quarantined copy.
        SampleApk.install(context, "com.example.qapp", "qapp", true);
        Shadows.shadowOf(context.getPackageManager()).setApplicationIcon("com.example.qapp",
                new BitmapDrawable(context.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        new ScanExecutor(ScanExecutor.createScanItem(context, context.getPackageManager()
                .getApplicationInfo("com.example.qapp", 0).sourceDir, true, null), ScannerCore.ScanTypeEnum.ASYNC_SCAN).execute(context);
        // The app just scanned is taken as the last entry of the found app list.
        MalwareFoundItemApp found = MalwareFoundAppList.get(context, MalwareFoundAppList.size(context) - 1);
        assertEquals("com.example.qapp", found.getPackageName());

        CallerDelegates d = new CallerDelegates(context);
        assertTrue(Quarantine.startQuarantine(context, d, Collections.<MalwareFoundItem>singletonList(found)));
        d.await();
        assertEquals(0, d.failCount);
        // CallerDelegates.uninstallApp removed the package from the package manager.
        assertFalse(Scanner.packageInstalled(context, "com.example.qapp"));
        QuarantineItem item = Quarantine.get(0);
        assertEquals("com.example.qapp", item.getPackageName());
        // The icon is stored as a PNG with the same base name as the .wqf file.
        assertTrue(new File(item.getQuarantineFilePath().replace(".wqf", ".png")).exists());

        d = new CallerDelegates(context);
        // With install off, installApp does nothing, so the package does not come back. The
        // restore counts 1 failure, leaves the ignore list unchanged, and keeps the item in
        // quarantine.
        d.install = false;
        assertTrue(Quarantine.startRestore(context, d, Collections.singletonList(item)));
        d.await();
        assertEquals(1, d.failCount);
        assertEquals(-1, MalwareIgnoreList.indexOfApp(context, "com.example.qapp"));
        assertEquals(1, Quarantine.size());

        // A second restore of the same item, with install on, reinstalls the package, adds it to
        // the ignore list and empties the quarantine.
        d = new CallerDelegates(context);
        assertTrue(Quarantine.startRestore(context, d, Collections.singletonList(item)));
        d.await();
        assertEquals(0, d.failCount);
        assertTrue(Scanner.packageInstalled(context, "com.example.qapp"));
        assertTrue(MalwareIgnoreList.indexOfApp(context, "com.example.qapp") >= 0);
        assertEquals(0, Quarantine.size());
    }

    /**
     * An app whose icon is not a bitmap (here a plain colour) is quarantined all the same, its
     * icon drawn into the PNG kept beside it.
     */
    @Test
    public void quarantineAnAppWithADrawnIcon() throws Exception {
        new EmbedderLicence(context);
        File apk = SampleApk.install(context, "com.example.qdrawn", "qdrawn", true);
        // A ColorDrawable is not a BitmapDrawable, so the PNG beside the copy has to come from
        // drawing the icon.
        Shadows.shadowOf(context.getPackageManager()).setApplicationIcon("com.example.qdrawn", new ColorDrawable(Color.RED));
        new ScanExecutor(ScanExecutor.createScanItem(context, apk.getPath(), true, null), ScannerCore.ScanTypeEnum.ASYNC_SCAN)
                .execute(context);
        MalwareFoundItemApp found = MalwareFoundAppList.get(context, MalwareFoundAppList.size(context) - 1);
        assertEquals("com.example.qdrawn", found.getPackageName());

        CallerDelegates d = new CallerDelegates(context);
        assertTrue(Quarantine.startQuarantine(context, d, Collections.<MalwareFoundItem>singletonList(found)));
        d.await();
        assertEquals(0, d.failCount);
        assertFalse(Scanner.packageInstalled(context, "com.example.qdrawn"));
        assertTrue(new File(Quarantine.get(0).getQuarantineFilePath().replace(".wqf", ".png")).exists());
    }

    /**
     * Scans a file and returns its entry in the found file list, looked up by path.
     */
    private MalwareFoundItemFile scanFile(File file) {
        new ScanExecutor(ScanExecutor.createScanItem(context, file.getPath(), false, null), ScannerCore.ScanTypeEnum.ASYNC_SCAN)
                .execute(context);
        return MalwareFoundFileList.get(context, indexOf(file));
    }

    /**
     * Linear search of the found file list by exact path; gives -1 when the path is absent.
     */
    private int indexOf(File file) {
        for (int i = 0; i < MalwareFoundFileList.size(context); i++) {
            if (MalwareFoundFileList.get(context, i).getFilePath().equals(file.getPath())) return i;
        }
        return -1;
    }
}
