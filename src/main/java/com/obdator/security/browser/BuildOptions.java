/*
 * Reads build options as JSON from two app asset files, a base file and an override file whose
 * keys replace the base. The two are merged once into a cached object, and typed getters read from
 * it. When a key is absent or unreadable, each getter falls back to its own defaults table and
 * then to an empty string, zero or false. A missing or unparseable file counts as an empty object.
 */
package com.obdator.security.browser;

import android.content.Context;

import com.obdator.security.browser.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildOptions {
    /**
     * Log tag passed with every message in this class.
     */
    private static final String TAG = "WebrootSecurity";
    private static final String STATIC_BUILD_OPTIONS_FILENAME = "staticbuildopts";
    private static final String OVERRIDE_BUILD_OPTIONS_FILENAME = "buildopts";
    public static final String BUILD_OPTION_KEYCODE = "keycode";
    public static final String BUILD_OPTION_IS_MDM_BROWSER = "isMdmBrowser";
    /**
     * Fallback tables used only when the merged JSON lacks an option; the anonymous subclasses add
     * no entries, so the fallbacks here resolve to the empty string, 0 and false.
     */
    private static final Map<String, String> BUILD_OPTION_STRINGS = Collections.unmodifiableMap(new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
    });
    private static final Map<String, Integer> BUILD_OPTION_INTEGERS = Collections.unmodifiableMap(new HashMap<String, Integer>() {
        private static final long serialVersionUID = 1L;
    });
    /**
     * Boolean fallback: an option listed here reads as true, any other as false.
     */
    private static final Set<String> BUILD_OPTION_BOOLEANS = Collections.unmodifiableSet(new HashSet<String>() {
        private static final long serialVersionUID = 1L;
    });

    /**
     * Merged options cached after the first lookup; null means not yet loaded, and nothing here
     * resets it.
     */
    private static JSONObject m_buildOptionsObj = null;

    private BuildOptions() {}

    public static String getStringBuildOption(Context appCtx, String optionName) {
        try {
            // Only JSONException is caught here, which is what a missing key raises.
            return getBuildOptionsObj(appCtx).getString(optionName);
        } catch (JSONException e) {
            if (BUILD_OPTION_STRINGS.containsKey(optionName)) {
                return BUILD_OPTION_STRINGS.get(optionName);
            } else {
                return "";
            }
        }
    }

    public static int getIntBuildOption(Context appCtx, String optionName) {
        try {
            // Any exception, including a value that cannot be read as an int, leads to the
            // fallback.
            return getBuildOptionsObj(appCtx).getInt(optionName);
        } catch (Exception e) {
            if (BUILD_OPTION_INTEGERS.containsKey(optionName)) {
                return BUILD_OPTION_INTEGERS.get(optionName);
            } else {
                return 0;
            }
        }
    }

    public static boolean getBooleanBuildOption(Context appCtx, String optionName) {
        try {
            return getBuildOptionsObj(appCtx).getBoolean(optionName);
        } catch (Exception e) {
            return BUILD_OPTION_BOOLEANS.contains(optionName);
        }
    }

    private static JSONObject getBuildOptionsObj(Context appCtx) {
        // Loads the base file, then copies each key of the override file onto it, replacing any
        // base value with the same name. Example: base {"keycode":"a"} and override
        // {"keycode":"b"} give "b". Later calls return the cached object without reading the files
        // again.
        if (m_buildOptionsObj != null) {
            return m_buildOptionsObj;
        }

        m_buildOptionsObj = new JSONObject();

        Log.d(TAG, "Loading build options");
        m_buildOptionsObj = loadBuildOptionsFromFile(appCtx, STATIC_BUILD_OPTIONS_FILENAME);
        JSONObject overridesObj = loadBuildOptionsFromFile(appCtx, OVERRIDE_BUILD_OPTIONS_FILENAME);

        // names() is null for an object with no keys, so an empty or missing override file skips
        // the merge.
        if (overridesObj.names() != null) {
            for (int i = 0; i < overridesObj.names().length(); i++) {
                try {
                    m_buildOptionsObj.put((String) overridesObj.names().get(i), overridesObj.get((String) overridesObj.names().get(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "Exception trying to replace build options values with overrides.  Override value will be ignored.", e);
                }
            }
        }

        return m_buildOptionsObj;
    }

    private static JSONObject loadBuildOptionsFromFile(Context appCtx, String fileName) {
        // Reads the named asset in 1024-byte chunks until read returns -1, then parses the
        // collected text.
        JSONObject buildOptionsObj = null;

        try {
            InputStream stream = appCtx.getAssets().open(fileName);

            if (stream != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int count;
                count = stream.read(data, 0, 1024);
                // A read of zero bytes writes nothing and loops again; only -1 ends the loop.
                while (count >= 0) {
                    byteArrayOutputStream.write(data, 0, count);
                    count = stream.read(data, 0, 1024);
                }

                try {
                    buildOptionsObj = new JSONObject(byteArrayOutputStream.toString());
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException loading build options - using blank build options", e);
                }
                stream.close();
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFoundException loading build options file - using blank build options");
        } catch (IOException e) {
            Log.d(TAG, "IOException loading build options file - using blank build options", e);
        }

        // if loading from file fails for anyreason, just set up an empty object so we don't have to deal with the overhead of null-checks throughout this class
        if (buildOptionsObj == null) {
            buildOptionsObj = new JSONObject();
        }

        return buildOptionsObj;
    }
}
