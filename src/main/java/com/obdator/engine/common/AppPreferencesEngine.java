/*
 * Wraps the app's default SharedPreferences in static typed getters and setters for boolean, int,
 * long, string and string-set values, addressed by the public key constants. Every call first runs
 * init, which caches the SharedPreferences from the first non-null Context. Getters return the
 * given default on any exception, and the overloads without a default take one from the per-type
 * tables, falling back to false, 0 or an empty string. Setters write through commit. serialize and
 * deserialize turn a set of strings into one delimited string and back.
 */
package com.obdator.engine.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AppPreferencesEngine {

  public static final String PREF_DEFINITIONS_FILE_VERSION = "PREF_DEFINITIONS_FILE_VERSION";
  public static final String PREF_DEFINITIONS_LOADED = "PREF_DEFINITIONS_LOADED";
  public static final String PREF_DEFINITIONS_LAST_UPDATE = "PREF_DEFINITIONS_LAST_UPDATE";
  public static final String PREF_DEF_FULL_URL_PATH = "PREF_DEF_FULL_URL_PATH";
  public static final String PREF_ANTIVIRUS_LAST_SCAN = "last_scan";

  public static final String PREF_ANTIVIRUS_SHIELDS_FILE_SYSTEM = "PREF_SHIELDS_FILE_SYSTEM";
  public static final String PREF_ANTIVIRUS_SHIELDS_EXECUTION = "PREF_SHIELDS_EXECUTION";
  public static final String PREF_ANTIVIRUS_SHIELDS_INSTALL = "PREF_SHIELDS_INSTALL";
  public static final String PREF_ANTIVIRUS_SHIELDS_DIALER = "PREF_SHIELDS_DIALER";
  public static final String PREF_LOST_DEVICE_ENABLED = "PREF_SHIELDS_LOST_PHONE";
  public static final String PREF_SECURE_BROWSING_ENABLED = "PREF_SHIELDS_SECURE_BROWSING";

  public static final String PREF_ACTIVE_PROTECTION_MASTER_SWITCH = "PREF_ACTIVE_PROTECTION_MASTER_SWITCH";

  public static final String PREF_LOST_DEVICE_WATCH_SIMCARD = "PREF_LOST_DEVICE_WATCH_SIMCARD";

  public static final String PREF_CACHED_DEFINITIONS_FILE_VER = "PREF_CACHED_DEFINITIONS_FILE_VER";
  public static final String PREF_USE_CLOUD_BASED_SCANNING = "PREF_USE_CLOUD_BASED_SCANNING";

  //Keep track of current number of threats
  public static final String PREF_ANTIVIRUS_CURRENT_FILE_THREAT_COUNT = "CURRENT_FILE_THREAT_COUNT";
  public static final String PREF_ANTIVIRUS_CURRENT_APP_THREAT_COUNT = "CURRENT_APP_THREAT_COUNT";

  public static final String PREF_SETTINGS_AUDIT_UNKSRC_ENABLED = "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED";
  public static final String PREF_SETTINGS_AUDIT_USBDBG_ENABLED = "PREF_SETTINGS_AUDIT_USBDBG_ENABLED";

  public static final String PREF_DEVICE_ADMINISTRATION_ENABLED = "PREF_DEVICE_ADMINISTRATION_ENABLED";

  public static final String PREF_SCAN_LATER_LIST = "PREF_SCAN_LATER_LIST";

  public static final String PREF_IPM_MESSAGE_VERSION_DISMISS = "IPM_MESSAGE_VERSION_DISMISS";
  public static final String PREF_LICENSE_INFO = "PREF_LICENSE_INFO";
  public static final String PREF_LICENSE_DEVICE_ID = "PREF_LICENSE_DEVICE_ID";

  public static final String PREF_ANTIVIRUS_LAST_DEF_UPDATE_FAILURE = "PREF_LAST_DEF_UPDATE_FAILURE";
  public static final String PREF_IPM_LAST_MESSAGE_REQUEST = "IPM_LAST_MESSAGE_REQUEST";

  // Default values per key type: { bool, int, long, string }
  private static final Map<String, Integer> PREF_INTEGERS =
      Collections.unmodifiableMap(new HashMap<String, Integer>() {
        // Each table is an anonymous HashMap or HashSet subclass filled in an instance initializer
        // and wrapped read-only; the ID is declared because those classes are Serializable. This
        // one is empty, so getIntDefault returns 0 for every key.
        private static final long serialVersionUID = 1L;

        {
        }
      });
  private static final Map<String, Long> PREF_LONGS =
      Collections.unmodifiableMap(new HashMap<String, Long>() {
        // Empty too, so every long default is 0.
        private static final long serialVersionUID = 1L;

        {
        }
      });

  private static final Map<String, String> PREF_STRINGS =
      Collections.unmodifiableMap(new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
          // The default is a compile-time constant, so its value is inlined here although declared
          // further down; a non-constant initializer would still be null at this point.
          put(PREF_DEFINITIONS_FILE_VERSION, PREF_DEFINITIONS_FILE_VERSION_DEFAULT);
        }
      });

  private static final String PREF_DEFINITIONS_FILE_VERSION_DEFAULT = "1";

  // Boolean keys whose default is true
  private static final Set<String> PREF_BOOLEANS =
      Collections.unmodifiableSet(new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
          // Keys listed here default to true in getBooleanPreference(ctx, key); every other key
          // defaults to false.
          add(PREF_LOST_DEVICE_WATCH_SIMCARD);
          add(PREF_ACTIVE_PROTECTION_MASTER_SWITCH);
          add(PREF_USE_CLOUD_BASED_SCANNING);
        }
      });

  public static final String PREF_RESTORE_QRT_FILEPATH = "PREF_RESTORE_QRT_FILEPATH";
  public static final String PREF_RESTORE_PACKAGE_NAME = "PREF_RESTORE_PACKAGE_NAME";
  public static final String PREF_RESTORE_QRT_TEMPNAME = "PREF_RESTORE_QRT_TEMPNAME";

  public static final String PREF_LOST_DEVICE_IN_LOCKDOWN = "ild";

  /**
   * Set once by init and never reset; built from the application context so no Activity is held.
   */
  private static SharedPreferences m_shared = null;

  //utility for serializing and storing sets in shared preferences
  private static final String serializationDelimiter = "+-+";
  /**
   * Joins the elements with the delimiter between them, never before the first; null or empty
   * input gives "". HashSet order is unspecified, so {"a", "b"} may give "a+-+b" or "b+-+a".
   */
  public static String serialize(HashSet<String> strings) {
	  StringBuilder sb = new StringBuilder();
	  if (strings != null) {
		  for (String string : strings) {
			  if (sb.length() > 0)
				  sb.append(serializationDelimiter);
			  sb.append(string);
		  }
	  }
	  return sb.toString();
  }
  /**
   * The \Q...\E quoting makes split match the delimiter literally, as + is a regex quantifier. An
   * empty string yields one empty element, and an element that itself contains the delimiter comes
   * back as several.
   */
  public static String[] deserialize(String str) {
	  return str.split("\\Q" + serializationDelimiter + "\\E");
  }

  private AppPreferencesEngine() {
  }

  /**
   * The first call with a non-null ctx fixes m_shared; with a null ctx and nothing cached it stays
   * null.
   */
  private static void init(Context ctx) {
    if (ctx != null) {
      if (m_shared == null) {
        m_shared = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
      }
    }
  }

  private static boolean getBooleanDefault(String key) {
    return PREF_BOOLEANS.contains(key);
  }

  private static int getIntDefault(String key) {
    Integer res = PREF_INTEGERS.get(key);

    return (res == null ? 0 : res);
  }

  private static long getLongDefault(String key) {
    Long res = PREF_LONGS.get(key);

    return (res == null ? 0 : res);
  }

  private static String getStringDefault(String key) {
    String res = PREF_STRINGS.get(key);

    return (res == null ? "" : res);
  }

  /**
   * The catch covers a null m_shared and the ClassCastException SharedPreferences throws when the
   * key holds another type, returning def in both cases.
   */
  public static boolean getBooleanPreference(Context ctx, String key, boolean def) {
    try {
      init(ctx);
      return m_shared.getBoolean(key, def);
    } catch (Exception e) {
      return def;
    }
  }

  public static boolean getBooleanPreference(Context ctx, String key) {
    return getBooleanPreference(ctx, key, getBooleanDefault(key));
  }

  /**
   * commit writes synchronously and its success flag is ignored; unlike the getters nothing is
   * caught, so a first call needs a non-null ctx.
   */
  public static void setBooleanPreference(Context ctx, String key, boolean value) {
    init(ctx);
    m_shared.edit().putBoolean(key, value).commit();
  }

  public static int getIntPreference(Context ctx, String key, int def) {
    try {
      init(ctx);
      return m_shared.getInt(key, def);
    } catch (Exception e) {
      return def;
    }
  }

  public static int getIntPreference(Context ctx, String key) {
    return getIntPreference(ctx, key, getIntDefault(key));
  }

  public static void setIntPreference(Context ctx, String key, int value) {
    init(ctx);
    m_shared.edit().putInt(key, value).commit();
  }

  public static long getLongPreference(Context ctx, String key, long def) {
    try {
      init(ctx);
      return m_shared.getLong(key, def);
    } catch (Exception e) {
      return def;
    }
  }

  public static long getLongPreference(Context ctx, String key) {
    return getLongPreference(ctx, key, getLongDefault(key));
  }

  public static void setLongPreference(Context ctx, String key, long value) {
    init(ctx);
    m_shared.edit().putLong(key, value).commit();
  }

  public static String getStringPreference(Context ctx, String key, String def) {
    try {
      init(ctx);
      return m_shared.getString(key, def);
    } catch (Exception e) {
      return def;
    }
  }

  /**
   * With no table entry the default is "", except PREF_DEFINITIONS_FILE_VERSION, which defaults to
   * its constant.
   */
  public static String getStringPreference(Context ctx, String key) {
    return getStringPreference(ctx, key, getStringDefault(key));
  }

  public static void setStringPreference(Context ctx, String key, String value) {
    init(ctx);
    m_shared.edit().putString(key, value).commit();
  }

  /**
   * The returned set is the one held by SharedPreferences and should not be modified; copy it
   * before changing.
   */
  public static Set<String> getStringSetPreference(Context ctx, String key, Set<String> def) {
    try {
      init(ctx);
      return m_shared.getStringSet(key, def);
    } catch (Exception e) {
      return def;
    }
  }

  public static void setStringSetPreference(Context ctx, String key, Set<String> value) {
    init(ctx);
    m_shared.edit().putStringSet(key, value).commit();
  }

  /**
   * After removal the getters return their defaults for this key.
   */
  public static void removePreference(Context ctx, String key) {
    init(ctx);
    m_shared.edit().remove(key).commit();
  }

}
