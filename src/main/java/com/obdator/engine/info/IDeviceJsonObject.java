/*
 * Declares one callback that receives a device-info entry as string key and value.
 */
package com.obdator.engine.info;

interface IDeviceJsonObject
{
    void storeInfo(String key, String value);
}
