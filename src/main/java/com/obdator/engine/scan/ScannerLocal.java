package com.obdator.engine.scan;

import android.content.Context;

import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.common.Logging;
import com.obdator.engine.httplib.CloudConnection;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local definitions: a list of known definitions by id, downloaded from the definitions URL
 * and kept in the preferences together with its version. They name detections whose metadata is
 * missing (old quarantine headers carry only a definition id).
 *
 * Definitions file, as served at the definitions URL:
 * {"version":"2","definitions":[{"id":1001,"name":"Android.Trojan.Sample","category":1,
 * "customType":""},...]}; category is a DefinitionCategoryEnum number.
 *
 * The instance methods get no Context (Definitions drops it), so they use the last context a
 * static method was given, or, before that, AppPreferencesEngine's cached store.
 */
public final class ScannerLocal
{
	/**
	 * The stored definitions file, as downloaded. Its version is in
	 * PREF_CACHED_DEFINITIONS_FILE_VER; the version in use is PREF_DEFINITIONS_FILE_VERSION,
	 * which reads "1" (the definitions released with the library: none) until a file is loaded.
	 */
	private static final String PREF_CACHED_DEFINITIONS = "PREF_CACHED_DEFINITIONS";
	private static final int TIMEOUT_MS = 30 * 1000;

	private static ScannerLocal m_singleton = null;
	private static Context m_context = null;

	private final Object m_sync = new Object();
	private boolean m_updateInProgress = false;
	/**
	 * Loaded definitions by id; null until the stored file is first read in this process.
	 */
	private HashMap<String, DefinitionMetadata> m_definitions = null;

	private ScannerLocal(){}

	public static synchronized ScannerLocal Instance()
	{
		if (m_singleton == null) m_singleton = new ScannerLocal();
		return m_singleton;
	}

	private static void rememberContext(Context context)
	{
		if (context != null) m_context = context.getApplicationContext();
	}

	public String getDefinitionsURL()
	{
		return AppPreferencesEngine.getStringPreference(m_context, AppPreferencesEngine.PREF_DEF_FULL_URL_PATH);
	}

	public void setDefinitionsURL(String url, boolean enableCloudDetections)
	{
		AppPreferencesEngine.setStringPreference(m_context, AppPreferencesEngine.PREF_DEF_FULL_URL_PATH, url);
		AppPreferencesEngine.setBooleanPreference(m_context, AppPreferencesEngine.PREF_USE_CLOUD_BASED_SCANNING, enableCloudDetections);
	}

	/**
	 * The same preference LmBase reads; true until setDefinitionsURL turns it off.
	 */
	public static boolean cloudBasedScanningEnabled(Context context)
	{
		rememberContext(context);
		return AppPreferencesEngine.getBooleanPreference(context, AppPreferencesEngine.PREF_USE_CLOUD_BASED_SCANNING);
	}

	/**
	 * @return the time of the last successful update or up-to-date check, or null if there was
	 *         none.
	 */
	public Date getLastUpdate()
	{
		long ms = AppPreferencesEngine.getLongPreference(m_context, AppPreferencesEngine.PREF_DEFINITIONS_LAST_UPDATE);
		return (ms == 0) ? null : new Date(ms);
	}

	public static String getDefsVersion(Context context)
	{
		rememberContext(context);
		return AppPreferencesEngine.getStringPreference(context, AppPreferencesEngine.PREF_DEFINITIONS_FILE_VERSION);
	}

	public boolean getDefUpdateInProgress()
	{
		synchronized (m_sync)
		{
			return m_updateInProgress;
		}
	}

	/**
	 * Drops the downloaded definitions and goes back to the ones released with the library.
	 * Refused (false) while an update runs.
	 */
	public boolean resetDefs()
	{
		synchronized (m_sync)
		{
			if (m_updateInProgress) return false;
			AppPreferencesEngine.removePreference(m_context, PREF_CACHED_DEFINITIONS);
			AppPreferencesEngine.removePreference(m_context, AppPreferencesEngine.PREF_CACHED_DEFINITIONS_FILE_VER);
			AppPreferencesEngine.removePreference(m_context, AppPreferencesEngine.PREF_DEFINITIONS_FILE_VERSION);
			AppPreferencesEngine.setBooleanPreference(m_context, AppPreferencesEngine.PREF_DEFINITIONS_LOADED, false);
			m_definitions = new HashMap<String, DefinitionMetadata>();
			return true;
		}
	}

	/**
	 * Downloads the file at the definitions URL, checks it, stores it and loads it. A file whose
	 * version is the one in use leaves everything as it is. Returns false only when another update
	 * is running. Download failures and bad files stamp PREF_LAST_DEF_UPDATE_FAILURE and are
	 * thrown.
	 */
	public boolean updateDefinitions() throws IOException, Definitions.WRDefinitionsFileCorrupt
	{
		synchronized (m_sync)
		{
			if (m_updateInProgress) return false;
			m_updateInProgress = true;
		}
		try
		{
			String url = getDefinitionsURL();
			Logging.d("Updating definitions from " + url);
			String text = download(url);
			HashMap<String, DefinitionMetadata> defs = new HashMap<String, DefinitionMetadata>();
			String version = parse(text, defs);

			synchronized (m_sync)
			{
				if (!version.equals(getDefsVersion(m_context)) || m_definitions == null)
				{
					AppPreferencesEngine.setStringPreference(m_context, PREF_CACHED_DEFINITIONS, text);
					AppPreferencesEngine.setStringPreference(m_context, AppPreferencesEngine.PREF_CACHED_DEFINITIONS_FILE_VER, version);
					load(version, defs);
				}
				else
				{
					Logging.d("Definitions already up to date: " + version);
				}
			}
			AppPreferencesEngine.setLongPreference(m_context, AppPreferencesEngine.PREF_DEFINITIONS_LAST_UPDATE, System.currentTimeMillis());
			return true;
		}
		catch (IOException | Definitions.WRDefinitionsFileCorrupt e)
		{
			AppPreferencesEngine.setLongPreference(m_context, AppPreferencesEngine.PREF_ANTIVIRUS_LAST_DEF_UPDATE_FAILURE, System.currentTimeMillis());
			throw e;
		}
		finally
		{
			synchronized (m_sync)
			{
				m_updateInProgress = false;
			}
		}
	}

	/**
	 * Loads the stored definitions again; with none stored, the ones released with the library.
	 * Returns false if the stored file no longer reads.
	 */
	public boolean reloadDefinitions()
	{
		synchronized (m_sync)
		{
			String text = AppPreferencesEngine.getStringPreference(m_context, PREF_CACHED_DEFINITIONS);
			HashMap<String, DefinitionMetadata> defs = new HashMap<String, DefinitionMetadata>();
			if (text == null || text.length() == 0)
			{
				m_definitions = defs;
				return true;
			}
			try
			{
				load(parse(text, defs), defs);
				return true;
			}
			catch (Definitions.WRDefinitionsFileCorrupt e)
			{
				Logging.e("Stored definitions are corrupt", e);
				return false;
			}
		}
	}

	/**
	 * Metadata already known is returned as it is. Missing metadata is looked up by definition id
	 * in the loaded definitions (loading the stored ones on first use); an unknown id gives null.
	 */
	public static DefinitionMetadata updateDefMetadataIfMissing(Context context, DefinitionMetadata metadata, String defId)
	{
		if (metadata != null || defId == null || defId.length() == 0) return metadata;

		rememberContext(context);
		ScannerLocal local = Instance();
		synchronized (local.m_sync)
		{
			if (local.m_definitions == null) local.reloadDefinitions();
			return (local.m_definitions == null) ? null : local.m_definitions.get(defId);
		}
	}

	private void load(String version, HashMap<String, DefinitionMetadata> defs)
	{
		m_definitions = defs;
		AppPreferencesEngine.setStringPreference(m_context, AppPreferencesEngine.PREF_DEFINITIONS_FILE_VERSION, version);
		AppPreferencesEngine.setBooleanPreference(m_context, AppPreferencesEngine.PREF_DEFINITIONS_LOADED, true);
		Logging.d(String.format("Definitions %s loaded, %d entries", version, defs.size()));
	}

	/**
	 * Fills defs from the file text and returns its version. Anything but the format above is
	 * corrupt.
	 */
	private static String parse(String text, HashMap<String, DefinitionMetadata> defs) throws Definitions.WRDefinitionsFileCorrupt
	{
		try
		{
			JSONObject jo = new JSONObject(text);
			String version = jo.getString("version");
			if (version.length() == 0)
				throw new JSONException("empty version");
			JSONArray arr = jo.getJSONArray("definitions");
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject d = arr.getJSONObject(i);
				long id = d.getLong("id");
				defs.put(String.valueOf(id), new DefinitionMetadata(d.getString("name"),
						DefinitionCategoryEnum.fromValue(d.getInt("category")), id, d.optString("customType", "")));
			}
			return version;
		}
		catch (JSONException e)
		{
			throw new Definitions.WRDefinitionsFileCorrupt("Definitions file is corrupt: " + e.getMessage(), e);
		}
	}

	private static String download(String url) throws IOException
	{
		try
		{
			return new CloudConnection(TIMEOUT_MS, TIMEOUT_MS).get(url, null).getResult();
		}
		catch (CloudConnection.CcException e)
		{
			throw new IOException("Definitions download failed: " + e.getMessage(), e);
		}
	}
}
