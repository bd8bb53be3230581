/*
 * Builds the dismissable end-of-life reminder notification and creates the channel it posts on,
 * whose id comes from the channel_id string. Callers build the notification, create the channel,
 * then post it themselves, as UpgradeHome does.
 */
package com.obdator.security.browser.eol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obdator.security.browser.R;

public class EolReminderNotification{
	
	private final Context mContext;
	private final String mChannelId;
	private final Intent mIntent;

	public EolReminderNotification(Context context, Intent intent) {
		mContext = context;
		mIntent = intent;
		mChannelId = context.getString(R.string.channel_id);
	}

	public NotificationCompat.Builder buildNotification() {
		// Uses request code 0 with the immutable flag; tapping the notification launches mIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				mContext, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mChannelId);
		// Unlike the ongoing notification from UpgradeNotifyCoordinator, this one cancels itself
		// on tap and can be swiped away.
		builder.setSmallIcon(R.drawable.ic_stat_notify_warn)
				.setContentTitle(mContext.getString(R.string.notification_title))
				.setContentText(mContext.getString(R.string.eol_action_required))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setOngoing(false)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		return builder;
	}

	public void createNotificationChannel() {
		// Channels exist only from API 26; below that this does nothing and NotificationCompat
		// ignores the builder's channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = mContext.getString(R.string.channel_name);
			String description = mContext.getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(mChannelId, name, importance);
			channel.setDescription(description);
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
