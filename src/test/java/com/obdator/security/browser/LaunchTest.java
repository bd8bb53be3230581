/*
 * Sends the launcher intent to ActivitySecureWebMain, which must finish and queue an intent for
 * UpgradeHome. That queued intent is then used to build UpgradeHome, so the second screen sees
 * exactly what the first one sent. The test checks the upgrade body text, the continue button
 * label and the notification stored under id 556, which must carry the ongoing flag and the app's
 * notification title.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.obdator.security.browser.eol.UpgradeHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher sets the browser up and hands off to the upgrade screen, which shows its
 * text and button and has posted its ongoing notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launcherHandsOffToUpgradeHome()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so everything the main screen does at launch has
        // already happened when isFinishing is checked.
        Activity main = Robolectric.buildActivity(ActivitySecureWebMain.class, launch).setup().get();
        assertTrue(main.isFinishing());
        // getNextStartedActivity takes the oldest queued start, so the first activity started must
        // be the upgrade screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeHome.class.getName(), next.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(UpgradeHome.class, next).setup().get();
        // The check uses startsWith, not equals, so the text view may hold more text after the
        // body string.
        assertTrue(((TextView) home.findViewById(R.id.text_view_upgrade)).getText().toString()
                .startsWith(home.getString(R.string.text_upgrade_body)));
        assertEquals(home.getString(R.string.upgrade_continue),
                ((Button) home.findViewById(R.id.button_eol_continue)).getText().toString());

        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(manager).getNotification(556);
        // The ongoing state is one bit in flags, so it is masked out; any other flags set beside
        // it don't affect the check.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(home.getString(R.string.notification_title), ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
