/*
 * Callbacks that a quarantine job uses to uninstall apps, report start, progress and failure
 * count, and decide what follows an IOException.
 */
package com.obdator.engine.scan;

public interface QuarantineDelegate {
    boolean uninstallApp(MalwareFoundItemApp item, QuarantineItem destination);
    void quarantineStart();
    void quarantineProgressUpdate(MalwareFoundType itemType, String itemName, int percentComplete);
    void quarantineComplete(int failCount);
    boolean quarantineFailure(MalwareFoundItem failedMalwareItem, Exception ex);
}
