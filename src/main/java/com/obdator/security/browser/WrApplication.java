/*
 * Picks the app-wide logging setup when the process starts, then clears any notifications still
 * showing. A debuggable build gets StandardLogger and VERBOSE level for the util Log; any other
 * build gets LimitedLogger and ERROR level. Both Logger.getInstance() and the util Log are set
 * here, so each must be set before other code logs through it.
 */
package com.obdator.security.browser;

import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.obdator.engine.common.Logger;
import com.obdator.engine.logger.EmptyLogger;
import com.obdator.engine.logger.StandardLogger;
import com.obdator.security.browser.util.Log;

public class WrApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // FLAG_DEBUGGABLE is one bit of the flags mask, so the AND is non-zero only when that bit
        // is set.
        boolean isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        if ( isDebuggable )
        {
            Logger.getInstance().setLogger(new StandardLogger(), null);
            Log.setLoggingLevel(Log.LoggingLevel.VERBOSE);
        }
        else
        {
            Logger.getInstance().setLogger(new LimitedLogger(), null);
            Log.setLoggingLevel(Log.LoggingLevel.ERROR);
        }

        clearNotifications();
    }

    /**
     * getSystemService(Class) exists only from API 23 (M), so on older devices this does nothing.
     * A NullPointerException from cancelAll is logged at debug level and not rethrown, so app
     * startup carries on.
     */
    private void clearNotifications()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            NotificationManager notificationManager = getSystemService( NotificationManager.class );
            if ( null != notificationManager )
            {
                try
                {
                    notificationManager.cancelAll();
                }
                catch ( NullPointerException e )
                {
                    Log.d( "Cannot cancel all notifications" );
                }
            }
        }
    }

    /**
     * Release-build logger that overrides only the assert and error calls, in both forms, to write
     * to android.util.Log.wtf and android.util.Log.e; every other level keeps EmptyLogger's
     * behaviour.
     */
    private class LimitedLogger extends EmptyLogger
    {
        @Override
        public void logAssert( String Tag, String Msg )
        {
            android.util.Log.wtf(Tag, Msg);
        }

        @Override
        public void logError( String Tag, String Msg )
        {
            android.util.Log.e(Tag, Msg);
        }

        @Override
        public void logAssert( String Tag, String Msg, Throwable throwable )
        {
            android.util.Log.wtf(Tag, Msg, throwable);
        }

        @Override
        public void logError( String Tag, String Msg, Throwable throwable )
        {
            android.util.Log.e(Tag, Msg, throwable);
        }

    }

}
