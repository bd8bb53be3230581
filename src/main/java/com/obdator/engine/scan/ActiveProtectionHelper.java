/*
 * Persists the fields of the ongoing notification in preferences and restarts the active
 * protection service from them. OngoingNotification.save writes the fields through
 * saveOngoingNotification. A later conditionallyStartActiveProtectionService call with doNotify
 * set reads them back in start, fills a missing icon or title from the application info, and
 * rebuilds the notification. The service is started only when it is already running or the
 * persistent license option is set. discardOngoingNotification clears just the saved id.
 */
package com.obdator.engine.scan;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.obdator.engine.NotificationFactory;
import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.common.EngineLicenseManager;
import com.obdator.engine.common.InitOptionsEnum;
import com.obdator.engine.secureweb.Log;

public class ActiveProtectionHelper {

   private static final String PREF_SAVEDON_ID       = "PREF_SAVEDON_ID";            //$NON-NLS-1$
   private static final String PREF_SAVEDON_ICON     = "PREF_SAVEDON_ICON";          //$NON-NLS-1$
   private static final String PREF_SAVEDON_TICKER   = "PREF_SAVEDON_TICKER";        //$NON-NLS-1$
   private static final String PREF_SAVEDON_TARGET   = "PREF_SAVEDON_TARGET";        //$NON-NLS-1$
   private static final String PREF_SAVEDON_TITLE    = "PREF_SAVEDON_TITLE";         //$NON-NLS-1$
   private static final String PREF_SAVEDON_TEXT     = "PREF_SAVEDON_TEXT";          //$NON-NLS-1$

   public static boolean conditionallyStartActiveProtectionService( Context context ) {

      return conditionallyStartActiveProtectionService( context, false );
   }

   /**
    * Already running returns true without a second start; otherwise a start needs the persistent
    * license option, and false means nothing was started.
    */
   static boolean conditionallyStartActiveProtectionService( Context context, boolean doNotify ) {

      boolean conditionStart = ActiveProtectionService.isRunning();

      if ( conditionStart == true ) {

         return true;

      } else if ( EngineLicenseManager.isInitOptionSet( context, InitOptionsEnum.OPTION_PERSISTENT ) == true ) {

         start( context, doNotify );
         return true;
      }

      Log.d( "didn't start service" ); //$NON-NLS-1$
      return false;
   }

   private static void start( Context context, boolean doNotify ) {

      int id = 0;
      Notification n = null;

      if ( doNotify ) {

         // With no saved id this is 0, the same id used when notifications are off.
         id = AppPreferencesEngine.getIntPreference( context, PREF_SAVEDON_ID, 0 );

         int icon = AppPreferencesEngine.getIntPreference( context, PREF_SAVEDON_ICON );
         String title = AppPreferencesEngine.getStringPreference( context, PREF_SAVEDON_TITLE );
         String text = AppPreferencesEngine.getStringPreference( context, PREF_SAVEDON_TEXT );
         String ticker = AppPreferencesEngine.getStringPreference( context, PREF_SAVEDON_TICKER );
         String target = AppPreferencesEngine.getStringPreference( context, PREF_SAVEDON_TARGET );
         PendingIntent pend = null;
         Class<?> targetClass = null;

         ApplicationInfo appInfo = context.getApplicationInfo();

         if ( appInfo != null ) {

            // Icons below 1 are treated as unset and fall back to the application's icon.
            if ( icon < 1 ) { // can't do without an icon
               icon = appInfo.icon;
            }

            if ( title.length() < 1 ) { // can't do without a title
               title = context.getString( appInfo.labelRes );
            }
         }

         // If the saved class name cannot be resolved, the exception is swallowed and pend stays
         // null, so NotificationFactory receives a null PendingIntent.
         try {

            targetClass = Class.forName( target );
            Intent contentIntent = new Intent( context, targetClass );
            pend = PendingIntent.getActivity( context, 0, contentIntent, 0 );

         } catch( Exception e ) {}

         n = NotificationFactory.GetNotification( context, icon, ticker, System.currentTimeMillis(), title, text, pend );
      }

      // Unlike ActiveProtection.startActiveProtection, no service class is passed here; n is null
      // when doNotify is false.
      ActiveProtectionService.start( context, null, n, id );
   }

   protected static void saveOngoingNotification( Context context, int id, int icon, String title, String text, String tickerText, Class<?> target ) {

      if ( id == 0 ) {
         id = 23546; // default id when none was given
      }

      // After the default swap, 0 is stored as 23546, while an id of 1 or below is not written and
      // the earlier saved id remains.
      if ( id > 1 ) {
         AppPreferencesEngine.setIntPreference( context, PREF_SAVEDON_ID, id );
      }

      // Only icon ids above 1 are stored, so a stored icon always passes the icon < 1 check in
      // start.
      if ( icon > 1 ) {
         AppPreferencesEngine.setIntPreference( context, PREF_SAVEDON_ICON, icon );
      }

      if ( title != null ) {
         AppPreferencesEngine.setStringPreference( context, PREF_SAVEDON_TITLE, title );
      }

      if ( text != null ) {
         AppPreferencesEngine.setStringPreference( context, PREF_SAVEDON_TEXT, text );
      }

      if ( tickerText != null ) {
         AppPreferencesEngine.setStringPreference( context, PREF_SAVEDON_TICKER, tickerText );
      }

      if ( target != null ) {
         // Stores the fully qualified class name so start can load it back with Class.forName.
         AppPreferencesEngine.setStringPreference( context, PREF_SAVEDON_TARGET, target.getName() );
      }
   }

   protected static void discardOngoingNotification( Context context ) {

      // Only the id is removed; the icon, texts and target stay saved, and start then reads an id
      // of 0.
      AppPreferencesEngine.removePreference( context, PREF_SAVEDON_ID );
   }
}
