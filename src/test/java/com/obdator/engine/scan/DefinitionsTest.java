/*
 * Checks that definition updates from a local AR20 server can be loaded, reloaded and reset, and
 * that a corrupt definitions file from a fixed-reply server is refused while the version in use
 * stays. Each test points Definitions at its server first and puts the URL back in a finally block
 * before stopping the server, so no later test reaches a stopped server.
 */
package com.obdator.engine.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.FixedReplyServer;
import com.obdator.standin.Ar20Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence check in front of updateDefinitions passes here only because this app's package is
 * exempt from it (LmBase.isWebrootExemption).
 */
@RunWith(RobolectricTestRunner.class)
public class DefinitionsTest {

    @Test
    public void updateReloadAndReset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Ar20Server ar20 = Ar20Server.start();
        try {
            // The URL must read back unchanged, and cloud-based scanning is expected to stay off
            // with it.
            Definitions.setDefinitionsURL(context, ar20.definitionsUrl(), false);
            assertEquals(ar20.definitionsUrl(), Definitions.getDefinitionsURL(context));
            assertFalse(Definitions.cloudBasedScanningEnabled(context));

            // The update downloads from the server, and its data carries version "2". Afterwards a
            // last-update time is set and the in-progress flag is cleared.
            assertTrue(Definitions.updateDefinitions(context));
            assertEquals("2", Definitions.getDefsVersion(context));
            assertNotNull(Definitions.getLastUpdate(context));
            assertFalse(Definitions.getDefUpdateInProgress(context));
            // Looks up definition id 1001 in the loaded definitions. The server's data names it
            // Android.Trojan.StandinSample in the Trojan category.
            DefinitionMetadata known = ScannerLocal.updateDefMetadataIfMissing(context, null, "1001");
            assertEquals("Android.Trojan.StandinSample", known.getName());
            assertEquals(DefinitionCategoryEnum.Trojan, known.getCategory());
            assertTrue(Definitions.reloadDefinitions(context));
            // After a reload, an id the definitions lack (4711) gives null, not metadata.
            assertNull(ScannerLocal.updateDefMetadataIfMissing(context, null, "4711"));

            // The reset goes back to version "1", and id 1001 from the download is no longer
            // known.
            assertTrue(Definitions.resetDefs(context));
            assertEquals("1", Definitions.getDefsVersion(context));
            assertNull(ScannerLocal.updateDefMetadataIfMissing(context, null, "1001"));
        } finally {
            // Runs even when an assertion fails, before the server stops.
            Definitions.setDefinitionsURL(context, "", true);
            ar20.stop();
        }
    }

    @Test
    public void aCorruptFileIsRefusedAndKeepsTheDefinitionsInUse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Every request gets this one reply: version 3, whose only definition has just an id. The
        // update must reject it as corrupt.
        FixedReplyServer server = new FixedReplyServer("{\"version\":\"3\",\"definitions\":[{\"id\":\"x\"}]}");
        // Read before the attempt so it can be compared once the update has failed.
        String before = Definitions.getDefsVersion(context);
        Definitions.setDefinitionsURL(context, server.root() + "/definitions");
        try {
            Definitions.updateDefinitions(context);
            // Reached only if no WRDefinitionsFileCorrupt was thrown.
            fail();
        } catch (Definitions.WRDefinitionsFileCorrupt expected) {
        } finally {
            Definitions.setDefinitionsURL(context, "", true);
            server.stop();
        }
        // A refused file leaves the old version in place, stores a failure time above 0, and does
        // not leave the in-progress flag set.
        assertEquals(before, Definitions.getDefsVersion(context));
        assertTrue(AppPreferencesEngine.getLongPreference(context, AppPreferencesEngine.PREF_ANTIVIRUS_LAST_DEF_UPDATE_FAILURE) > 0);
        assertFalse(Definitions.getDefUpdateInProgress(context));
    }
}
