package com.obdator.engine.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.common.LmBaseConsumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app that embeds the SDK in the protection tests: its ActiveProtection subclass, its licence
 * manager, and the host's part in running the protection service.
 */
public final class EmbeddingApp {

    /** The app's event handler: a JobIntentService subclass of ActiveProtection. */
    public static class Events extends ActiveProtection {
        @Override
        protected void onHandleWork(Intent intent) {
        }
    }

    private EmbeddingApp() {
    }

    /**
     * AppPreferencesEngine keeps the preferences of the first application it saw; each test has
     * its own application, so the tests start and end with none kept.
     */
    public static void freshPreferences() {
        ReflectionHelpers.setStaticField(AppPreferencesEngine.class, "m_shared", null);
    }

    /**
     * A consumer app's licence manager, as this browser's LicenseManager is: LmBase stores the
     * default init options for every non-SDK user. It points the SDK at server.
     */
    public static void consumerLicenceManager(Context context, final String server) {
        new LmBaseConsumer(context) {
            {
                setLicenseServer(server);
            }
        };
    }

    /** Runs the protection service the SDK started, with its intent, as the host does. */
    public static ServiceController<ActiveProtectionService> runStartedService(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ActiveProtectionService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ActiveProtectionService.class, started).create().startCommand(0, 1);
    }

    /** Stops protection and lets the host destroy the service. */
    public static void stop(Application app, ServiceController<ActiveProtectionService> service) {
        ActiveProtection.stopActiveProtection(app);
        if (service != null) {
            service.destroy();
        }
    }
}
