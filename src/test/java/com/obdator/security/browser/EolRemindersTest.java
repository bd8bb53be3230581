/*
 * Starts UpgradeHome and checks the notifications it and its periodic worker post. The worker is
 * run by finding the looper of the thread named "WorkManager" and idling it, with the system clock
 * moved forward to make the next run due. Reminders are checked by pausing the screen, moving the
 * stored start date back by a number of days through UpgradeNotifyCoordinator, resuming, and
 * reading notification 555. Each check cancels the earlier notification first, so a later read
 * shows only a new posting.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.obdator.security.browser.eol.UpgradeHome;
import com.obdator.security.browser.eol.UpgradeNotifyCoordinator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The end-of-life reminders: the periodic worker reposts the ongoing notification (556), and
 * UpgradeHome posts the 7- and 14-day reminders (555) unless the other app is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class EolRemindersTest
{
    private final Context m_context = RuntimeEnvironment.getApplication();
    private final NotificationManager m_notifications =
            (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception
    {
        FreshProcess.start();
    }

    @Test
    public void workerRepostsOngoingNotificationEachInterval()
    {
        Robolectric.buildActivity(UpgradeHome.class).setup();
        Looper work = workManagerLooper();
        shadowOf(work).idle();
        // The first idle runs the worker once; cancelling its notification means a later find
        // proves a fresh posting.
        m_notifications.cancel(556);

        // Fifteen minutes on makes the periodic run due again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        shadowOf(work).idle();

        Notification ongoing = shadowOf(m_notifications).getNotification(556);
        assertEquals(m_context.getString(R.string.notification_message),
                ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void recreatedScreenKeepsTheOneWorkerSchedule()
    {
        ActivityController<UpgradeHome> home = Robolectric.buildActivity(UpgradeHome.class).setup();
        Looper work = workManagerLooper();
        shadowOf(work).idle();
        m_notifications.cancel(556);

        // A configuration change creates the screen again; the worker is still due in 15 minutes.
        home.recreate();
        shadowOf(work).idle();
        // After the recreate and an idle, no notification appears, so the recreated screen did not
        // trigger an extra run before the 15 minutes pass.
        assertNull(shadowOf(m_notifications).getNotification(556));
    }

    @Test
    public void remindersAfterSevenAndFourteenDays()
    {
        ActivityController<UpgradeHome> home = Robolectric.buildActivity(UpgradeHome.class).setup();
        // Six days after the stored start is too early for the first reminder.
        assertNull(resumeDaysAfterStart(home, 6));

        Notification seventh = resumeDaysAfterStart(home, 7);
        assertEquals(m_context.getString(R.string.eol_action_required),
                seventh.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Cancelled so the next checks see only new postings.
        m_notifications.cancel(555);
        assertNull(resumeDaysAfterStart(home, 13));
        // Thirteen days posts nothing; fourteen days posts the second reminder.
        assertNotNull(resumeDaysAfterStart(home, 14));
        m_notifications.cancel(555);
        // Forty days posts nothing further.
        assertNull(resumeDaysAfterStart(home, 40));
    }

    @Test
    public void noReminderOnceTheOtherAppIsInstalled()
    {
        PackageInfo wms = new PackageInfo();
        wms.packageName = "com.obdator.wms";
        // Installing a package with the other app's name suppresses the reminders, even at 14
        // days.
        shadowOf(m_context.getPackageManager()).installPackage(wms);

        ActivityController<UpgradeHome> home = Robolectric.buildActivity(UpgradeHome.class).setup();
        assertNull(resumeDaysAfterStart(home, 14));
    }

    /**
     * The reminders compare the wall clock with the start that the first resume stored; the test
     * moves that start back instead of waiting.
     */
    private Notification resumeDaysAfterStart(ActivityController<UpgradeHome> home, int days)
    {
        // Pausing first lets the following resume run the reminder check against the rewound date.
        home.pause();
        new UpgradeNotifyCoordinator(m_context).setDateForEolReminder(
                System.currentTimeMillis() - Duration.ofDays(days).toMillis());
        home.resume();
        return shadowOf(m_notifications).getNotification(555);
    }

    private static Looper workManagerLooper()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if ("WorkManager".equals(looper.getThread().getName()))
                return looper;
        // Fails the test when no WorkManager thread exists yet, as before UpgradeHome has been set
        // up.
        throw new AssertionError("no WorkManager thread");
    }
}
