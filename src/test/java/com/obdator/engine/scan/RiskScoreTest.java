/*
 * Checks that RiskScore's band, percent, score and per-factor details follow the findings on the
 * found file list and the time of the last scan. The DeviceRooted weight lives on a shared enum
 * constant. setUp sets it to 0 and tearDown sets it back to 1, so the rooted check cannot colour
 * either test. Factors are read by name from the calculation details JSON.
 */
package com.obdator.engine.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obdator.engine.common.AppPreferencesEngine;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RiskScoreTest {

    private Context context;

    /**
     * Run as root, the host passes the root check (it can write to /sbin/): the caller's weight of
     * 0 takes that factor out.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The weight belongs to the enum constant, which every test in the JVM shares, so tearDown
        // has to undo it.
        RiskScore.RiskFactorTypeEnum.DeviceRooted.setWeight(0);
    }

    @After
    public void tearDown() {
        // Set back to 1, so later tests count the rooted factor again.
        RiskScore.RiskFactorTypeEnum.DeviceRooted.setWeight(1);
    }

    @Test
    public void scoreFollowsTheFindings() throws Exception {
        // A single classes.dex gives no finding, and after this scan the band is GREEN.
        File clean = SampleApk.write(new File(context.getFilesDir(), "risk/clean.apk"), "com.example.riskclean", "clean", false);
        new ScanExecutor(ScanExecutor.createScanItem(context, clean.getPath(), false, null), ScannerCore.ScanTypeEnum.ASYNC_SCAN)
                .execute(context);
        assertEquals(RiskScore.BandTypeEnum.GREEN, RiskScore.getScoreBand(context));

        // Adding an adware finding straight to the found list, with no scan, is enough to move the
        // band to YELLOW.
        MalwareFoundFileList.addFile(context, new MalwareFoundItemFile(context, "/sdcard/adware.apk", "",
                new DefinitionMetadata("Android.Adware.Sample", DefinitionCategoryEnum.Adware, 1002)));
        assertEquals(RiskScore.BandTypeEnum.YELLOW, RiskScore.getScoreBand(context));

        MalwareFoundFileList.addFile(context, new MalwareFoundItemFile(context, "/sdcard/trojan.apk", "",
                new DefinitionMetadata("Android.Trojan.Sample", DefinitionCategoryEnum.Trojan, 1001)));
        // A trojan as well pushes the percent above 67. The MalwareTrojan factor's comment,
        // trailing space included, must read "trojan=1 ".
        assertTrue(RiskScore.getScorePercent(context) > 67);
        assertEquals("trojan=1 ", factor(RiskScore.getScoreCalculationDetails(context), "MalwareTrojan").getString("comment"));

        MalwareFoundFileList.removeFile(context, "/sdcard/adware.apk");
        MalwareFoundFileList.removeFile(context, "/sdcard/trojan.apk");
        // With both findings removed, the score must be exactly 0.0, since the delta is 0.0.
        assertEquals(0.0, RiskScore.getScore(context), 0.0);
    }

    /**
     * A week without a scan puts the scan factor in the red band.
     */
    @Test
    public void aWeekWithoutAScanIsRed() throws Exception {
        // Eight days back: 8 * 24 * 3600 = 691200, and 691200 * 1000L = 691,200,000 ms before now.
        AppPreferencesEngine.setLongPreference(context, AppPreferencesEngine.PREF_ANTIVIRUS_LAST_SCAN,
                System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        assertEquals(RiskScore.BandTypeEnum.RED, RiskScore.getScoreBand(context));
        // The ScanUpToDate factor's comment carries ";red;" for this age.
        assertTrue(factor(RiskScore.getScoreCalculationDetails(context), "ScanUpToDate").getString("comment").contains(";red;"));
    }

    /**
     * Returns the entry in details.items whose name matches. If none does, it throws an
     * AssertionError carrying the name, which fails the test.
     */
    private static JSONObject factor(JSONObject details, String name) throws Exception {
        JSONArray items = details.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("name").equals(name)) return items.getJSONObject(i);
        }
        throw new AssertionError(name);
    }
}
