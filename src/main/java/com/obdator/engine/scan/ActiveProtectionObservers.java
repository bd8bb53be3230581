/*
 * Watches two system settings and a few app preferences while active protection runs, and reacts
 * when they change. The constructor registers a preference listener. It then registers a content
 * observer for each of the unknown-sources and USB-debugging secure settings whose URI resolves,
 * and applies the browser-observer state once. Changes to certain preference keys call back into
 * updateBrowserObservers, which starts or stops the optional BrowserObservers. The settings
 * observers compare fresh readings with their stored values and raise monitor events only when a
 * value actually differs. shutDown unregisters everything and nulls each field.
 */
package com.obdator.engine.scan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.provider.Settings.SettingNotFoundException;

import com.obdator.engine.common.Logging;
import com.obdator.engine.secureweb.LegacyUrlChecker;
import com.obdator.engine.secureweblib.BrowserObservers;

public class ActiveProtectionObservers {
	/**
	 * Kept so that shutDown unregisters from the same resolver the constructor registered with.
	 */
	private final ContentResolver m_contentResolver;

	/**
	 * Null when browser observation was not requested; every use checks for null first.
	 */
	private BrowserObservers m_browserObservers;
	private ContentObserver m_settingUnkSrcObserver;
	private ContentObserver m_settingUsbDbgObserver;
	private PreferencesObserver m_preferencesObserver;

	public ActiveProtectionObservers(Context context, Handler h, boolean observeBrowsers) {
		m_contentResolver = context.getContentResolver();
		m_browserObservers = (observeBrowsers ? new BrowserObservers(context, h, new LegacyUrlChecker(false)) : null);
		m_settingUnkSrcObserver = null;
		m_settingUsbDbgObserver = null;
		// The preference listener is registered before the settings observers. register() returns
		// the listener itself, so it is stored in one step.
		m_preferencesObserver = new PreferencesObserver(context, this).register();

		Uri uriUnkSrc = Secure.getUriFor(Secure.INSTALL_NON_MARKET_APPS);
		// getUriFor may yield null; then no observer is created and the field stays null, which
		// shutDown tolerates.
		if (uriUnkSrc != null) {
			// Each setting gets its own SettingsObserver instance, but every instance reads and
			// caches both settings.
			m_settingUnkSrcObserver = new SettingsObserver(context, h);
			m_contentResolver.registerContentObserver(uriUnkSrc, false, m_settingUnkSrcObserver);
		}

		Uri uriUsbDbg = Secure.getUriFor(Secure.ADB_ENABLED);
		if (uriUsbDbg != null) {
			m_settingUsbDbgObserver = new SettingsObserver(context, h);
			m_contentResolver.registerContentObserver(uriUsbDbg, false, m_settingUsbDbgObserver);
		}

		// Applies the current secure-web setting once at start; later changes arrive through
		// PreferencesObserver.
		updateBrowserObservers(context);
	}

	/**
	 * Each field is set to null after release, so a repeated call skips every step.
	 */
	public void shutDown() {
		if (m_preferencesObserver != null) {
			m_preferencesObserver.unregister();
			m_preferencesObserver = null;
		}

		if (m_settingUnkSrcObserver != null) {
			m_contentResolver.unregisterContentObserver(m_settingUnkSrcObserver);
			m_settingUnkSrcObserver = null;
		}

		if (m_settingUsbDbgObserver != null) {
			m_contentResolver.unregisterContentObserver(m_settingUsbDbgObserver);
			m_settingUsbDbgObserver = null;
		}

		if (m_browserObservers != null) {
			m_browserObservers.shutDown();
			m_browserObservers = null;
		}
	}

	/**
	 * Called from the constructor and on each relevant preference change, so the same
	 * BrowserObservers may be started and shut down many times. Does nothing when browser
	 * observation was not requested.
	 */
	protected void updateBrowserObservers(Context applicationContext) {
		if (m_browserObservers != null) {
			if (ActiveProtection.getSecureWebBrowsingEnabled(applicationContext)) {
				m_browserObservers.start();
			} else {
				m_browserObservers.shutDown();
			}
		}
	}

	/**
	 * Static nested class with an explicit owner reference, through which it relays preference
	 * changes back to the owner.
	 */
	private final static class PreferencesObserver implements OnSharedPreferenceChangeListener {
		private final Context m_context;
		private final ActiveProtectionObservers m_owner;

		public PreferencesObserver(Context context, ActiveProtectionObservers owner) {
			m_context = context;
			m_owner = owner;
		}

		public PreferencesObserver register() {
			// register and unregister both look up the default shared preferences, so they act on
			// the same preference store.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
			sp.registerOnSharedPreferenceChangeListener(this);

			return this;
		}

		public void unregister() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			// Keys are matched ignoring case; a null key (preferences cleared) also updates. Any
			// other key is ignored.
			if (key == null || key.compareToIgnoreCase("PREF_ACTIVE_PROTECTION_MASTER_SWITCH") == 0
				|| key.compareToIgnoreCase("PREF_SHIELDS_FILE_SYSTEM") == 0
				|| key.compareToIgnoreCase("PREF_SHIELDS_EXECUTION") == 0
				|| key.compareToIgnoreCase("ild") == 0) {
				m_owner.updateBrowserObservers(m_context);
			}
		}
	}


	/**
	 * Caches the last-seen value of both settings so onChange can tell a real change from a
	 * repeated notification.
	 */
	private final static class SettingsObserver extends ContentObserver {
		private final Context m_context;
		private final ContentResolver m_contentResolver;
		private boolean m_storedUsbDebuggingSetting = false;
		private boolean m_storedUnknownSourcesSetting = false;

		public SettingsObserver(Context context, Handler handler) {
			super(handler);
			m_context = context;
			m_contentResolver = context.getContentResolver();

			// A missing unknown-sources setting reads as off. A missing USB-debugging setting
			// throws and leaves it at false.
			try {
				m_storedUnknownSourcesSetting = (Secure.getInt(m_contentResolver,
						Secure.INSTALL_NON_MARKET_APPS, 0) != 0);
				m_storedUsbDebuggingSetting = (Secure.getInt(m_contentResolver,
						Secure.ADB_ENABLED) != 0);
			} catch (SettingNotFoundException e) {
				;
			}
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Changes made by this observer itself are not delivered to it.
			return false;
		}


		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// If the USB-debugging read throws, neither change is handled and the stored values
			// stay unchanged.
			try {
				boolean newUnknownSourcesSetting = (Secure.getInt(m_context.getContentResolver(),
						Secure.INSTALL_NON_MARKET_APPS, 0) != 0);
				boolean newUsbDebuggingSetting = (Secure.getInt(m_context.getContentResolver(),
						Secure.ADB_ENABLED) != 0);

				// The event receives the negated new value. For example, turning unknown sources
				// off (stored true, new false) passes true. The cache is updated even when the
				// shield is disabled, so enabling the shield later raises no event for that
				// change.
				if (m_storedUnknownSourcesSetting != newUnknownSourcesSetting) {
					m_storedUnknownSourcesSetting = newUnknownSourcesSetting;
					if (ActiveProtection.getUnknownSourcesShieldEnabled(m_context)) {
						Logging.d("Received unk src setting change");
						EngineMonitorEvents.unknownSourcesShieldSettingChanged(m_context, !newUnknownSourcesSetting);
					}
				}
				// Same pattern for USB debugging: turning it on (stored false, new true) passes
				// false to the event.
				if (m_storedUsbDebuggingSetting != newUsbDebuggingSetting) {
					m_storedUsbDebuggingSetting = newUsbDebuggingSetting;
					if (ActiveProtection.getUsbDebugShieldEnabled(m_context)) {
						Logging.d("Received usb dbg setting change");
						EngineMonitorEvents.usbDebugShieldSettingChanged(m_context, !newUsbDebuggingSetting);
					}
				}
			} catch (SettingNotFoundException e) {
				;
			}
		}
	}
}
