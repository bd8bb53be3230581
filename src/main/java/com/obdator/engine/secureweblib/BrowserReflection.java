/*
 * Reaches the platform's browser provider through reflection, so its constants and static helpers
 * are looked up by name at run time. The static initializers of both the outer class and the
 * nested column holder throw UnsupportedOperationException when the SDK level is above 22, so
 * either class can only be initialized on API 22 or lower. Lookups go through two private helpers
 * that print a stack trace and return null on failure. The public history methods invoke the
 * looked-up static methods with a null receiver.
 */
package com.obdator.engine.secureweblib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class BrowserReflection
{
    /**
     * Column-name constants read by reflection from the provider's nested BookmarkColumns class;
     * each is null if its lookup fails.
     */
    public final static class BookmarkColumns
    {
        private final static String className = "android.provider.Browser$BookmarkColumns";

        /**
         * This block is written before the field initializers, so it runs first and on API 23 and
         * above no reflective lookup is attempted for this class.
         */
        static
        {
            if (Build.VERSION.SDK_INT > 22)
            {
                throw new UnsupportedOperationException("android.provider.Browser|API 23+");
            }
        }

        public final static String DATE = getReflectedClassProperty(className, String.class, "DATE");
        public final static String VISITS = getReflectedClassProperty(className, String.class, "VISITS");
        public final static String CREATED = getReflectedClassProperty(className, String.class, "CREATED");
        public final static String URL = getReflectedClassProperty(className, String.class, "URL");
        public final static String _ID = getReflectedClassProperty(className, String.class, "_ID");
    }

    public static final Uri BOOKMARKS_URI;
    public static final int HISTORY_PROJECTION_ID_INDEX;

    static
    {
        if (Build.VERSION.SDK_INT > 22)
        {
            throw new UnsupportedOperationException("android.provider.Browser|API 23+");
        }

        // Both values are read once, after the SDK check in the same static block has passed.
        BOOKMARKS_URI = getReflectedClassProperty("android.provider.Browser", Uri.class, "BOOKMARKS_URI");
        HISTORY_PROJECTION_ID_INDEX =
                getReflectedClassProperty("android.provider.Browser", Integer.class, "HISTORY_PROJECTION_ID_INDEX");
    }

    /**
     * Reads a public static field with a null receiver and casts it to the requested type. A
     * missing class, missing field, inaccessible field or wrong type all print a stack trace and
     * yield null.
     */
    @SuppressWarnings("TryWithIdenticalCatches")
    private static <T> T getReflectedClassProperty(String className, Class<T> clazz, String propertyName)
    {
        try
        {
            Class<?> reflectedClass = Class.forName(className);
            if (reflectedClass != null)
            {
                return clazz.cast(reflectedClass.getField(propertyName).get(null));
            }
        }
        catch (ClassNotFoundException | ClassCastException | IllegalAccessException | NoSuchFieldException exception)
        {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Looks up a public method of the browser provider class by name and exact parameter types. It
     * returns null if either the class or the method cannot be found.
     */
    private static Method getReflectedMethod(String methodName, Class<?>... parameterTypes)
    {
        Class<?> reflectedClass = null;

        try
        {
            reflectedClass = Class.forName("android.provider.Browser");
        }
        catch (ClassNotFoundException ClassNotFoundException)
        {
            ClassNotFoundException.printStackTrace();
        }

        if (reflectedClass != null)
        {
            try
            {
                return reflectedClass.getMethod(methodName, parameterTypes);
            }
            catch (NoSuchMethodException NoSuchMethodException)
            {
                NoSuchMethodException.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the list of all last visited urls on the device
     */
    public static Cursor getAllVisitedUrls(ContentResolver cr)
    {
        // On API 22 or lower, the provider's static getAllVisitedUrls is invoked with a null
        // receiver and the result is cast to Cursor. If the method is missing or the call throws
        // an access or invocation exception, control falls through to the exception below.
        if (Build.VERSION.SDK_INT <= 22)
        {
            try
            {
                Method targetMethod = getReflectedMethod("getAllVisitedUrls", ContentResolver.class);

                if (targetMethod != null)
                {
                    return (Cursor) targetMethod.invoke(null, cr);
                }
            }
            catch (IllegalAccessException IllegalAccessException)
            {
                IllegalAccessException.printStackTrace();
            }
            catch (InvocationTargetException InvocationTargetException)
            {
                InvocationTargetException.printStackTrace();
            }
        }
        // Reached on API 23 and above and after any failed lookup or invocation, so callers see
        // the same exception in both cases.
        throw new UnsupportedOperationException("android.provider.Browser|API 23+");
    }

    /**
     * Removes given url from devices browsing history
     */
    public static void deleteFromHistory(ContentResolver cr, String url)
    {
        // Uses the same pattern as the method above, with ContentResolver and String parameter
        // types. Returning right after the call keeps the success path from reaching the throw.
        if (Build.VERSION.SDK_INT <= 22)
        {
            try
            {
                Method targetMethod = getReflectedMethod("deleteFromHistory", ContentResolver.class, String.class);

                if (targetMethod != null)
                {
                    targetMethod.invoke(null, cr, url);
                    return;
                }
            }
            catch (IllegalAccessException IllegalAccessException)
            {
                IllegalAccessException.printStackTrace();
            }
            catch (InvocationTargetException InvocationTargetException)
            {
                InvocationTargetException.printStackTrace();
            }
        }
        throw new UnsupportedOperationException("android.provider.Browser|API 23+");
    }
}
