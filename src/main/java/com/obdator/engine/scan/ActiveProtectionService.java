/*
 * Runs active protection as a sticky background service that owns one ActiveProtectionObservers
 * instance during its life. Static entry points start, stop or refresh it from elsewhere. start
 * passes the event-handler class name and an optional ongoing notification as intent extras, which
 * onStartCommand saves or posts. State is static and shared between those entry points and the
 * running instance: the observers, the running flag, the notification id and the user-shutdown
 * flag. onCreate builds the observers and, on Android O and later, enters the foreground.
 * onDestroy tears them down and asks the helper to restart the service unless shutDown requested
 * the stop.
 */
package com.obdator.engine.scan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.common.EngineLicenseManager;
import com.obdator.engine.common.InitOptionsEnum;
import com.obdator.engine.common.Logging;
import com.obdator.engine.secureweb.Log;

public final class ActiveProtectionService extends Service {
	//Intent extra keys
	private static final String MONITOR_EVENT_HANDLER_CLASS_NAME = "hcEHClassName";
	private static final String ONGOING_NOTIFICATION_TAG = "ongoingNotification";
	private static final String ONGOING_NOTIFICATION_ID_TAG = "ongoingNotificationId";

	/**
	 * Id used by both startForeground and the ongoing notification. It is static, so a value set
	 * by one start carries over to later instances in the same process.
	 */
	private static int m_notificationId = 123987;
	private static Handler m_handler = new Handler(Looper.getMainLooper());

	/**
	 * Static so that updateBrowserObservers can reach the observers without a service reference;
	 * null when no instance is alive.
	 */
	private static ActiveProtectionObservers m_observers;

	private String m_selfPrefix;
	private static boolean m_serviceRunning;
	/**
	 * Set by shutDown before stopService so that onDestroy skips the restart; onCreate and
	 * onDestroy clear it.
	 */
	private static boolean m_userInitiatedShutdown;

	protected static void updateBrowserObservers(Context context) {
		Logging.d("updateBrowserMonitor");
		if (m_observers != null) {
			m_observers.updateBrowserObservers(context);
		}
	}

	protected static void recycle(Context context) {
		Logging.d(ActiveProtectionService.class.getSimpleName() + " received a RECYCLE command");
		// Stops without setting the user-shutdown flag, so onDestroy goes on to the helper's
		// conditional restart.
		context.stopService(new Intent(context, ActiveProtectionService.class));
	}

	protected static void shutDown(Context context) {
		Logging.d(ActiveProtectionService.class.getSimpleName() + " received a SHUTDOWN command");
		m_userInitiatedShutdown = true;
		context.stopService(new Intent(context, ActiveProtectionService.class));
	}

	protected static void start(Context context, Class<? extends ActiveProtection> hcEH, Notification ongoingNotification, int ongoingNotificationId) {
		Logging.d(ActiveProtectionService.class.getSimpleName() + " START: " + ongoingNotificationId);

		Intent service = new Intent(context, ActiveProtectionService.class);
		if (hcEH != null) {
			service.putExtra(MONITOR_EVENT_HANDLER_CLASS_NAME, hcEH.getName());
		}
		if (ongoingNotification != null) {
			service.putExtra(ONGOING_NOTIFICATION_TAG, ongoingNotification);
		}
		// Zero is left out, so onStartCommand reads the missing extra as 0 and keeps the current
		// notification id.
		if (ongoingNotificationId != 0) {
			service.putExtra(ONGOING_NOTIFICATION_ID_TAG, ongoingNotificationId);
		}
		context.startService(service);

		// Marked running as soon as the start is requested, before the system has created the
		// service.
		m_serviceRunning = true;
	}

	protected static boolean isRunning() {
		Logging.d(ActiveProtectionService.class.getSimpleName() + " isRunning=" + m_serviceRunning);
		return m_serviceRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logging.d(m_selfPrefix + "received start id " + startId);

		if (intent != null) {
			if (intent.hasExtra(MONITOR_EVENT_HANDLER_CLASS_NAME)) {
				String hcEHClassName = intent.getStringExtra(MONITOR_EVENT_HANDLER_CLASS_NAME);
				if (hcEHClassName != null) {
					// Persisted under the same key as the extra; a null name is skipped.
					AppPreferencesEngine.setStringPreference(this, MONITOR_EVENT_HANDLER_CLASS_NAME, hcEHClassName);
				}
			}

			int ongoingNotificationId = 0;
			if (intent.hasExtra(ONGOING_NOTIFICATION_ID_TAG)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					ongoingNotificationId = extras.getInt(ONGOING_NOTIFICATION_ID_TAG);
				}
			}

			// An id of -1 drops the foreground state and discards the ongoing notification.
			// Otherwise the id only matters when a notification is supplied, and only a positive
			// id replaces m_notificationId.
			if (ongoingNotificationId == -1) {
				stopForeground(true);
				ActiveProtectionHelper.discardOngoingNotification(this);
			} else if (intent.hasExtra(ONGOING_NOTIFICATION_TAG)) {
				if (ongoingNotificationId > 0) {
					m_notificationId = ongoingNotificationId;
				}

				Bundle extras = intent.getExtras();
				Notification noteOngoing = (Notification) extras.getParcelable(ONGOING_NOTIFICATION_TAG);

				if (noteOngoing != null) {
					// FLAG_ONGOING_EVENT keeps the user from clearing it. An immutable intent for
					// this package gives the notification a tap target when none was supplied.
					noteOngoing.flags |= Notification.FLAG_ONGOING_EVENT;
					if (noteOngoing.contentIntent == null) {
						noteOngoing.contentIntent = PendingIntent.getActivity(this, 0, new Intent().setPackage(getPackageName()),
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
					}

					NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					if (nm != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							nm.createNotificationChannel(new NotificationChannel("com.obdator.av", "Webroot",
								NotificationManager.IMPORTANCE_LOW));
						}

						// Posting with an id already in use replaces the notification shown under
						// that id.
						nm.notify(m_notificationId, noteOngoing);
					}
				}
			}
		}

		// Set on every start command, even for a null intent, which a sticky restart can deliver.
		m_serviceRunning = true;

		// We want this service to continue running until it is explicitly stopped.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before onStartCommand, so it uses whatever id the static field already holds: the
		// default or one set by an earlier start.
		conditionallyStartForeground(this, m_notificationId);

		m_selfPrefix = this.getClass().getSimpleName() + " ";
		// Cleared here and set again by the first onStartCommand.
		m_serviceRunning = false;
		m_userInitiatedShutdown = false;

		Logging.d(m_selfPrefix + "onCreate");

		boolean browsingEnabled = EngineLicenseManager.isInitOptionSet(this, InitOptionsEnum.OPTION_SECUREWEB);
		// new Handler() binds to the main thread's looper here, so settings-observer callbacks run
		// on the main thread.
		m_observers = new ActiveProtectionObservers(this, new Handler(), browsingEnabled);
	}

	@Override
	public void onDestroy() {
		Logging.d(m_selfPrefix + "being destroyed");

		m_serviceRunning = false;

		stopForeground(true);
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(m_notificationId);
		}

		if (m_observers != null) {
			m_observers.shutDown();
			m_observers = null;
		}

		// An explicit shutDown consumes the flag. Any other stop, including recycle, goes through
		// the helper's conditional restart.
		if (m_userInitiatedShutdown) {
			m_userInitiatedShutdown = false;
		} else {
			ActiveProtectionHelper.conditionallyStartActiveProtectionService(this, true);
		}
		super.onDestroy();
	}

	/**
	 * On O and later only: creates the channel, then enters the foreground with an empty
	 * notification on that channel, before any notification from an intent is known.
	 */
	private void conditionallyStartForeground(final Context context, int ongoingNotificationId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//create the app notification
			Notification notification = new NotificationCompat.Builder(context, "com.obdator.av").build();

			NotificationChannel nChannel = new NotificationChannel("com.obdator.av",
				"Webroot", NotificationManager.IMPORTANCE_LOW);

			NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(nChannel);
			startForeground(ongoingNotificationId, notification);

			Log.d(this.getClass().getSimpleName() + " called startForeground()");
		}
	}
}
