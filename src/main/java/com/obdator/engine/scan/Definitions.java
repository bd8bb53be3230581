package com.obdator.engine.scan;

import android.content.Context;

import com.obdator.engine.common.EngineLicenseManager;

import java.io.IOException;
import java.util.Date;

/**
 * Provides methods related to definition downloading and updating
 * 
 */
public class Definitions
{
	/**
	 * Exception thrown if the definitions file is corrupt
	 */
	public static class WRDefinitionsFileCorrupt extends Exception
	{
		/**
		 * Keeps the underlying failure as the cause.
		 */
		public WRDefinitionsFileCorrupt(String message, Throwable e)
		{
			super(message, e);
		}
	}
	
	/**
	 * Every wrapper here uses the one process-wide ScannerLocal instance, whatever context is
	 * passed.
	 */
	private static ScannerLocal local(Context context)
	{
		return ScannerLocal.Instance();
	}

	/**
	 * Static methods only; not instantiable.
	 */
	private Definitions()
	{
	}

	/**
	 * Returns the current library definition download url.
	 * 
	 * @param context
	 *            - the context of the application requesting the service
	 * @return String - the current definition download url.
	 */
	public static String getDefinitionsURL(Context context)
	{
		return local(context).getDefinitionsURL();
	}

	/**
	 * Sets the definition download url.
	 * 
	 * @param context
	 *            - the context of the application requesting the service
	 * @param url
	 *            - the new download url to use for updating definitions.
	 */
	public static void setDefinitionsURL(Context context, String url)
	{
		// The one-argument form always enables cloud detections.
		setDefinitionsURL(context, url, true);
	}

	public static void setDefinitionsURL(Context context, String url, boolean enableCloudDetections)
	{
		local(context).setDefinitionsURL(url, enableCloudDetections);
	}

	/**
	 * Indicates if the library configuration file is configured to use cloud-based scans
	 *
	 * @param context
	 * 			- the context of the application requesting the service
	 * @return boolean - true indicates that the library is configured to use cloud-based scans, false indicates otherwise
	 */
	public static boolean cloudBasedScanningEnabled(Context context)
	{
		// This and getDefsVersion are static on ScannerLocal and get the context directly.
		return ScannerLocal.cloudBasedScanningEnabled(context);
	}

	/**
	 * Returns the date of the last definition update performed by the library.
	 * 
	 * @param context
	 *            - the context of the application requesting the service
	 * @return Date - the date of the most recent definition update from the
	 *         server.
	 */
	public static Date getLastUpdate(Context context)
	{
		return local(context).getLastUpdate();
	}

	/**
	 * Returns the internal definition version the library is currently using.
	 * This is not to be mistaken with the library's version number.
	 * 
	 * @param context
	 *            - the context of the application requesting the service
	 * @return String - the version of the definitions file that the library is
	 *         using.
	 */
	public static String getDefsVersion(Context context)
	{
		return ScannerLocal.getDefsVersion(context);
	}

	/**
	 * Returns if a definition update is currently in progress.
	 * 
	 * @param context
	 *            - the context of the application requesting the service
	 * @return boolean - returns true if a definition update is in progress,
	 *         false otherwise.
	 */
	public static boolean getDefUpdateInProgress(Context context)
	{
		return local(context).getDefUpdateInProgress();
	}

	/**
	 * Resets the definitions to use in the library to the definitions released
	 * with this version.
	 * 
	 * @param context
	 *            - the context of the application requesting the service
	 * @return boolean - true if the reset was successful, false otherwise
	 */
	public static boolean resetDefs(Context context)
	{
		return local(context).resetDefs();
	}

	/**
	 * Attempts to update the definitions used for scanning. This method will
	 * attempt to pull down the most recent definitions from the server URL
	 * previously set for this library.
	 * 
	 * @param context
	 *            - the context of the application requesting the service
	 * @return boolean - returns true if definitions have been updated to the
	 *         latest version successfully or are already up to date, false
	 *         otherwise.
	 */
	public static boolean updateDefinitions(Context context)
			throws IOException, WRDefinitionsFileCorrupt
	{
		// The license check runs before any update is attempted. Anything it throws reaches the
		// caller and stops the update.
		EngineLicenseManager.checkLicenseValid(context);
		return local(context).updateDefinitions();
	}

	/**
	 * Unlike updateDefinitions, this runs no license check.
	 */
	public static boolean reloadDefinitions(Context context)
	{
		return local(context).reloadDefinitions();
	}
}
