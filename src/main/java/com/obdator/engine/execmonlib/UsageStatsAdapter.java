/*
 * Wraps an Android UsageStats object behind IUsageStatsAdapter, so other code can depend on the
 * interface rather than the platform class. Each getter forwards straight to the wrapped object,
 * with no caching or conversion.
 */
package com.obdator.engine.execmonlib;

import android.app.usage.UsageStats;

public class UsageStatsAdapter implements IUsageStatsAdapter {
    private UsageStats mUsageStats;

    /**
     * Stores the given object without a null check, so a null argument fails only later, with a
     * NullPointerException on the first getter call.
     */
    public UsageStatsAdapter(UsageStats usageStats) {
        mUsageStats = usageStats;
    }

    @Override
    public String getPackageName() {
        return mUsageStats.getPackageName();
    }

    @Override
    public long getFirstTimeStamp() {
        return mUsageStats.getFirstTimeStamp();
    }

    @Override
    public long getLastTimeStamp() {
        return mUsageStats.getLastTimeStamp();
    }

    @Override
    public long getLastTimeUsed() {
        return mUsageStats.getLastTimeUsed();
    }

    @Override
    public long getTotalTimeInForeground() {
        return mUsageStats.getTotalTimeInForeground();
    }
}
