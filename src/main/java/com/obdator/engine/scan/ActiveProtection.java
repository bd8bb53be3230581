/*
 * Provides the static entry points for active protection, and subclasses serve as the service
 * class. It starts and stops the service through ActiveProtectionService and registers listeners
 * in ActiveProtectionListeners. It stores shield switches in AppPreferencesEngine and reads the
 * USB debugging and unknown sources system settings. OngoingNotification builds the notification
 * handed to the service and persists its fields through ActiveProtectionHelper so the helper can
 * rebuild it on a later restart. Secure web browsing is on only when the license option, its own
 * preference and the master switch all agree.
 */
package com.obdator.engine.scan;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;

import com.obdator.engine.NotificationFactory;
import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.common.EngineLicenseManager;
import com.obdator.engine.common.InitOptionsEnum;

/**
 * Every member is static; a concrete subclass is only passed as the Class argument of
 * startActiveProtection.
 */
public abstract class ActiveProtection extends JobIntentService {

   /**
    * Carries the icon, texts and target activity of the service notification; create turns them
    * into a Notification and save persists them for ActiveProtectionHelper.start.
    */
   public static class OngoingNotification {
      private int m_id      = 0;
      private int m_icon    = 0;
      private String m_title       = null;
      private String m_text        = null;
      private String m_announcement       = null;
      private Class<?> m_target    = null;

      public OngoingNotification( Context context, int icon, String title, String text, String tickerText, Class<?> target ) {
         // Id 0 until setId is called; when saved, the helper replaces 0 with its own default id.
         m_id = 0;
         m_icon = icon;
         m_title = title;
         m_text = text;
         m_announcement = tickerText;
         m_target = target;
      }

      /**
       * Resolves the three string resources once here, so later saves store the text rather than
       * resource ids.
       */
      public OngoingNotification( Context context, int icon, int titleResId, int textResId, int tickerTextResId, Class<?> target ) {
         this( context, icon, context.getString( titleResId ), context.getString( textResId ), context.getString( tickerTextResId ), target );
      }

      private Notification create( Context context ) {
         Intent contentIntent = new Intent( context, m_target );
         // With CLEAR_TOP, tapping the notification brings an existing instance of the target to
         // the front and closes activities above it instead of stacking a new copy.
         contentIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
         PendingIntent pending = PendingIntent.getActivity( context, 0, contentIntent, 0 );
         return NotificationFactory.GetNotification( context, m_icon, m_announcement, System.currentTimeMillis(), m_title, m_text, pending );

      }

      /**
       * Returns this so calls chain, for example setId(5).save(context).
       */
      public OngoingNotification save( Context context ) {
         ActiveProtectionHelper.saveOngoingNotification( context, m_id, m_icon, m_title, m_text, m_announcement, m_target );
         return this;
      }

      public OngoingNotification setId( int id ) {
         m_id = id;
         return this;
      }
   }

   protected static ActiveProtectionEvents.EventTypes getMonitorEventType( Intent intent ) {

      return EngineMonitorEvents.extractEventType( intent );
   }

   /**
    * With a null description the service starts with no notification and id 0, and nothing is
    * saved.
    */
   public static void startActiveProtection( Context context, Class<? extends ActiveProtection> someClass, OngoingNotification someOngoingNotification ) {

      Notification notification = null;
      int id = 0;

      if ( someOngoingNotification != null ) {
         notification = someOngoingNotification.create( context );
         // The service gets m_id as is; an id of 0 is swapped for the helper's default only in the
         // saved copy.
         id = someOngoingNotification.m_id;
         someOngoingNotification.save( context );
      }

      ActiveProtectionService.start( context, someClass, notification, id );
   }

   public static void stopActiveProtection( Context context ) {

      ActiveProtectionService.shutDown( context );
   }

   public static boolean isActiveProtectionOn() {

      return ActiveProtectionService.isRunning();
   }

   /**
    * Add an ActiveProtectionListener object that will be notified of active shield actions/detections.
    */
   public static void addListener( Context context, ActiveProtectionListener listener ) {
      // Context is not used; ActiveProtectionListeners ignores a listener that is already
      // registered.
      ActiveProtectionListeners.addListener( listener );
   }

   /**
    * Remove an ActiveProtectionListener object from the list of ActiveProtectionListener objects that will be notified of
    * active shield actions/detections.
    */
   public static void removeListener( ActiveProtectionListener listener ) {

      ActiveProtectionListeners.removeListener( listener );
   }

   /**
    * Stores whether the UsbDebugging Shield is enabled.
    */
   public static void setUsbDebugShieldEnabled( Context context, boolean enabled ) {

      // Writes only when the stored value differs, so repeated calls with the same value do no
      // preference write.
      if ( AppPreferencesEngine.getBooleanPreference( context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED" ) != enabled ) {

         AppPreferencesEngine.setBooleanPreference( context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", enabled );
      }
   }

   /**
    * Check if the current system Settings is in a safe state as far as USB Debugging is concerned.
    */
   public static boolean isUsbDebuggingSettingInSafeState( Context context ) {

      boolean safe = true;
      try {
         // A nonzero value means debugging is enabled, which counts as unsafe; a missing setting
         // throws and leaves safe at true.
         if ( Settings.Secure.getInt( context.getContentResolver(), Settings.Global.ADB_ENABLED ) != 0 ) {
            safe = false;
         }
      } catch( Settings.SettingNotFoundException e ) {
      }
      return safe;
   }

   public static boolean getUsbDebugShieldEnabled( Context context ) {

      return true; // always on
   }

   /**
    * Stores whether the Unknown Sources Shield is enabled.
    */
   public static void setUnknownSourcesShieldEnabled( Context context, boolean enabled ) {

      if ( AppPreferencesEngine.getBooleanPreference( context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED" ) != enabled ) {

         AppPreferencesEngine.setBooleanPreference( context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", enabled );
      }
   }

   /**
    * Check if the current system Settings is in a safe state as far as Unknown Sources is concerned.
    */
   public static boolean isUnknownSourcesSettingInSafeState( Context context ) {

      boolean safe = true;
      try {
         // Same rule as the USB check: nonzero means installs from unknown sources are allowed, so
         // unsafe; a missing setting counts as safe.
         if ( Settings.Secure.getInt( context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS ) != 0 ) {
            safe = false;
         }
      } catch( Settings.SettingNotFoundException e ) {
      }
      return safe;
   }

   public static boolean getUnknownSourcesShieldEnabled( Context context ) {

      return true; // always on
   }

   public static boolean getExecutionShieldEnabled( Context context ) {

      return true;
   }

   public static boolean getFileSystemShieldEnabled( Context context ) {

      return true;
   }

   public static boolean getInstallShieldEnabled( Context context ) {

      return true;
   }

   public static boolean getSecureWebBrowsingEnabled( Context context ) {

      // All three must hold; the license option is checked first and short-circuits the preference
      // reads when absent.
      return EngineLicenseManager.isInitOptionSet( context, InitOptionsEnum.OPTION_SECUREWEB ) &&
            AppPreferencesEngine.getBooleanPreference( context, "PREF_SHIELDS_SECURE_BROWSING" ) &&
            getMasterSwitchEnabled( context );
   }

   public static void setSecureWebBrowsingEnabled( Context context, boolean enabled ) {

      if ( AppPreferencesEngine.getBooleanPreference( context, "PREF_SHIELDS_SECURE_BROWSING" ) != enabled ) {

         AppPreferencesEngine.setBooleanPreference( context, "PREF_SHIELDS_SECURE_BROWSING", enabled );

         // Browser observers are refreshed only on a real change, so a call that repeats the
         // current value costs nothing.
         ActiveProtectionService.updateBrowserObservers( context );
      }
   }

   public static boolean getMasterSwitchEnabled( Context context ) {

      return AppPreferencesEngine.getBooleanPreference( context, "PREF_ACTIVE_PROTECTION_MASTER_SWITCH" );
   }

   public static void setMasterSwitchEnabled( Context context, boolean enabled ) {

      // Writes unconditionally and makes no observer update, though getSecureWebBrowsingEnabled
      // depends on this value.
      AppPreferencesEngine.setBooleanPreference( context, "PREF_ACTIVE_PROTECTION_MASTER_SWITCH", enabled );
   }

   public static boolean getDialerShieldEnabled( Context context ) {

      return true;
   }
}
