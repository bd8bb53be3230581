package com.obdator.engine;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * Builds the engine's notifications. They go on the "com.obdator.av" channel, which
 * ActiveProtectionService creates before it posts one (Android O and later need the channel).
 */
public final class NotificationFactory
{
    private static final String CHANNEL_ID = "com.obdator.av";

    private NotificationFactory() { }

    /**
     * @param pendingIntent the tap action; may be null, then the notification has none.
     */
    public static Notification GetNotification(Context context, int icon, String tickerText, long when,
            String title, String text, PendingIntent pendingIntent)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setTicker(tickerText)
                .setWhen(when)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent);
        return builder.build();
    }
}
