/*
 * Checks lost device protection with a caller's delegate against the ActiveProtection master
 * switch, and checks how LockdownWatcher tells its listeners when a lockdown is reinstated.
 * Preferences are cleared before and after each test, because AppPreferencesEngine keeps them in a
 * static.
 */
package com.obdator.engine.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.obdator.engine.ldp.LostDeviceProtection;
import com.obdator.engine.ldp.LostDeviceProtectionDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Lost device protection with the caller's delegate, and the lockdown watcher's listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LostDeviceProtectionTest {

    /**
     * Runs on both sides of each test, so a test neither inherits nor leaves behind another
     * application's preferences.
     */
    @Before
    @After
    public void freshPreferences() {
        EmbeddingApp.freshPreferences();
    }

    @Test
    public void enableWithTheCallersDelegateFollowsTheMasterSwitch() {
        Application app = RuntimeEnvironment.getApplication();
        // A delegate that does nothing. Only its identity is checked, through assertSame.
        LostDeviceProtectionDelegate delegate = () -> { };
        LostDeviceProtection.setDelegate(app, delegate);
        LostDeviceProtection.setEnabled(app, true);
        assertSame(delegate, LostDeviceProtection.getDelegate());
        assertTrue(LostDeviceProtection.getEnabled(app));

        // Turning the master switch off makes getEnabled report false even with protection set on.
        // With the switch back on, disabling protection also gives false.
        ActiveProtection.setMasterSwitchEnabled(app, false);
        assertFalse(LostDeviceProtection.getEnabled(app));
        ActiveProtection.setMasterSwitchEnabled(app, true);
        LostDeviceProtection.setEnabled(app, false);
        assertFalse(LostDeviceProtection.getEnabled(app));
        // without OPTION_PERSISTENT (an SDK app's licence not granted) neither call starts the service
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A listener that throws is dropped; the others keep hearing of each reinstated lockdown. */
    @Test
    public void lockdownWatcherTellsItsListenersAndDropsOneThatThrows() {
        // A counter array, because a lambda can only change state it reaches through an
        // effectively final variable: told[0] counts good's calls and told[1] counts bad's.
        int[] told = new int[2];
        LockdownListener good = () -> told[0]++;
        LockdownListener bad = () -> { told[1]++; throw new IllegalStateException("bad"); };
        LockdownWatcher.addListener(bad);
        // good is added twice. Over the first two notices, bad may be called only once, and good
        // adds up to 2 in total.
        LockdownWatcher.addListener(good);
        LockdownWatcher.addListener(good);
        LockdownWatcher.tellListenersAboutLockdownReinstate();
        LockdownWatcher.tellListenersAboutLockdownReinstate();
        // After good is removed, the third notice must leave both counts unchanged.
        LockdownWatcher.removeListener(good);
        LockdownWatcher.tellListenersAboutLockdownReinstate();
        assertEquals(2, told[0]);
        assertEquals(1, told[1]);
    }
}
