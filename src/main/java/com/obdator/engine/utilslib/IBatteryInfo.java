/*
 * Contract for reading battery level and charging state, and registering its receiver.
 */
package com.obdator.engine.utilslib;

import android.content.Context;

public interface IBatteryInfo {
    float getBatteryPercentage(Context context);

    boolean isCharging();

    void registerChargingReceiver(Context context);

    void unregisterChargingReceiver(Context context);

}
