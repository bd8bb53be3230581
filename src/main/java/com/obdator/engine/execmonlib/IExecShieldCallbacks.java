/*
 * Declares callbacks that take an Android Context to scan a file path synchronously and to query
 * shield and lockdown state.
 */
package com.obdator.engine.execmonlib;

import android.content.Context;

public interface IExecShieldCallbacks {
    void startSynchronousScan( Context context, String filePath);
    boolean shieldIsActive(Context context);
    boolean deviceLockdownIsActive(Context context);
    void reinstateLockdown();
}
