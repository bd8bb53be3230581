package com.obdator.engine.scan;

import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.common.Logging;

/**
 * The record of scan results: one entry per scanned item, written to the engine log. Each entry
 * also stamps the "last_scan" preference that RiskScoreHelper reads to tell how recent the last
 * scan is.
 */
public final class ScanLog
{
	private ScanLog(){}

	/**
	 * No Context reaches here: the preference goes through AppPreferencesEngine's cached store,
	 * which ScanExecutor.execute has opened before any entry is written.
	 *
	 * @param filePath the scanned file.
	 * @param packageName its package, or null for a file that is not an app.
	 * @param metadata the detection, or null when the item is clean or ignored.
	 */
	public static void addEntry(String filePath, String packageName, DefinitionMetadata metadata)
	{
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder("Scanned ").append(filePath);
		if (packageName != null)
		{
			sb.append(" [").append(packageName).append("]");
		}
		if (metadata == null)
		{
			sb.append(": clean");
		}
		else
		{
			sb.append(": ").append(metadata.getName()).append(" (").append(metadata.getCategory()).append(")");
		}
		Logging.i(sb.toString());

		AppPreferencesEngine.setLongPreference(null, AppPreferencesEngine.PREF_ANTIVIRUS_LAST_SCAN, now);
	}
}
