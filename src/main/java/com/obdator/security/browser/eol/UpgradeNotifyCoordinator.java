/*
 * Decides when to post the end-of-life notifications and posts them. Its state lives in app
 * preferences: the time the reminder count starts from and one flag per reminder stage.
 * needsEolReminder fires the seven-day stage, then the fourteen-day stage, each once, both
 * measured from the stored time. It never fires while the package named by WMS_PACKAGE_ID is
 * installed. sendOngoingNotification posts the persistent notification, and
 * buildPeriodicWorkRequest schedules EolWorkManager to repost it.
 */
package com.obdator.security.browser.eol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;

import com.obdator.security.browser.AppPreferencesSecureWeb;
import com.obdator.security.browser.R;
import com.obdator.security.browser.SecureWebNotificationManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class UpgradeNotifyCoordinator {

	private static final int SEVEN_DAYS = 7;
	private static final int FOURTEEN_DAYS = 14;
	private static final String WMS_PACKAGE_ID = "com.obdator.wms";
	Context context;

	public UpgradeNotifyCoordinator(Context context) {
		this.context = context;
	}

	public void setDateForEolReminder(long currentTime) {
		// Stored under PREF_LAST_TIME_EOL_NOTIFIED; UpgradeHome sets it only while the value is
		// still 0.
		AppPreferencesSecureWeb.setLongPreference(context, "PREF_LAST_TIME_EOL_NOTIFIED", currentTime);
	}

	public long getLastTimeEolNotified() {
		return AppPreferencesSecureWeb.getLongPreference(context,
				"PREF_LAST_TIME_EOL_NOTIFIED", 0l);
	}

	private boolean checkForEolNotificationReminder(Date currentDate, Date lastNotificationDate, String datePreference, long dayInterval) {
		// Due once the current time is at least dayInterval days past the stored time; if the time
		// was stored on day 0, the seven-day check passes from day 7 onward.
		boolean dateCheckIsTrue = currentDate.getTime() >= lastNotificationDate.getTime() + TimeUnit.MILLISECONDS.convert(dayInterval, TimeUnit.DAYS);

		if (dateCheckIsTrue) {
			// Setting the stage flag moves needsEolReminder on to the next stage, so each stage
			// returns true only once.
			AppPreferencesSecureWeb.setBooleanPreference(context, datePreference, true);
		}

		return dateCheckIsTrue;
	}

	private boolean checkWmsInstallation() {
		boolean wmsInstalled;
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, which
			// maps to false.
			context.getPackageManager().getPackageInfo(WMS_PACKAGE_ID, 0);
			wmsInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			wmsInstalled = false;
		}
		return wmsInstalled;
	}

	public boolean needsEolReminder() {
		Date lastNotificationDate = new Date(getLastTimeEolNotified());
		Date currentDate = new Date(System.currentTimeMillis());

		boolean sevenDaysNotified = AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_SEVEN_DAY_EOL_NOTIFIED");
		boolean fourteenDaysNotified = AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_FOURTEEN_DAY_EOL_NOTIFIED");

		// While the package is installed no flags change, so if it is removed the reminders resume
		// from the same stage.
		if (checkWmsInstallation()) return false;

		// With the time stored on day 0, a check on day 8 returns true and sets the seven-day
		// flag. Day 10 returns false, day 15 returns true and sets the fourteen-day flag, and
		// every later check returns false.
		if(!sevenDaysNotified) {
			return checkForEolNotificationReminder(currentDate, lastNotificationDate, "PREF_SEVEN_DAY_EOL_NOTIFIED", SEVEN_DAYS);
		} else if(!fourteenDaysNotified) {
			return checkForEolNotificationReminder(currentDate, lastNotificationDate, "PREF_FOURTEEN_DAY_EOL_NOTIFIED", FOURTEEN_DAYS);
		}else {
			return false;
		}
	}

	/**
	 * Uses the context parameter, not the field. The "com.obdator.av" channel is created with high
	 * importance on O and above.
	 */
	public void sendOngoingNotification(Context context, Intent intent){
		CharSequence name = context.getString(R.string.channel_name);
		String description = context.getString(R.string.channel_description);
		NotificationManager notificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			String notificationChannelId = "com.obdator.av";
			NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
			channel.setDescription(description);
			notificationManager.createNotificationChannel(channel);
		}

		// The id returned here is reused for safeNotify below, so the notification built after it
		// is posted under the same id.
		int notificationId = SecureWebNotificationManager.setNotification(context, R.drawable.ic_stat_notify_warn,
						context.getString(R.string.notification_title), context.getString(R.string.notification_message),
						false, intent, 556);

		PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.obdator.av");
		builder.setSmallIcon(R.drawable.ic_stat_notify_warn)
						.setContentTitle(context.getString(R.string.notification_title))
						.setContentText(context.getString(R.string.notification_message))
						.setContentIntent(pendingIntent)
						.setAutoCancel(false)
						.setOngoing(true)
						.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		SecureWebNotificationManager.safeNotify(notificationManager, notificationId, builder.build());
	}

	public WorkRequest buildPeriodicWorkRequest(){

		// 15 minutes is the shortest period that PeriodicWorkRequest allows.
		return new PeriodicWorkRequest.Builder(EolWorkManager.class, 15, TimeUnit.MINUTES).build();
	}
}
