package com.obdator.engine.scan;

import android.content.Context;

import com.obdator.engine.adapi.adauth.AdAuth;
import com.obdator.engine.common.LmExceptions;
import com.obdator.engine.utilslib.HashUtils;
import com.obdator.standin.Ar20Server;
import com.obdator.standin.StradaServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, not part of the test run: mvn -q -B test -Dtest=ScanExample
 *
 * As an embedding app would: it starts the Strada and AR20 stand-ins and points the engine at
 * them, tries its keycode (the stand-in refuses every licence), then begins behind the licence
 * check: it sets up AR20 as the SDK does after a granted check and places the token the licence's
 * auth service would hand out itself. It updates the definitions, scans three APK files it made (a
 * plain one, one the stand-ins list as bad, one repackaged with two classes.dex) and the listed-bad
 * one installed as an app, prints what it found, quarantines a finding, restores it, and prints the
 * risk score after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StradaServer strada = StradaServer.start();
        Ar20Server ar20 = Ar20Server.start();
        try {
            EmbedderLicence licence = new EmbedderLicence(context);
            licence.pointAt(strada.url());
            String keycode = "STANDIN-DISABLED-0001";
            try {
                licence.check(keycode);
            } catch (LmExceptions.WRLicenseManagerException e) {
                print("Licence refused: " + e.getFailureType() + " (the keycode is kept, as disabled)");
            }
            new AdapiHelper().setupAdapi(context, keycode);
            EmbeddingApp.useAr20(ar20);
            AdAuth.getInstance().setToken("token-of-a-granted-licence");
            print("Behind the licence check: AR20 set up as after a granted check, with a token the example placed itself");
            Definitions.setDefinitionsURL(context, ar20.definitionsUrl());
            Definitions.updateDefinitions(context);
            print("Definitions version " + Definitions.getDefsVersion(context));

            File dir = new File(context.getFilesDir(), "example");
            File[] files = {
                    SampleApk.write(new File(dir, "notes.apk"), "com.example.notes", "notes", false),
                    SampleApk.write(new File(dir, "listed-bad.apk"), "com.example.listedbad", "standin bad sample", false),
                    SampleApk.write(new File(dir, "repacked.apk"), "com.example.repacked", "repacked", true) };
            ArrayList<ScanExecutor.ScanItem> items = new ArrayList<>();
            for (File file : files) {
                items.add(ScanExecutor.createScanItem(context, file.getPath(), false, new ScannerCore.ScanEventsHandler() {
                    @Override public void scanProgress(boolean installedApp, String packageName, String filePath) {}
                    @Override public void scanDone(boolean installedApp, String packageName, String filePath, DefinitionMetadata m) {
                        print("Scanned " + new File(filePath).getName() + ": " + (m == null ? "clean" : m.getName() + " (" + m.getCategory() + ")"));
                    }
                }));
            }
            new ScanExecutor(items).execute(context);
            print("(files go to Strada: its LookupApps reply lists listed-bad.apk as a Trojan)");
            File app = SampleApk.install(context, "com.example.listedbad", "standin bad sample", false);
            DefinitionMetadata m = new ScanExecutor(ScanExecutor.createScanItem(context, app.getPath(), true, null),
                    ScannerCore.ScanTypeEnum.SYNC_ISS).execute(context);
            // AR20's detection carries the file's sha1, Strada's its md5
            String by = HashUtils.hashFile2SHA1(app.getPath()).equalsIgnoreCase(m.getHash())
                    ? "AR20's Determine and MobileDefinition" : "Strada's LookupApps";
            print("Scanned the installed app com.example.listedbad: " + m.getName() + " (" + m.getCategory() + "), from " + by);
            print("Found " + MalwareFoundFileList.size(context) + " file(s) and " + MalwareFoundAppList.size(context)
                    + " app(s); risk score " + score(context));

            Quarantine.setQuarantinePath(new File(context.getFilesDir(), "quarantine").getPath());
            MalwareFoundItemFile found = MalwareFoundFileList.get(context, 0);
            CallerDelegates delegates = new CallerDelegates(context);
            Quarantine.startQuarantine(context, delegates, Collections.<MalwareFoundItem>singletonList(found));
            delegates.await();
            QuarantineItem item = Quarantine.get(0);
            print("Quarantined " + new File(item.getOriginalFilePath()).getName() + " to "
                    + new File(item.getQuarantineFilePath()).getName() + " (original there: "
                    + new File(found.getFilePath()).exists() + "); risk score " + score(context));

            delegates = new CallerDelegates(context);
            Quarantine.startRestore(context, delegates, Collections.singletonList(item));
            delegates.await();
            print("Restored " + new File(item.getOriginalFilePath()).getName() + " (there: " + new File(item.getOriginalFilePath()).exists()
                    + ", ignored from now on: " + (MalwareIgnoreList.indexOfFile(context, item.getOriginalFilePath()) >= 0)
                    + "); " + Quarantine.size() + " left in quarantine");
            print("Risk score " + score(context) + " from: " + causes(context));
        } finally {
            strada.stop();
            ar20.stop();
        }
    }

    private static String score(Context context) {
        return String.format("%.1f %s", RiskScore.getScorePercent(context), RiskScore.getScoreBand(context));
    }

    /**
     * The comments of the factors that count (run as root, the host passes the root check).
     */
    private static String causes(Context context) throws Exception {
        JSONArray items = RiskScore.getScoreCalculationDetails(context).getJSONArray("items");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getDouble("rawScore") > 0) sb.append(items.getJSONObject(i).getString("comment")).append("; ");
        }
        return sb.toString();
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
