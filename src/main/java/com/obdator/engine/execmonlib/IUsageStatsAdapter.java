/*
 * Declares read-only access to a usage-stats record's package name and its timing values.
 */
package com.obdator.engine.execmonlib;

public interface IUsageStatsAdapter {
    public String getPackageName();
    public long getFirstTimeStamp();
    public long getLastTimeStamp();
    public long getLastTimeUsed();
    public long getTotalTimeInForeground();

}
