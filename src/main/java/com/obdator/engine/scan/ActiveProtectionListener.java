package com.obdator.engine.scan;

/**
 * Objects of this type are used by the client of the Active Shields to receive the notifications defined in this
 * interface.
 */
public interface ActiveProtectionListener {
   /**
    * Called when a package is being scanned by the Install Shield Scanner.
    * @param packageName the name of the package being scanned
    * @param displayName the human readable name of the package being scanned
    */
   public void installShieldScanningPackage( String packageName, String displayName );
   /**
    * Called when a package has been scanned by the Install Shield Scanner.
    * @param packageName the name of the package being scanned
    * @param displayName the human readable name of the package being scanned
    */
   public void installShieldScanComplete( String packageName, String displayName );
   /**
    * Called when the Install Shield Scanner detects a threat in a package.
    * @param packageName the name of the package being scanned
    * @param displayName the human readable name of the package being scanned
    * @param threat a DefinitionMetadata object containing data about the threat detected
    */
   public void installShieldDetection(String packageName, String displayName, DefinitionMetadata threat);
   /**
    * Called by the service when the File System Scanner begins scanning the memory card of the device.
    * @param mediaRoot the root of the memory card being scanned
    */
   public void fileSystemShieldScanningMemoryCard( String mediaRoot );
   /**
    * Called by the service when the File System Scanner has finished scanning the memory card of the device.
    * @param mediaRoot the root of the memory card being scanned
    */
   public void fileSystemShieldScanningMemoryCardComplete( String mediaRoot );
   /**
    * Called by the service when the File System Scanner detects a threat in a file.
    * @param detections a MalwareFoundItemFile array containing data about the threats detected
    */
   public void fileSystemShieldDetection( MalwareFoundItemFile[] detections );
   /**
    * Called by the service when the Execution Scanner detects a threat in a package running on the
    * device.
    * @param packageName the name of the package being scanned
    * @param displayName the human readable name of the package being scanned
    * @param threat a DefinitionMetadata object containing data about the threat detected
    */
   public void executionShieldDetection(String packageName, String displayName, DefinitionMetadata threat);
   /**
    * Called by the service when the Dialer Shield detects an outgoing call.
    * @param numberDialed the phone number being called
    */
   public void dialerShieldDetection( String numberDialed );
   /**
    * Called by the service when the Usb Debug Shield detects the Settings value changing. 
    * @param safe true if the new state of the Setting is a safe one, false if it is unsafe
    */
   public void usbDebugShieldSettingChanged( boolean safe );
   /**
    * Called by the service when the Unknown Sources Shield detects the Settings value changing. 
    * @param safe true if the new state of the Setting is a safe one, false if it is unsafe
    */
   public void unknownSourcesShieldSettingChanged( boolean safe );
}
