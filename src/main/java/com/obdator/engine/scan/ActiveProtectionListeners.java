package com.obdator.engine.scan;

import com.obdator.engine.common.Logging;

import java.util.ArrayList;

/**
 * Process-wide registry of listeners held in static state; every access locks on m_listeners.
 */
public class ActiveProtectionListeners {

   /**
    * Callbacks run while this lock is held, so other threads calling addListener or removeListener
    * block until the dispatch finishes.
    */
   private static final ArrayList<ActiveProtectionListener> m_listeners = new ArrayList<ActiveProtectionListener>();

   /**
    * Add a ActiveProtectionListener object that will be notified of active shield actions/detections.
    * @param listener the listener being added to the list of listeners.
    */
   public static void addListener( ActiveProtectionListener listener ) {
      synchronized( m_listeners ) {
         // Duplicates are ignored (compared with equals()), so each listener gets an event at most
         // once.
         if ( m_listeners.indexOf( listener ) < 0 )
            m_listeners.add( listener );
      }
   }

   /**
    * Remove a ActiveProtectionListener object from the list of ActiveProtectionListener objects that will be notified of
    * active shield actions/detections.
    * @param listener the listener being removed from the list of listeners.
    */
   public static void removeListener( ActiveProtectionListener listener ) {
      synchronized( m_listeners ) {
         // Removing a listener that is not registered does nothing.
         m_listeners.remove( listener );
      }
   }

   /**
    * @param packageName the name of the package being scanned
    * @param displayName the human readable name of the package being scanned
    */
   protected static void tellListenersAboutInstallShieldScanningPackage( String packageName, String displayName ) {
      synchronized( m_listeners ) {
         // Indexed loop so a failing listener can be removed mid-dispatch. The i-- keeps the next
         // listener from being skipped. Example: with three listeners, if index 1 throws, it is
         // removed, i drops to 0, ++i makes it 1, and the former index 2 is called next.
         for ( int i = 0; i < m_listeners.size(); ++i ) {
            try {
               m_listeners.get( i ).installShieldScanningPackage( packageName, displayName );
            } catch ( Exception e ) {
               // Any Exception from a callback unregisters that listener for good, while the rest
               // still get the event. An Error is not caught, so it reaches the caller and the
               // remaining listeners miss the event.
               Logging.e( "Bad active protection listener encountered", e ); //$NON-NLS-1$
               m_listeners.remove( i-- );
            }
         }
      }
   }

   /**
    * @param packageName the name of the package being scanned
    * @param displayName the human readable name of the package being scanned
    */
   protected static void tellListenersAboutInstallShieldScanComplete( String packageName, String displayName ) {
      synchronized( m_listeners ) {
         // Same dispatch rule: failing listeners are dropped and the rest are still notified.
         for ( int i = 0; i < m_listeners.size(); ++i ) {
            try {
               m_listeners.get( i ).installShieldScanComplete( packageName, displayName );
            } catch ( Exception e ) {
               Logging.e( "Bad active protection listener encountered", e );
               m_listeners.remove( i-- );
            }
         }
      }
   }

   /**
    * @param packageName the name of the package being scanned
    * @param displayName the human readable name of the package being scanned
    * @param threat a DefinitionMetadata object containing data about the threat detected
    */
   protected static void tellListenersAboutInstallShieldDetection( String packageName, String displayName, DefinitionMetadata threat ) {
      synchronized( m_listeners ) {
         for ( int i = 0; i < m_listeners.size(); ++i ) {
            try {
               m_listeners.get( i ).installShieldDetection( packageName, displayName, threat );
            } catch ( Exception e ) {
               Logging.e( "Bad active protection listener encountered", e ); //$NON-NLS-1$
               m_listeners.remove( i-- );
            }
         }
      }
   }

   /**
    * @param mediaRoot the root of the memory card being scanned
    */
   protected static void tellListenersAboutFileSystemShieldScanningMemoryCard( String mediaRoot ) {
      synchronized( m_listeners ) {
         for ( int i = 0; i < m_listeners.size(); ++i ) {
            try {
               m_listeners.get( i ).fileSystemShieldScanningMemoryCard( mediaRoot );
            } catch ( Exception e ) {
               Logging.e( "Bad active protection listener encountered", e ); //$NON-NLS-1$
               m_listeners.remove( i-- );
            }
         }
      }
   }

   /**
    * @param mediaRoot the root of the memory card being scanned
    */
   protected static void tellListenersAboutFileSystemShieldScanningMemoryCardComplete( String mediaRoot ) {
      synchronized( m_listeners ) {
         for ( int i = 0; i < m_listeners.size(); ++i ) {
            try {
               m_listeners.get( i ).fileSystemShieldScanningMemoryCardComplete( mediaRoot );
            } catch ( Exception e ) {
               Logging.e( "Bad active protection listener encountered", e ); //$NON-NLS-1$
               m_listeners.remove( i-- );
            }
         }
      }
   }

   /**
    * @param detections a MalwareFoundItemFile array containing data about the threats detected
    */
   protected static void tellListenersAboutFileSystemShieldDetection( MalwareFoundItemFile[] detections ) {
      // Every listener receives the same array instance, so changes one listener makes to it are
      // seen by those called after it.
      synchronized( m_listeners ) {
         for ( int i = 0; i < m_listeners.size(); ++i ) {
            try {
               m_listeners.get( i ).fileSystemShieldDetection( detections );
            } catch ( Exception e ) {
               Logging.e( "Bad active protection listener encountered", e ); //$NON-NLS-1$
               m_listeners.remove( i-- );
            }
         }
      }
   }

   /**
    * @param packageName the name of the package being scanned
    * @param displayName the human readable name of the package being scanned
    * @param threat a DefinitionMetadata object containing data about the threat detected
    */
   protected static void tellListenersAboutExecutionShieldDetection( String packageName, String displayName, DefinitionMetadata threat ) {
      synchronized( m_listeners ) {
         for ( int i = 0; i < m_listeners.size(); ++i ) {
            try {
               m_listeners.get( i ).executionShieldDetection( packageName, displayName, threat );
            } catch ( Exception e ) {
               Logging.e( "Bad active protection listener encountered", e ); //$NON-NLS-1$
               m_listeners.remove( i-- );
            }
         }
      }
   }

   /**
    * @param numberDialed the phone number being called
    */
   protected static void tellListenersAboutDialerShieldDetection( String numberDialed ) {
      synchronized( m_listeners ) {
         for ( int i = 0; i < m_listeners.size(); ++i ) {
            try {
               m_listeners.get( i ).dialerShieldDetection( numberDialed );
            } catch ( Exception e ) {
               Logging.e( "Bad active protection listener encountered", e ); //$NON-NLS-1$
               m_listeners.remove( i-- );
            }
         }
      }
   }

   /**
    * @param safe true if the Settings value is now safe, false if it is unsafe
    */
   protected static void tellListenersAboutUsbDebuggingShieldSettingChanged( boolean safe ) {
      synchronized( m_listeners ) {
         // The same boolean is delivered to every listener; a listener removed for throwing gets
         // no later setting changes.
         for ( int i = 0; i < m_listeners.size(); ++i ) {
            try {
               m_listeners.get( i ).usbDebugShieldSettingChanged( safe );
            } catch ( Exception e ) {
               Logging.e( "Bad active protection listener encountered", e ); //$NON-NLS-1$
               m_listeners.remove( i-- );
            }
         }
      }
   }

   /**
    * @param safe true if the Settings value is now safe, false if it is unsafe
    */
   protected static void tellListenersAboutUnknownSourcesShieldSettingChanged( boolean safe ) {
      synchronized( m_listeners ) {
         for ( int i = 0; i < m_listeners.size(); ++i ) {
            try {
               m_listeners.get( i ).unknownSourcesShieldSettingChanged( safe );
            } catch ( Exception e ) {
               Logging.e( "Bad active protection listener encountered", e ); //$NON-NLS-1$
               m_listeners.remove( i-- );
            }
         }
      }
   }
}
