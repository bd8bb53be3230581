/*
 * Drives ActiveProtection's static start and stop calls and checks what the service does in
 * between: its foreground and ongoing notifications, its settings observer and its restart after a
 * destroy. The listener records only the USB-debugging reports; its other callbacks are empty.
 * Tests that call consumerLicenceManager get the options stored for a consumer app, and the last
 * test runs without it to show what those options control. setUp fixes both shield settings to 0
 * and registers the listener, and tearDown stops protection only if a test left it on.
 */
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

    private Application m_app;
    private ServiceController<ActiveProtectionService> m_service;
    /**
     * Each value passed to usbDebugShieldSettingChanged, in order; true means safe and false means
     * unsafe.
     */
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
        EmbeddingApp.freshPreferences();
        m_app = RuntimeEnvironment.getApplication();
        // Both settings start at 0, so the test's later write of 1 changes a known value.
        Settings.Secure.putInt(m_app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        Settings.Secure.putInt(m_app.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        ActiveProtection.addListener(m_app, m_listener);
    }

    @After
    public void tearDown() {
        ActiveProtection.removeListener(m_listener);
        // Only tests that leave protection on need stopping; in the one test that keeps no
        // controller, protection is already off.
        if (ActiveProtection.isActiveProtectionOn()) {
            EmbeddingApp.stop(m_app, m_service);
        }
        EmbeddingApp.freshPreferences();
    }

    @Test
    public void startRunsTheServiceInTheForegroundWithItsObserversAndStopEndsIt() {
        // Passed a null server URL: this test needs the options stored for a consumer app, not a
        // licence server.
        EmbeddingApp.consumerLicenceManager(m_app, null);
        ActiveProtection.startActiveProtection(m_app, EmbeddingApp.Events.class, new ActiveProtection.OngoingNotification(
                m_app, android.R.drawable.ic_lock_lock, "Protected", "Shields on", "Protection on", Activity.class));
        // Creates and starts the service from the intent that startActiveProtection just sent.
        m_service = EmbeddingApp.runStartedService(m_app);

        assertTrue(ActiveProtection.isActiveProtectionOn());
        // the ongoing notification is posted under the foreground notification's id, replacing it
        int foregroundId = shadowOf(m_service.get()).getLastForegroundNotificationId();
        NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(nm).getNotification(foregroundId);
        assertEquals("Protected", ongoing.extras.getString(Notification.EXTRA_TITLE));
        // FLAG_ONGOING_EVENT marks a notification the user cannot dismiss.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // the USB debugging observer tells the listeners when the setting turns unsafe
        Settings.Secure.putInt(m_app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        // The change is announced on the setting's URI, as the system does for a real write.
        m_app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.ADB_ENABLED), null);
        // Observer callbacks are posted to the main looper; idling it delivers them before the
        // asserts run.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one report, and it is false, because debugging turned on is unsafe.
        assertEquals(1, m_usbDebugSafe.size());
        assertFalse(m_usbDebugSafe.get(0));

        EmbeddingApp.stop(m_app, m_service);
        // stop must have stopped this service class, not just cleared the on flag.
        assertEquals(ActiveProtectionService.class.getName(),
                shadowOf(m_app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ActiveProtection.isActiveProtectionOn());
        // The notification under the foreground id is gone after stop.
        assertNull(shadowOf(nm).getNotification(foregroundId));
        // a shutdown the user asked for is not followed by a restart
        assertNull(shadowOf(m_app).getNextStartedService());
    }

    /**
     * OPTION_PERSISTENT (stored for a consumer app) restarts a service destroyed without a stop,
     * with the ongoing notification saved at the first start.
     */
    @Test
    public void aServiceDestroyedWithoutStopIsRestartedWithThePersistentOption() {
        EmbeddingApp.consumerLicenceManager(m_app, null);
        ActiveProtection.startActiveProtection(m_app, EmbeddingApp.Events.class, new ActiveProtection.OngoingNotification(
                m_app, android.R.drawable.ic_lock_lock, "Protected", "Shields on", "Protection on", Activity.class));
        // destroy() without stopActiveProtection is the case the persistent option covers.
        EmbeddingApp.runStartedService(m_app).destroy();

        // Creates the service again from the restart intent that the destroy led to.
        m_service = EmbeddingApp.runStartedService(m_app);
        assertTrue(ActiveProtection.isActiveProtectionOn());
        NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The restarted service shows the saved notification, titled "Protected".
        assertEquals("Protected", shadowOf(nm).getNotification(23546).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * An SDK app gets its init options only from a granted licence: without one, a destroyed
     * service stays stopped and secure web browsing stays off.
     */
    @Test
    public void withoutAGrantedLicenceTheOptionsGateRestartAndSecureWeb() {
        // Without consumerLicenceManager the app is an SDK app with no init options stored.
        ActiveProtection.startActiveProtection(m_app, EmbeddingApp.Events.class, null);
        EmbeddingApp.runStartedService(m_app).destroy();
        assertFalse(ActiveProtection.isActiveProtectionOn());
        // No restart intent was sent.
        assertNull(shadowOf(m_app).getNextStartedService());
        // The conditional start also declines without the options.
        assertFalse(ActiveProtectionHelper.conditionallyStartActiveProtectionService(m_app));

        ActiveProtection.setSecureWebBrowsingEnabled(m_app, true);
        // The setter turns the master switch on, yet the getter still reports secure web browsing
        // as off.
        assertTrue(ActiveProtection.getMasterSwitchEnabled(m_app));
        assertFalse(ActiveProtection.getSecureWebBrowsingEnabled(m_app));
    }
}
