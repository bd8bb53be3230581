/*
 * Builds a JSON object of telephony details from name/value pairs, one pair per storeInfo call.
 * Each known column name is routed to a private setter that writes one fixed JSON key on this
 * object itself, so the instance accumulates state across calls and a repeated name overwrites the
 * earlier value.
 */
package com.obdator.engine.info;

import com.obdator.engine.common.EngineLog;

import org.json.JSONException;
import org.json.JSONObject;

final class TelephonyInfoJsonObject extends JSONObject implements IDeviceJsonObject{

    // --- Constants
    private static final String IS_ENABLED_JSON_LABEL =
            "is_enabled";
    /**
     * JSON keys written by the setters; each pairs with exactly one column name in storeInfo.
     */
    private static final String IS_SIM_PRESENT_JSON_LABEL =
            "is_sim_present";
    private static final String PHONE_NUMBER_JSON_LABEL = "phone_number";
    private static final String COUNTRY_CODE_JSON_LABEL = "country_code";
    private static final String IS_GSM_ENABLED_JSON_LABEL = "is_gsm_enabled";
    private static final String PHONE_TYPE_JSON_LABEL = "phone_type";
    private static final String SIM_SERIAL_NUMBER_JSON_LABEL = "sim_serial_number";
    private static final String DEVICE_ID_JSON_LABEL = "device_id";
    private static final String DEVICE_SOFTWARE_VERSION_JSON_LABEL = "device_software_version";
    private static final String NETWORK_OPERATOR_NAME_JSON_LABEL = "network_operator_name";
    private static final String NETWORK_TYPE_JSON_LABEL = "network_type";
    /**
     * Stores specified columnData for corresponding columnName by appropriate object's setter method.
     *
     * @param columnName name of database column
     * @param columnData column data
     */
    @Override
    public void storeInfo(String columnName, String columnData) {
        try {
        // Unknown column names fall through without storing anything; a null column name throws
        // NullPointerException from the string switch, outside this catch.
        switch (columnName) {
            case "enabled":
                setTelephonyEnabled(
                        Integer.parseInt(columnData) == 1);
                break;
            case "simpresent":
                setSimPresent(
                        Integer.parseInt(columnData) == 1);
                break;
            case "phonenumber":
                // String columns are stored as given; a null value removes any existing key
                // instead of writing null.
                setPhoneNumber(columnData);
                break;
            case "countrycode":
                setCountryCode(columnData);
                break;
            case "gsmenabled":
                setGsmEnabled(
                        Integer.parseInt(columnData) == 1);
                break;
            case "phonetype":
                setPhoneType(columnData);
                break;
            case "simserialno":
                setSimSerialNumber(columnData);
                break;
            case "deviceid":
                setDeviceId(columnData);
                break;
            case "deviceswversion":
                setDeviceSoftwareVersion(columnData);
                break;
            case "nwoperatorname":
                setNetworkOperatorName(columnData);
                break;
            case "nwtype":
                setNetworkType(columnData);
                break;
        }
        } catch (JSONException e) {
            // Failures are logged with the column name and data and otherwise swallowed, so the
            // object keeps whatever was stored before.
            EngineLog.e(String.format("JSONException occurred while storing telephony info. Column name: %s, " +
                            "Column data: %s, Exception: %s",
                    columnName, columnData, e.getMessage()));
        }
    }

    /**
     * Each setter is a thin put under its own key, declaring JSONException as JSONObject.put does.
     */
    private void setTelephonyEnabled(boolean enabled) throws JSONException {
        put(IS_ENABLED_JSON_LABEL, enabled);
    }

    private void setSimPresent(boolean simPresent) throws JSONException {
        put(IS_SIM_PRESENT_JSON_LABEL, simPresent);
    }

    private void setPhoneNumber(String phoneNumber) throws JSONException {
        put(PHONE_NUMBER_JSON_LABEL, phoneNumber);
    }

    private void setCountryCode(String countryCode) throws JSONException {
        put(COUNTRY_CODE_JSON_LABEL, countryCode);
    }

    private void setGsmEnabled(boolean gsmEnabled) throws JSONException {
        put(IS_GSM_ENABLED_JSON_LABEL, gsmEnabled);
    }

    private void setPhoneType(String phoneType) throws JSONException {
        put (PHONE_TYPE_JSON_LABEL, phoneType);
    }

    private void setSimSerialNumber(String simSerialNumber) throws JSONException {
        put(SIM_SERIAL_NUMBER_JSON_LABEL, simSerialNumber);
    }

    private void setDeviceId(String deviceId) throws JSONException {
        put(DEVICE_ID_JSON_LABEL, deviceId);
    }

    private void setDeviceSoftwareVersion(String deviceSoftwareVersion) throws JSONException {
        put(DEVICE_SOFTWARE_VERSION_JSON_LABEL, deviceSoftwareVersion);
    }

    private void setNetworkOperatorName(String networkOperatorName) throws JSONException {
        put(NETWORK_OPERATOR_NAME_JSON_LABEL, networkOperatorName);
    }

    private void setNetworkType(String networkType) throws JSONException {
        put(NETWORK_TYPE_JSON_LABEL, networkType);
    }
}
