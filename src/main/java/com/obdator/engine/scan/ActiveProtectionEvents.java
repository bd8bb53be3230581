/*
 * Names the kinds of events the engine reports about the file system, install, execution, USB
 * debugging, unknown sources and dialer shields, package changes and asynchronous system scans.
 * Every static method reads one field from an event Intent by delegating straight to
 * EngineMonitorEvents, so the extra keys and their defaults live there. A receiver calls
 * extractEventType first to learn which kind of event it holds, then uses the other extractors to
 * read its details.
 */
package com.obdator.engine.scan;

import android.content.Intent;

public final class ActiveProtectionEvents {

   /**
    * Constants are grouped by shield prefix; UNCLASSIFIED comes first so it has ordinal 0.
    */
   public enum EventTypes {

      UNCLASSIFIED,
      // FSS the FileSystem Shield
      FSS_FILE_DOWNLOADED,
      FSS_SCAN_START,
      FSS_DETECTION,
      FSS_SCAN_COMPLETE,
      // package changes
      PACKAGE_ADDED,
      PACKAGE_REPLACED,
      PACKAGE_UNINSTALLED,
      // IS the Install Shield
      IS_SCAN_START,
      IS_DETECTION,
      IS_SCAN_COMPLETE,
      // ES the Execution Shield
      ES_APP_STARTED,
      ES_SCAN_START,
      ES_DETECTION,
      ES_SCAN_COMPLETE,
      // the USB Debugging Shield
      USBDBG_DETECTION,
      // the Unknown Sources Shield
      UNKSRC_DETECTION,
      // the Dialer Shield
      DIALER_DETECTION,
      // Async System Scan status notifications
      ASYNC_SYSSCAN_STARTED,
      ASYNC_SYSSCAN_CANCELED,
      ASYNC_SYSSCAN_COMPLETE
   }

   public static EventTypes extractEventType( Intent intent ) {
      // Same delegate that ActiveProtection.getMonitorEventType uses.
      return EngineMonitorEvents.extractEventType( intent );
   }

   public static boolean extractScanCanceled( Intent intent ) {
      return EngineMonitorEvents.extractScanCanceled( intent );
   }

   public static int extractThreatsFound( Intent intent ) {
      return EngineMonitorEvents.extractThreatsFound( intent );
   }

   public static String extractNumberDialed( Intent intent ) {
      return EngineMonitorEvents.extractNumberDialed( intent );
   }

   public static boolean extractSafe( Intent intent ) {
      return EngineMonitorEvents.extractSafe( intent );
   }

   /**
    * Returns the file detections carried by the Intent as an array of MalwareFoundItemFile.
    */
   public static MalwareFoundItemFile[] extractFileDetections(Intent intent ) {
      return EngineMonitorEvents.extractFileDetections( intent );
   }

   public static String extractFilepath( Intent intent ) {
      return EngineMonitorEvents.extractFilepath( intent );
   }

   public static String extractPackageName( Intent intent ) {
      // The delegate's method is spelled extractPackagename; this wrapper only changes the
      // capitalisation of the public name.
      return EngineMonitorEvents.extractPackagename( intent );
   }

   public static String extractDisplayName( Intent intent ) {
      return EngineMonitorEvents.extractDisplayname( intent );
   }

   public static DefinitionMetadata extractDefinitionMetadata( Intent intent ) {
      return EngineMonitorEvents.extractDefinitionMetadata( intent );
   }
}
