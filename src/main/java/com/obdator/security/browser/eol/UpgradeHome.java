/*
 * Upgrade prompt screen that also drives the end-of-life notifications. onCreate shows the body
 * text and a button leading to UpgradeInstructions. It posts the ongoing notification once per
 * activity instance and enqueues the unique periodic job that keeps reposting it. onResume records
 * the first visit time; on later visits it posts a reminder when the coordinator reports that
 * seven or fourteen days have passed.
 */
package com.obdator.security.browser.eol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.obdator.security.browser.R;

public class UpgradeHome extends Activity {

	private static final String KEY_NOTIFICATION_SENT = "notificationSent";
	private static final String PERIODIC_WORK_NAME = "upgradeNotifyPeriodicWork";
	/**
	 * Used as the notification id for reminders, so a new reminder replaces the earlier one.
	 */
	private static final int CHANNEL_ID = 555;
	private UpgradeNotifyCoordinator mCoordinator;
	private Intent mEolIntent;

	/**
	 * Saved in onSaveInstanceState so that recreation, such as after rotation, does not post the
	 * ongoing notification again.
	 */
	private boolean notificationHasBeenSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade_home);

		TextView upgradeBodyTextView = findViewById(R.id.text_view_upgrade);
		Button upgradeButton = findViewById(R.id.button_eol_continue);
		mEolIntent = new Intent(this, UpgradeHome.class);
		// CLEAR_TOP makes a notification tap drop any activities above an existing UpgradeHome in
		// the task.
		mEolIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (savedInstanceState != null) {
			notificationHasBeenSent = savedInstanceState.getBoolean(KEY_NOTIFICATION_SENT, false);
		}

		upgradeBodyTextView.setText(setTextWithFirstThreeWordsBold(getString(R.string.text_upgrade_body)));
		upgradeButton.setOnClickListener(this::startUpgradeInstructionsActivity);

		mCoordinator = new UpgradeNotifyCoordinator(this);
		if (!notificationHasBeenSent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mCoordinator.sendOngoingNotification(this, mEolIntent);
			notificationHasBeenSent = true;
		}
		WorkRequest periodicRequest = mCoordinator.buildPeriodicWorkRequest();
		// KEEP leaves an already scheduled job in place, so each onCreate does not restart its
		// 15-minute period.
		WorkManager.getInstance().enqueueUniquePeriodicWork(PERIODIC_WORK_NAME,
				ExistingPeriodicWorkPolicy.KEEP, (PeriodicWorkRequest) periodicRequest);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// 0 is the default when no time has been stored. The first resume stores the current time,
		// and both reminder intervals count from that moment.
		if (mCoordinator.getLastTimeEolNotified() > 0){
			if (mCoordinator.needsEolReminder()){
				sendReminderNotification();
			}
		} else {
			mCoordinator.setDateForEolReminder(System.currentTimeMillis());
		}
	}

	private void startUpgradeInstructionsActivity(View view) {
		Intent intent = new Intent(this, UpgradeInstructions.class);
		startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_NOTIFICATION_SENT, notificationHasBeenSent);
	}

	protected SpannableStringBuilder setTextWithFirstThreeWordsBold(String body) {
		SpannableStringBuilder str = new SpannableStringBuilder(body);
		// Bolds a fixed 16 characters whatever the words are; the body must be at least 16
		// characters long or setSpan throws.
		str.setSpan(new StyleSpan(Typeface.BOLD), 0, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return str;
	}

	private void sendReminderNotification(){
		EolReminderNotification reminderNotification = new EolReminderNotification(this, mEolIntent);
		NotificationCompat.Builder builder = reminderNotification.buildNotification();
		// The channel must exist before notify; the builder holds only its id.
		reminderNotification.createNotificationChannel();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UpgradeHome.this);
		notificationManager.notify(CHANNEL_ID, builder.build());
	}

}
