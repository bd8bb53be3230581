/*
 * Declares one hook that writes authentication data into a request's parameter list and header
 * map.
 */
package com.obdator.engine.httplib;

import java.util.List;
import java.util.Map;

public interface WrSdkHttpClientAuthentication {
    void applyToParams (List<WrSdkHttpClientPair> params, Map<String, String> headers);
}
