/*
 * Contract for reporting connectivity status, Wi-Fi use and whether a server is reachable.
 */
package com.obdator.engine.utilslib;

import android.content.Context;

public interface IConnectivityInfo {
    String getCurrentConnectivityStatus(Context context);

    boolean isOnlineViaWifi(Context context);

    boolean isServerReachable(String ipaddr);
}
