package com.obdator.engine.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.obdator.engine.adapi.AdAPI;
import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.common.LmExceptions;
import com.obdator.engine.database.DatabaseHelper;
import com.obdator.engine.database.filereq.FileReq;
import com.obdator.engine.httplib.WrSdkHttpClientConfig;
import com.obdator.standin.Ar20Server;
import com.obdator.standin.StradaServer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanExecutorTest {

    /**
     * Records what the scan tells its caller about each item.
     */
    static final class Events implements ScannerCore.ScanEventsHandler {
        final Map<String, DefinitionMetadata> done = new HashMap<>();

        @Override
        public void scanProgress(boolean installedApp, String packageName, String filePath) {
        }

        @Override
        public void scanDone(boolean installedApp, String packageName, String filePath, DefinitionMetadata metadata) {
            done.put(filePath, metadata);
        }
    }

    /**
     * Installed apps and files: each goes through the zip check; without a licence the cloud
     * scans answer nothing, so the zip check's findings are the ones listed.
     */
    @Test
    public void scanListsRepackagedAppsAndFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SampleApk.install(context, "com.example.repacked", "repacked", true);
        File clean = SampleApk.write(new File(context.getFilesDir(), "scan/clean.apk"), "com.example.clean", "clean", false);
        File twoDex = SampleApk.write(new File(context.getFilesDir(), "scan/twodex.apk"), "com.example.twodex", "twodex", true);
        Events events = new Events();
        ArrayList<ScanExecutor.ScanItem> items = new ArrayList<>();
        for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
            items.add(ScanExecutor.createScanItem(context, pi.applicationInfo.sourceDir, true, events));
        }
        items.add(ScanExecutor.createScanItem(context, clean.getPath(), false, events));
        items.add(ScanExecutor.createScanItem(context, twoDex.getPath(), false, events));

        assertNull(new ScanExecutor(items).execute(context));

        assertEquals(4, events.done.size());
        assertNull(events.done.get(clean.getPath()));
        assertNull(events.done.get(context.getApplicationInfo().sourceDir));
        assertEquals("Multiple.Dex.Entries", events.done.get(twoDex.getPath()).getName());
        MalwareFoundItemApp app = MalwareFoundAppList.get(context, MalwareFoundAppList.size(context) - 1);
        assertEquals("com.example.repacked", app.getPackageName());
        MalwareFoundItemFile file = MalwareFoundFileList.get(context, MalwareFoundFileList.size(context) - 1);
        assertEquals(twoDex.getPath(), file.getFilePath());
        assertEquals(DefinitionCategoryEnum.Trojan, file.getDefMetadata(context).getCategory());
        assertTrue(AppPreferencesEngine.getLongPreference(context, AppPreferencesEngine.PREF_ANTIVIRUS_LAST_SCAN) > 0);
        int stored = 0;
        for (FileReq req : DatabaseHelper.instance(context).getAllFileReqs()) {
            if (req.getFilepath().equals(clean.getPath()) || req.getFilepath().equals(twoDex.getPath())) stored++;
        }
        assertEquals(2, stored);
        MalwareFoundFileList.removeFile(context, twoDex.getPath());
        MalwareFoundAppList.removePackage(context, "com.example.repacked");
        ScanLaterAppList.clearAppList(context);
    }

    /**
     * A single-item scan returns its finding.
     */
    @Test
    public void singleItemScanReturnsItsFinding() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File twoDex = SampleApk.write(new File(context.getFilesDir(), "scan/ignored.apk"), "com.example.ignored", "ignored", true);

        DefinitionMetadata found = new ScanExecutor(ScanExecutor.createScanItem(context, twoDex.getPath(), false, null),
                ScannerCore.ScanTypeEnum.SYNC_ES).execute(context);
        assertEquals("Multiple.Dex.Entries", found.getName());
        MalwareFoundFileList.removeFile(context, twoDex.getPath());
    }

    /**
     * An entry comment longer than the directory reader's buffer is passed over whole, so a
     * repeated classes.dex after it is still found.
     */
    @Test
    public void repeatedDexAfterALongEntryCommentIsFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File twoDex = SampleApk.write(new File(context.getFilesDir(), "scan/commented.apk"), "com.example.commented", "commented",
                true, new String(new char[5000]).replace('\0', 'c'));

        DefinitionMetadata found = new ScanExecutor(ScanExecutor.createScanItem(context, twoDex.getPath(), false, null),
                ScannerCore.ScanTypeEnum.SYNC_ES).execute(context);
        assertEquals("Multiple.Dex.Entries", found.getName());
        MalwareFoundFileList.removeFile(context, twoDex.getPath());
    }

    /**
     * Installed apps go to AR20 first. A refused AR20 call (here: a host no certificate is pinned
     * for) sends them on to the cloud scan, which needs a stored keycode: the app stays clean and
     * waits in the scan-later list.
     */
    @Test
    public void refusedAr20CallLeavesTheAppForLater() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = SampleApk.install(context, "com.example.later", "later", false);
        AdAPI.initInstance(AdAPI.newServiceLocations(REFUSED, REFUSED, REFUSED, REFUSED, REFUSED), new WrSdkHttpClientConfig());

        assertNull(new ScanExecutor(ScanExecutor.createScanItem(context, apk.getPath(), true, null),
                ScannerCore.ScanTypeEnum.SYNC_ISS).execute(context));

        assertTrue(ScanLaterAppList.contains("com.example.later"));
        for (int i = 0; i < MalwareFoundAppList.size(context); i++) {
            assertFalse(MalwareFoundAppList.get(context, i).getPackageName().equals("com.example.later"));
        }
        ScanLaterAppList.clearAppList(context);
    }

    /**
     * A refused (disabled) keycode is still stored, and the cloud calls go out with it: AR20 gets
     * no token from the licence's auth service, so every item goes to Strada, which looks them up
     * and scans the unknown ones. A file Strada lists as bad is reported with Strada's detection.
     * Strada's reply asks for the device info of a device it has none from, and the scan sends it
     * (on a thread of its own).
     */
    @Test
    public void cloudScanWithAStoredKeycode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StradaServer strada = StradaServer.start();
        Ar20Server ar20 = Ar20Server.start();
        try {
            EmbedderLicence licence = new EmbedderLicence(context);
            licence.pointAt(strada.url());
            EmbeddingApp.useAr20(ar20);
            try {
                licence.check("STANDIN-DISABLED-0001");
                fail();
            } catch (LmExceptions.WRLicenseManagerException refused) {
            }
            File apk = SampleApk.install(context, "com.example.cloud", "cloud", false);
            File copy = SampleApk.write(new File(context.getFilesDir(), "scan/cloud-copy.apk"), "com.example.cloud", "cloud", false);
            File bad = SampleApk.write(new File(context.getFilesDir(), "scan/listed-bad.apk"), "com.example.listedbad", "standin bad sample", false);
            Events events = new Events();
            ArrayList<ScanExecutor.ScanItem> items = new ArrayList<>();
            items.add(ScanExecutor.createScanItem(context, apk.getPath(), true, events));
            items.add(ScanExecutor.createScanItem(context, copy.getPath(), false, events));
            items.add(ScanExecutor.createScanItem(context, bad.getPath(), false, events));

            ScanExecutor executor = new ScanExecutor(items);
            executor.execute(context);

            assertTrue(executor.m_stradaScanResult);
            assertEquals(3, events.done.size());
            assertNull(events.done.get(apk.getPath()));
            assertEquals("Android.Trojan.StandinSample", events.done.get(bad.getPath()).getName());
            assertEquals(DefinitionCategoryEnum.Trojan, events.done.get(bad.getPath()).getCategory());
            MalwareFoundFileList.removeFile(context, bad.getPath());
            assertFalse(ScanLaterAppList.contains("com.example.cloud"));
            for (int wait = 0; wait < 100 && strada.deviceInfos().isEmpty(); wait++) {
                Thread.sleep(100);
            }
            assertTrue(new JSONObject(strada.deviceInfos().get(0)).has("build_info"));
        } finally {
            new EmbedderLicence(context).forget();
            strada.stop();
            ar20.stop();
        }
    }

    private static final URL REFUSED = url("https://ar20.refused.invalid/v1");

    private static URL url(String s) {
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
