/*
 * Callback stored by LostDeviceProtection; implementers supply the single deregisterAsDeviceAdmin
 * action.
 */
package com.obdator.engine.ldp;

public interface LostDeviceProtectionDelegate {
    void deregisterAsDeviceAdmin();
}
