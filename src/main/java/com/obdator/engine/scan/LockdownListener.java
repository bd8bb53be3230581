package com.obdator.engine.scan;

/**
 * Callback for lockdown notifications.
 */
public interface LockdownListener
{
    /**
     * Called when a lockdown is reinstated.
     */
    void onLockdownReinstate();
}
