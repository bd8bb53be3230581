/*
 * Callbacks a restore reports to: its start, per-item progress, failures, apps needing install,
 * and the final restored count.
 */
package com.obdator.engine.scan;

public interface RestoreDelegate {
    public void restoreStart();
    public void restoreComplete(int numFilesRestored);
    public void installApp(String restoredPackageFile, QuarantineItem qi);
    public boolean restoreFailure(QuarantineItem qi, Exception e);
    public void restoreProgressUpdate(MalwareFoundType type, String name, int totalProcessed);
}
