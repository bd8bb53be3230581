package com.obdator.engine.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;


import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Active protection as the host runs it: startActiveProtection starts ActiveProtectionService,
 * which Robolectric creates and starts from the started intent; stopActiveProtection stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActiveProtectionTest {

    /** The embedding app's event handler: a JobIntentService subclass of ActiveProtection. */
    public static class AppEvents extends ActiveProtection {
        @Override
        protected void onHandleWork(Intent intent) {
        }
    }

    private Application m_app;
    private ServiceController<ActiveProtectionService> m_service;
    private final List<Boolean> m_usbDebugSafe = new ArrayList<Boolean>();
    private final ActiveProtectionListener m_listener = new ActiveProtectionListener() {
        public void installShieldScanningPackage(String p, String d) { }
        public void installShieldScanComplete(String p, String d) { }
        public void installShieldDetection(String p, String d, DefinitionMetadata t) { }
        public void fileSystemShieldScanningMemoryCard(String m) { }
        public void fileSystemShieldScanningMemoryCardComplete(String m) { }
        public void fileSystemShieldDetection(MalwareFoundItemFile[] d) { }
        public void executionShieldDetection(String p, String d, DefinitionMetadata t) { }
        public void dialerShieldDetection(String n) { }
        public void usbDebugShieldSettingChanged(boolean safe) { m_usbDebugSafe.add(safe); }
        public void unknownSourcesShieldSettingChanged(boolean safe) { }
    };

    @Before
    public void setUp() {
        m_app = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(m_app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        Settings.Secure.putInt(m_app.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        ActiveProtection.addListener(m_app, m_listener);
    }

    @After
    public void tearDown() {
        ActiveProtection.removeListener(m_listener);
        if (ActiveProtection.isActiveProtectionOn()) {
            ActiveProtection.stopActiveProtection(m_app);
            if (m_service != null) {
                m_service.destroy();
            }
        }
    }

    /** Runs the service the way the host does with the intent the SDK started it with. */
    private void runStartedService() {
        Intent started = shadowOf(m_app).getNextStartedService();
        assertEquals(ActiveProtectionService.class.getName(), started.getComponent().getClassName());
        m_service = Robolectric.buildService(ActiveProtectionService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void startRunsTheServiceInTheForegroundWithItsObserversAndStopEndsIt() {
        ActiveProtection.startActiveProtection(m_app, AppEvents.class, new ActiveProtection.OngoingNotification(
                m_app, android.R.drawable.ic_lock_lock, "Protected", "Shields on", "Protection on", Activity.class));
        runStartedService();

        assertTrue(ActiveProtection.isActiveProtectionOn());
        assertEquals(123987, shadowOf(m_service.get()).getLastForegroundNotificationId());
        NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(nm).getNotification(123987);
        assertEquals("Protected", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // the USB debugging observer tells the listeners when the setting turns unsafe
        Settings.Secure.putInt(m_app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        m_app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.ADB_ENABLED), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, m_usbDebugSafe.size());
        assertFalse(m_usbDebugSafe.get(0));

        ActiveProtection.stopActiveProtection(m_app);
        assertEquals(ActiveProtectionService.class.getName(),
                shadowOf(m_app).getNextStoppedService().getComponent().getClassName());
        m_service.destroy();
        assertFalse(ActiveProtection.isActiveProtectionOn());
        assertNull(shadowOf(nm).getNotification(123987));
        // a shutdown the user asked for is not followed by a restart
        assertNull(shadowOf(m_app).getNextStartedService());
    }

    /**
     * A destroy the user did not ask for restarts the service only with OPTION_PERSISTENT, which
     * only a granted licence sets: here it stays stopped.
     */
    @Test
    public void aServiceDestroyedWithoutStopStaysStoppedWithoutThePersistentOption() {
        ActiveProtection.startActiveProtection(m_app, AppEvents.class, null);
        runStartedService();
        m_service.destroy();
        assertFalse(ActiveProtection.isActiveProtectionOn());
        assertNull(shadowOf(m_app).getNextStartedService());
        assertFalse(ActiveProtectionHelper.conditionallyStartActiveProtectionService(m_app));
    }

    /** Secure web browsing needs OPTION_SECUREWEB besides its preference and the master switch. */
    @Test
    public void secureWebBrowsingStaysOffWithoutTheSecureWebOption() {
        ActiveProtection.setSecureWebBrowsingEnabled(m_app, true);
        assertTrue(ActiveProtection.getMasterSwitchEnabled(m_app));
        assertFalse(ActiveProtection.getSecureWebBrowsingEnabled(m_app));
    }
}
