package com.obdator.engine.common.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obdator.standin.Ar20Server;
import com.obdator.standin.StradaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Strada diagnostics call, and a Strada server that answers 4xx. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StradaDiagTest {

    /**
     * Builds a new interface on each call with the same arguments, after the test has set the
     * static server.
     */
    private static StradaInterface strada() throws Exception {
        return StradaInterface.getStradaInterface(RuntimeEnvironment.getApplication(), "ABCD-EFGH", "device-1", null, false, false);
    }

    @Test
    public void testConnectionReachesTheLicenseServer() throws Exception {
        StradaServer server = StradaServer.start();
        try {
            StradaInterface.setLicenseServer(server.url());
            assertEquals("StradaSvc up; apiKey YOUR_API_KEY", strada().TestConnection());
        } finally {
            server.stop();
        }
    }

    @Test
    public void notFoundIsAnAuthFailure() throws Exception {
        Ar20Server notStrada = Ar20Server.start();
        try {
            StradaInterface.setLicenseServer(notStrada.root());
            strada().TestConnection();
            fail();
        } catch (StradaInterface.StradaAuthFailureException e) {
            // The 404 becomes an auth failure whose cause names the status code.
            assertEquals("CloudConnection failure: status code=404", e.getCause().getMessage());
        } finally {
            notStrada.stop();
        }
    }
}
