/*
 * Enumerates browser preferences that can be read and written generically, each with a numeric id
 * and a type tag, and maps them to the concrete keys held by AppPreferencesSecureWeb. getById
 * finds a constant from its id and getDescription gives its display label. getStringValue and
 * setStringValue pass values as text, with booleans spelled "true" or "false". Writes to most
 * preferences also set a companion SET_BY_SDK flag. Empty input for the start page or search URL
 * restores a built-in default instead of clearing the value.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.util.SparseArray;

import java.util.EnumSet;

public enum PreferencesEnum
{
    /**
     * Each constant pairs a numeric id with a type tag. getById relies on the ids running 0 to 9
     * without gaps. The tag, "String" or "Boolean", selects the branch in getStringValue and
     * setStringValue.
     */
    PREFERENCE_BLOCK_PAGE_URL                   (0, "String"),
    PREFERENCE_ENABLE_HISTORY_LOG               (1, "Boolean"),
    PREFERENCE_BROWSER_START_PAGE               (2, "String"),
    PREFERENCE_BROWSER_SEARCH_URL               (3, "String"),
    PREFERENCE_SAFE_SEARCH                      (4, "Boolean"),
    PREFERENCE_ENABLE_JAVASCRIPT                (5, "Boolean"),
    PREFERENCE_ENABLE_JAVASCRIPT_WINDOW         (6, "Boolean"),
    PREFERENCE_ENABLE_GEOLOCATION               (7, "Boolean"),
    PREFERENCE_SAVE_FORM_DATA                   (8, "Boolean"),
    PREFERENCE_ENABLE_APP_CACHE                 (9, "Boolean");

    /**
     * The defaults -1 and null are always overwritten by the constructor for each constant.
     */
    private int m_id = -1;
    private String m_type = null;
    /**
     * Maps each id to its constant. It is filled once, in the static block, when the enum class
     * initializes, which happens after all constants exist.
     */
    private static final SparseArray<PreferencesEnum> m_lookup = new SparseArray<PreferencesEnum>();
    static
    {
        for (PreferencesEnum pref : EnumSet.allOf(PreferencesEnum.class))
        {
            m_lookup.put(pref.getId(), pref);
        }
    }

    /**
     * valueAt reads by position in the key-sorted array, not by key. With ids 0 to 9 stored,
     * position equals id, so getById(4) returns PREFERENCE_SAFE_SEARCH. A skipped or duplicate id
     * would break that match.
     */
    public static PreferencesEnum getById(int id)
    {
        return m_lookup.valueAt(id);
    }

    PreferencesEnum(int id, String type)
    {
        this.m_id = id;
        this.m_type = type;
    }

    /**
     * Returns the id boxed as an Integer. The static block unboxes it when filling the lookup.
     */
    public Integer getId()
    {
        return m_id;
    }

    public String getType()
    {
        return m_type;
    }

    /**
     * Maps each constant to a localized label from string resources. Every constant has a case, so
     * the initial empty string is always replaced for a non-null pref.
     */
    public static String getDescription(Context context, PreferencesEnum pref)
    {
        String out = "";
        switch (pref)
        {
            case PREFERENCE_BLOCK_PAGE_URL:
                out = context.getString(R.string.preference_description_block_url);
                break;

            case PREFERENCE_ENABLE_HISTORY_LOG:
                out = context.getString(R.string.preference_history_log_enabled);
                break;

            case PREFERENCE_BROWSER_START_PAGE:
                out = context.getString(R.string.browser_preferences_start_page_title);
                break;

            case PREFERENCE_BROWSER_SEARCH_URL:
                out = context.getString(R.string.browser_preferences_search_title);
                break;

            case PREFERENCE_SAFE_SEARCH:
                out = context.getString(R.string.browser_preferences_safesearch_title);
                break;

            case PREFERENCE_ENABLE_JAVASCRIPT:
                out = context.getString(R.string.browser_enable_javascript);
                break;

            case PREFERENCE_ENABLE_JAVASCRIPT_WINDOW:
                out = context.getString(R.string.browser_javascript_windows);
                break;

            case PREFERENCE_ENABLE_GEOLOCATION:
                out = context.getString(R.string.browser_enable_geolocation);
                break;

            case PREFERENCE_SAVE_FORM_DATA:
                out = context.getString(R.string.browser_save_form_data);
                break;

            case PREFERENCE_ENABLE_APP_CACHE:
                out = context.getString(R.string.browser_app_cache);
                break;
        }
        return out;
    }

    /**
     * String-type preferences return whatever the store holds for their key. Boolean-type
     * preferences always return "true" or "false", because every Boolean constant has a case
     * below.
     */
    public static String getStringValue(Context context, PreferencesEnum pref)
    {
        String out = null;
        if (pref.m_type.equals("String"))
        {
            switch(pref)
            {
                case PREFERENCE_BLOCK_PAGE_URL:
                    out = AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_BLOCK_URL");
                    break;

                case PREFERENCE_BROWSER_START_PAGE:
                    out = AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_START_PAGE");
                    break;

                case PREFERENCE_BROWSER_SEARCH_URL:
                    out = AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_SEARCH_PROVIDER");
                    break;

                default:
                    break;
            }
        }
        else if (pref.m_type.equals("Boolean"))
        {
            // Each Boolean case turns the stored flag into the literal text "true" or "false",
            // which is the same form setStringValue accepts back.
            switch(pref)
            {

                case PREFERENCE_ENABLE_HISTORY_LOG:
                    if (AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_HISTORY_LOG_ENABLED"))
                    {
                        out = "true";
                    }
                    else
                    {
                        out = "false";
                    }
                    break;

                case PREFERENCE_SAFE_SEARCH:
                    // Safe search is stored as a string criterion, not a flag. Any stored value
                    // other than exactly "Off", such as "On", reads back as "true".
                    if (AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_SAFE_SEARCH_CRITERIA").equals("Off"))
                    {
                        out = "false";
                    }
                    else
                    {
                        out = "true";
                    }
                    break;

                case PREFERENCE_ENABLE_JAVASCRIPT:
                    if (AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_BROWSER_ENABLE_JAVASCRIPT"))
                    {
                        out = "true";
                    }
                    else
                    {
                        out = "false";
                    }
                    break;

                case PREFERENCE_ENABLE_JAVASCRIPT_WINDOW:
                    if (AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS"))
                    {
                        out = "true";
                    }
                    else
                    {
                        out = "false";
                    }
                    break;

                case PREFERENCE_ENABLE_GEOLOCATION:
                    if (AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_BROWSER_ENABLE_GEOLOCATION"))
                    {
                        out = "true";
                    }
                    else
                    {
                        out = "false";
                    }
                    break;

                case PREFERENCE_SAVE_FORM_DATA:
                    if (AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_BROWSER_SAVE_FORM_DATA"))
                    {
                        out = "true";
                    }
                    else
                    {
                        out = "false";
                    }
                    break;

                case PREFERENCE_ENABLE_APP_CACHE:
                    if (AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_ENABLE_APP_CACHE"))
                    {
                        out = "true";
                    }
                    else
                    {
                        out = "false";
                    }
                    break;

                default:
                    break;
            }
        }
        return out;
    }

    /**
     * String-type preferences treat null or "" as a reset. Boolean-type preferences need a
     * non-null value, because it is compared with "true" before any null check.
     */
    public static void setStringValue(Context context, PreferencesEnum pref, String value)
    {
        if (pref.m_type.equals("String"))
        {
            if (pref == PREFERENCE_BLOCK_PAGE_URL)
            {
                // An empty block-page URL deletes the key instead of storing an empty string.
                if(value == null || value.equalsIgnoreCase(""))
                {
                    AppPreferencesSecureWeb.removePreference(context, "PREF_BROWSER_BLOCK_URL");
                }
                else
                {
                    AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_BLOCK_URL", value);
                }
            }
            else if (pref == PREFERENCE_BROWSER_START_PAGE)
            {
                // An empty start page writes the built-in default address and clears the
                // SET_BY_SDK marker, so the stored page is never empty after this call. A custom
                // value sets the marker to true.
                if(value == null || value.equalsIgnoreCase(""))
                {
                    AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_START_PAGE", "http://www.browser-vendor.example/us/en/?mobile-app-traffic");
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_START_PAGE_SET_BY_SDK", false);
                }
                else
                {
                    AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_START_PAGE", value);
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_START_PAGE_SET_BY_SDK", true);
                }
            }
            else if (pref == PREFERENCE_BROWSER_SEARCH_URL)
            {
                // Follows the same reset pattern as the start page: empty input restores the
                // default search URL and clears PREF_SEARCH_PROVIDER_SET_BY_SDK.
                if(value == null || value.equalsIgnoreCase(""))
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_SEARCH_PROVIDER_SET_BY_SDK", false);
                    AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_SEARCH_PROVIDER", "https://www.google.com/search");
                }
                else
                {
                    AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_SEARCH_PROVIDER", value);
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_SEARCH_PROVIDER_SET_BY_SDK", true);
                }

            }
        }
        else if (pref.m_type.equals("Boolean"))
        {
            if (pref == PREFERENCE_ENABLE_HISTORY_LOG)
            {
                // Matching ignores case, so "TRUE" turns the log on. Any other text removes the
                // key instead of storing false.
                if (value.equalsIgnoreCase("true"))
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_HISTORY_LOG_ENABLED", true);
                }
                else
                {
                    AppPreferencesSecureWeb.removePreference(context, "PREF_HISTORY_LOG_ENABLED");
                }

            }
            else if (pref == PREFERENCE_SAFE_SEARCH)
            {
                // This check also ignores case. Here the SET_BY_SDK marker mirrors the value, true
                // for "On" and false for "Off", unlike the boolean preferences that follow.
                if (value.equalsIgnoreCase("true"))
                {
                    AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_SAFE_SEARCH_CRITERIA", "On");
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_SAFE_SEARCH_SET_BY_SDK", true);
                }
                else
                {
                    AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_SAFE_SEARCH_CRITERIA", "Off");
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_SAFE_SEARCH_SET_BY_SDK", false);
                }
            }
            else if (pref == PREFERENCE_ENABLE_JAVASCRIPT)
            {
                // The marker is written before the value and is always true, so it stays true even
                // when the value turns the feature off.
                AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_JAVASCRIPT_SET_BY_SDK", true);
                // This comparison is case-sensitive: "true" turns JavaScript on, while "TRUE" or
                // "yes" turns it off, unlike the history and safe-search cases.
                if (value.equals("true"))
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_JAVASCRIPT", true);
                }
                else
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_JAVASCRIPT", false);
                }
            }
            else if (pref == PREFERENCE_ENABLE_JAVASCRIPT_WINDOW)
            {
                // Follows the JavaScript pattern: the marker is always true, and windows are
                // allowed only for exactly "true".
                AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS_SET_BY_SDK", true);
                if (value.equals("true"))
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS", true);
                }
                else
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS", false);
                }
            }
            else if (pref == PREFERENCE_ENABLE_GEOLOCATION)
            {
                // Follows the JavaScript pattern: the marker is always true, and geolocation is on
                // only for exactly "true".
                AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_GEOLOCATION_SET_BY_SDK", true);
                if (value.equals("true"))
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_GEOLOCATION", true);
                }
                else
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_GEOLOCATION", false);
                }
            }
            else if (pref == PREFERENCE_SAVE_FORM_DATA)
            {
                // Follows the JavaScript pattern: the marker is always true, and form data is
                // saved only for exactly "true".
                AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_SAVE_FORM_DATA_SET_BY_SDK", true);
                if (value.equals("true"))
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_SAVE_FORM_DATA", true);
                }
                else
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_SAVE_FORM_DATA", false);
                }
            }
            else if (pref == PREFERENCE_ENABLE_APP_CACHE)
            {
                // Follows the JavaScript pattern: the marker is always true, and the app cache is
                // on only for exactly "true".
                AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_ENABLE_APP_CACHE_SET_BY_SDK", true);
                if (value.equals("true"))
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_ENABLE_APP_CACHE", true);
                }
                else
                {
                    AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_ENABLE_APP_CACHE", false);
                }
            }
        }
    }

}
