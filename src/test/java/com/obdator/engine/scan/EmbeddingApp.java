package com.obdator.engine.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.obdator.engine.adapi.AdAPI;
import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.httplib.WrSdkHttpClientConfig;
import com.obdator.engine.httplib.certs.WrSdkCertificateBase;
import com.obdator.engine.httplib.certs.WrSdkCertificateFactory;
import com.obdator.standin.Ar20Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app that embeds the SDK in the protection and scan tests: its ActiveProtection subclass, its
 * licence manager, its AR20 services, and the host's part in running the protection service.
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
    public static void consumerLicenceManager(Context context, String server) {
        new EmbedderLicence(context).pointAt(server);
    }

    /**
     * Installs a package as the device would hold it; sourceDir is its APK, or null for a package
     * whose file no test reads (a browser).
     */
    public static void installPackage(Context context, String packageName, String sourceDir) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.sourceDir = sourceDir;
        shadowOf(context.getPackageManager()).installPackage(pi);
    }

    /**
     * Points every AR20 service at the stand-in, adding a certificate for its host as an embedder
     * does for its own host.
     */
    public static void useAr20(Ar20Server ar20) throws MalformedURLException {
        WrSdkCertificateFactory.INSTANCE.addCertificate(new WrSdkCertificateBase(ar20.host(), new String[0]));
        URL url = new URL(ar20.url());
        AdAPI.initInstance(AdAPI.newServiceLocations(url, url, url, url, url), new WrSdkHttpClientConfig());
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
