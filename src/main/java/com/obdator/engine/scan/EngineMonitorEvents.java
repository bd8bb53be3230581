package com.obdator.engine.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.obdator.engine.common.AppPreferencesEngine;
import com.obdator.engine.scan.ActiveProtectionEvents.EventTypes;
import com.obdator.engine.secureweb.Log;

/**
 * The "bridge" between the engine's protection events and the app's {@link EventHandler} service.
 * Internal use only.
 */
final class EngineMonitorEvents
{
	// Intent extra tags
	protected final static String EVENT_HANDLER_CLASS_NAME = "hcEHClassName";
	private final static String TAG_ASYNCSCANCANCELED = "canceled";
	private final static String TAG_ASYNCSCANTHREATS = "threatsFound";
	private final static String TAG_MONITOREVENTTYPE = "monitorEventType";
	private final static String TAG_NUMBERDIALED = "numberDialed";
	private final static String TAG_SAFE = "safe";
	private final static String TAG_MATCHEDDEF = "matchedDef";
	private final static String TAG_FILEDETECTIONS = "fileDetections";
	private final static String TAG_FILEPATH = "filePath";
	private final static String TAG_PACKAGENAME = "packageName";
	private final static String TAG_DISPLAYNAME = "displayName";

	/**
	 * A single shared Gson object, used for the array and metadata extras that Bundle cannot carry
	 * directly.
	 */
	private final static Gson m_gson = new Gson();

	/**
	 * Loaded lazily from preferences by EventHandler.isValid and cached for the life of the
	 * process. Once set it is never refreshed, so a handler class saved later by the service is
	 * not picked up.
	 */
	private static Class<?> m_eventHandlerIntentServiceClass;

	private EngineMonitorEvents()
	{
	}

	// --------------------------------------------- METHODS ---------------------------------------------

	/**
	 * @param intent to be tested.
	 * @return true if the input intent was one of the EventHandlerIntents that we support.
	 */
	public static boolean isMyIntent(Intent intent)
	{
		// An intent is counted as ours only when it has the event type extra; its value is not
		// checked.
		boolean isMe = false;

		if ( intent != null && intent.hasExtra(TAG_MONITOREVENTTYPE) )
		{
			isMe = true;
		}

		return isMe;
	}

	/**
	 * Call this method to determine which event an Intent carries.
	 *
	 * @param intent object to test.
	 * @return the event type, or {@link EventTypes#UNCLASSIFIED} if none is present.
	 */
	public static EventTypes extractEventType(Intent intent)
	{
		EventTypes eventType = EventTypes.UNCLASSIFIED;

		if ( intent != null && intent.hasExtra(TAG_MONITOREVENTTYPE) )
		{
			Bundle extras = intent.getExtras();
			if ( extras != null )
			{
				// The event type is sent as a Serializable enum; if the key is present but holds
				// null, the method returns null and not UNCLASSIFIED.
				eventType = (EventTypes)extras.get(TAG_MONITOREVENTTYPE);
			}
		}

		return eventType;
	}

	// ---------------------------- Setters + Getters ----------------------------

	/**
	 * Marks whether a scan was canceled.
	 */
	private static void setTagScanCanceled(Intent source, boolean canceled)
	{
		source.putExtra(TAG_ASYNCSCANCANCELED, canceled);
	}

	/**
	 * @return <code>true</code> if the scan was canceled and the other results can't be trusted.
	 */
	public static boolean extractScanCanceled(Intent intent)
	{
		boolean aScanIsCanceled = false;

		if ( intent != null )
		{
			aScanIsCanceled = intent.getBooleanExtra(TAG_ASYNCSCANCANCELED, false);
		}

		return aScanIsCanceled;
	}

	/**
	 * Set the number of threats found.
	 *
	 * @param source     to modify.
	 * @param numThreats positive integer.
	 */
	private static void setTagThreatsFound(Intent source, int numThreats)
	{
		source.putExtra(TAG_ASYNCSCANTHREATS, numThreats);
	}

	/**
	 * @return number of threats found, or zero if not set.
	 */
	public static int extractThreatsFound(Intent source)
	{
		int numThreats = 0;

		if ( source != null )
		{
			numThreats = source.getIntExtra(TAG_ASYNCSCANTHREATS, 0);
		}

		return numThreats;
	}

	/**
	 * @param source        to modify.
	 * @param numberDialled may be null.
	 */
	private static void setTagNumberDialed(Intent source, String numberDialled)
	{
		// A null number is left out, so extractNumberDialed returns null for it.
		if ( numberDialled != null ) source.putExtra(TAG_NUMBERDIALED, numberDialled);
	}

	/**
	 * @return number dialed, but may be null.
	 */
	public static String extractNumberDialed(Intent source)
	{
		String numberDialed = null;

		if ( source != null )
		{
			numberDialed = source.getStringExtra(TAG_NUMBERDIALED);
		}

		return numberDialed;
	}

	/**
	 * Another way of communicating information back to a client, e.g. the result of a scan.
	 *
	 * @param source to modify.
	 * @param safe   value associated with the scan result.
	 */
	private static void setTagSafe(Intent source, boolean safe)
	{
		source.putExtra(TAG_SAFE, safe);
	}

	/**
	 * @return the safe flag, or false if not set.
	 */
	public static boolean extractSafe(Intent source)
	{
		boolean safe = false;

		if ( source != null )
		{
			safe = source.getBooleanExtra(TAG_SAFE, false);
		}

		return safe;
	}

	/**
	 * Use this when the eventType is {@link EventTypes#FSS_DETECTION}.
	 *
	 * @param source     to modify.
	 * @param detections with file item details.
	 */
	private static void setTagFileDetections(Intent source, MalwareFoundItemFile[] detections)
	{
		// Null or empty arrays are left out, so the reader gets null and never an empty array.
		if ( detections != null && detections.length > 0 )
		{
			source.putExtra(TAG_FILEDETECTIONS, m_gson.toJson(detections));
		}
	}

	/**
	 * Use this when the eventType is {@link EventTypes#FSS_DETECTION}.
	 *
	 * @return detection or null.
	 */
	public static MalwareFoundItemFile[] extractFileDetections(Intent source)
	{
		MalwareFoundItemFile[] detections = null;

		if ( source != null && source.hasExtra(TAG_FILEDETECTIONS) )
		{
			// Built with Gson's reflection, so no constructor of MalwareFoundItemFile runs.
			detections = m_gson.fromJson(source.getStringExtra(TAG_FILEDETECTIONS), MalwareFoundItemFile[].class);
		}

		return detections;
	}

	/**
	 * Use this when the eventType is either {@link EventTypes#FSS_FILE_DOWNLOADED} or
	 * {@link EventTypes#FSS_SCAN_START} or {@link EventTypes#FSS_SCAN_COMPLETE}.
	 *
	 * @param source   to modify.
	 * @param filePath is the value associated.
	 */
	private static void setTagFilepath(Intent source, String filePath)
	{
		if ( filePath != null ) source.putExtra(TAG_FILEPATH, filePath);
	}

	/**
	 * Use this when the eventType is either {@link EventTypes#FSS_FILE_DOWNLOADED} or
	 * {@link EventTypes#FSS_SCAN_START} or {@link EventTypes#FSS_SCAN_COMPLETE}.
	 *
	 * @return value associated with the above events. null otherwise.
	 */
	public static String extractFilepath(Intent source)
	{
		String filePath = null;

		if ( source != null )
		{
			filePath = source.getStringExtra(TAG_FILEPATH);
		}

		return filePath;
	}

	/**
	 * Use this when the eventType is {@link EventTypes#PACKAGE_ADDED}
	 * {@link EventTypes#PACKAGE_REPLACED} or {@link EventTypes#PACKAGE_UNINSTALLED}.
	 *
	 * @param source   to modify.
	 * @param pkgName to save.
	 */
	private static void setTagPackagename(Intent source, String pkgName)
	{
		if ( pkgName != null ) source.putExtra(TAG_PACKAGENAME, pkgName);
	}

	/**
	 * Use this when the eventType is {@link EventTypes#PACKAGE_ADDED}
	 * {@link EventTypes#PACKAGE_REPLACED} or {@link EventTypes#PACKAGE_UNINSTALLED}.
	 *
	 * @param source to retrieve info from.
	 * @return packageName of app referenced in the event or null, otherwise.
	 */
	public static String extractPackagename(Intent source)
	{
		String pkgName = null;

		if ( source != null )
		{
			pkgName = source.getStringExtra(TAG_PACKAGENAME);
		}

		return pkgName;
	}

	/**
	 * Use this when the eventType is {@link EventTypes#IS_SCAN_START}, {@link EventTypes#IS_SCAN_COMPLETE},
	 * {@link EventTypes#IS_DETECTION} or {@link EventTypes#ES_DETECTION}.
	 *
	 * @param source    to modify.
	 * @param disName to save.
	 */
	private static void setTagDisplayname(Intent source, String disName)
	{
		if ( disName != null ) source.putExtra(TAG_DISPLAYNAME, disName);
	}

	/**
	 * Use this when the eventType is {@link EventTypes#IS_SCAN_START}, {@link EventTypes#IS_SCAN_COMPLETE},
	 * {@link EventTypes#IS_DETECTION} or {@link EventTypes#ES_DETECTION}.
	 *
	 * @return texted version of the application's name or null.
	 */
	public static String extractDisplayname(Intent source)
	{
		String disName = null;

		if ( source != null )
		{
			disName = source.getStringExtra(TAG_DISPLAYNAME);
		}

		return disName;
	}

	/**
	 * Use this when the event is of type {@link EventTypes#IS_DETECTION} or {@link EventTypes#ES_DETECTION}.
	 *
	 * @param source to modify.
	 * @param defMetadata the matched definition.
	 */
	private static void setTagDefinitionMetadata(Intent source, DefinitionMetadata defMetadata)
	{
		if ( defMetadata != null )
		{
			source.putExtra(TAG_MATCHEDDEF, m_gson.toJson(defMetadata));
		}
	}

	/**
	 * Use this when the eventType is {@link EventTypes#IS_DETECTION} or {@link EventTypes#ES_DETECTION}.
	 *
	 * @param source to retrieve info from.
	 * @return Instance of the definition.
	 */
	public static DefinitionMetadata extractDefinitionMetadata(Intent source)
	{
		DefinitionMetadata defMetadata = null;

		if ( source != null && source.hasExtra(TAG_MATCHEDDEF) )
		{
			// Gson fills the fields directly, so the string fields may be null if the JSON lacks
			// them. getCategory still returns Unclassified when the category is missing.
			defMetadata = m_gson.fromJson(source.getStringExtra(TAG_MATCHEDDEF), DefinitionMetadata.class);
		}

		return defMetadata;
	}

	// ---------------------------------------

	/**
	 * Common methods for sending information to the app.
	 */
	private static class EventHandler extends Intent
	{
		/**
		 * Construct an intent for the app layer to handle.
		 *
		 * @param context   used to address the app's event handler service.
		 * @param eventType is one of the event types that we support.
		 */
		public EventHandler(Context context, EventTypes eventType)
		{
			// This reads the cached class, so isValid must have passed first. Otherwise the intent
			// has no component and startService fails.
			super(context, m_eventHandlerIntentServiceClass);
			putExtra(TAG_MONITOREVENTTYPE, eventType);
		}

		/**
		 * @param context to conditionally start from.
		 * @return <code>true</code> if the protection service could be conditionally started and an EventHandler class has been defined by the app layer.
		 */
		public static boolean isValid(Context context)
		{
			boolean isValid = false;

			// Each event first tries to start protection. If that fails the event is dropped, even
			// when a handler class is known.
			if ( ActiveProtectionHelper.conditionallyStartActiveProtectionService( context ) )
			{
				if ( m_eventHandlerIntentServiceClass == null )
				{
					try
					{
						String className = AppPreferencesEngine.getStringPreference(context, EVENT_HANDLER_CLASS_NAME);
						// An empty class name means no handler is set, and the class is left
						// unloaded.
						if (className.length() > 0)
							m_eventHandlerIntentServiceClass = Class.forName(className);
					}
					catch ( ClassNotFoundException cnf )
					{
						Log.e("Error thrown: ", cnf);
					}
				}

				if ( m_eventHandlerIntentServiceClass != null ) isValid = true;
			}

			return isValid;
		}

		/**
		 * Redirects the given intent to the app's event handler class and tags it with the event type.
		 * @param source to modify.
		 * @param eventType to embed.
		 */
		public static void repackageIntent(Context context, EventTypes eventType, Intent source)
		{
			source.setClass(context, m_eventHandlerIntentServiceClass);
			source.putExtra(TAG_MONITOREVENTTYPE, eventType);
		}
	}

	// ----------------------------------- ON-ACCESS/MANUAL SCAN -----------------------------------

	/**
	 * @param context used to find the app's event handler.
	 */
	public static void fileSystemShieldFileDownloaded(Context context, String filePath)
	{
		// This event is not sent to in-process listeners, only to the app's service.
		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.FSS_FILE_DOWNLOADED);
			setTagFilepath(i, filePath);
			// Each event starts the handler service, one intent per event; the event type extra is
			// what tells them apart.
			context.startService(i);
		}
	}

	/**
	 * @param context used to find the app's event handler.
	 * @param manualScanPath is the path that is going to be scanned now.
	 */
	public static void fileSystemShieldScanStart(Context context, String manualScanPath)
	{
		// Let the listeners know first, since those are local to this process.
		ActiveProtectionListeners.tellListenersAboutFileSystemShieldScanningMemoryCard(manualScanPath);
		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.FSS_SCAN_START);
			setTagFilepath(i, manualScanPath);
			context.startService(i);
		}
	}

	/**
	 * @param context used to find the app's event handler.
	 * @param detectionItems provide information about what the engine found.
	 */
	public static void fileSystemShieldDetection(Context context, MalwareFoundItemFile[] detectionItems)
	{
		// Let the listeners know first, since those are local to this process.
		ActiveProtectionListeners.tellListenersAboutFileSystemShieldDetection(detectionItems);

		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.FSS_DETECTION);
			setTagFileDetections(i, detectionItems);
			context.startService(i);
		}
	}

	/**
	 * @param context used to find the app's event handler.
	 * @param manualScanPath is the path that we completed scanning.
	 */
	public static void fileSystemShieldScanComplete(Context context, String manualScanPath)
	{
		// Let the listeners know first, since those are local to this process.
		ActiveProtectionListeners.tellListenersAboutFileSystemShieldScanningMemoryCardComplete(manualScanPath);

		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.FSS_SCAN_COMPLETE);
			setTagFilepath(i, manualScanPath);
			context.startService(i);
		}
	}

	// ----------------------------------- INSTALL MONITOR -----------------------------------

	/**
	 * Notify the app that a new application has been installed.
	 * @param context to findus.
	 * @param packageName is the name of the package that has just been installed.
	 */
	protected static void packageAdded(Context context, String packageName)
	{
		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.PACKAGE_ADDED);
			setTagPackagename(i, packageName);
			context.startService(i);
		}
	}

	/**
	 * Notify the app that an application has been installed while it was already present. For example, an upgrade.
	 * @param context to findus.
	 * @param packageName is the name of the package that has just been replaced.
	 */
	protected static void packageReplaced(Context context, String packageName)
	{
		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.PACKAGE_REPLACED);
			setTagPackagename(i, packageName);
			context.startService(i);
		}
	}

	/**
	 * Notify the app that an application has been uninstalled.
	 * @param context to findus.
	 * @param packageName that was just uninstalled.
	 */
	protected static void packageUninstalled(Context context, String packageName)
	{
		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.PACKAGE_UNINSTALLED);
			setTagPackagename(i, packageName);
			context.startService(i);
		}
	}

	// ----------------------------------- INSTALL SHIELD -----------------------------------

	/**
	 * Notify listeners and the app that a package scan is starting.<br>
	 * @param context to findus.<br>
	 * @param packageName is the name of a package that is being scanned.<br>
	 */
	public static void installShieldScanStart(Context context, String packageName, String appName)
	{
		// Let the listeners know first, since those are local to this process.
		ActiveProtectionListeners.tellListenersAboutInstallShieldScanningPackage( packageName, appName );

		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.IS_SCAN_START);
			setTagPackagename(i, packageName);
			setTagDisplayname(i, appName);
			context.startService(i);
		}
	}

	/**
	 * @param context lets us find the corresponding method in the app layer that will handle this event.
	 * @param packageName is the name of the package that was scanned.
	 * @param matchedDef the definition that matched.
	 */
	public static void installShieldDetection(Context context, String packageName, String appName, DefinitionMetadata matchedDef)
	{
		// Let the listeners know first, since those are local to this process.
		ActiveProtectionListeners.tellListenersAboutInstallShieldDetection( packageName, appName, matchedDef );

		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.IS_DETECTION);
			setTagPackagename(i, packageName);
			setTagDisplayname(i, appName);
			setTagDefinitionMetadata(i, matchedDef);
			context.startService(i);
		}
	}

	/**
	 * Notify listeners and the app that a package scan has completed.
	 * @param context lets us find the corresponding method in the app layer that will handle this event.
	 * @param packageName is the name of the package that has finished scanning.
	 */
	public static void installShieldScanComplete(Context context, String packageName, String appName)
	{
		// Let the listeners know first, since those are local to this process.
		ActiveProtectionListeners.tellListenersAboutInstallShieldScanComplete( packageName, appName );

		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.IS_SCAN_COMPLETE);
			setTagPackagename(i, packageName);
			setTagDisplayname(i, appName);
			context.startService(i);
		}
	}


	// ----------------------------------- EXECUTION SHIELD -----------------------------------

	/**
	 * Notify the app that an application was started.
	 * @param context to findus.
	 * @param packageName is the name of the package that was started.
	 */
	public static void executionShieldAppStarted(Context context, String packageName)
	{
		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.ES_APP_STARTED);
			setTagPackagename(i, packageName);
			context.startService(i);
		}
	}

	/**
	 * Notify the app that a start-time scan is starting.
	 * @param context to findus.
	 * @param packageName is the name of a package that is being scanned.
	 */
	public static void executionShieldScanStart(Context context, String packageName)
	{
		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.ES_SCAN_START);
			setTagPackagename(i, packageName);
			context.startService(i);
		}
	}

	/**
	 * Notify listeners and the app about a start-time scan detection.
	 * @param context to findus.
	 * @param packageName is the name of the package that was scanned.
	 * @param matchedDef the definition that matched.
	 */
	public static void executionShieldDetection(Context context, String packageName, String appName, DefinitionMetadata matchedDef)
	{
		// Let the listeners know first, since those are local to this process.
		ActiveProtectionListeners.tellListenersAboutExecutionShieldDetection( packageName, appName, matchedDef );

		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.ES_DETECTION);
			setTagPackagename(i, packageName);
			setTagDisplayname(i, appName);
			setTagDefinitionMetadata(i, matchedDef);
			context.startService(i);
		}
	}

	/**
	 * Notify the app that a start-time scan has completed.
	 * @param context to findus.
	 * @param packageName is the name of the package that was scanned.
	 */
	public static void executionShieldScanComplete(Context context, String packageName)
	{
		if ( EventHandler.isValid(context) )
		{
			EventHandler i = new EventHandler(context, EventTypes.ES_SCAN_COMPLETE);
			setTagPackagename(i, packageName);
			context.startService(i);
		}
	}

	// ---------------------------------- USB DEBUGGING SHIELD ----------------------------------

	/**
	 * Let the listeners know that the state of the Android system setting for USB Debugging has changed.
	 * @param context to give a code execution hook.
	 * @param isUsbDebugEnabled is useful for UI updates.
	 */
	public static void usbDebugShieldSettingChanged(Context context, boolean isUsbDebugEnabled)
	{
		ActiveProtectionListeners.tellListenersAboutUsbDebuggingShieldSettingChanged(isUsbDebugEnabled);
	}

	// ---------------------------------- UNKNOWN SOURCES SHIELD ----------------------------------

	/**
	 * Let the listeners know that the state of the Android system setting for Allow Unknown Sources has changed.
	 * @param context to give a code execution hook.
	 * @param isAppInstallingAllowed is useful for UI updates.
	 */
	public static void unknownSourcesShieldSettingChanged(Context context, boolean isAppInstallingAllowed)
	{
		ActiveProtectionListeners.tellListenersAboutUnknownSourcesShieldSettingChanged(isAppInstallingAllowed);
	}

}
