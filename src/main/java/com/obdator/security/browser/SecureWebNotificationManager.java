/*
 * Posts and cancels status-bar notifications through the system NotificationManager, using static
 * synchronized methods so that all callers share one id counter. The short setNotification form
 * takes the next id from that counter and passes it to the full form. The full form builds a
 * notification, ongoing or not, whose tap opens the given intent, or the main browser activity
 * when no intent is given. The id it returns is what clearNotification later needs to remove the
 * same entry.
 */
package com.obdator.security.browser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obdator.security.browser.util.Log;

/**
 * Handles all messaging to user through the Notification API  
 *
 */
public class SecureWebNotificationManager {

    /**
     * Last notification id handed out; the short setNotification increments it before use, so the
     * first id issued is 5.
     */
    private static int m_currentMessageNotificationRef = 4;

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private SecureWebNotificationManager() {
    }

    /**
     * Remove notification from status bar
     * @param ctx
     */
    public static synchronized void clearNotification(Context ctx,
            int ref) {
        NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(ref);
    }

    public static synchronized int setNotification(Context ctx, int iconId,
            String title, String message, Intent intent) {

        // Keep the counter postive.
        m_currentMessageNotificationRef++;
        // If the increment overflows past Integer.MAX_VALUE the value turns negative, so the
        // counter restarts at 3 and that call returns 3.
        if (m_currentMessageNotificationRef < 0) {
            m_currentMessageNotificationRef = 3;
        }

        return setNotification(ctx, iconId, title, message, false, intent,
                m_currentMessageNotificationRef);
    }

    public static synchronized int setNotification(Context ctx,
            int iconResource, String title, String message, boolean continuous,
            Intent intent, int ref) {

        NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (intent == null) {
            intent = new Intent(ctx, ActivitySecureWebMain.class);
        }
        // The flag is added to the caller's own intent object; CLEAR_TOP closes the activities
        // above the target when it is already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each notification ref gets its own request code, and extras are refreshed on reuse.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                ctx.getApplicationContext(), ref, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, "com.obdator.av");

        // When continuous is true the notification is ongoing, so the user cannot swipe it away.
        notificationBuilder.setOngoing(continuous);

        notificationBuilder.setContentTitle(title);
        // Tapping does not dismiss the entry; it stays until clearNotification is called with the
        // same ref.
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setSmallIcon(iconResource);

        notificationBuilder.build();
        // Posting with a ref that is already showing replaces that notification instead of adding
        // a second one.
        mNotificationManager.notify(ref, notificationBuilder.build());
        return ref;
    }

    /**
     * Posts a prebuilt notification and logs any exception the service throws instead of passing
     * it on; unlike the other methods it is not synchronized.
     */
    public static void safeNotify(NotificationManager mNotificationManager, int ref,
            Notification theNotification) {
        try {
            mNotificationManager.notify(ref, theNotification);
        } catch (Exception e) {
            Log.e("Notification failed with an exception", e);
        }
    }
}
