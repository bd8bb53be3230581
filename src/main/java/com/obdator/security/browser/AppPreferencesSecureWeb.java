package com.obdator.security.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Contains public (exported) preferences for the browser application.
 */
public final class AppPreferencesSecureWeb
{
    public final static String PREF_EULA_ACCEPTED = "PREF_EULA_ACCEPTED";
    public final static String PREF_LICENSE_INITIALIZED = "PREF_LICENSE_INITIALIZED";
    public final static String PREF_LICENSE_KEY_CODE = "PREF_LICENSE_KEY_CODE";
    public final static String PREF_LICENSE_DEVICE_ID = "PREF_LICENSE_DEVICE_ID";
    public final static String PREF_HISTORY_LOG_ENABLED = "PREF_HISTORY_LOG_ENABLED";
    public final static String PREF_FOURTEEN_DAY_EOL_NOTIFIED = "PREF_FOURTEEN_DAY_EOL_NOTIFIED";
    public final static String PREF_SEVEN_DAY_EOL_NOTIFIED = "PREF_SEVEN_DAY_EOL_NOTIFIED";
    public final static String PREF_LAST_TIME_EOL_NOTIFIED = "PREF_LAST_TIME_EOL_NOTIFIED";

    //Supporting backup-restore
    public static final String PREF_BACKUP_DATABASE_RESTORED = "PREF_BACKUP_DATABASE_RESTORED";
 
    public final static String PREF_SECURE_BROWSING_BLOCK_URL = "PREF_SECURE_BROWSING_BLOCK_URL";
    public final static String PREF_SECURE_BROWSING_REDIR_URL = "PREF_SECURE_BROWSING_REDIR_URL";
    
    public final static String PREF_BROWSER_BLOCK_URL = "PREF_BROWSER_BLOCK_URL";
    public final static String PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS = "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS";
    public final static String PREF_BROWSER_ENABLE_GEOLOCATION = "PREF_BROWSER_ENABLE_GEOLOCATION";
    public final static String PREF_BROWSER_ENABLE_JAVASCRIPT = "PREF_BROWSER_ENABLE_JAVASCRIPT";
    public final static String PREF_BROWSER_SAVE_FORM_DATA = "PREF_BROWSER_SAVE_FORM_DATA";
    public final static String PREF_BROWSER_START_PAGE = "PREF_BROWSER_START_PAGE";
    public final static String PREF_BROWSER_FULL_SCREEN = "PREF_BROWSER_FULL_SCREEN";
    public final static String PREF_TOOLBAR_BACK = "PREF_TOOLBAR_BACK";
    public final static String PREF_TOOLBAR_FORWARD = "PREF_TOOLBAR_FORWARD";
    public final static String PREF_TOOLBAR_FIND = "PREF_TOOLBAR_FIND";
    public final static String PREF_TOOLBAR_SITE_OPTIONS = "PREF_TOOLBAR_SITE_OPTIONS";
    public final static String PREF_TOOLBAR_VAULT = "PREF_TOOLBAR_VAULT";
    public final static String PREF_TOOLBAR_TABS = "PREF_TOOLBAR_TABS";
    public final static String PREF_TOOLBAR_BOOKMARKS = "PREF_TOOLBAR_BOOKMARKS";
    public final static String PREF_TOOLBAR_TEXT_ZOOM = "PREF_TOOLBAR_TEXT_ZOOM";
    public final static String PREF_TOOLBAR_VIEW_SOURCE = "PREF_TOOLBAR_VIEW_SOURCE";
    
    public final static String PREF_BROWSER_SAFE_SEARCH_CRITERIA = "PREF_BROWSER_SAFE_SEARCH_CRITERIA";
    public final static String PREF_BROWSER_SAFE_SEARCH_CRITERIA_DEFAULT = "Off";
    
    public final static String PREF_BROWSER_SEARCH_PROVIDER = "PREF_BROWSER_SEARCH_PROVIDER";
    public final static String PREF_BROWSER_SEARCH_PROVIDER_DEFAULT = "https://www.google.com/search";
    
    public final static String PREF_BROWSER_START_PAGE_DEFAULT = "http://www.secureweb.example/us/en/?mobile-app-traffic";
    public final static String PREF_BROWSER_USER_AGENT = "PREF_BROWSER_USER_AGENT";
    
    public final static String PREF_PASSWDMGMT_ENABLED = "PREF_PASSWDMGMT_ENABLED";
    public final static String PREF_ENABLE_APP_CACHE = "PREF_ENABLE_APP_CACHE";
    public final static String PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS_SET_BY_SDK = "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS_SET_BY_SDK";
    public final static String PREF_BROWSER_ENABLE_GEOLOCATION_SET_BY_SDK = "PREF_BROWSER_ENABLE_GEOLOCATION_SET_BY_SDK";
    public final static String PREF_BROWSER_ENABLE_JAVASCRIPT_SET_BY_SDK = "PREF_BROWSER_ENABLE_JAVASCRIPT_SET_BY_SDK";
    public final static String PREF_BROWSER_SAVE_FORM_DATA_SET_BY_SDK = "PREF_BROWSER_SAVE_FORM_DATA_SET_BY_SDK";
    public final static String PREF_ENABLE_APP_CACHE_SET_BY_SDK = "PREF_ENABLE_APP_CACHE_SET_BY_SDK";
    public final static String PREF_BROWSER_START_PAGE_SET_BY_SDK = "PREF_BROWSER_START_PAGE_SET_BY_SDK";
    public final static String PREF_SEARCH_PROVIDER_SET_BY_SDK = "PREF_SEARCH_PROVIDER_SET_BY_SDK";
    public final static String PREF_SAFE_SEARCH_SET_BY_SDK = "PREF_SAFE_SEARCH_SET_BY_SDK";

    // These cannot be modified at runtime. Modify code to add new
    // one and recompile.
    private static final Map<String, Integer>PREF_INTEGERS = Collections.unmodifiableMap(new HashMap<String, Integer>(){
		private static final long serialVersionUID = 1L;
    });
    private static final Map<String, Long>PREF_LONGS = Collections.unmodifiableMap(new HashMap<String, Long>(){
		private static final long serialVersionUID = 1L;
    });
    private static final Map<String, String>PREF_STRINGS = Collections.unmodifiableMap(new HashMap<String, String>(){
		private static final long serialVersionUID = 1L;
	    {
	    	put(PREF_BROWSER_SEARCH_PROVIDER, PREF_BROWSER_SEARCH_PROVIDER_DEFAULT);
	    	put(PREF_BROWSER_SAFE_SEARCH_CRITERIA, PREF_BROWSER_SAFE_SEARCH_CRITERIA_DEFAULT);
	    }	
    });

    // Boolean preferences whose default value is true
    private static final Set<String>PREF_BOOLEANS = Collections.unmodifiableSet(new HashSet<String>(){
		private static final long serialVersionUID = 1L;
		{
			add(PREF_BROWSER_ENABLE_JAVASCRIPT);
			add(PREF_TOOLBAR_BACK);
			add(PREF_TOOLBAR_FORWARD);
			add(PREF_TOOLBAR_TABS);
			add(PREF_TOOLBAR_BOOKMARKS);
		}
    });
    
    public static String serialize(HashSet<String> hashSet) 
    {
        StringBuilder sb = new StringBuilder();
        if(null != hashSet)
	        for(String s : hashSet) {
	            if (sb.length() > 0) {
	                sb.append(serializationDelimiter);
	            }
	            sb.append(s);
	        }
        return sb.toString();
    }

    public static String[] deserialize(String hashSetString) 
    {
        return hashSetString.split("\\Q" + serializationDelimiter + "\\E");  
    }

    private final static String serializationDelimiter = "+-+";
   
	private static SharedPreferences m_shared = null;
    
    private AppPreferencesSecureWeb() 
    {
    }
    
    private static void init(Context context) 
    {
        if((null != context) && (null == m_shared)) {
            m_shared = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
    }
    
    private static boolean getBooleanDefault(String key) 
    {
    	return PREF_BOOLEANS.contains(key);
    }
    
    private static int getIntDefault(String key) 
    {
    	Integer value = PREF_INTEGERS.get(key);
    	if(null == value) {
    		return 0;
    	}
    	return value.intValue();
    }
    
    private static long getLongDefault(String key) 
    {
    	Long value = PREF_LONGS.get(key);
    	if(null == value) {
    		return 0;
    	}
    	return value.longValue();
    }
    
    private static String getStringDefault(String key) 
    {
    	String value = PREF_STRINGS.get(key);
    	if(null == value) {
    		return "";
    	}
    	return value;
    }
    
    /**
     * Gets a boolean preference based on the key
     *
     * @param key Key to fetch
     * @param defValue Default value
     *
     * @return Boolean value
     */
    public static boolean getBooleanPreference(Context context, String key, boolean defValue) 
    {
    		try {
            init(context);
            return m_shared.getBoolean(key, defValue);
	        }
	        catch (Exception e) {
	        	return defValue;
	        }
    }
    
    /**
     * Gets a boolean preference based on the key
     *
     * @param key Key to fetch
     *
     * @return Boolean value
     */
    public static boolean getBooleanPreference(Context context, String key) 
    {
        return getBooleanPreference(context, key, getBooleanDefault(key));
    }
    
    /**
     * Sets a boolean preference based on the key
     *
     * @param key Key to set
     * @param value Value for key
     */
    public static void setBooleanPreference(Context context, String key, boolean value) 
    {
        init(context);
        m_shared.edit().putBoolean(key, value).commit();
    }
    
    /**
     * Sets a boolean preference based on the key
     * Guarantees the function returns true ONLY when the value
     * in the SharedPreferences gets updated
     *
     * @param key Key to set
     * @param value Value for key
     * @return 'true' indicates that the SharedPreferences value 
     * did not exist or did exist and needed to be modified.
     */
    public static boolean setBooleanPreferenceWithCheck(Context context, String key, boolean value)
    {
        boolean currVal = getBooleanPreference(context, key, getBooleanDefault(key));
        if(currVal != value)
        {
            m_shared.edit().putBoolean(key, value).commit();
            return true;
        }
        return false;
    }
    
    /**
     * Gets an integer preference based on the key
     * 
     * @param key Key to fetch
     * @param defValue Default value
     *
     * @return Integer value for key
     */
    public static int getIntPreference(Context context, String key, int defValue) 
    {
        try {
            init(context);
            return m_shared.getInt(key, defValue);
        }
        catch (Exception e) {
            return defValue;
        }
    }
    
     /**
      * Gets an integer preference based on the key
      *
      * @param key Key to fetch
      *
      * @return Integer value for key
      */
    public static int getIntPreference(Context context, String key) 
    {
        return getIntPreference(context, key, getIntDefault(key));
    }
    
    /**
     * Sets an integer preference based on the key
     *
     * @param key Key to set
     * @param value Value to be set
     */
    public static void setIntPreference(Context context, String key, int value) 
    {
        init(context);
        m_shared.edit().putInt(key, value).commit();
    }
    
    /**
     * Sets an integer preference based on the key
     * Guarantees the function returns true ONLY when the value
     * in the SharedPreferences gets updated
     *
     * @param key Key to set
     * @param value Value for key
     * @return 'true' indicates that the SharedPreferences value 
     * did not exist or did exist and needed to be modified.
     */
    public static boolean setIntPreferenceWithCheck(Context context, String key, int value)
    {
        int currVal = getIntPreference(context, key, getIntDefault(key));
        if(currVal != value)
        {
            m_shared.edit().putInt(key, value).commit();
            return true;
        }
        return false;
    }
    
    /**
     * Gets a long preference based on the key
     *
     * @param key Key to fetch
     * @param defValue Default value
     *
     * @return Long value for key
     */
    public static long getLongPreference(Context context, String key, long defValue) 
    {
        try {
            init(context);
            return m_shared.getLong(key, defValue);
        }
        catch (Exception e) {
            return defValue;
        }
    }
    
    /**
     * Gets a long preference based on the key
     *
     * @param key Key to fetch
     *
     * @return Long value for key
     */
    public static long getLongPreference(Context context, String key) 
    {
        return getLongPreference(context, key, getLongDefault(key));
    }
    
    /**
     * Sets a long preference based on the key
     *
     * @param key Key to set
     * @param value Value to be set
     */
    public static void setLongPreference(Context context, String key, long value) 
    {
        init(context);
        m_shared.edit().putLong(key, value).commit();
    }
    
    /**
     * Sets a long preference based on the key
     * Guarantees the function returns true ONLY when the value
     * in the SharedPreferences gets updated
     *
     * @param key Key to set
     * @param value Value for key
     * @return 'true' indicates that the SharedPreferences value 
     * did not exist or did exist and needed to be modified.
     */
    public static boolean setLongPreferenceWithCheck(Context context, String key, long value)
    {
        long currVal = getLongPreference(context, key, getLongDefault(key));
        if(currVal != value)
        {
            m_shared.edit().putLong(key, value).commit();
            return true;
        }
        return false;
    }
    
    /**
     * Gets a string preference based on the key
     *
     * @param key Key to fetch
     * @param defValue Default value
     *
     * @return String value for key
     */
    public static String getStringPreference(Context context, String key, String defValue) 
    {
	    try {
	        init(context);
	        return m_shared.getString(key, defValue);
	    }
	    catch (Exception e) {
	        return defValue;
	    }
    }

    public static String getStringPreference(Context context, String key) 
    {
        return getStringPreference(context, key, getStringDefault(key));
    }
    
    public static void setStringPreference(Context context, String key, String value) 
    {
        init(context);
        m_shared.edit().putString(key, value).commit();
    }

    /**
     * Sets a string preference based on the key
     * Guarantees the function returns true ONLY when the value
     * in the SharedPreferences gets updated
     *
     * @param key Key to set
     * @param value Value for key
     * @return 'true' indicates that the SharedPreferences value 
     * did not exist or did exist and needed to be modified.
     */
    public static boolean setStringPreferenceWithCheck(Context context, String key, String value)
    {
        String currVal = getStringPreference(context, key, getStringDefault(key));
        if(!value.equals(currVal))
        {
            m_shared.edit().putString(key, value).commit();
            return true;
        }
        return false;
    }
    
    public static void removePreference(Context context, String key) 
    {
        init(context);
        m_shared.edit().remove(key).commit();
    }

    public static boolean preferenceExists(Context context, String key) 
    {
        init(context);
        return m_shared.contains(key);
    }
}
